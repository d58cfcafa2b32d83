/*
 * Stand-in for the customer's login API, which can't be had here: a small working server on the
 * JDK's HttpServer, bound to 127.0.0.1, its users seeded from users.json beside this file. SMS
 * codes and mails are "sent" by printing them. NemID sign-in is a plain stand-in: a page that asks
 * for a username. Like the real page it loads a resource under https://applet.danid.dk/auth2 (nothing
 * is served there; the WebView reports the load before it fails), and its form completes on
 * /auth/nemlogon/UnattendedToken?logonid=...&user=..., the URL NemIdActivity cancels and fetches.
 *
 * Start: mvn -B test-compile exec:java [-Dstub.port=8080]; port 0 takes any free port.
 */
package dk.velberel.stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LoginApiStubServer {

    /** Wrong passwords or pincodes in a row after which a user is locked. */
    public static final int LOCK_AFTER = 5;
    /** The same failed logon arriving again within this time is Volley's retry of it. */
    public static final long RETRY_WINDOW_MS = 3000;

    private static final Pattern APPROVALS = Pattern.compile("/users/(\\d+)/apps/approvals");
    private static final Pattern SET_PINCODE = Pattern.compile("/auth/setpincode/([^/]+)");
    private static final Pattern PASSWORD_RESET = Pattern.compile("/auth/passwordreset/([^/]+)");

    /** How long a one-time code stays valid; the setting stub.codeLifetimeSeconds changes it. */
    public long codeLifetimeMillis = Long.getLong("stub.codeLifetimeSeconds", 300) * 1000;

    private final HttpServer server;
    private final Gson gson = new Gson();
    private final Random random = new Random();
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, OneTimeCode> codes = new HashMap<>();
    private final Map<String, User> sessions = new HashMap<>();
    private final Map<String, User> issuedGuids = new HashMap<>();
    private String lastFailedLogon;
    private Answer lastFailedAnswer;
    private long lastFailedAt;

    static class User {
        int id;
        String username;
        String password;
        String name;
        String phone;
        String email;
        String pincode;
        int pincodeLength = 4;
        boolean paid = true;
        boolean locked;
        String profileImage;
        JsonArray institutions = new JsonArray();
        List<String> devices = new ArrayList<>();
        int wrongAttempts;
    }

    static class OneTimeCode {
        String code;
        long issuedAt;
    }

    static class Answer {
        int status;
        byte[] body = new byte[0];
        String contentType = "application/json; charset=utf-8";
        String sessionToken;

        Answer(int status) {
            this.status = status;
        }

        Answer(int status, String body) {
            this(status);
            this.body = body.getBytes(StandardCharsets.UTF_8);
        }
    }

    public LoginApiStubServer(int port) throws IOException {
        try (InputStream in = LoginApiStubServer.class.getResourceAsStream("users.json")) {
            List<User> seed = gson.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), new TypeToken<List<User>>() {}.getType());
            for (User user : seed) {
                users.put(user.username.toLowerCase(), user);
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("stub.port", 8080);
        LoginApiStubServer stub = new LoginApiStubServer(port);
        System.out.println("Login API stand-in listening on " + stub.baseUrl());
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The one-time code last "sent" to this user, or null. */
    public synchronized String codeFor(String username) {
        OneTimeCode code = codes.get(username.toLowerCase());
        return code == null ? null : code.code;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Answer answer;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            answer = route(exchange, body.isEmpty() ? new JsonObject() : gson.fromJson(body, JsonObject.class), body);
        } catch (RuntimeException e) {
            e.printStackTrace();
            answer = error(500, "Server error");
        }
        exchange.getResponseHeaders().set("Content-Type", answer.contentType);
        if (answer.sessionToken != null) {
            exchange.getResponseHeaders().set("X-SessionToken", answer.sessionToken);
        }
        boolean empty = answer.body.length == 0;
        exchange.sendResponseHeaders(answer.status, empty ? -1 : answer.body.length);
        if (!empty) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer.body);
            }
        }
        exchange.close();
    }

    private Answer route(HttpExchange exchange, JsonObject json, String body) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        User session = sessions.get(exchange.getRequestHeaders().getFirst("X-SessionToken"));
        Matcher matcher;

        if (path.equals("/auth/challenge") && method.equals("POST")) {
            return postChallenge(json);
        } else if (path.equals("/auth/challenge") && method.equals("PUT")) {
            return putChallenge(json);
        } else if (path.equals("/auth/logon") && method.equals("POST")) {
            return logon(json, body);
        } else if (path.equals("/users/employeeme") && method.equals("GET")) {
            return employeeMe(session, exchange.getRequestHeaders().getFirst("Host"));
        } else if (path.equals("/apps/instances") && method.equals("POST")) {
            return newInstance(session);
        } else if ((matcher = APPROVALS.matcher(path)).matches() && method.equals("POST")) {
            return approve(session, Integer.parseInt(matcher.group(1)), json);
        } else if ((matcher = SET_PINCODE.matcher(path)).matches() && method.equals("PUT")) {
            return setPincode(session, matcher.group(1));
        } else if ((matcher = PASSWORD_RESET.matcher(path)).matches() && method.equals("GET")) {
            return passwordReset(matcher.group(1));
        } else if (path.equals("/auth/nemlogon")) {
            return nemIdPage();
        } else if (path.startsWith("/auth/nemlogon/")) {
            return nemIdLogon(exchange.getRequestURI().getQuery());
        } else if (path.startsWith("/images/")) {
            return image(path.substring("/images/".length()));
        }
        return error(404, "Not found");
    }

    private Answer postChallenge(JsonObject json) {
        User user = checkPassword(json);
        if (user == null) {
            return error(401, "Wrong username or password");
        }
        boolean useEmail = json.has("UseEmail") && json.get("UseEmail").getAsBoolean();
        String address = useEmail ? user.email : user.phone;
        if (address == null) {
            return useEmail ? error(406, "No e-mail address") : error(402, "No phone number");
        }

        OneTimeCode code = new OneTimeCode();
        code.code = String.format("%06d", random.nextInt(1000000));
        code.issuedAt = System.currentTimeMillis();
        codes.put(user.username.toLowerCase(), code);
        System.out.println((useEmail ? "Mail to " : "SMS to ") + address + ": your code is " + code.code);
        JsonObject body = new JsonObject();
        body.addProperty("Message", "The code is sent to " + address);
        return new Answer(200, body.toString());
    }

    private Answer putChallenge(JsonObject json) {
        User user = checkPassword(json);
        if (user == null) {
            return error(401, "Wrong username or password");
        }
        OneTimeCode code = codes.get(user.username.toLowerCase());
        if (code == null || !code.code.equals(string(json, "OneTimeCode"))) {
            return error(403, "Wrong code");
        }
        if (System.currentTimeMillis() - code.issuedAt > codeLifetimeMillis) {
            return error(410, "Code expired");
        }
        codes.remove(user.username.toLowerCase());
        return tokenAnswer(user);
    }

    private Answer logon(JsonObject json, String body) {
        long now = System.currentTimeMillis();
        if (body.equals(lastFailedLogon) && now - lastFailedAt < RETRY_WINDOW_MS) {
            return lastFailedAnswer;
        }

        User user = users.get(String.valueOf(string(json, "Username")).toLowerCase());
        Answer answer;
        if (user == null || !user.devices.contains(string(json, "InstanceGuid"))) {
            answer = error(409, "Device not approved");
        } else if (user.locked) {
            answer = error(403, "User is locked");
        } else {
            boolean usePincode = json.has("UsePincode") && json.get("UsePincode").getAsBoolean();
            String secret = usePincode ? user.pincode : user.password;
            if (secret != null && secret.equals(string(json, "Password"))) {
                user.wrongAttempts = 0;
                return tokenAnswer(user);
            }
            user.wrongAttempts++;
            user.locked = user.wrongAttempts >= LOCK_AFTER;
            answer = user.locked ? error(403, "User is locked") : error(401, String.valueOf(user.wrongAttempts));
        }

        lastFailedLogon = body;
        lastFailedAnswer = answer;
        lastFailedAt = now;
        return answer;
    }

    private Answer employeeMe(User session, String host) {
        if (session == null) {
            return error(401, "No session");
        }
        if (!session.paid) {
            return error(575, "Customer has not paid");
        }
        JsonObject profile = new JsonObject();
        profile.addProperty("HasPincode", session.pincode != null);
        profile.addProperty("Id", session.id);
        profile.add("Institutions", session.institutions);
        profile.addProperty("Name", session.name);
        profile.addProperty("ProfileImageUrl", session.profileImage == null ? "" : "http://" + host + "/images/" + session.profileImage);
        profile.addProperty("Username", session.username);
        profile.addProperty("PincodeLength", session.pincodeLength);
        return new Answer(200, profile.toString());
    }

    private Answer newInstance(User session) {
        if (session == null) {
            return error(401, "No session");
        }
        String guid = UUID.randomUUID().toString();
        issuedGuids.put(guid, session);
        JsonObject answer = new JsonObject();
        answer.addProperty("InstanceGuid", guid);
        return new Answer(200, answer.toString());
    }

    private Answer approve(User session, int userId, JsonObject json) {
        if (session == null) {
            return error(401, "No session");
        }
        String guid = string(json, "InstanceGuid");
        if (session.id != userId || issuedGuids.get(guid) != session) {
            return error(403, "Not your device");
        }
        session.devices.add(guid);
        System.out.println("Device \"" + string(json, "ApprovalName") + "\" approved for " + session.username);
        return new Answer(200);
    }

    private Answer setPincode(User session, String pincode) {
        if (session == null) {
            return error(401, "No session");
        }
        if (session.pincode != null) {
            return error(403, "Pincode already set");
        }
        if (!pincode.matches("\\d+")) {
            return error(406, "Digits only");
        }
        if (pincode.length() != session.pincodeLength) {
            return error(411, "Wrong length");
        }
        session.pincode = pincode;
        return new Answer(200);
    }

    private Answer passwordReset(String username) {
        User user = users.get(username.toLowerCase());
        if (user == null) {
            return error(404, "Unknown user");
        }
        if (user.email == null) {
            return error(406, "No e-mail address");
        }
        System.out.println("Mail to " + user.email + ": a new password for " + user.username);
        return new Answer(200);
    }

    private Answer nemIdPage() {
        // NemID's own sign-in asks for a user ID, a password and a one-time code; this page asks
        // only for a username, and nemIdLogon gives a session to any username found in users.json
        // without further checks.
        Answer answer = new Answer(200, "<html><head><script src=\"https://applet.danid.dk/auth2/applet.js\"></script>"
                + "</head><body><h1>NemID (stand-in)</h1>"
                + "<form action=\"/auth/nemlogon/UnattendedToken\" method=\"get\">"
                + "<input type=\"hidden\" name=\"logonid\" value=\"" + UUID.randomUUID() + "\">"
                + "<input name=\"user\" placeholder=\"Username\"><button>Log in</button></form></body></html>");
        answer.contentType = "text/html; charset=utf-8";
        return answer;
    }

    /** A known user gets a session in X-SessionToken; an unknown one gets the 204 without it. */
    private Answer nemIdLogon(String query) {
        User user = null;
        for (String parameter : query == null ? new String[0] : query.split("&")) {
            if (parameter.startsWith("user=")) {
                user = users.get(parameter.substring(5).toLowerCase());
            }
        }
        Answer answer = new Answer(204);
        answer.sessionToken = user == null ? null : newSession(user);
        return answer;
    }

    private Answer image(String name) throws IOException {
        try (InputStream in = LoginApiStubServer.class.getResourceAsStream(name)) {
            if (in == null || !name.endsWith(".png")) {
                return error(404, "Not found");
            }
            Answer answer = new Answer(200);
            answer.body = in.readAllBytes();
            answer.contentType = "image/png";
            return answer;
        }
    }

    /**
     * The challenge takes the password or, after a 409 to a pincode logon, the pincode.
     */
    private User checkPassword(JsonObject json) {
        User user = users.get(String.valueOf(string(json, "Username")).toLowerCase());
        String password = string(json, "Password");
        return user != null && (user.password.equals(password) || password != null && password.equals(user.pincode)) ? user : null;
    }

    private Answer tokenAnswer(User user) {
        JsonObject body = new JsonObject();
        body.addProperty("SessionToken", newSession(user));
        return new Answer(200, body.toString());
    }

    private String newSession(User user) {
        String token = UUID.randomUUID().toString();
        sessions.put(token, user);
        return token;
    }

    private static String string(JsonObject json, String key) {
        return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsString() : null;
    }

    private Answer error(int status, String message) {
        JsonObject body = new JsonObject();
        body.addProperty("Message", message);
        return new Answer(status, body.toString());
    }
}
