package dev.nori.noriai.libs.h2.value.lob;

import dev.nori.noriai.libs.h2.store.DataHandler;
import dev.nori.noriai.libs.h2.value.ValueLob;

import java.io.InputStream;

/**
 * The data of a LOB.
 */
public abstract class LobData {

    /**
     * Create
     */
    LobData() {

    }

    /**
     * Get the input stream.
     *
     * @param precision the precision
     * @return the input stream.
     */
    public abstract InputStream getInputStream(long precision);

    /**
     * Get the data handler.
     *
     * @return the data handler
     */
    public DataHandler getDataHandler() {
        // Returns null by default; only subclasses that store their data through a handler
        // override this.
        return null;
    }

    /**
     * Check if this object is linked to a table.
     *
     * @return whether it's linked to a table
     */
    public boolean isLinkedToTable() {
        return false;
    }

    /**
     * Called when the value is removed.
     *
     * @param lob the value being removed
     */
    public void remove(@SuppressWarnings("unused") ValueLob lob) {
        // do nothing
    }

    /**
     * Get the memory used by this data.
     *
     * @return the memory in bytes
     */
    public int getMemory() {
        // A fixed estimate in bytes that is used unless a subclass overrides it.
        return 140;
    }

}
