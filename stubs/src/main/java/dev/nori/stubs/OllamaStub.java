// Stand-in for an Ollama server: answers POST /api/generate from what it is sent, with no model behind it.
package dev.nori.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class OllamaStub {

    private static final String WIKI_START = "=== Справка из Minecraft Wiki ===\n";
    private static final String WIKI_END = "\n=== Конец справки ===";

    /** Port 11434 unless one is given. */
    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 11434);
        System.out.println("Ollama stand-in listening on http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** Starts on 127.0.0.1; port 0 takes a free one. */
    public static HttpServer start(int port) throws IOException {
        // Gson writes <, > and & as unicode escapes in strings, as Ollama does.
        Gson gson = new Gson();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/generate", exchange -> {
            JsonObject request = JsonParser.parseReader(
                    new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
            JsonObject reply = new JsonObject();
            reply.addProperty("model", request.get("model").getAsString());
            reply.addProperty("response", answer(request.get("prompt").getAsString()));
            // This always sends one reply object with done true, whatever "stream" asks; Ollama
            // streams line-by-line objects unless stream is false.
            reply.addProperty("done", true);
            System.out.println("generate → " + reply.get("response").getAsString());
            byte[] body = gson.toJson(reply).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        });
        server.start();
        return server;
    }

    /** The prompt's wiki block when it has one, else the player's question from its last line. */
    static String answer(String prompt) {
        int start = prompt.indexOf(WIKI_START);
        if (start >= 0) {
            start += WIKI_START.length();
            return prompt.substring(start, prompt.indexOf(WIKI_END, start));
        }
        String last = prompt.substring(prompt.lastIndexOf('\n') + 1);
        return last.substring(last.indexOf(": ") + 2);
    }
}
