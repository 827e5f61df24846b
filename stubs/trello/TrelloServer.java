// Stand-in for Trello's REST API, which cannot be reached here: an HTTP server on 127.0.0.1 that
// keeps boards, lists and cards in memory and serves the three requests of APIInterface.
// Start: java -cp target/classes trello.TrelloServer PORT BOARD_ID...
package trello;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Serves three routes under /1/ on the loopback address, keeps boards, lists and cards in memory,
 * and handles one request at a time through the synchronized handle. A request without both key
 * and token query parameters gets 401. A board GET returns only the board id and each list's id
 * and name. List and card ids are "list" or "card" plus one shared counter, unlike Trello's
 * 24-character hex ids, and any other route gets 404.
 */
public class TrelloServer {

    public record TrelloList(String id, String name, List<Card> cards) {
    }

    public record Card(String name, String desc, String fileName, byte[] file) {
    }

    private final Map<String, List<TrelloList>> boards = new LinkedHashMap<>();
    private final Map<String, TrelloList> lists = new HashMap<>();
    private final HttpServer server;
    private int nextId;

    public TrelloServer(int port, String... boardIds) throws IOException {
        for (String boardId : boardIds)
            boards.put(boardId, new ArrayList<>());
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/1/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        TrelloServer trello = new TrelloServer(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
        System.out.println("Trello stand-in at http://127.0.0.1:" + trello.port() + "/1/");
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized List<TrelloList> lists(String boardId) {
        return new ArrayList<>(boards.get(boardId));
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] keyValue = pair.split("=", 2);
            query.put(URLDecoder.decode(keyValue[0], "UTF-8"), keyValue.length > 1 ? URLDecoder.decode(keyValue[1], "UTF-8") : "");
        }
        byte[] body = exchange.getRequestBody().readAllBytes();
        String path = exchange.getRequestURI().getPath();
        boolean post = exchange.getRequestMethod().equals("POST");
        String boardId = post ? query.get("idBoard") : path.substring(path.lastIndexOf('/') + 1);
        if (!query.containsKey("key") || !query.containsKey("token")) {
            respond(exchange, 401, "invalid key");
        } else if (!post && path.startsWith("/1/boards/") && boards.containsKey(boardId)) {
            String json = boards.get(boardId).stream().map(TrelloServer::toJson).collect(Collectors.joining(","));
            respond(exchange, 200, "{\"id\":" + quote(boardId) + ",\"lists\":[" + json + "]}");
        } else if (post && path.equals("/1/lists") && boards.containsKey(boardId)) {
            TrelloList list = new TrelloList("list" + ++nextId, query.get("name"), new ArrayList<>());
            boards.get(boardId).add(list);
            lists.put(list.id(), list);
            System.out.println("list " + list.id() + " \"" + list.name() + "\" on board " + boardId);
            respond(exchange, 200, toJson(list));
        } else if (post && path.equals("/1/cards") && lists.containsKey(query.get("idList"))) {
            // One byte a char, so the attached file's bytes come back unchanged.
            String multipart = new String(body, StandardCharsets.ISO_8859_1);
            Matcher part = Pattern.compile("name=\"fileSource\"; filename=\"([^\"]*)\".*?\r\n\r\n", Pattern.DOTALL).matcher(multipart);
            String fileName = null;
            byte[] file = new byte[0];
            if (part.find()) {
                fileName = part.group(1);
                String boundary = multipart.substring(0, multipart.indexOf("\r\n"));
                file = multipart.substring(part.end(), multipart.indexOf("\r\n" + boundary, part.end())).getBytes(StandardCharsets.ISO_8859_1);
            }
            Card card = new Card(query.get("name"), query.get("desc"), fileName, file);
            lists.get(query.get("idList")).cards().add(card);
            System.out.println("card \"" + card.name() + "\" in " + query.get("idList") + ": \"" + card.desc() + "\", attachment " + file.length + " bytes");
            respond(exchange, 200, "{\"id\":\"card" + ++nextId + "\",\"name\":" + quote(card.name()) + ",\"desc\":" + quote(card.desc()) + "}");
        } else {
            respond(exchange, 404, "not found");
        }
    }

    private static String toJson(TrelloList list) {
        return "{\"id\":" + quote(list.id()) + ",\"name\":" + quote(list.name()) + "}";
    }

    private static String quote(String text) {
        return text == null ? "null" : "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
    }

    private static void respond(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
