/*
 * Stand-in for the cloud API (the sign-in service that lists and commands the user's computers). It is
 * not that service: a small HTTP server on Java's com.sun.net.httpserver that answers every endpoint the
 * app's com.galsario.fulong requests build, from accounts and computers it keeps in memory, loaded from
 * stubs/cloud/cloud-data.json. It checks passwords, two-step codes and tokens, applies computer actions
 * to its state and answers features and teams as unpaid until a test calls markPaid. Answers use the
 * app's own envelope class. No Android classes.
 *
 * Start alone: java -cp target/classes:<gson jar> cloud.CloudStandIn <port> [data file]
 */
package cloud;

import com.galsario.fulong.auth.PasswordHasher;
import com.galsario.fulong.json.FulongCommandJson;
import com.galsario.fulong.response.FulongResponse;
import com.galsario.fulong.task.DiscoveryErrorInfo;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;

public class CloudStandIn {
    private static final String API = "/api/fulong/v3/";
    private static final String V1 = "/api/v1/";
    private static final int ITERATIONS = 256;
    /** how long an access token keeps working after a refresh replaced it */
    private static final long REPLACED_TOKEN_MS = 60 * 1000L;

    private final HttpServer server;
    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final JsonObject data;
    private final Map<String, JsonObject> accounts = new LinkedHashMap<>();
    private final Map<String, String> salts = new HashMap<>();
    /** token or refresh token to its account */
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, String> refreshTokens = new HashMap<>();
    private final Set<String> expiredTokens = new HashSet<>();
    /** access tokens a refresh replaced, to the time they stop working */
    private final Map<String, Long> replacedTokens = new HashMap<>();
    private final Map<String, String> twoStepCodes = new HashMap<>();
    private final Set<String> trustedDevices = new HashSet<>();
    private final Set<String> paid = new HashSet<>();
    private final Map<String, JsonObject> xauthSessions = new HashMap<>();
    private final Map<String, String> xauthTokens = new HashMap<>();
    private final Map<String, JsonObject> uploads = new LinkedHashMap<>();
    private final Map<String, JsonElement> policies = new HashMap<>();
    private final Map<String, JsonObject> clients = new HashMap<>();
    private final Map<String, FulongCommandJson> pendingCommands = new HashMap<>();
    private final Map<String, Integer> policyRequests = new HashMap<>();
    /** account to the computers of others it was handed a service token for */
    private final Map<String, Set<String>> handed = new HashMap<>();
    private PushServer push;
    private int busyRequests;
    private int retryAfter;
    private String movedTo;
    private int wakeDelay;

    private static class Refusal extends Exception {
        final int code;

        Refusal(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private CloudStandIn(int port, File dataFile) throws IOException {
        data = JsonParser.parseString(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8))
                .getAsJsonObject();
        for (JsonElement e : data.getAsJsonArray("accounts")) {
            JsonObject account = e.getAsJsonObject();
            accounts.put(account.get("email").getAsString(), account);
            salts.put(account.get("email").getAsString(), UUID.randomUUID().toString());
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** Starts on 127.0.0.1 (port 0: a free one) with the data file of this folder. */
    public static CloudStandIn start(int port) throws IOException {
        return new CloudStandIn(port, new File("stubs/cloud/cloud-data.json"));
    }

    public static void main(String[] args) throws IOException {
        File file = new File(args.length > 1 ? args[1] : "stubs/cloud/cloud-data.json");
        CloudStandIn cloud = new CloudStandIn(Integer.parseInt(args[0]), file);
        System.out.println("cloud stand-in on " + cloud.getUrl());
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public synchronized void stop() {
        server.stop(0);
        if (push != null) {
            push.stop();
        }
    }

    /** The account has paid: features and teams are answered as a paid business team. */
    public synchronized void markPaid(String email) {
        paid.add(email);
    }

    /** The two-step code last sent to the account (what its owner reads in the mail). */
    public synchronized String getTwoStepCode(String email) {
        return twoStepCodes.get(email);
    }

    /** The next requests to the API are refused with 503 and Retry-After. */
    public synchronized void setBusy(int requests, int retryAfterSeconds) {
        busyRequests = requests;
        retryAfter = retryAfterSeconds;
    }

    /** A woken computer comes online this long after wakeup_srs (0: with the next answer). */
    public synchronized void setWakeDelay(int millis) {
        wakeDelay = millis;
    }

    /** The API moved: its requests are redirected (307) to the same path at this address. */
    public synchronized void moveTo(String url) {
        movedTo = url;
    }

    /**
     * Opens the WebSocket gateway; from now on policy answers name it (api_gateway, ping_pong "30").
     * Returns its ws:// address.
     */
    public synchronized String enablePush() throws IOException {
        if (push == null) {
            push = new PushServer();
        }
        return push.getUrl();
    }

    /** Sends a text frame to every device connected to the gateway. */
    public void push(String text) {
        push.send(text);
    }

    /** The handshake headers (lower-case names) of the last device that connected to the gateway. */
    public Map<String, String> getPushHeaders() {
        return push.getLastHeaders();
    }

    /** The next API answer to this account carries this command (FulongCommandJson keys). */
    public synchronized void queueCommand(String email, String commandJson) {
        pendingCommands.put(email, gson.fromJson(commandJson, FulongCommandJson.class));
    }

    public synchronized int getPolicyRequests(String devUuid) {
        return policyRequests.getOrDefault(devUuid, 0);
    }

    /** The contents of the log uploads that were finished, oldest first. */
    public synchronized List<String> getUploadedLogs() {
        List<String> logs = new ArrayList<>();
        for (JsonObject upload : uploads.values()) {
            if (upload.has("result")) {
                logs.add(upload.get("content").getAsString());
            }
        }
        return logs;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            String query = ex.getRequestURI().getRawQuery();
            byte[] body = read(ex.getRequestBody());
            synchronized (this) {
                if (path.startsWith("/api/") && movedTo != null) {
                    ex.getResponseHeaders().set("Location", movedTo + path + (query != null ? "?" + query : ""));
                    send(ex, 307, "text/plain", "");
                    return;
                }
                if (path.startsWith("/api/") && busyRequests > 0) {
                    busyRequests--;
                    ex.getResponseHeaders().set("Retry-After", String.valueOf(retryAfter));
                    send(ex, 503, "text/plain", "busy");
                    return;
                }
            }
            Map<String, String> params = parse(query);
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                params.putAll(parse(new String(body, StandardCharsets.UTF_8)));
            }
            String method = ex.getRequestMethod();
            if (path.startsWith("/sso/login")) {
                send(ex, 200, "text/html;charset=utf-8", ssoPage(method, params));
            } else if (path.startsWith("/be-status/")) {
                send(ex, 200, "text/xml;charset=utf-8", beStatus());
            } else if (path.startsWith("/upload/") && method.equals("PUT")) {
                answer(ex, () -> putLog(path.substring("/upload/".length()), new String(body, StandardCharsets.UTF_8)));
            } else if (path.startsWith(V1)) {
                answer(ex, () -> v1(path.substring(V1.length()), params));
            } else if (path.startsWith(API)) {
                String auth = ex.getRequestHeaders().getFirst("Authorization");
                answer(ex, () -> api(method, path.substring(API.length()), params, auth, body));
            } else {
                send(ex, 404, "text/plain", "not found");
            }
        } finally {
            ex.close();
        }
    }

    private interface Call {
        Object run() throws Refusal;
    }

    private void answer(HttpExchange ex, Call call) throws IOException {
        FulongResponse response;
        try {
            Object result;
            synchronized (this) {
                bootWokenComputers();
                result = call.run();
            }
            response = result instanceof FulongResponse ? (FulongResponse) result
                    : new FulongResponse(null, gson.toJsonTree(result), null);
        } catch (Refusal r) {
            response = new FulongResponse(new DiscoveryErrorInfo(r.code, r.getMessage(), r.getMessage()), null, null);
        }
        send(ex, 200, "application/json;charset=utf-8", gson.toJson(response));
    }

    private Object v1(String path, Map<String, String> p) throws Refusal {
        JsonArray fqdns = new JsonArray();
        for (JsonElement r : data.getAsJsonArray("regions")) {
            fqdns.add(fqdn(r.getAsJsonObject()));
        }
        if (path.equals("lookup")) {
            JsonObject account = accounts.get(p.get("email"));
            JsonObject answer = new JsonObject();
            answer.addProperty("recommended_region", account != null ? account.get("region").getAsString()
                    : fqdns.get(0).getAsJsonObject().get("region_code").getAsString());
            answer.add("region_fqdns", fqdns);
            return answer;
        }
        if (path.equals("region")) {
            for (JsonElement f : fqdns) {
                if (f.getAsJsonObject().get("region_code").getAsString().equals(p.get("region_code"))) {
                    JsonObject answer = new JsonObject();
                    answer.add("region_code", f.getAsJsonObject().get("region_code"));
                    answer.add("region_name", f.getAsJsonObject().get("region_name"));
                    answer.add("fqdn", f);
                    return answer;
                }
            }
            throw new Refusal(FulongResponse.ERROR_NOT_FOUND, "no such region");
        }
        throw new Refusal(FulongResponse.ERROR_NOT_FOUND, "no such endpoint");
    }

    /** Every host of a region is this stand-in. */
    private JsonObject fqdn(JsonObject region) {
        JsonObject f = region.deepCopy();
        for (String key : new String[]{"api", "tracking_api", "tracking_cas", "web_sos", "web"}) {
            f.addProperty(key, getUrl());
        }
        return f;
    }

    private Object api(String method, String path, Map<String, String> p, String auth, byte[] body) throws Refusal {
        String[] parts = path.split("/");
        switch (method + " " + parts[0]) {
            case "PUT user":
                if (path.equals("user/verify")) {
                    return signIn(p);
                }
                break;
            case "GET user":
                if (parts.length == 3 && parts[1].equals("resetpw")) {
                    String email = new String(Base64.getUrlDecoder().decode(parts[2]), StandardCharsets.UTF_8);
                    account(email);
                    return new JsonObject();
                }
                if (path.equals("user/xauth")) {
                    return xauthResult(p);
                }
                break;
            case "POST user":
                if (path.equals("user/xauth")) {
                    return xauthStart(p);
                }
                break;
            case "DELETE user":
                xauthSessions.remove(p.get("xauth_session_id"));
                return new JsonObject();
            case "POST refresh_token":
                return refresh(p);
            default:
                break;
        }
        String email = signedIn(auth);
        Object result = signedInCall(method, path, p, email, body);
        FulongCommandJson command = pendingCommands.remove(email);
        return command == null ? result : new FulongResponse(null, gson.toJsonTree(result), command);
    }

    private Object signedInCall(String method, String path, Map<String, String> p, String email, byte[] body) throws Refusal {
        String[] parts = path.split("/");
        JsonObject account = account(email);
        switch (method + " " + parts[0]) {
            case "GET servers":
                return parts.length > 1 ? detail(reachable(email, account, parts[1])) : list(email, account, "1".equals(p.get("share_mode")));
            case "PUT src_action":
                return action(account, p);
            case "GET service":
                return serviceToken(email, account, parts[1], p.get("category"));
            case "GET relay":
                JsonObject relay = new JsonObject();
                relay.addProperty("relay_key_src", "relay-" + reachable(email, account, parts[2]).get("dev_uuid").getAsString());
                relay.addProperty("port", getPort());
                relay.addProperty("ip_addr", "127.0.0.1");
                relay.addProperty("fqdn", "127.0.0.1");
                JsonObject answer = new JsonObject();
                answer.add("relay", relay);
                return answer;
            case "GET features":
                return features(email, account);
            case "GET team":
                return teams(email, account);
            case "POST client":
                clients.put(p.get("dev_uuid"), gson.toJsonTree(p).getAsJsonObject());
                return new JsonObject();
            case "PUT policy_src":
                JsonObject sent = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
                String dev = sent.has("dev_uuid") ? sent.get("dev_uuid").getAsString() : "";
                if (!(sent.has("readonly") && sent.get("readonly").getAsBoolean()) || !policies.containsKey(dev)) {
                    policies.put(dev, sent.get("policy"));
                }
                policyRequests.merge(dev, 1, Integer::sum);
                JsonElement policy = policies.get(dev) != null ? policies.get(dev).deepCopy() : new JsonObject();
                if (push != null) {
                    JsonObject webSocket = new JsonObject();
                    webSocket.addProperty("api_gateway", push.getUrl());
                    webSocket.addProperty("ping_pong", "30");
                    policy.getAsJsonObject().add("websocket", webSocket);
                }
                sent.add("policy", policy);
                return sent;
            case "POST upload_log":
                String code = token();
                JsonObject upload = new JsonObject();
                upload.addProperty("email", email);
                upload.addProperty("reason", p.get("reason"));
                uploads.put(code, upload);
                JsonObject where = new JsonObject();
                where.addProperty("session_code", code);
                where.addProperty("upload_url", getUrl() + "/upload/" + code);
                return where;
            case "PUT upload_log":
                JsonObject done = uploads.get(p.get("session_code"));
                if (done == null || !done.has("content")) {
                    throw new Refusal(FulongResponse.ERROR_NOT_FOUND, "no such upload");
                }
                done.addProperty("result", p.get("result"));
                return new JsonObject();
            case "POST session_log":
                return new JsonObject();
            default:
                break;
        }
        throw new Refusal(FulongResponse.ERROR_NOT_FOUND, "no such endpoint: " + method + " " + path);
    }

    private JsonObject account(String email) throws Refusal {
        JsonObject account = accounts.get(email);
        if (account == null) {
            throw new Refusal(FulongResponse.ERROR_NOT_FOUND, "no such account");
        }
        return account;
    }

    private String signedIn(String token) throws Refusal {
        if (token != null && tokens.containsKey(token)
                && replacedTokens.getOrDefault(token, Long.MAX_VALUE) > System.currentTimeMillis()) {
            return tokens.get(token);
        }
        if (token != null && replacedTokens.remove(token) != null) {
            tokens.remove(token);
            expiredTokens.add(token);
        }
        if (token != null && expiredTokens.contains(token)) {
            throw new Refusal(FulongResponse.ERROR_TOKEN_EXPIRED, "token expired");
        }
        throw new Refusal(FulongResponse.ERROR_AUTH, "not signed in");
    }

    private Object signIn(Map<String, String> p) throws Refusal {
        String email = p.get("email");
        JsonObject account = accounts.get(email);
        if (account == null) {
            throw new Refusal(FulongResponse.ERROR_AUTH, "wrong e-mail or password");
        }
        String refresh = p.get("refresh_token");
        boolean remembered = refresh != null && email.equals(refreshTokens.get(refresh));
        if (!remembered && !passwordMatches(account, p)) {
            throw new Refusal(FulongResponse.ERROR_AUTH, "wrong e-mail or password");
        }
        String device = email + "/" + p.get("dev_uuid");
        if (!remembered && account.has("two_step") && !trustedDevices.contains(device)) {
            String code = p.get("security_code");
            if (code == null || code.isEmpty()) {
                twoStepCodes.put(email, String.format("%06d", random.nextInt(1000000)));
                JsonObject command = new JsonObject();
                command.add("two_step_verification", account.get("two_step"));
                return new FulongResponse(new DiscoveryErrorInfo(FulongResponse.ERROR_TWO_STEP,
                        "enter the code sent to " + email, null), null, gson.fromJson(command, FulongCommandJson.class));
            }
            if (!code.equals(twoStepCodes.remove(email))) {
                throw new Refusal(FulongResponse.ERROR_AUTH + 2, "wrong two-step code");
            }
            if ("1".equals(p.get("security_trust"))) {
                trustedDevices.add(device);
            }
        }
        if (refresh != null) {
            refreshTokens.remove(refresh);
        }
        JsonObject answer = issueTokens(email);
        JsonObject user = new JsonObject();
        user.add("name", account.get("name"));
        user.add("stb_alias", account.get("name"));
        user.add("sos_alias", account.get("name"));
        answer.add("user", user);
        JsonObject authInfo = new JsonObject();
        authInfo.addProperty("method", "pbkdf2-sha256");
        authInfo.addProperty("iterations", ITERATIONS);
        authInfo.addProperty("salt", salts.get(email));
        answer.add("auth_info", authInfo);
        answer.add("notifications", account.has("notifications") ? account.get("notifications") : new JsonArray());
        // capability bit 15: the app shows the account's notifications as a banner
        JsonObject backend = new JsonObject();
        backend.addProperty("src_capability", 0x8000);
        answer.add("backend_info", backend);
        return answer;
    }

    /** SSO accounts sign in with a token of a finished SSO round; others with the password, plain or hashed. */
    private boolean passwordMatches(JsonObject account, Map<String, String> p) {
        String email = account.get("email").getAsString();
        String password = p.get("password");
        if (account.has("sso")) {
            return password != null && email.equals(xauthTokens.remove(password));
        }
        String stored = account.get("password").getAsString();
        String method = p.get("auth_m");
        if (method == null || method.isEmpty()) {
            return stored.equals(password);
        }
        try {
            return new PasswordHasher(salts.get(email), Integer.parseInt(p.get("auth_i"))).hash(stored).equals(password);
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private JsonObject issueTokens(String email) {
        String token = token();
        String refresh = token();
        tokens.put(token, email);
        refreshTokens.put(refresh, email);
        JsonObject answer = new JsonObject();
        answer.addProperty("token", token);
        answer.addProperty("refresh_token", refresh);
        return answer;
    }

    private Object refresh(Map<String, String> p) throws Refusal {
        String email = refreshTokens.remove(p.get("refresh_token"));
        if (email == null || !email.equals(p.get("email"))) {
            throw new Refusal(FulongResponse.ERROR_REVOKED, "signed out, sign in again");
        }
        for (Map.Entry<String, String> e : tokens.entrySet()) {
            if (e.getValue().equals(email)) {
                replacedTokens.putIfAbsent(e.getKey(), System.currentTimeMillis() + REPLACED_TOKEN_MS);
            }
        }
        return issueTokens(email);
    }

    private String token() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private JsonObject computer(JsonObject account, String id) throws Refusal {
        for (JsonElement c : account.getAsJsonArray("computers")) {
            if (c.getAsJsonObject().get("dev_uuid").getAsString().equals(id)) {
                return c.getAsJsonObject();
            }
        }
        throw new Refusal(FulongResponse.ERROR_NOT_FOUND, "no such computer");
    }

    /** An own computer, one shared with the account, or one it was handed a service token for. */
    private JsonObject reachable(String email, JsonObject account, String id) throws Refusal {
        for (JsonObject a : accounts.values()) {
            for (JsonElement e : a.getAsJsonArray("computers")) {
                JsonObject c = e.getAsJsonObject();
                if (c.get("dev_uuid").getAsString().equals(id)
                        && (isSharedWith(c, email) || handed.getOrDefault(email, Collections.emptySet()).contains(id))) {
                    return c;
                }
            }
        }
        return computer(account, id);
    }

    private boolean isSharedWith(JsonObject c, String email) {
        return c.has("shared_with") && c.get("shared_with").toString().contains("\"" + email + "\"");
    }

    /** A computer as the list and the service token show it. */
    private JsonObject server(JsonObject c) {
        JsonObject s = new JsonObject();
        for (String key : new String[]{"dev_uuid", "name", "host_name", "online", "os", "version", "share_token", "tag_ids", "capability", "flags", "extra_info"}) {
            s.add(key, c.get(key));
        }
        s.addProperty("connected", c.has("connected_by"));
        // the group the list files the computer under: its first tag
        if (c.getAsJsonArray("tag_ids").size() > 0) {
            s.add("tag_id", c.getAsJsonArray("tag_ids").get(0));
        }
        s.addProperty("port", getPort());
        JsonObject nic = new JsonObject();
        nic.add("ip", c.get("ip_addr"));
        nic.add("mac", c.get("mac"));
        nic.addProperty("type", 0);
        JsonArray nics = new JsonArray();
        nics.add(nic);
        s.add("network_interfaces", nics);
        return s;
    }

    private Object list(String email, JsonObject account, boolean shared) {
        JsonObject answer = new JsonObject();
        JsonArray own = new JsonArray();
        for (JsonElement c : account.getAsJsonArray("computers")) {
            own.add(server(c.getAsJsonObject()));
        }
        JsonArray others = new JsonArray();
        for (JsonObject a : accounts.values()) {
            for (JsonElement c : a.getAsJsonArray("computers")) {
                JsonObject computer = c.getAsJsonObject();
                if (shared && isSharedWith(computer, email)) {
                    others.add(server(computer));
                }
            }
        }
        answer.add("servers", own);
        answer.add("shared_servers", others);
        answer.add("tags", account.get("tags"));
        answer.add("schedules", new JsonArray());
        return answer;
    }

    private Object detail(JsonObject c) {
        JsonObject info = new JsonObject();
        for (String key : new String[]{"online", "online_since", "last_activity_at", "connected_by", "os_version", "version", "ip_addr"}) {
            info.add(key, c.get(key));
        }
        info.add("admin_note", c.get("note"));
        JsonObject sessions = new JsonObject();
        JsonArray remote = new JsonArray();
        if (c.has("connected_by")) {
            JsonObject live = new JsonObject();
            live.add("connected_at", c.get("connected_at"));
            live.add("connected_by", c.get("connected_by"));
            remote.add(live);
        }
        sessions.add("remote", remote);
        info.add("sessions", sessions);
        if (c.has("last_session")) {
            JsonObject last = new JsonObject();
            last.add("remote", c.get("last_session"));
            info.add("last_sessions", last);
        }
        JsonObject actions = new JsonObject();
        for (String action : new String[]{"rename", "note", "delete", "disconnect", "reboot", "wakeup"}) {
            JsonObject a = new JsonObject();
            a.addProperty("read_only", false);
            actions.add(action, a);
        }
        JsonArray options = new JsonArray();
        for (int mode = 1; mode <= 3; mode++) {
            JsonObject option = new JsonObject();
            option.addProperty("mode", mode);
            options.add(option);
        }
        actions.getAsJsonObject("reboot").add("options", options);
        JsonObject answer = new JsonObject();
        answer.add("info", info);
        answer.add("actions", actions);
        return answer;
    }

    private Object action(JsonObject account, Map<String, String> p) throws Refusal {
        JsonObject c = computer(account, p.get("dev_uuid"));
        String now = now();
        switch (String.valueOf(p.get("action_code"))) {
            case "rename_srs":
                if (p.get("name") == null || p.get("name").trim().isEmpty()) {
                    throw new Refusal(40000, "a name is needed");
                }
                c.addProperty("name", p.get("name"));
                break;
            case "note_srs":
                c.addProperty("note", p.get("note"));
                break;
            case "disconn_srs":
                if (c.has("connected_by")) {
                    JsonObject last = new JsonObject();
                    last.add("connected_at", c.remove("connected_at"));
                    last.add("connected_by", c.remove("connected_by"));
                    c.add("last_session", last);
                }
                break;
            case "wakeup_srs":
                if (!c.get("online").getAsBoolean() && !c.has("wakes_at")) {
                    c.addProperty("wakes_at", System.currentTimeMillis() + wakeDelay);
                }
                break;
            case "reboot_srs":
                if (!p.getOrDefault("mode", "").matches("[123]")) {
                    throw new Refusal(40000, "no such reboot mode");
                }
                c.addProperty("online", false);
                c.addProperty("last_activity_at", now);
                c.remove("connected_by");
                c.remove("connected_at");
                break;
            case "delete_srs":
                account.getAsJsonArray("computers").remove(c);
                break;
            default:
                throw new Refusal(40000, "no such action");
        }
        return new JsonObject();
    }

    /** Woken computers whose boot time has come are online now. */
    private void bootWokenComputers() {
        for (JsonObject a : accounts.values()) {
            for (JsonElement e : a.getAsJsonArray("computers")) {
                JsonObject c = e.getAsJsonObject();
                if (c.has("wakes_at") && c.get("wakes_at").getAsLong() <= System.currentTimeMillis()) {
                    c.remove("wakes_at");
                    c.addProperty("online", true);
                    c.addProperty("online_since", now());
                }
            }
        }
    }

    private Object serviceToken(String email, JsonObject account, String id, String category) throws Refusal {
        JsonObject c = null;
        // a shared computer is found by its share token, a support session by its code
        String key = "8".equals(category) ? "support_code" : "share_token";
        if ("3".equals(category) || "8".equals(category)) {
            for (JsonObject a : accounts.values()) {
                for (JsonElement e : a.getAsJsonArray("computers")) {
                    if (e.getAsJsonObject().has(key) && e.getAsJsonObject().get(key).getAsString().equals(id)) {
                        c = e.getAsJsonObject();
                    }
                }
            }
            if (c == null) {
                throw new Refusal(FulongResponse.ERROR_NOT_FOUND, "3".equals(category) ? "no such shared computer" : "no such support code");
            }
            handed.computeIfAbsent(email, k -> new HashSet<>()).add(c.get("dev_uuid").getAsString());
        } else {
            c = computer(account, id);
        }
        JsonObject info = new JsonObject();
        info.add("name", c.get("name"));
        info.add("host_name", c.get("host_name"));
        info.addProperty("credential", token());
        JsonObject answer = new JsonObject();
        answer.addProperty("category", category != null ? Integer.valueOf(category) : 4);
        answer.add("token", c.get(key));
        answer.add("info", info);
        answer.add("server", server(c));
        return answer;
    }

    private Object features(String email, JsonObject account) {
        JsonObject answer = new JsonObject();
        JsonArray list = new JsonArray();
        if (paid.contains(email)) {
            JsonObject feature = new JsonObject();
            feature.addProperty("code", "anywhere_access");
            feature.addProperty("kind", "subscription");
            feature.addProperty("time_left", 30L * 24 * 3600);
            feature.addProperty("capacity", 5);
            feature.addProperty("purchasable", false);
            list.add(feature);
            JsonObject business = feature.deepCopy();
            business.addProperty("code", "business_team");
            list.add(business);
            JsonObject team = team(email, account);
            team.addProperty("team_type", 1);
            team.addProperty("enabled_seat", true);
            team.addProperty("seats", 5);
            JsonObject set = new JsonObject();
            for (String f : new String[]{"file_transfer", "remote_print", "chat", "wake_on_lan", "remote_reboot", "multi_session"}) {
                set.addProperty(f, true);
            }
            set.addProperty("sos_sessions", 5);
            team.add("feature_set", set);
            answer.add("business_team", team);
        }
        answer.add("features", list);
        return answer;
    }

    private Object teams(String email, JsonObject account) {
        JsonObject answer = new JsonObject();
        if (paid.contains(email)) {
            JsonObject team = team(email, account);
            JsonObject user = new JsonObject();
            user.addProperty("role", "owner");
            user.addProperty("spid", email);
            user.addProperty("status", true);
            team.add("user", user);
            answer.add("business_team", team);
        }
        return answer;
    }

    private JsonObject team(String email, JsonObject account) {
        JsonObject team = new JsonObject();
        team.addProperty("team_id", 1);
        team.addProperty("team_name", account.get("name").getAsString() + "'s team");
        team.addProperty("owner_email", email);
        team.addProperty("capacity", 5);
        team.addProperty("time_left", 30 * 24 * 3600);
        return team;
    }

    private Object xauthStart(Map<String, String> p) throws Refusal {
        JsonObject account = accounts.get(p.get("email"));
        if (account == null || !account.has("sso")) {
            throw new Refusal(FulongResponse.ERROR_AUTH, "this account does not sign in with SSO");
        }
        String id = token();
        JsonObject session = new JsonObject();
        session.addProperty("email", p.get("email"));
        xauthSessions.put(id, session);
        JsonObject answer = new JsonObject();
        answer.addProperty("xauth_session_id", id);
        answer.addProperty("xauth_url", getUrl() + "/sso/login?session=" + id);
        return answer;
    }

    private Object xauthResult(Map<String, String> p) throws Refusal {
        JsonObject session = xauthSessions.get(p.get("xauth_session_id"));
        if (session == null || !session.get("email").getAsString().equals(p.get("email"))) {
            throw new Refusal(FulongResponse.ERROR_NOT_FOUND, "no such SSO session");
        }
        if (!session.has("token")) {
            throw new Refusal(FulongResponse.ERROR_AUTH, "SSO sign-in not finished");
        }
        JsonObject answer = new JsonObject();
        answer.add("xauth_token", session.get("token"));
        return answer;
    }

    /** The page the app's WebView shows; its meta tags tell the app the account and the outcome (1 = signed in). */
    private synchronized String ssoPage(String method, Map<String, String> p) {
        JsonObject session = xauthSessions.get(p.get("session"));
        String email = session != null ? session.get("email").getAsString() : "";
        boolean done = session != null && session.has("token");
        if (!done && session != null && method.equals("POST")
                && accounts.get(email).get("password").getAsString().equals(p.get("password"))) {
            String token = token();
            session.addProperty("token", token);
            xauthTokens.put(token, email);
            done = true;
        }
        return "<html><head><meta name=\"xauth-email\" content=\"" + email + "\">"
                + "<meta name=\"xauth-result\" content=\"" + (done ? "1" : "0") + "\"></head><body>"
                + (done ? "<p>Signed in.</p>" : "<form method=\"post\" action=\"/sso/login\">"
                + "<input type=\"hidden\" name=\"session\" value=\"" + p.get("session") + "\">"
                + "<input type=\"password\" name=\"password\"><button type=\"submit\">Sign in</button></form>")
                + "</body></html>";
    }

    private String beStatus() {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><be-status>");
        for (JsonElement e : data.getAsJsonArray("notices")) {
            JsonObject n = e.getAsJsonObject();
            xml.append("<info");
            for (String key : new String[]{"no", "kind", "severity", "until", "link"}) {
                xml.append(' ').append(key).append("=\"").append(n.get(key).getAsString()).append('"');
            }
            xml.append('>').append(n.get("text").getAsString()).append("</info>");
        }
        return xml.append("</be-status>").toString();
    }

    private Object putLog(String code, String content) throws Refusal {
        JsonObject upload = uploads.get(code);
        if (upload == null) {
            throw new Refusal(FulongResponse.ERROR_NOT_FOUND, "no such upload");
        }
        upload.addProperty("content", content);
        return new JsonObject();
    }

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    private static Map<String, String> parse(String text) {
        Map<String, String> map = new HashMap<>();
        if (text == null) {
            return map;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
            }
        }
        return map;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
    }
}
