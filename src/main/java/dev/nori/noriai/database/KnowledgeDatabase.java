package dev.nori.noriai.database;

import dev.nori.noriai.NoriAIPlugin;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.sqlite.Function;

/**
 * Local SQLite knowledge database with FTS5 full-text search (LIKE fallback).
 *
 * Flow:
 *   lookup(query) → exact match by query_key
 *   search(query) → FTS5 search with prefix matching
 *   upsert(query, content, url) → insert or update an entry
 *
 * The DB file is knowledge.db in the plugin's data folder (plugins/NoriAI/),
 * built with build_wiki_db.py.
 */
public class KnowledgeDatabase {

    /**
     * queryKey holds the normalised key (lowercase, trimmed, with single spaces), not the raw user
     * text.
     */
    public record KnowledgeEntry(String queryKey, String content, String sourceUrl) {}

    private final NoriAIPlugin plugin;
    private Connection connection;
    /**
     * Set only when the FTS5 table is created or already exists; it decides between FTS5 and LIKE
     * search.
     */
    private boolean ftsAvailable = false;

    public KnowledgeDatabase(NoriAIPlugin plugin) {
        this.plugin = plugin;
    }

    public void init() {
        // Place knowledge.db in the plugin's data folder
        File dbFile = new File(plugin.getDataFolder(), "knowledge.db");
        // The data folder may not exist on first run, and SQLite cannot create the file inside a
        // missing folder.
        plugin.getDataFolder().mkdirs();

        try {
            // Load org.xerial's SQLite JDBC driver, which the server provides, by name before
            // opening the connection
            Class.forName("org.sqlite.JDBC");
            connection = DriverManager.getConnection("jdbc:sqlite:" + dbFile.getAbsolutePath());
            // SQLite's own LOWER folds only ASCII letters; the LIKE search needs Cyrillic folded
            // too, so LOWER is replaced with Java's for this connection.
            Function.create(connection, "LOWER", new Function() {
                @Override
                protected void xFunc() throws SQLException {
                    String text = value_text(0);
                    result(text == null ? null : text.toLowerCase());
                }
            });

            try (Statement st = connection.createStatement()) {
                // WAL mode lets readers keep working while a write is in progress.
                st.execute("PRAGMA journal_mode=WAL");
                st.execute("PRAGMA synchronous=NORMAL");

                // Main table
                st.execute("""
                    CREATE TABLE IF NOT EXISTS knowledge (
                        id INTEGER PRIMARY KEY AUTOINCREMENT,
                        query_key TEXT NOT NULL UNIQUE,
                        content TEXT NOT NULL,
                        source_url TEXT,
                        fetched_at INTEGER NOT NULL
                    )""");
                st.execute("CREATE INDEX IF NOT EXISTS idx_qk ON knowledge(query_key)");

                // FTS5 virtual table — enables prefix search
                // If SQLite lacks FTS5, we fall back to LIKE
                try {
                    // This is an external-content FTS5 table that indexes rows of knowledge by id.
                    // No trigger is created here; upsert and clearAll run 'rebuild' to bring the
                    // index up to date, and rows added by other tools need the same.
                    st.execute("""
                        CREATE VIRTUAL TABLE IF NOT EXISTS knowledge_fts
                        USING fts5(query_key, content, content='knowledge', content_rowid='id')
                        """);
                    ftsAvailable = true;
                } catch (SQLException e) {
                    plugin.getLogger().warning("[NoriAI] FTS5 недоступен, используется LIKE: " + e.getMessage());
                }
            }

            plugin.getLogger().info("[NoriAI] Knowledge DB ready → " + dbFile.getName()
                    + " (entries: " + count() + ", FTS: " + ftsAvailable + ")");

            // An empty database is only a warning; lookups simply miss until the file is filled.
            if (count() == 0) {
                plugin.getLogger().warning("[NoriAI] БД пустая! Запусти build_wiki_db.py и скопируй knowledge.db в plugins/NoriAI/");
            }

        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "[NoriAI] Ошибка инициализации БД!", e);
        }
    }

    public void close() {
        try {
            if (connection != null && !connection.isClosed()) connection.close();
        } catch (SQLException e) {
            plugin.getLogger().log(Level.WARNING, "[NoriAI] Ошибка закрытия БД", e);
        }
    }

    /**
     * Intentionally a no-op.
     */
    public void reload() {
        // Nothing to reload; the connection stays open
    }

    // ── Lookup ──────────────────────────────────────────────────────────────

    /** Exact match by normalised query key. Returns null if not found. */
    public KnowledgeEntry lookup(String rawQuery) {
        if (connection == null) return null;
        // Keys are normalised the same way as in upsert, so "  Iron   Golem" matches "iron golem".
        String key = normalize(rawQuery);
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT content, source_url FROM knowledge WHERE query_key = ?")) {
            ps.setString(1, key);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) return new KnowledgeEntry(key, rs.getString(1), rs.getString(2));
            }
        } catch (SQLException e) {
            plugin.getLogger().log(Level.WARNING, "[NoriAI] DB lookup error", e);
        }
        return null;
    }

    /**
     * Full-text search — finds entries whose query_key or content matches the query.
     * Uses FTS5 prefix matching when available, otherwise LIKE.
     * @return list of matching entries
     */
    public List<KnowledgeEntry> search(String rawQuery, int limit) {
        if (connection == null) return List.of();
        // The choice is fixed at init and is not checked again per query.
        if (ftsAvailable) return ftsSearch(rawQuery, limit);
        return likeSearch(rawQuery, limit);
    }

    /**
     * Tries an exact match on the term, then on the question,
     * then a search on the term, then a search on 4-char word stems.
     */
    public KnowledgeEntry findBest(String question, String extractedTerm) {
        // 1. Exact match on extracted term (fastest)
        KnowledgeEntry e = lookup(extractedTerm);
        if (e != null) {
            plugin.getLogger().info("[NoriAI DB] Exact: '" + extractedTerm + "'");
            return e;
        }
        // 2. Exact match on full question
        e = lookup(question);
        if (e != null) {
            plugin.getLogger().info("[NoriAI DB] Exact(q): '" + question + "'");
            return e;
        }
        // 3. FTS5/LIKE search on extracted term
        List<KnowledgeEntry> hits = search(extractedTerm, 3);
        if (!hits.isEmpty()) {
            plugin.getLogger().info("[NoriAI DB] FTS: '" + extractedTerm + "' → '" + hits.get(0).queryKey() + "'");
            return hits.get(0);
        }
        // 4. Try stemmed versions: first 4 chars of each word (prefix matching)
        for (String word : extractedTerm.split("\\s+")) {
            // Words shorter than 4 characters are skipped, so "axe" produces no stem search.
            if (word.length() >= 4) {
                String stem = word.substring(0, Math.min(4, word.length()));
                // The trailing * makes buildFtsQuery pass the stem through unchanged as a raw FTS5
                // prefix query. On the LIKE path likeSearch drops the *.
                List<KnowledgeEntry> stemHits = search(stem + "*", 1);
                if (!stemHits.isEmpty()) {
                    plugin.getLogger().info("[NoriAI DB] Stem: '" + stem + "*' → '" + stemHits.get(0).queryKey() + "'");
                    return stemHits.get(0);
                }
            }
        }
        return null;
    }

    /** Insert or update an entry. */
    public void upsert(String rawQuery, String content, String sourceUrl) {
        if (connection == null) return;
        // fetched_at is stored in Unix seconds.
        long now = System.currentTimeMillis() / 1000;
        try (PreparedStatement ps = connection.prepareStatement("""
                INSERT INTO knowledge (query_key, content, source_url, fetched_at)
                VALUES (?, ?, ?, ?)
                ON CONFLICT(query_key) DO UPDATE SET
                    content=excluded.content, source_url=excluded.source_url, fetched_at=excluded.fetched_at
                """)) {
            ps.setString(1, normalize(rawQuery));
            ps.setString(2, content);
            ps.setString(3, sourceUrl);
            ps.setLong(4, now);
            ps.executeUpdate();
            if (ftsAvailable) {
                try (Statement st = connection.createStatement()) {
                    st.execute("INSERT INTO knowledge_fts(knowledge_fts) VALUES('rebuild')");
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().log(Level.WARNING, "[NoriAI] DB upsert error", e);
        }
    }

    public int count() {
        if (connection == null) return 0;
        try (Statement st = connection.createStatement();
             ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM knowledge")) {
            if (rs.next()) return rs.getInt(1);
        } catch (SQLException ignored) {}
        return 0;
    }

    public int clearAll() {
        if (connection == null) return 0;
        try (Statement st = connection.createStatement()) {
            int n = st.executeUpdate("DELETE FROM knowledge");
            // The rebuild command makes the external-content FTS index match the now-empty
            // knowledge table.
            if (ftsAvailable) st.execute("INSERT INTO knowledge_fts(knowledge_fts) VALUES('rebuild')");
            return n;
        } catch (SQLException e) {
            plugin.getLogger().log(Level.WARNING, "[NoriAI] DB clear error", e);
        }
        return 0;
    }

    // ── Private ──────────────────────────────────────────────────────────────

    private List<KnowledgeEntry> ftsSearch(String query, int limit) {
        List<KnowledgeEntry> results = new ArrayList<>();
        // Build FTS5 query: each word → "word"* (prefix match for partial words)
        String ftsQuery = buildFtsQuery(query);
        try (PreparedStatement ps = connection.prepareStatement("""
                SELECT k.query_key, k.content, k.source_url
                FROM knowledge_fts f JOIN knowledge k ON k.id = f.rowid
                WHERE knowledge_fts MATCH ? ORDER BY rank LIMIT ?
                """)) {
            ps.setString(1, ftsQuery);
            ps.setInt(2, limit);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) results.add(new KnowledgeEntry(rs.getString(1), rs.getString(2), rs.getString(3)));
            }
        } catch (SQLException e) {
            // FTS query error — fall back to LIKE
            return likeSearch(query, limit);
        }
        return results;
    }

    /**
     * Convert a natural language query into FTS5 syntax.
     * Each word of 2+ chars becomes a prefix MATCH (word*).
     * e.g. "как лечить рыбу" → "как"* OR "лечить"* OR "рыбу"*
     */
    private String buildFtsQuery(String query) {
        // Don't transform if it already ends with the prefix operator
        if (query.endsWith("*")) return query;
        // Split words, keep ≥2 chars, add * to each for prefix matching
        StringBuilder sb = new StringBuilder();
        // Splits on whitespace, hyphens, commas, dots and slashes; for example "iron-golem"
        // becomes "iron"* OR "golem"*.
        for (String word : query.toLowerCase().split("[\\s\\-,./]+")) {
            if (word.length() >= 2) {
                if (!sb.isEmpty()) sb.append(" OR ");
                // Quote each word for FTS5 + add prefix operator
                sb.append("\"").append(word.replace("\"", "\"\"")).append("\"*");
            }
        }
        // If no word has 2 or more characters, the whole query is matched as one quoted phrase.
        return sb.isEmpty() ? "\"" + query.replace("\"", "\"\"") + "\"" : sb.toString();
    }

    private List<KnowledgeEntry> likeSearch(String query, int limit) {
        List<KnowledgeEntry> results = new ArrayList<>();
        // A query with leading whitespace yields an empty first word, and its "%%" pattern matches
        // every row.
        // A trailing * is FTS5's prefix operator; the %word% pattern below already matches prefixes.
        String[] words = query.toLowerCase().replaceAll("\\*$", "").split("\\s+");
        if (words.length == 0) return results;
        StringBuilder sql = new StringBuilder("SELECT query_key, content, source_url FROM knowledge WHERE ");
        for (int i = 0; i < words.length; i++) {
            if (i > 0) sql.append(" OR ");
            // Each word adds two placeholders, and the binding loop below must fill them in the
            // same order.
            sql.append("LOWER(query_key) LIKE ? OR LOWER(content) LIKE ?");
        }
        sql.append(" LIMIT ?");
        try (PreparedStatement ps = connection.prepareStatement(sql.toString())) {
            int idx = 1;
            for (String w : words) {
                ps.setString(idx++, "%" + w + "%");
                ps.setString(idx++, "%" + w + "%");
            }
            // idx now points one past the last word placeholder, which is the LIMIT slot.
            ps.setInt(idx, limit);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) results.add(new KnowledgeEntry(rs.getString(1), rs.getString(2), rs.getString(3)));
            }
        } catch (SQLException e) {
            plugin.getLogger().log(Level.WARNING, "[NoriAI] LIKE search error", e);
        }
        return results;
    }

    private String normalize(String raw) {
        // Throws NullPointerException on a null query.
        return raw.toLowerCase().trim().replaceAll("\\s+", " ");
    }
}
