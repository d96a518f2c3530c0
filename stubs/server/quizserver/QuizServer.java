/*
 * Stand-in for the quiz server's api_qcmEnglish.php: an HTTP server on 127.0.0.1, on a free port,
 * that answers the app's form POSTs from a JSON data file of quizzes (stubs/server/quizzes.json).
 */
package quizserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public class QuizServer {
    private final JSONArray quizzes;
    private final HttpServer server;

    public QuizServer(Path dataFile) throws IOException, JSONException {
        quizzes = new JSONArray(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api_qcmEnglish.php", this::answer);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The base URL that the app's ApiUrl setting takes. */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    private void answer(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        for (String pair : body.split("&")) {
            String[] nameValue = pair.split("=", 2);
            form.put(URLDecoder.decode(nameValue[0], "ISO-8859-1"),
                    nameValue.length > 1 ? URLDecoder.decode(nameValue[1], "ISO-8859-1") : "");
        }
        String action = form.get("action");
        System.out.println("quiz server: action=" + action + " pk=" + form.get("pk") + " id=" + form.get("id"));
        int status = 200;
        String reply;
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                status = 405;
                reply = "POST only";
            } else if ("getList".equals(action)) {
                reply = list().toString();
            } else if ("getDataQcm".equals(action)) {
                reply = questions(form.get("id")).toString();
            } else {
                status = 400;
                reply = "unknown action";
            }
        } catch (JSONException e) {
            status = 500;
            reply = e.getMessage();
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Each quiz's id and title, without its questions. */
    private JSONArray list() throws JSONException {
        JSONArray list = new JSONArray();
        for (int i = 0; i < quizzes.length(); i++) {
            JSONObject quiz = quizzes.getJSONObject(i);
            list.put(new JSONObject().put("id", quiz.get("id")).put("title", quiz.get("title")));
        }
        return list;
    }

    /** The questions of the quiz with that id, or none. */
    private JSONArray questions(String id) throws JSONException {
        for (int i = 0; i < quizzes.length(); i++) {
            JSONObject quiz = quizzes.getJSONObject(i);
            if (quiz.get("id").toString().equals(id)) {
                return quiz.getJSONArray("questions");
            }
        }
        return new JSONArray();
    }
}
