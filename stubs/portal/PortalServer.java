package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the game portal's server, listening on 127.0.0.1 only. It answers the calls of
 * the app's RestClient from the games of one data file (stubs/games.json) and the users that
 * register with it, and serves each game's thumbnail and play page itself.
 */
public class PortalServer implements HttpHandler {

    private static final Pattern LIST = Pattern.compile("/(en|ar)/3(/categories/([^/]+))?/buckets/(plays|new)");
    private static final Pattern GAME_URL = Pattern.compile("/(en|ar)/3/games/([^/]+)/url");
    private static final Pattern THUMBNAIL = Pattern.compile("/thumbs/([^/]+)\\.png");
    private static final Pattern PLAY = Pattern.compile("/play/([^/]+)");

    private final JSONArray games;
    private final Map<String, JSONObject> users = new HashMap<String, JSONObject>();
    private final Map<String, String> passwords = new HashMap<String, String>();
    private final HttpServer server;

    /**
     * Starts serving the games of the given data file
     *
     * @param port port on 127.0.0.1, 0 for any free one
     * @param gamesFile path of the JSON data file
     */
    public PortalServer(int port, String gamesFile) throws IOException, JSONException {
        games = new JSONArray(new String(Files.readAllBytes(Paths.get(gamesFile)), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
        Matcher m;
        try {
            if (exchange.getRequestMethod().equals("POST") && path.equals("/users")) {
                String id = UUID.randomUUID().toString();
                String password = UUID.randomUUID().toString();
                passwords.put(id, password);
                users.put(id, new JSONObject().put("id", id).put("subscription", "free"));
                send(exchange, 200, new JSONObject().put("id", id).put("password", password));
            } else if (path.equals("/me")) {
                JSONObject user = authenticate(exchange);
                if (user == null) {
                    send(exchange, 401, new JSONObject().put("error", "Bad or missing credentials"));
                    return;
                }
                if (exchange.getRequestMethod().equals("POST")) {
                    JSONObject fields = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                    for (Iterator<String> keys = fields.keys(); keys.hasNext();) {
                        String key = keys.next();
                        user.put(key, fields.get(key));
                    }
                }
                send(exchange, 200, user);
            } else if ((m = LIST.matcher(path)).matches()) {
                send(exchange, 200, list(m.group(1), m.group(3), m.group(4).equals("new") ? "added" : "plays", base));
            } else if ((m = GAME_URL.matcher(path)).matches() && find(m.group(2)) != null) {
                JSONObject game = find(m.group(2));
                send(exchange, 200, new JSONObject().put("url", base + "/play/" + m.group(2))
                        .put("orientation", game.getString("orientation")).put("cinema", game.optString("cinema", "false")));
            } else if ((m = THUMBNAIL.matcher(path)).matches() && find(m.group(1)) != null) {
                BufferedImage image = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
                int[] pixels = new int[160 * 120];
                Arrays.fill(pixels, Color.HSBtoRGB(m.group(1).hashCode() * 0.13f, 0.6f, 0.8f));
                image.setRGB(0, 0, 160, 120, pixels, 0, 160);
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(image, "png", png);
                send(exchange, 200, "image/png", png.toByteArray());
            } else if ((m = PLAY.matcher(path)).matches() && find(m.group(1)) != null) {
                String name = find(m.group(1)).getJSONObject("en").getString("name");
                send(exchange, 200, "text/html; charset=utf-8",
                        ("<html><body><h1>" + name + "</h1></body></html>").getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 404, new JSONObject().put("error", "Not found: " + path));
            }
        } catch (JSONException e) {
            send(exchange, 400, "application/json", ("{\"error\": " + JSONObject.quote(e.getMessage()) + "}").getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Games of one category, or all with none, in the given language, highest first by key
     */
    private JSONArray list(String language, String category, final String key, String base) throws JSONException {
        List<JSONObject> chosen = new ArrayList<JSONObject>();
        for (int i = 0; i < games.length(); i++) {
            JSONObject game = games.getJSONObject(i);
            if (category == null || category.equals(game.getString("category"))) {
                chosen.add(game);
            }
        }
        Collections.sort(chosen, (a, b) -> key.equals("plays") ? b.optInt(key) - a.optInt(key) : b.optString(key).compareTo(a.optString(key)));
        JSONArray answer = new JSONArray();
        for (JSONObject game : chosen) {
            String id = game.getString("id");
            JSONObject i18n = new JSONObject(game.getJSONObject(language).toString()).put("thumbnail", base + "/thumbs/" + id + ".png");
            answer.put(new JSONObject().put("id", id).put("free", String.valueOf(game.getBoolean("free")))
                    .put("review", String.valueOf(game.getInt("review"))).put("i18n", i18n));
        }
        return answer;
    }

    private JSONObject find(String id) throws JSONException {
        for (int i = 0; i < games.length(); i++) {
            if (games.getJSONObject(i).getString("id").equals(id)) {
                return games.getJSONObject(i);
            }
        }
        return null;
    }

    private JSONObject authenticate(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || header.startsWith("Basic ") == false) {
            return null;
        }
        String[] pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
        return pair.length == 2 && pair[1].equals(passwords.get(pair[0])) ? users.get(pair[0]) : null;
    }

    private static void send(HttpExchange exchange, int status, Object json) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
