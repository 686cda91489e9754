/*
 * Stand-in for the rewards app's server, which is not part of this project: a small HTTP server
 * on 127.0.0.1 that keeps accounts, offers, installs and campaigns in memory, loaded from
 * stubs/data.json. Each request's token is checked as the app signs it (HS256 under the secret
 * derived for that endpoint, exp not passed), and each reply is computed from the token's signed
 * values and that state; a bad token gets "invalid request".
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class StubServer {

    private final HttpServer server;
    private final Map<String, JsonObject> accounts = new HashMap<>();
    private final JsonArray offers;
    private final Map<String, JsonObject> campaigns = new HashMap<>();

    /** Starts the server on the given port of 127.0.0.1; 0 picks a free one. */
    public StubServer(int port) throws IOException {
        JsonObject data = JsonParser.parseReader(new FileReader("stubs/data.json")).getAsJsonObject();
        for (JsonElement account : data.getAsJsonArray("accounts")) {
            JsonObject a = account.getAsJsonObject();
            a.addProperty("password", hmac(a.get("password").getAsString(), "YOUR_PASSWORD_SECRET"));
            a.add("installs", new JsonArray());
            accounts.put(a.get("username").getAsString(), a);
        }
        offers = data.getAsJsonArray("offers");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/", this::handle);
        server.start();
    }

    /** The address to use as the app's base_url. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized JsonObject account(String username) {
        return accounts.get(username);
    }

    public synchronized JsonObject campaign(String deviceId) {
        return campaigns.get(deviceId);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String reply;
        try {
            Map<String, String> form = parse(exchange.getRequestURI().getRawQuery());
            try (InputStream body = exchange.getRequestBody()) {
                form.putAll(parse(new String(body.readAllBytes(), StandardCharsets.UTF_8)));
            }
            reply = answer(exchange.getRequestURI().getPath().substring("/api/".length()), form);
        } catch (Exception e) {
            reply = "invalid request";
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", reply.startsWith("[") ? "application/json" : "text/plain");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String answer(String endpoint, Map<String, String> form) throws Exception {
        String username = form.get("username");
        JsonObject account = accounts.get(username);
        switch (endpoint) {
            case "register": {
                Map<String, String> signed = verify(form.get("token"), hmac(username, "YOUR_SIGNUP_REQUEST_SECRET"));
                if (accounts.containsKey(signed.get("username"))) {
                    return "exists";
                }
                JsonObject a = new JsonObject();
                a.addProperty("username", signed.get("username"));
                a.addProperty("password", signed.get("password"));
                a.addProperty("country", signed.get("country"));
                a.addProperty("balance", "0.00");
                a.addProperty("processing", "0");
                a.addProperty("downloads", "0");
                a.addProperty("earnings", "0.00");
                a.add("installs", new JsonArray());
                accounts.put(signed.get("username"), a);
                return "created";
            }
            case "userloginPost": {
                Map<String, String> signed = verify(form.get("token"), hmac(username, "YOUR_LOGIN_REQUEST_SECRET"));
                account = accounts.get(signed.get("username"));
                if (account == null || !account.get("password").getAsString().equals(signed.get("password"))) {
                    return "false";
                }
                account.addProperty("token", UUID.randomUUID().toString());
                JsonObject reply = new JsonObject();
                for (String key : new String[]{"country", "downloads", "earnings", "balance", "token"}) {
                    reply.add(key, account.get(key));
                }
                reply.addProperty("notify", true);
                JsonArray array = new JsonArray();
                array.add(reply);
                return array.toString();
            }
            case "passwordRequestPost": {
                Map<String, String> signed = verify(form.get("token"), hmac(username, "YOUR_RESET_REQUEST_SECRET"));
                return accounts.containsKey(signed.get("username")) ? "sent" : "false";
            }
            case "logInstalledApps": {
                Map<String, String> signed = verify(form.get("token"), hmac(username, "YOUR_LOG_REQUEST_SECRET"));
                account = accounts.get(signed.get("username"));
                String pack = signed.get("appname");
                for (JsonElement install : account.getAsJsonArray("installs")) {
                    if (install.getAsJsonObject().get("package").getAsString().equals(pack)) {
                        return "1";
                    }
                }
                for (JsonElement offer : offers) {
                    JsonObject o = offer.getAsJsonObject();
                    if (o.get("package").getAsString().equals(pack)) {
                        JsonObject install = new JsonObject();
                        install.add("title", o.get("title"));
                        install.add("image", o.get("image"));
                        install.addProperty("status", "Pending");
                        install.addProperty("package", pack);
                        account.getAsJsonArray("installs").add(install);
                        return "1";
                    }
                }
                return "unknown app";
            }
            case "saveCampaignInfo": {
                Map<String, String> signed = verify(form.get("token"), hmac(form.get("cInfo"), "YOUR_SIGNING_SECRET"));
                campaigns.put(form.get("deviceId"), JsonParser.parseString(signed.get("cInfo")).getAsJsonObject());
                return "1";
            }
        }
        // The remaining calls are signed with the token issued to the account at login.
        if (account == null || !account.has("token")) {
            return "invalid request";
        }
        String secret = hmac(account.get("token").getAsString(), "authToken");
        switch (endpoint) {
            case "updateUserEmailPost": {
                String user = verify(form.get("token"), secret).get("user");
                if (user.equals(username)) {
                    return "old";
                }
                if (accounts.containsKey(user)) {
                    return "invalid";
                }
                accounts.remove(username);
                account.addProperty("username", user);
                accounts.put(user, account);
                return "1";
            }
            case "jsonPostNew":
                verify(form.get("jwt"), secret);
                return offers.toString();
            case "getInstalledAppsPostNew": {
                verify(form.get("jwt"), secret);
                JsonObject balance = new JsonObject();
                balance.add("balance", account.get("balance"));
                balance.add("processing", account.get("processing"));
                JsonArray array = new JsonArray();
                array.add(balance);
                array.addAll(account.getAsJsonArray("installs"));
                return array.toString();
            }
            case "paypalRequestPost": {
                double amount = Double.parseDouble(verify(form.get("token"), secret).get("amount"));
                if (amount < 10) {
                    return "The minimum payout is 10 USD";
                }
                if (amount > account.get("balance").getAsDouble()) {
                    return "The amount is above your balance";
                }
                if (!account.get("processing").getAsString().equals("0")) {
                    return "A payout is already processing";
                }
                account.addProperty("balance", "0.00");
                account.addProperty("processing", "1");
                return "done";
            }
        }
        return "invalid request";
    }

    /**
     * Checks the token's HS256 signature under secret and its expiry, and returns the signed
     * name/value pairs of its qsh claim; throws when the token does not hold.
     */
    private static Map<String, String> verify(String token, String secret) throws Exception {
        String[] parts = token.split("\\.");
        if (parts.length != 3 || !parts[2].equals(Base64.getUrlEncoder().withoutPadding()
                .encodeToString(mac(parts[0] + "." + parts[1], secret)))) {
            throw new SecurityException("bad signature");
        }
        JsonObject claims = JsonParser.parseString(
                new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8)).getAsJsonObject();
        if (claims.get("exp").getAsLong() < System.currentTimeMillis() / 1000) {
            throw new SecurityException("expired");
        }
        Map<String, String> signed = new HashMap<>();
        String qsh = claims.get("qsh").getAsString();
        if (qsh.startsWith("[")) {
            for (JsonElement pair : JsonParser.parseString(qsh).getAsJsonArray()) {
                signed.put(pair.getAsJsonObject().get("name").getAsString(), pair.getAsJsonObject().get("value").getAsString());
            }
        }
        return signed;
    }

    private static byte[] mac(String data, String secret) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
    }

    private static String hmac(String data, String secret) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : mac(data, secret)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> parse(String encoded) throws Exception {
        Map<String, String> values = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                values.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return values;
    }
}
