/*
 * Runs NoriAI inside StubServer in a new temporary folder for each test, driving it with console
 * lines and checking the captured output. A single OllamaStub HTTP server is shared by all tests.
 * It echoes the question after the keyword, or the prompt's wiki block if there is one, so most
 * expected "[Nori]" lines are the player's own words. Settings change by rewriting config.yml and
 * running /noriai reload. Chat events run off the main thread, so each check waits for text to
 * appear instead of asserting right after a send.
 */
package dev.nori.noriai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import dev.nori.noriai.database.KnowledgeDatabase;
import dev.nori.stubs.OllamaStub;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The plugin's jobs, each through the stand-in server that loads it and the stand-in Ollama.
 */
class NoriAIPluginTest {

    /**
     * Started once before all tests and stopped after all of them, on a port chosen at start.
     */
    private static HttpServer ollama;
    private static String ollamaUrl;

    /**
     * JUnit gives each test its own empty folder, so no test sees another's config.yml or
     * knowledge.db.
     */
    @TempDir
    Path dir;

    @BeforeAll
    static void startOllama() throws IOException {
        // Port 0 lets the system pick a free port, and the URL is built from the port actually
        // bound.
        ollama = OllamaStub.start(0);
        ollamaUrl = "http://127.0.0.1:" + ollama.getAddress().getPort();
    }

    @AfterAll
    static void stopOllama() {
        ollama.stop(0);
    }

    /**
     * The bundled config.yml, pointed at the shared Ollama, with each "key: value" replacing its
     * key's line.
     */
    private TestServer start(String... settings) throws IOException {
        return new TestServer(dir, TestServer.config(ollamaUrl, settings));
    }

    /** Rewrites config.yml and runs /noriai reload, which the server handles before any later line. */
    private void reconfigure(TestServer server, String... settings) throws IOException {
        // The file is rebuilt from the bundled config every time, so a setting given to an earlier
        // call falls back to its default unless it is passed again.
        server.writeConfig(TestServer.config(ollamaUrl, settings));
        server.send("noriai reload");
    }

    @Test
    void enablesWithItsFilesAndDisablesOnStop() throws Exception {
        TestServer server = new TestServer(dir, null);
        // The enable line reports the bundled defaults: keyword Нори, model llama3, a five-second
        // cooldown and an empty database.
        server.await("NoriAI enabled | keyword='Нори' | model=llama3 | cooldown=5s | db=0 entries");
        for (String file : List.of("config.yml", "system_prompt.txt", "server_info.txt", "knowledge.db")) {
            assertTrue(Files.exists(dir.resolve("plugins/NoriAI/" + file)), file);
        }
        server.close();
        server.await("NoriAI disabled.");
    }

    /** Another plugin's chat listener that cancels Bob's messages, as a mute would. */
    public static class MuteBob implements Listener {
        /**
         * StubServer sorts handlers by priority, so LOWEST runs first and Bob's event is already
         * cancelled when NoriAI's listener gets it.
         */
        @EventHandler(priority = EventPriority.LOWEST)
        public void onChat(AsyncChatEvent event) {
            if (event.getPlayer().getName().equals("Bob")) event.setCancelled(true);
        }
    }

    @Test
    void answersThePlayerAloneAndNotAMutedOne() throws Exception {
        try (TestServer server = start()) {
            NoriAIPlugin plugin = NoriAIPlugin.getInstance();
            plugin.getServer().getPluginManager().registerEvents(new MuteBob(), plugin);
            // Alex's line has no keyword and Bob's is cancelled, so only Steve's line asks Nori.
            server.send("chat Alex привет");
            server.send("chat Bob !Нори, скажи всем");
            server.send("chat Steve Нори, как скрафтить факел?");
            String out = server.await("[to Steve] [Nori] как скрафтить факел?");
            int thinking = out.indexOf("[to Steve] Нори думает...");
            // The thinking notice must appear earlier in the output than the answer.
            assertTrue(thinking >= 0 && thinking < out.indexOf("[to Steve] [Nori]"));
            assertFalse(out.contains("[to Alex] [Nori]"));
            assertFalse(out.contains("[to Bob]"));
            // Alex's and Steve's lines, not Bob's
            server.send("noriai status");
            server.await("История буфер:    2");
        }
    }

    @Test
    void answersEveryoneForThePrefixOrTheSetting() throws Exception {
        try (TestServer server = start()) {
            server.send("chat Alex привет");
            // The "!" before the keyword sends the answer to Alex, who did not ask, and to the
            // console.
            server.send("chat Steve !Нори что такое редстоун");
            server.await("[to Alex] [Nori] что такое редстоун");
            server.await("[to CONSOLE] [Nori] что такое редстоун");
            reconfigure(server, "broadcast_response: true");
            server.send("chat Steve Нори, а компаратор?");
            server.await("[to Alex] [Nori] а компаратор?");
        }
    }

    @Test
    void refusesWithItsReasonAndFreesTheSlotAfterEachAnswer() throws Exception {
        try (TestServer server = start("use_node: \"NoriAI.vip\"")) {
            server.send("chat Steve Нори, привет");
            server.await("[to Steve] У вас нет прав. Требуется NoriAI.vip.");

            // use_node is back at its default here, because reconfigure rebuilds the whole file;
            // zero slots refuse a request even with nothing running.
            reconfigure(server, "max_concurrent_requests: 0");
            server.send("chat Steve Нори, привет");
            server.await("[to Steve] Слишком много запросов одновременно, попробуй позже.");

            reconfigure(server, "max_concurrent_requests: 1");
            server.send("chat Steve Нори");
            server.await("[to Steve] Привет! Задай вопрос.");
            // With one slot, each of these is answered only if the one before gave its slot back.
            server.send("chat Alex Нори, раз");
            server.await("[to Alex] [Nori] раз");
            server.send("chat Alex Нори, два");
            // Alex asks again within the five-second default cooldown; the seconds left depend on
            // timing, so any value from 1 to 5 passes.
            String out = server.await("[to Alex] Нори занят, подожди ещё ");
            assertTrue(out.matches("(?s).*\\[to Alex] Нори занят, подожди ещё [1-5] сек\\..*"));
            server.send("chat Bob Нори, три");
            server.await("[to Bob] [Nori] три");
        }
    }

    @Test
    void reportsAnUnreachableOllamaAndStaysFree() throws Exception {
        int port;
        // Binding port 0 and closing the socket right away gives a port where nothing listens, so
        // the connection is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        // With no cooldown Steve can ask twice at once; with one slot, the second ask would be
        // refused as too many if the failed first one had kept its slot.
        String config = TestServer.config("http://127.0.0.1:" + port,
                "player_cooldown_seconds: 0", "max_concurrent_requests: 1");
        try (TestServer server = new TestServer(dir, config)) {
            server.send("chat Steve Нори, раз");
            server.await("[to Steve] Не удалось подключиться к Ollama.");
            server.send("chat Steve Нори, два");
            String out = server.await("[to Steve] Не удалось подключиться к Ollama.", 2);
            assertFalse(out.contains("Слишком много запросов"));
        }
    }

    @Test
    void adminCommands() throws Exception {
        try (TestServer server = start()) {
            // Both a bare command and an unknown subcommand print the help, hence the count of 2.
            server.send("noriai");
            server.send("noriai foo");
            server.await("--- NoriAI Commands ---", 2);

            server.send("chat Alex /noriai status");
            server.await("[to Alex] Недостаточно прав.");
            server.send("op Alex");
            server.send("chat Alex Нори, привет");
            server.await("[to Alex] [Nori] привет");
            server.send("chat Alex /noriai status");
            // One chat line has been seen; "/" lines go to the command, not to chat.
            server.await("История буфер:    1");

            server.send("noriai clearhistory");
            server.send("noriai status");
            server.await("История буфер:    0");

            reconfigure(server, "model: \"mistral\"");
            server.send("noriai status");
            server.await("Модель:           mistral");
        }
    }

    @Test
    void tabCompletesTheSubcommands() throws Exception {
        try (TestServer server = start()) {
            // The trailing space leaves an empty last argument, so the first line lists the
            // top-level subcommands and the second those under kb.
            server.send("tab noriai ");
            server.send("tab noriai kb ");
            server.await("[tab] reload, status, clearhistory, kb");
            server.await("[tab] clear, search");
        }
    }

    @Test
    void answersFromTheKnowledgeBase() throws Exception {
        try (TestServer server = start()) {
            KnowledgeDatabase db = NoriAIPlugin.getInstance().getKnowledgeDatabase();
            // Upserted as "Факел", the entry is listed as [факел] below.
            db.upsert("Факел", "Факел крафтится из угля и палки.", null);
            db.upsert("верстак", "Верстак крафтится из четырёх досок.", null);
            server.send("noriai status");
            server.await("Записей в БД:     2");
            server.send("noriai kb search факел");
            server.await("[to CONSOLE] [факел] Факел крафтится из угля и палки.");

            server.send("chat Steve Нори, как скрафтить факел?");
            // OllamaStub returns the prompt's wiki block, so this answer shows the stored text
            // made up that whole block.
            server.await("[to Steve] [Nori] Факел крафтится из угля и палки.");

            server.send("noriai kb clear");
            server.await("Удалено: 2");
            server.send("noriai kb search факел");
            server.await("ничего не найдено");
        }
    }

    @Test
    void findBestTriesTermQuestionSearchThenStems() throws Exception {
        try (TestServer server = start()) {
            KnowledgeDatabase db = NoriAIPlugin.getInstance().getKnowledgeDatabase();
            db.upsert("факел", "Светит в темноте.", null);
            db.upsert("как скрафтить факел", "Из угля и палки.", null);
            db.upsert("алмазная руда", "Алмазы лежат глубоко.", null);

            // The question is a key too, but the entry matching the term wins.
            assertEquals("факел", db.findBest("как скрафтить факел", "факел").queryKey());
            // A search on "светит" would give "факел", so the exact question must come first.
            assertEquals("как скрафтить факел", db.findBest("как скрафтить факел", "светит").queryKey());
            assertEquals("алмазная руда", db.findBest("где найти алмазы", "алмазы").queryKey());
            // "алмазов" is no prefix of any word; its stem "алма" is.
            assertEquals("алмазная руда", db.findBest("алмазов много", "алмазов много").queryKey());
            // With no match, findBest gives null.
            assertNull(db.findBest("что такое незер", "незер"));
        }
    }

    @Test
    void keywordCountsOnlyAsAWordAndTheQuestionIsBuiltAroundIt() throws Exception {
        try (TestServer server = start()) {
            // "Норильск" only begins with the keyword, and lowercase "нори" does not match by
            // default, so neither line gets Steve an answer.
            server.send("chat Steve Норильск далеко");
            server.send("chat Steve нори, ты тут?");
            server.send("chat Alex расскажи, Нори, про адмирит");
            // A keyword in the middle is removed together with its commas, which joins the words
            // on either side.
            String out = server.await("[to Alex] [Nori] расскажи про адмирит");
            assertFalse(out.contains("[to Steve]"));

            reconfigure(server, "case_insensitive: true");
            server.send("chat Steve нори, ты тут?");
            server.await("[to Steve] [Nori] ты тут?");
        }
    }

    @Test
    void cutsALongAnswerAtASentenceEnd() throws Exception {
        try (TestServer server = start()) {
            // A 151-character sentence ending in a period, then 100 letters with no period; the
            // answer's line must end right after the period.
            String sentence = "а".repeat(150) + ".";
            server.send("chat Steve Нори, " + sentence + " " + "б".repeat(100));
            server.await("[to Steve] [Nori] " + sentence + System.lineSeparator());
        }
    }
}
