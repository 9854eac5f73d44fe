package dev.nori.noriai;

import static org.junit.jupiter.api.Assertions.fail;

import dev.nori.stubs.StubServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The stand-in server in a temporary folder, with NoriAI loaded from target/classes and its output
 * kept for the test to read.
 */
class TestServer implements AutoCloseable {

    final Path folder;
    /**
     * The server, chat and HTTP threads write here while the test reads. ByteArrayOutputStream's
     * methods are synchronized.
     */
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final StubServer server;
    private final Thread main;

    /** config is written to plugins/NoriAI/config.yml before the start; null leaves the default. */
    TestServer(Path folder, String config) throws IOException {
        this.folder = folder;
        // The config is written before the server starts, so onEnable reads it instead of writing
        // the default.
        if (config != null) writeConfig(config);
        server = new StubServer(folder.toFile(), new PrintStream(bytes, true, StandardCharsets.UTF_8));
        // This needs the build to have put the plugin's classes, plugin.yml and config.yml in
        // target/classes.
        server.load(new File("target/classes"));
        main = new Thread(server::run, "Server thread");
        main.start();
    }

    /** The bundled config.yml pointed at the Ollama URL, with each "key: value" put in its key's place. */
    static String config(String ollamaUrl, String... settings) throws IOException {
        String yml;
        try (InputStream in = TestServer.class.getResourceAsStream("/config.yml")) {
            yml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        yml = yml.replace("http://localhost:11434", ollamaUrl);
        for (String setting : settings) {
            String key = setting.substring(0, setting.indexOf(':'));
            // Every line with this key, at any indent, is replaced, and the indent is kept; a key
            // with no line changes nothing. quoteReplacement keeps "$" and "\" in the value
            // literal.
            yml = yml.replaceAll("(?m)^(\\s*)" + key + ":.*$", "$1" + Matcher.quoteReplacement(setting));
        }
        return yml;
    }

    void writeConfig(String config) throws IOException {
        Path file = folder.resolve("plugins/NoriAI/config.yml");
        Files.createDirectories(file.getParent());
        Files.writeString(file, config);
    }

    void send(String line) {
        server.console(line);
    }

    String output() {
        return bytes.toString(StandardCharsets.UTF_8);
    }

    String await(String text) throws InterruptedException {
        return await(text, 1);
    }

    /** Waits up to ten seconds for the text to stand in the output the given times, then gives the output. */
    String await(String text, int times) throws InterruptedException {
        // 200 polls of 50 ms each give ten seconds.
        for (int i = 0; i < 200; i++) {
            String out = output();
            // With limit -1, the trailing empty piece is kept, so n occurrences split into n + 1
            // pieces. For example, "ab ab" split on "ab" gives 3 pieces, meaning it was seen 2
            // times.
            if (out.split(Pattern.quote(text), -1).length > times) return out;
            Thread.sleep(50);
        }
        // fail() always throws; the return only satisfies the String return type.
        return fail("Not seen " + times + "x: " + text + "\n--- output ---\n" + output());
    }

    @Override
    public void close() throws InterruptedException {
        send("stop");
        // stop runs after every line queued before it, and the wait is bounded at ten seconds.
        main.join(10_000);
    }
}
