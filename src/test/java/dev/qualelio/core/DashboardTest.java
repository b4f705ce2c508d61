/*
 * Exercises the dashboard's HTTP API end to end: console commands print setup and register links,
 * the token is cut out of the link, and JSON requests then create accounts, sign in and call the
 * protected endpoints. The session comes back in Set-Cookie and is replayed as a Cookie header,
 * which is how each test acts as owner, admin or staff. Private helpers build requests, extract
 * cookies and parse JSON, so each test states only a path, a body and the expected status. Two
 * tests work on objects directly instead: an auth service over its own users file and an audit
 * exporter filled from a second thread.
 */
package dev.qualelio.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.qualelio.core.api.dashboard.DashboardContributor;
import dev.qualelio.core.api.dashboard.DashboardService;
import dev.qualelio.core.audit.AuditStreamExporter;
import dev.qualelio.core.dashboard.auth.DashboardAuthService;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class DashboardTest extends EnabledServerTest {
    private static final String PASSWORD = "correct-horse";
    /**
     * One client is shared by all tests; it is pinned to HTTP/1.1 and has no cookie handler, so
     * sessions travel only through the explicit Cookie header.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    @Test
    void setupLinkOpensThePageMakesTheOwnerOnceAndSignsIn() throws Exception {
        String token = token("setup");
        // Opening the root with the setup token must serve the HTML page, not JSON.
        HttpResponse<String> page = send("GET", "/?setup=" + token, null, null);
        assertEquals(200, page.statusCode());
        assertTrue(page.headers().firstValue("Content-Type").orElse("").startsWith("text/html"));
        assertTrue(page.body().contains("<title>Helios Dashboard</title>"));

        // Posting the token with credentials creates the first account as owner and signs it in at
        // once, so the returned cookie already works for /api/auth/me.
        HttpResponse<String> created = send("POST", "/api/auth/setup", null, Map.of("token", token, "username", "Alice", "password", PASSWORD));
        assertEquals(200, created.statusCode(), created.body());
        JsonObject me = json(send("GET", "/api/auth/me", cookie(created), null));
        assertEquals("Alice", me.get("username").getAsString());
        assertEquals("OWNER", me.get("role").getAsString());
        assertTrue(me.get("isOwner").getAsBoolean());

        // Once an owner exists the console refuses to issue another setup link, so no URL line is
        // printed.
        String again = test.console("hcore setup");
        assertTrue(again.contains("Dashboard setup is already complete") && !again.contains("URL:"), again);
    }

    @Test
    void loginMeLogoutAndLockoutAfterRepeatedFailures() throws Exception {
        owner();
        // Logging in with a lowercase name succeeds for the account created with a capital, so
        // usernames are matched regardless of case.
        HttpResponse<String> login = login("alice", PASSWORD);
        assertEquals(200, login.statusCode(), login.body());
        String session = cookie(login);
        assertEquals("Alice", json(send("GET", "/api/auth/me", session, null)).get("username").getAsString());
        // After logout the same cookie gets 401, so the server ends the session at once rather
        // than leaving it to expire.
        assertEquals(200, send("POST", "/api/auth/logout", session, Map.of()).statusCode());
        assertEquals(401, send("GET", "/api/auth/me", session, null).statusCode());

        // Eight wrong passwords each get 401; after that even the correct password is refused with
        // 429 and a lockout message.
        for (int attempt = 1; attempt <= 8; attempt++) {
            assertEquals(401, login("Alice", "wrong-password").statusCode(), "attempt " + attempt);
        }
        HttpResponse<String> locked = login("Alice", PASSWORD);
        assertEquals(429, locked.statusCode());
        assertTrue(locked.body().contains("Too many login attempts"), locked.body());
    }

    @Test
    void accountsComeFromTheRegisterLinkOrTheOwnerAndStaffCannotManage() throws Exception {
        String owner = owner();
        // A register link creates a staff account and signs it in, returning its own session
        // cookie.
        HttpResponse<String> registered = send("POST", "/api/auth/register", null, Map.of("token", token("register"), "username", "Bob", "password", PASSWORD));
        assertEquals(200, registered.statusCode(), registered.body());
        String staff = cookie(registered);
        JsonObject me = json(send("GET", "/api/auth/me", staff, null));
        assertEquals("STAFF", me.get("role").getAsString());
        assertFalse(me.get("isOwner").getAsBoolean());

        // The owner can create an account with a chosen role directly, without any link.
        assertEquals(200, send("POST", "/api/auth/users", owner, Map.of("username", "Carol", "password", PASSWORD, "role", "ADMIN")).statusCode());
        Map<String, String> roles = new HashMap<>();
        // Users are collected into a name-to-role map so the check does not depend on listing
        // order.
        for (JsonElement user : json(send("GET", "/api/auth/users", owner, null)).getAsJsonArray("users")) {
            roles.put(user.getAsJsonObject().get("username").getAsString(), user.getAsJsonObject().get("role").getAsString());
        }
        assertEquals(Map.of("Alice", "OWNER", "Bob", "STAFF", "Carol", "ADMIN"), roles);
        assertEquals(200, login("Carol", PASSWORD).statusCode());

        // Staff are refused with 403 both when listing users and when changing plugin config.
        assertEquals(403, send("GET", "/api/auth/users", staff, null).statusCode());
        assertEquals(403, send("POST", "/api/plugins/config?id=HeliosCore", staff, Map.of("key", "updater.interval-minutes", "value", "90")).statusCode());
    }

    @Test
    void accountRefusalsAreServedWithTheirReasons() throws Exception {
        String setup = token("setup");
        // Each refusal is a 400 whose error text is compared word for word. The short password and
        // blank username do not spend the token, since the same token then still creates the
        // owner.
        assertEquals("Password must be at least 8 characters", refusal("/api/auth/setup", null, Map.of("token", setup, "username", "Alice", "password", "short")));
        assertEquals("Username must not be blank", refusal("/api/auth/setup", null, Map.of("token", setup, "username", " ", "password", PASSWORD)));
        String owner = cookie(send("POST", "/api/auth/setup", null, Map.of("token", setup, "username", "Alice", "password", PASSWORD)));
        // After a successful setup the same token cannot create a second account.
        assertEquals("Setup is already complete: an account exists", refusal("/api/auth/setup", null, Map.of("token", setup, "username", "Eve", "password", PASSWORD)));
        // The name clash is found regardless of case: ALICE collides with the existing owner.
        assertEquals("Username is already taken", refusal("/api/auth/users", owner, Map.of("username", "ALICE", "password", PASSWORD, "role", "STAFF")));
        // OWNER cannot be granted through user creation; only ADMIN and STAFF are accepted.
        assertEquals("Role must be ADMIN or STAFF", refusal("/api/auth/users", owner, Map.of("username", "Carol", "password", PASSWORD, "role", "OWNER")));
        String staff = cookie(send("POST", "/api/auth/register", null, Map.of("token", token("register"), "username", "Bob", "password", PASSWORD)));
        assertEquals(403, send("POST", "/api/auth/users", staff, Map.of("username", "Dan", "password", PASSWORD, "role", "STAFF")).statusCode());

        // A separate auth service over its own users file, so a token can be made with 0 as its
        // second argument, which the assertion shows yields a link that has already expired.
        DashboardAuthService auth = new DashboardAuthService(Logger.getLogger("DashboardTest"), directory.resolve("users.json"));
        String expired = auth.createSetupToken("CONSOLE", 0L).orElseThrow();
        assertEquals("This link has expired; ask for a new one", auth.createOwnerFromSetupToken(expired, "Alice", PASSWORD).message());
    }

    @Test
    void statusPlayersAndPluginsNeedASessionAndShowTheServer() throws Exception {
        test.server.join("Steve");
        // Without a cookie the status endpoint answers 401; with one, the single joined player
        // appears in both the count and the players list.
        assertEquals(401, send("GET", "/api/status", null, null).statusCode());
        String owner = owner();
        assertEquals(1, json(send("GET", "/api/status", owner, null)).get("onlinePlayers").getAsInt());
        JsonObject players = json(send("GET", "/api/players", owner, null));
        assertEquals(1, players.get("count").getAsInt());
        assertEquals("Steve", players.getAsJsonArray("players").get(0).getAsJsonObject().get("name").getAsString());

        // The core plugin is expected first in the plugins list; its status values are strings,
        // and the updater is off under the default config.
        JsonObject core = json(send("GET", "/api/plugins", owner, null)).getAsJsonArray("plugins").get(0).getAsJsonObject();
        assertEquals("HeliosCore", core.get("id").getAsString());
        JsonObject status = core.getAsJsonObject("status");
        assertEquals("false", status.get("Updater Enabled").getAsString());
        assertEquals("false", status.get("Updater Running").getAsString());
        assertTrue(status.has("Last Updater Summary"), status.toString());
    }

    @Test
    void coreConfigFieldsAreListedAndAChangeIsSavedToConfigYml() throws Exception {
        String owner = owner();
        Map<String, String> types = new HashMap<>();
        // Field keys are mapped to their declared types; the exact map below fails if any field is
        // added, removed or retyped.
        for (JsonElement field : json(send("GET", "/api/plugins/config?id=HeliosCore", owner, null)).getAsJsonArray("fields")) {
            types.put(field.getAsJsonObject().get("key").getAsString(), field.getAsJsonObject().get("type").getAsString());
        }
        assertEquals(Map.of("updater.enabled", "boolean", "updater.interval-minutes", "integer", "updater.auto-apply", "boolean",
                "updater.manifest-urls", "text", "dashboard.enabled", "boolean",
                "dashboard.port", "integer", "dashboard.public-host", "text"), types);

        // The value is posted as a string but stored as an integer in config.yml, read back
        // through a fresh YamlConfiguration; the default 0 would show if the key were missing.
        HttpResponse<String> saved = send("POST", "/api/plugins/config?id=HeliosCore", owner, Map.of("key", "updater.interval-minutes", "value", "90"));
        assertEquals("Updated updater.interval-minutes = 90", json(saved).get("result").getAsString());
        YamlConfiguration onDisk = YamlConfiguration.loadConfiguration(directory.resolve("plugins/HeliosCore/config.yml").toFile());
        assertEquals(90, onDisk.getInt("updater.interval-minutes", 0));
    }

    @Test
    void healthAlwaysAnswersAndReadyWaitsForTheCoreContributor() throws Exception {
        // Health needs no session and answers ok; ready answers 200 only while the core
        // contributor is registered.
        JsonObject health = json(send("GET", "/api/health", null, null));
        assertEquals("ok", health.get("status").getAsString());
        assertEquals(200, send("GET", "/api/ready", null, null).statusCode());

        DashboardService dashboard = test.helios.dashboard();
        // The core contributor is taken from the list first so it can be registered again
        // afterwards.
        DashboardContributor core = dashboard.contributors().get(0);
        dashboard.unregister("HeliosCore");
        // Once unregistered, ready turns to 503 with ready false while health stays 200.
        HttpResponse<String> notReady = send("GET", "/api/ready", null, null);
        assertEquals(503, notReady.statusCode());
        assertFalse(json(notReady).get("ready").getAsBoolean());
        assertEquals(200, send("GET", "/api/health", null, null).statusCode());
        dashboard.register(core);
        assertTrue(json(send("GET", "/api/ready", null, null)).get("ready").getAsBoolean());
    }

    @Test
    void auditDataMetricsActionsAndBackupDownloads() throws Exception {
        String owner = owner();
        // The reload writes exactly one audit record, which the data endpoint returns under the
        // audit key.
        test.console("hcore reload");
        JsonArray audit = json(send("GET", "/api/data?plugin=HeliosCore&key=audit", owner, null)).getAsJsonArray("audit");
        JsonObject record = audit.get(0).getAsJsonObject();
        assertEquals(1, audit.size());
        assertEquals("HeliosCore", record.get("sourcePlugin").getAsString());
        assertEquals("CONSOLE", record.get("actor").getAsString());
        assertEquals("RELOAD", record.get("action").getAsString());
        assertEquals("SUCCESS", record.get("outcome").getAsString());
        // An unknown data key gets 404, per-plugin metrics for the core also get 404, and an
        // unsupported action answers with a message naming it.
        assertEquals(404, send("GET", "/api/data?plugin=HeliosCore&key=missing", owner, null).statusCode());

        JsonObject metrics = json(send("GET", "/api/metrics", owner, null));
        assertEquals("HeliosCore", metrics.getAsJsonArray("plugins").get(0).getAsJsonObject().get("plugin").getAsString());
        assertEquals(404, send("GET", "/api/metrics?plugin=HeliosCore", owner, null).statusCode());
        JsonObject action = json(send("POST", "/api/action?plugin=HeliosCore", owner, Map.of("action", "purge")));
        assertEquals("Action not supported: purge", action.get("message").getAsString());

        // A file is placed in the backup folder the download endpoint serves from, inside the
        // server directory.
        Files.createDirectories(directory.resolve("heliosadmin-backups"));
        Files.writeString(directory.resolve("heliosadmin-backups/world.zip"), "zip");
        String backup = "/api/download?plugin=HeliosAdmin&resource=backup&name=";
        HttpResponse<String> download = send("GET", backup + "world.zip", owner, null);
        assertEquals(200, download.statusCode());
        assertEquals("zip", download.body());
        // A name that climbs out of the folder with .. is refused with 400, and staff get 403 even
        // for a valid name.
        assertEquals(400, send("GET", backup + "../world.zip", owner, null).statusCode());
        String staff = cookie(send("POST", "/api/auth/register", null, Map.of("token", token("register"), "username", "Bob", "password", PASSWORD)));
        assertEquals(403, send("GET", backup + "world.zip", staff, null).statusCode());
    }

    @Test
    void auditRecordsReadWhileTheFullBufferRollsOverComeOutOnceAndInOrder() throws Exception {
        // A writer thread adds 15,000 records, each with its index as the details, while the test
        // thread keeps reading.
        AuditStreamExporter audit = new AuditStreamExporter();
        Thread writer = new Thread(() -> {
            for (int i = 0; i < 15_000; i++) {
                audit.addRecord("Shop", "SALE", "Alice", "BUY", "apple", "SUCCESS", String.valueOf(i));
            }
        });
        writer.start();
        // Reads happen only while the writer runs; if it finishes before the first read, nothing
        // is asserted.
        while (writer.isAlive()) {
            // Each read asks for up to 10,000 records, so reads overlap with the writer pushing
            // older records out.
            List<AuditStreamExporter.AuditRecord> records = audit.getRecords("SALE", "Alice", 10_000);
            // Records come newest first: entry i must hold the first entry's number minus i, so a
            // gap, duplicate or reordering fails. For example, a first record of 9000 requires
            // 8999 next.
            for (int i = 1; i < records.size(); i++) {
                assertEquals(Integer.parseInt(records.get(0).details) - i, Integer.parseInt(records.get(i).details));
            }
        }
    }

    /** Runs /hcore setup or /hcore register and returns the token of the link it prints. */
    private String token(String kind) {
        String output = test.console("hcore " + kind);
        // The token is the run of word characters and hyphens after '?setup=' or '?register=' in
        // the printed URL on this server's dashboard port; the dots are escaped so they match
        // literally.
        Matcher link = Pattern.compile("URL: http://127\\.0\\.0\\.1:" + test.dashboardPort() + "/\\?" + kind + "=([\\w-]+)").matcher(output);
        assertTrue(link.find(), output);
        return link.group(1);
    }

    /** Makes the owner Alice through the setup link and returns her session cookie. */
    private String owner() throws Exception {
        HttpResponse<String> created = send("POST", "/api/auth/setup", null, Map.of("token", token("setup"), "username", "Alice", "password", PASSWORD));
        assertEquals(200, created.statusCode(), created.body());
        return cookie(created);
    }

    /** Posts the body, expects 400 and returns the reason the dashboard gives. */
    private String refusal(String path, String cookie, Map<String, String> body) throws Exception {
        HttpResponse<String> response = send("POST", path, cookie, body);
        assertEquals(400, response.statusCode(), response.body());
        return json(response).get("error").getAsString();
    }

    /**
     * Sends no cookie, so each login starts a fresh session.
     */
    private HttpResponse<String> login(String username, String password) throws Exception {
        return send("POST", "/api/auth/login", null, Map.of("username", username, "password", password));
    }

    /**
     * A null body sends no body; anything else is serialised by Gson, so a map becomes a JSON
     * object.
     */
    private HttpResponse<String> send(String method, String path, String cookie, Object body) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + test.dashboardPort() + path))
                .method(method, body == null ? BodyPublishers.noBody() : BodyPublishers.ofString(new Gson().toJson(body)));
        if (cookie != null) {
            request.header("Cookie", cookie);
        }
        return HTTP.send(request.build(), BodyHandlers.ofString());
    }

    /**
     * Keeps only the name=value pair before the first semicolon of Set-Cookie, dropping its
     * attributes; fails if the header is missing or has no semicolon.
     */
    private static String cookie(HttpResponse<String> response) {
        String header = response.headers().firstValue("Set-Cookie").orElse("");
        assertTrue(header.startsWith("helios_session=") && header.contains(";"), header);
        return header.substring(0, header.indexOf(';'));
    }

    /**
     * Parses the body as a JSON object, so it suits only endpoints that answer with an object.
     */
    private static JsonObject json(HttpResponse<String> response) {
        return JsonParser.parseString(response.body()).getAsJsonObject();
    }
}
