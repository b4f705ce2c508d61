/*
 * Runs an embedded JDK HTTP server that serves one HTML page and a JSON API about the running
 * Bukkit server, plus per-plugin panels supplied by registered contributors. Each request enters
 * through a context registered in start. Protected handlers resolve a session through the auth
 * service, from a cookie or a query parameter. Contributor calls go to a four-thread pool and are
 * abandoned after four seconds. A single scheduler thread pushes a status event every two seconds
 * to each open event stream, and records one player-count and TPS sample per minute into ring
 * buffers that the status endpoint returns oldest first. Login failures are counted per client
 * address, and start must run before any request is served.
 */
package dev.qualelio.core.dashboard;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import dev.qualelio.core.api.dashboard.DashboardContributor;
import dev.qualelio.core.api.dashboard.DashboardService;
import dev.qualelio.core.dashboard.auth.DashboardAuthService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.generator.WorldInfo;

/**
 * Embedded HTTP dashboard for the Helios platform.
 *
 * <p>Uses the JDK built-in {@link HttpServer}.
 * Plugins register {@link DashboardContributor} instances to expose their data
 * and configuration panels.
 *
 * <h2>Endpoints</h2>
 * <ul>
 *   <li>{@code GET /} — HTML dashboard shell</li>
 *   <li>{@code GET /api/status} — Server summary (TPS, players, version)</li>
 *   <li>{@code GET /api/players} — Online player list</li>
 *   <li>{@code GET /api/plugins} — All plugin statuses</li>
 *   <li>{@code GET /api/plugins/config} — Config fields for a plugin</li>
 *   <li>{@code POST /api/plugins/config} — Set a config value</li>
 *   <li>{@code GET /api/metrics} — Aggregated plugin metrics (or one plugin)</li>
 *   <li>{@code GET /api/events} — SSE stream for real-time server status</li>
 * </ul>
 */
public final class DashboardServiceImpl implements DashboardService {

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    /**
     * How long runContributorTask waits for one contributor call. The clock starts before
     * submission, so time spent queued behind other calls counts too.
     */
    private static final long CONTRIBUTOR_TIMEOUT_MILLIS = 4_000L;
    /**
     * The failure that brings the count of the current window to this number starts a lockout, so
     * the eighth failure locks the address.
     */
    private static final int LOGIN_MAX_ATTEMPTS = 8;
    /**
     * A failure arriving more than this long after the first failure of the current window starts
     * a new window with the count reset.
     */
    private static final long LOGIN_WINDOW_MILLIS = 5 * 60_000L;
    /**
     * The lockout runs for this long from the failure that reached the limit.
     */
    private static final long LOGIN_LOCKOUT_MILLIS = 5 * 60_000L;

    private final Logger logger;
    private final int port;
    /**
     * Owns accounts, tokens and sessions. Every credential and session decision in this class is
     * delegated to it.
     */
    private final DashboardAuthService authService;
    /**
     * One counter shared by all request-id prefixes, so ids never repeat within a run; for example
     * "cfg-7" may be followed by "data-8".
     */
    private final AtomicLong requestSequence = new AtomicLong();
    /**
     * One attempt window per client address. computeIfAbsent on this concurrent map makes
     * simultaneous first attempts from one address share a single window.
     */
    private final Map<String, LoginAttemptWindow> loginWindows = new ConcurrentHashMap<>();

    /**
     * Copy-on-write, so handlers iterating it see a fixed snapshot while register or unregister
     * change the list.
     */
    private final List<DashboardContributor> contributors = new CopyOnWriteArrayList<>();
    /**
     * Response streams of open event-stream connections. Each stream also serves as its own lock,
     * so the periodic push and the keepalive in handleSse never interleave bytes on one
     * connection.
     */
    private final List<OutputStream> sseClients = new CopyOnWriteArrayList<>();
    /**
     * All contributor calls from all requests share these four threads. At most four run at once,
     * and the rest wait in the queue, with the wait counting against the timeout.
     */
    private final ExecutorService contributorExecutor = Executors.newFixedThreadPool(4, r -> {
        Thread t = new Thread(r, "HeliosDashboard-Contributor");
        // Daemon threads do not keep the JVM alive at shutdown.
        t.setDaemon(true);
        return t;
    });

    /**
     * Null before start, after a failed start and after stop. isRunning, handleReady and the loop
     * in handleSse all read it as the running flag.
     */
    private HttpServer httpServer;
    /**
     * A cached pool gives each concurrent request its own thread. That matters because every open
     * event stream holds its handler thread for as long as it lives.
     */
    private ExecutorService httpExecutor;
    private ScheduledExecutorService sseScheduler;

    // Simple sliding history for charts (last 24 h, one entry per minute)
    private final long[] playerHistory = new long[1440];
    private final double[] tpsHistory = new double[1440];
    /**
     * Slot that recordHistorySample writes next. Once the buffers have wrapped, it is also the
     * oldest sample. Guarded by this object's monitor.
     */
    private int historyIndex = 0;

    /**
     * Uptime is counted from construction of this object, not from start.
     */
    private final long startedAtMillis = System.currentTimeMillis();

    /**
     * Only prepares state. No server is bound here, but the contributor pool's field initializer
     * has already run. The auth service is given the path of dashboard-users.json inside the
     * plugin data folder.
     */
    public DashboardServiceImpl(Logger logger, int port, String apiKey, File pluginDataFolder) {
        this.logger = logger;
        this.port = port;
        this.authService = new DashboardAuthService(
            logger,
            pluginDataFolder.toPath().resolve("dashboard-users.json")
        );
    }

    /**
     * The auth-state endpoint reports the inverse of this value as requiresSetup.
     */
    public boolean hasDashboardUsers() {
        return authService.hasUsers();
    }

    public String createSetupLink(String issuedBy, String host) {
        return authService.createSetupToken(issuedBy, 900)
            .map(token -> "http://" + host + ":" + port + "/?setup=" + token)
            .orElse("");
    }

    /**
     * Same shape as the setup link, but the token comes from createRegisterToken with 1200 as its
     * lifetime argument, and it travels in the "register" parameter.
     */
    public String createRegisterLink(String issuedBy, String host) {
        return authService.createRegisterToken(issuedBy, 1200)
            .map(token -> "http://" + host + ":" + port + "/?register=" + token)
            .orElse("");
    }

    // ─── Contributor registry ─────────────────────────────────────────────────

    @Override
    public void register(DashboardContributor contributor) {
        // Removing by exact, case-sensitive id first keeps at most one contributor per id. The
        // replacement goes to the end of the list, so it is listed last. Lookups in the handlers
        // ignore case and take the first match.
        contributors.removeIf(c -> c.pluginId().equals(contributor.pluginId()));
        contributors.add(contributor);
    }

    @Override
    public void unregister(String pluginId) {
        // Does nothing when no contributor has this id.
        contributors.removeIf(c -> c.pluginId().equals(pluginId));
    }

    @Override
    public List<DashboardContributor> contributors() {
        // Unmodifiable snapshot, so callers cannot change the registry through it.
        return List.copyOf(contributors);
    }

    // ─── Lifecycle ───────────────────────────────────────────────────────────

    @Override
    public boolean isRunning() {
        // True only between a successful start and stop.
        return httpServer != null;
    }

    @Override
    public int port() {
        return port;
    }

    @Override
    public void start() {
        try {
            // Binds every interface on the port with a backlog of 16. If the port is taken, the
            // IOException leaves httpServer null and nothing else is created.
            httpServer = HttpServer.create(new InetSocketAddress(port), 16);

            // Routing
            httpServer.createContext("/", this::handleStatic);
            httpServer.createContext("/api/auth/state", this::handleAuthState);
            httpServer.createContext("/api/auth/login", this::handleAuthLogin);
            httpServer.createContext("/api/auth/setup", this::handleAuthSetup);
            httpServer.createContext("/api/auth/register", this::handleAuthRegister);
            httpServer.createContext("/api/auth/logout", this::handleAuthLogout);
            httpServer.createContext("/api/auth/me", this::handleAuthMe);
            httpServer.createContext("/api/auth/users", this::handleAuthUsers);
            httpServer.createContext("/api/health", this::handleHealth);
            httpServer.createContext("/api/ready", this::handleReady);
            httpServer.createContext("/api/status", this::handleStatus);
            httpServer.createContext("/api/players", this::handlePlayers);
            httpServer.createContext("/api/plugins", this::handlePlugins);
            httpServer.createContext("/api/plugins/config", this::handlePluginConfig);
            httpServer.createContext("/api/data", this::handlePluginData);
            httpServer.createContext("/api/metrics", this::handleMetrics);
            httpServer.createContext("/api/events", this::handleSse);
            httpServer.createContext("/api/action", this::handlePluginAction);
            httpServer.createContext("/api/download", this::handlePluginDownload);

            // The executor must be set before start, since start makes the server use it.
            httpExecutor = Executors.newCachedThreadPool();
            httpServer.setExecutor(httpExecutor);
            // From here on, handlers may run concurrently on httpExecutor threads.
            httpServer.start();

            // SSE push every 2 s
            sseScheduler = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "HeliosDashboard-SSE");
                t.setDaemon(true);
                return t;
            });
            // Fixed rate with a two-second first delay. Both tasks share the one scheduler thread,
            // so a slow push delays the history sample.
            sseScheduler.scheduleAtFixedRate(this::pushSseUpdate, 2, 2, TimeUnit.SECONDS);
            // One sample per minute, so the 1440 slots span the last 24 hours.
            sseScheduler.scheduleAtFixedRate(this::recordHistorySample, 60, 60, TimeUnit.SECONDS);

            logger.info("Helios Dashboard started on port " + port + " → http://localhost:" + port);
        } catch (IOException exception) {
            // The scheduler is never created on this path, and isRunning stays false.
            logger.severe("Failed to start Helios Dashboard: " + exception.getMessage());
        }
    }

    @Override
    public void stop() {
        // Stopped first so that no push writes to streams that are closed below.
        if (sseScheduler != null) {
            sseScheduler.shutdownNow();
        }
        // Interrupts contributor calls in progress and discards queued ones.
        contributorExecutor.shutdownNow();
        for (OutputStream out : sseClients) {
            // Taking the stream's lock waits for any write in progress. Once the stream is closed,
            // the next keepalive in handleSse fails and its loop ends.
            try { synchronized (out) { out.close(); } } catch (IOException ignored) {}
        }
        sseClients.clear();
        if (httpServer != null) {
            // A delay of zero closes the listener at once without waiting for open exchanges.
            httpServer.stop(0);
            // Setting this to null also ends the while loop of every handleSse still running.
            httpServer = null;
        }
        if (httpExecutor != null) {
            // Interrupts handler threads, including those sleeping between keepalives in
            // handleSse.
            httpExecutor.shutdownNow();
        }
    }

    // ─── HTTP Handlers ───────────────────────────────────────────────────────

    private void handleStatic(HttpExchange ex) throws IOException {
        // Only the path is checked; any query string, such as a setup or register token, is
        // ignored here.
        String path = ex.getRequestURI().getPath();
        // All four accepted paths return the same page.
        if (!path.equals("/") && !path.equals("/index.html") && !path.equals("/setup") && !path.equals("/register")) {
            respond(ex, 404, "text/plain", "Not found");
            return;
        }

        // The page is read from the class loader's resources in full on every request.
        serveClasspathResource(ex, "dashboard/index.html", "text/html; charset=UTF-8");
    }

    private void handleAuthState(HttpExchange ex) throws IOException {
        // Needs no session, so the page can ask whether setup is needed before anyone has logged
        // in.
        if (!ex.getRequestMethod().equalsIgnoreCase("GET")) {
            respond(ex, 405, "application/json", "{}");
            return;
        }
        // legacyApiKeyEnabled is always reported as false.
        respondJson(ex, 200, Map.of(
            "requiresSetup", !authService.hasUsers(),
            "legacyApiKeyEnabled", false
        ));
    }

    private void handleAuthLogin(HttpExchange ex) throws IOException {
        if (!ex.getRequestMethod().equalsIgnoreCase("POST")) {
            respond(ex, 405, "application/json", "{}");
            return;
        }

        // Lockout is keyed by the remote socket address, not by username.
        String clientIp = clientIp(ex);
        LoginAttemptWindow attemptWindow = loginWindows.computeIfAbsent(clientIp, key -> new LoginAttemptWindow());
        // Checked before the body is read, so a locked-out address never reaches the auth service.
        if (attemptWindow.isLockedOut()) {
            // For example, with 90,500 ms of lockout left this is 90.
            long retryAfter = attemptWindow.retryAfterSeconds();
            respond(ex, 429, "application/json", "{\"error\":\"Too many login attempts. Try again in " + retryAfter + "s\"}");
            return;
        }

        // The whole body is read into memory before parsing.
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        // An empty body also yields null here, so it gets a 400.
        Map<String, Object> payload = parseJsonBody(body);
        if (payload == null) {
            respond(ex, 400, "application/json", "{\"error\":\"Invalid JSON\"}");
            return;
        }

        // Missing fields become "". Gson parses JSON numbers as Double, so a numeric password 1234
        // arrives as "1234.0".
        DashboardAuthService.LoginResult result = authService.login(
            String.valueOf(payload.getOrDefault("username", "")),
            String.valueOf(payload.getOrDefault("password", ""))
        );

        // Only failures reported by the auth service are counted. Malformed JSON and locked-out
        // requests do not add to the count.
        if (!result.success()) {
            attemptWindow.recordFailure();
            respond(ex, 401, "application/json", "{\"error\":\"" + escapeJson(result.message()) + "\"}");
            return;
        }

        // A successful login clears the count, the window and any lockout for this address.
        attemptWindow.recordSuccess();
        // The cookie's Max-Age is the session lifetime in seconds given by the auth service.
        setSessionCookie(ex, result.sessionToken(), result.ttlSeconds());
        respondJson(ex, 200, Map.of(
            "ok", true,
            "username", result.principal().username(),
            "role", result.principal().role().name()
        ));
    }

    /**
     * Creates the first owner account from a setup token, then logs in with the same credentials
     * so the caller ends up with a session cookie.
     */
    private void handleAuthSetup(HttpExchange ex) throws IOException {
        if (!ex.getRequestMethod().equalsIgnoreCase("POST")) {
            respond(ex, 405, "application/json", "{}");
            return;
        }

        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, Object> payload = parseJsonBody(body);
        if (payload == null) {
            respond(ex, 400, "application/json", "{\"error\":\"Invalid JSON\"}");
            return;
        }

        DashboardAuthService.AuthResult created = authService.createOwnerFromSetupToken(
            String.valueOf(payload.getOrDefault("token", "")),
            String.valueOf(payload.getOrDefault("username", "")),
            String.valueOf(payload.getOrDefault("password", ""))
        );
        if (!created.success()) {
            // The service's message is put into hand-built JSON, so escapeJson must run on it
            // first.
            respond(ex, 400, "application/json", "{\"error\":\"" + escapeJson(created.message()) + "\"}");
            return;
        }

        // This login does not touch the per-address attempt windows.
        DashboardAuthService.LoginResult login = authService.login(
            String.valueOf(payload.getOrDefault("username", "")),
            String.valueOf(payload.getOrDefault("password", ""))
        );
        if (!login.success()) {
            // The account already exists at this point, so the client can still sign in through
            // the normal login endpoint.
            respond(ex, 500, "application/json", "{\"error\":\"Account created but auto-login failed\"}");
            return;
        }

        setSessionCookie(ex, login.sessionToken(), login.ttlSeconds());
        respondJson(ex, 200, Map.of(
            "ok", true,
            "username", login.principal().username(),
            "role", login.principal().role().name()
        ));
    }

    /**
     * Mirrors handleAuthSetup, but consumes a register token; the role of the new account is
     * decided by the auth service.
     */
    private void handleAuthRegister(HttpExchange ex) throws IOException {
        if (!ex.getRequestMethod().equalsIgnoreCase("POST")) {
            respond(ex, 405, "application/json", "{}");
            return;
        }

        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, Object> payload = parseJsonBody(body);
        if (payload == null) {
            respond(ex, 400, "application/json", "{\"error\":\"Invalid JSON\"}");
            return;
        }

        DashboardAuthService.AuthResult created = authService.createUserFromRegisterToken(
            String.valueOf(payload.getOrDefault("token", "")),
            String.valueOf(payload.getOrDefault("username", "")),
            String.valueOf(payload.getOrDefault("password", ""))
        );
        if (!created.success()) {
            respond(ex, 400, "application/json", "{\"error\":\"" + escapeJson(created.message()) + "\"}");
            return;
        }

        DashboardAuthService.LoginResult login = authService.login(
            String.valueOf(payload.getOrDefault("username", "")),
            String.valueOf(payload.getOrDefault("password", ""))
        );
        if (!login.success()) {
            respond(ex, 500, "application/json", "{\"error\":\"Account created but auto-login failed\"}");
            return;
        }

        setSessionCookie(ex, login.sessionToken(), login.ttlSeconds());
        respondJson(ex, 200, Map.of(
            "ok", true,
            "username", login.principal().username(),
            "role", login.principal().role().name()
        ));
    }

    /**
     * Always answers 200 and clears the cookie, even when the request had no session.
     */
    private void handleAuthLogout(HttpExchange ex) throws IOException {
        if (!ex.getRequestMethod().equalsIgnoreCase("POST")) {
            respond(ex, 405, "application/json", "{}");
            return;
        }

        // The token may come from the cookie or from the "session" query parameter.
        String token = getSessionToken(ex);
        if (token != null) {
            authService.logout(token);
        }
        clearSessionCookie(ex);
        respondJson(ex, 200, Map.of("ok", true));
    }

    private void handleAuthMe(HttpExchange ex) throws IOException {
        if (!ex.getRequestMethod().equalsIgnoreCase("GET")) {
            respond(ex, 405, "application/json", "{}");
            return;
        }

        DashboardAuthService.AuthPrincipal principal = resolvePrincipal(ex);
        if (principal == null) {
            respond(ex, 401, "application/json", "{\"error\":\"Unauthorized\"}");
            return;
        }

        respondJson(ex, 200, Map.of(
            "username", principal.username(),
            "role", principal.role().name(),
            "isOwner", principal.isOwner()
        ));
    }

    /**
     * Session and owner checks come before method dispatch. A missing session gets 401 and a
     * non-owner gets 403 for any method, including unsupported ones.
     */
    private void handleAuthUsers(HttpExchange ex) throws IOException {
        DashboardAuthService.AuthPrincipal principal = resolvePrincipal(ex);
        if (principal == null) {
            respond(ex, 401, "application/json", "{\"error\":\"Unauthorized\"}");
            return;
        }
        if (!principal.isOwner()) {
            respond(ex, 403, "application/json", "{\"error\":\"Only OWNER accounts can manage users\"}");
            return;
        }

        if (ex.getRequestMethod().equalsIgnoreCase("GET")) {
            respondJson(ex, 200, Map.of("users", authService.listUsers(principal)));
            return;
        }

        if (ex.getRequestMethod().equalsIgnoreCase("POST")) {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, Object> payload = parseJsonBody(body);
            if (payload == null) {
                respond(ex, 400, "application/json", "{\"error\":\"Invalid JSON\"}");
                return;
            }

            // Role defaults to "ADMIN" when the field is absent. Checking the role name is left to
            // the auth service.
            DashboardAuthService.AuthResult result = authService.createUserAsOwner(
                principal,
                String.valueOf(payload.getOrDefault("username", "")),
                String.valueOf(payload.getOrDefault("password", "")),
                String.valueOf(payload.getOrDefault("role", "ADMIN"))
            );
            if (!result.success()) {
                respond(ex, 400, "application/json", "{\"error\":\"" + escapeJson(result.message()) + "\"}");
                return;
            }
            respondJson(ex, 200, Map.of("ok", true));
            return;
        }

        respond(ex, 405, "application/json", "{}");
    }

    /**
     * Needs no session and does not depend on contributors, so it answers 200 to any GET while the
     * server runs.
     */
    private void handleHealth(HttpExchange ex) throws IOException {
        if (!ex.getRequestMethod().equalsIgnoreCase("GET")) {
            respond(ex, 405, "application/json", "{}");
            return;
        }
        respondJson(ex, 200, Map.of(
            "status", "ok",
            "service", "HeliosDashboard",
            "uptimeMillis", System.currentTimeMillis() - startedAtMillis,
            "contributors", contributors.size()
        ));
    }

    private void handleReady(HttpExchange ex) throws IOException {
        if (!ex.getRequestMethod().equalsIgnoreCase("GET")) {
            respond(ex, 405, "application/json", "{}");
            return;
        }
        // Reports 503 until at least one contributor has registered.
        boolean ready = httpServer != null && sseScheduler != null && !contributors.isEmpty();
        int status = ready ? 200 : 503;
        respondJson(ex, status, Map.of(
            "ready", ready,
            "contributors", contributors.size(),
            "hasUsers", authService.hasUsers()
        ));
    }

    private void handleStatus(HttpExchange ex) throws IOException {
        // Authentication is checked before the method, so a request without a session gets 401
        // whatever its method.
        if (!isAuthenticated(ex)) { respond(ex, 401, "application/json", "{\"error\":\"Unauthorized\"}"); return; }
        if (!ex.getRequestMethod().equalsIgnoreCase("GET")) { respond(ex, 405, "application/json", "{}"); return; }

        Map<String, Object> data = new LinkedHashMap<>();
        data.put("onlinePlayers", Bukkit.getOnlinePlayers().size());
        data.put("maxPlayers", Bukkit.getMaxPlayers());
        // Indexes 0, 1 and 2 of the TPS array feed tps, tps5m and tps15m, each rounded to two
        // decimals.
        data.put("tps", round2(Bukkit.getTPS()[0]));
        data.put("tps5m", round2(Bukkit.getTPS()[1]));
        data.put("tps15m", round2(Bukkit.getTPS()[2]));
        data.put("uptimeMillis", System.currentTimeMillis() - startedAtMillis);
        data.put("uptime", formatUptime(System.currentTimeMillis() - startedAtMillis));

        Runtime rt = Runtime.getRuntime();
        // Used heap in whole megabytes. For example, 2048 MB total and 512 MB free give 1536.
        long usedMb = (rt.totalMemory() - rt.freeMemory()) / (1024 * 1024);
        long maxMb = rt.maxMemory() / (1024 * 1024);
        data.put("ramUsedMb", usedMb);
        data.put("ramMaxMb", maxMb);
        // Integer division truncates: 1536 of 4096 gives 37, not 37.5. A zero maximum yields 0
        // rather than dividing by zero.
        data.put("ramPercent", maxMb > 0 ? (int) (usedMb * 100 / maxMb) : 0);

        data.put("serverVersion", Bukkit.getVersion());
        data.put("motd", PlainTextComponentSerializer.plainText().serialize(Bukkit.motd()));
        data.put("worlds", Bukkit.getWorlds().stream().map(WorldInfo::getName).toList());
        // Empty string when the server has no worlds; otherwise the name of the first world in the
        // server's list.
        data.put("defaultWorld", Bukkit.getWorlds().isEmpty() ? "" : Bukkit.getWorlds().get(0).getName());
        // Same monitor as the synchronized recordHistorySample, so the index and both arrays are
        // read as one consistent sample set.
        synchronized (this) {
            // 1440 values, oldest first. Slots not yet recorded since construction read as 0.
            data.put("playerHistory", trimHistory(playerHistory));
            data.put("tpsHistory", trimHistory(tpsHistory));
        }

        respondJson(ex, 200, data);
    }

    private void handlePlayers(HttpExchange ex) throws IOException {
        if (!isAuthenticated(ex)) { respond(ex, 401, "application/json", "{\"error\":\"Unauthorized\"}"); return; }
        if (!ex.getRequestMethod().equalsIgnoreCase("GET")) { respond(ex, 405, "application/json", "{}"); return; }

        List<Map<String, Object>> players = new ArrayList<>();
        // One entry per online player; count always equals the list size.
        for (Player p : Bukkit.getOnlinePlayers()) {
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("name", p.getName());
            entry.put("uuid", p.getUniqueId().toString());
            entry.put("world", p.getWorld().getName());
            entry.put("gamemode", p.getGameMode().name());
            entry.put("ping", p.getPing());
            entry.put("op", p.isOp());
            players.add(entry);
        }
        respondJson(ex, 200, Map.of("players", players, "count", players.size()));
    }

    private void handlePlugins(HttpExchange ex) throws IOException {
        if (!isAuthenticated(ex)) { respond(ex, 401, "application/json", "{\"error\":\"Unauthorized\"}"); return; }
        // One id for every contributor call in this request, so the slow-call log lines can be
        // correlated.
        String requestId = requestId("plugins");

        List<Map<String, Object>> list = new ArrayList<>();
        // Contributors are queried one after another, so the worst-case delay adds up; three
        // contributors that each time out make this response take about 12 seconds. No method
        // check is made here.
        for (DashboardContributor c : contributors) {
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("id", c.pluginId());
            entry.put("name", c.displayName());
            entry.put("version", c.version());
            try {
                entry.put("status", runContributorTask(requestId, c.pluginId(), "statusSnapshot", c::statusSnapshot));
            } catch (Exception exception) {
                // A failing contributor gets an error entry in its slot instead of failing the
                // whole list.
                entry.put("status", Map.of("error", "Contributor timeout/error", "detail", exception.getMessage()));
            }
            list.add(entry);
        }
        respondJson(ex, 200, Map.of("plugins", list));
    }

    private void handlePluginConfig(HttpExchange ex) throws IOException {
        if (!isAuthenticated(ex)) { respond(ex, 401, "application/json", "{\"error\":\"Unauthorized\"}"); return; }
        String requestId = requestId("cfg");
        // The principal is needed for the owner check on POST.
        DashboardAuthService.AuthPrincipal principal = resolvePrincipal(ex);
        if (principal == null) { respond(ex, 401, "application/json", "{\"error\":\"Unauthorized\"}"); return; }

        String query = ex.getRequestURI().getQuery();
        // The first "id=" parameter is taken as written, without URL decoding. With no such
        // parameter the id is "", which matches only a contributor whose id is empty.
        String pluginId = query == null ? "" : Arrays.stream(query.split("&"))
            .filter(p -> p.startsWith("id="))
            .map(p -> p.substring(3))
            .findFirst().orElse("");

        // Case-insensitive; the first registered match wins.
        DashboardContributor contributor = contributors.stream()
            .filter(c -> c.pluginId().equalsIgnoreCase(pluginId))
            .findFirst().orElse(null);

        if (contributor == null) { respond(ex, 404, "application/json", "{\"error\":\"Plugin not found\"}"); return; }

        if (ex.getRequestMethod().equalsIgnoreCase("GET")) {
            try {
                List<?> fields = runContributorTask(requestId, contributor.pluginId(), "configFields", contributor::configFields);
                respondJson(ex, 200, Map.of("fields", fields));
            } catch (Exception exception) {
                logger.warning("[" + requestId + "] Dashboard config fields failed for plugin " + contributor.pluginId() + ": " + exception.getMessage());
                // The client gets only the request id; the exception message goes to the log.
                respond(ex, 500, "application/json", "{\"error\":\"Failed to load plugin config fields\",\"requestId\":\"" + requestId + "\"}");
            }
        } else if (ex.getRequestMethod().equalsIgnoreCase("POST")) {
            // Any signed-in user may read fields, but only an owner may change them.
            if (!principal.isOwner()) {
                respond(ex, 403, "application/json", "{\"error\":\"Only OWNER can edit plugin config\",\"requestId\":\"" + requestId + "\"}");
                return;
            }
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<?, ?> payload = parseJsonBody(body);
            // Both "key" and "value" must be present in the JSON object.
            if (payload == null || !payload.containsKey("key") || !payload.containsKey("value")) {
                respond(ex, 400, "application/json", "{\"error\":\"Missing key or value\"}");
                return;
            }
            try {
                String keyName = String.valueOf(payload.get("key"));
                // Non-string values are turned into text here, so a number 20 reaches the
                // contributor as "20.0" and a boolean as "true".
                String val = String.valueOf(payload.get("value"));
                // The contributor's returned string is echoed back as "result".
                String result = runContributorTask(requestId, contributor.pluginId(), "applyConfigChange", () -> contributor.applyConfigChange(keyName, val));
                respondJson(ex, 200, Map.of("result", result));
            } catch (Exception exception) {
                logger.warning("[" + requestId + "] Dashboard config update failed for plugin " + contributor.pluginId() + ": " + exception.getMessage());
                respond(ex, 500, "application/json", "{\"error\":\"Failed to update plugin config\",\"requestId\":\"" + requestId + "\"}");
            }
        } else {
            respond(ex, 405, "application/json", "{}");
        }
    }

    private void handlePluginData(HttpExchange ex) throws IOException {
        if (!isAuthenticated(ex)) { respond(ex, 401, "application/json", "{\"error\":\"Unauthorized\"}"); return; }
        if (!ex.getRequestMethod().equalsIgnoreCase("GET")) { respond(ex, 405, "application/json", "{}"); return; }
        String requestId = requestId("data");

        String query = ex.getRequestURI().getQuery();
        // Both parameters are read raw, without URL decoding, and the first occurrence of each is
        // used.
        String pluginId = query == null ? "" : Arrays.stream(query.split("&"))
            .filter(p -> p.startsWith("plugin=")).map(p -> p.substring(7)).findFirst().orElse("");
        String key = query == null ? "" : Arrays.stream(query.split("&"))
            .filter(p -> p.startsWith("key=")).map(p -> p.substring(4)).findFirst().orElse("");

        DashboardContributor contributor = contributors.stream()
            .filter(c -> c.pluginId().equalsIgnoreCase(pluginId))
            .findFirst().orElse(null);

        if (contributor == null) { respond(ex, 404, "application/json", "{\"error\":\"Plugin not found\"}"); return; }
        Map<String, Object> all;
        try {
            all = runContributorTask(requestId, contributor.pluginId(), "extraData", contributor::extraData);
        } catch (Exception exception) {
            logger.warning("[" + requestId + "] Dashboard data failed for plugin " + contributor.pluginId() + ": " + exception.getMessage());
            respond(ex, 500, "application/json", "{\"error\":\"Failed to load plugin data\",\"requestId\":\"" + requestId + "\"}");
            return;
        }
        // A blank or missing key returns the contributor's whole data map.
        if (key.isBlank()) { respondJson(ex, 200, all); return; }
        Object value = all.get(key);
        // An absent key and a key mapped to null both give this 404.
        if (value == null) { respond(ex, 404, "application/json", "{\"error\":\"Key not found\"}"); return; }
        respondJson(ex, 200, Map.of(key, value));
    }

    private void handleMetrics(HttpExchange ex) throws IOException {
        if (!isAuthenticated(ex)) { respond(ex, 401, "application/json", "{\"error\":\"Unauthorized\"}"); return; }
        if (!ex.getRequestMethod().equalsIgnoreCase("GET")) { respond(ex, 405, "application/json", "{}"); return; }
        String requestId = requestId("metrics");

        String query = ex.getRequestURI().getQuery();
        String pluginId = query == null ? "" : Arrays.stream(query.split("&"))
            .filter(p -> p.startsWith("plugin="))
            .map(p -> p.substring(7))
            .findFirst()
            .orElse("");

        // One timestamp for the whole response, taken before any contributor is called.
        long now = System.currentTimeMillis();

        // With no plugin parameter, one entry is returned per registered contributor.
        if (pluginId.isBlank()) {
            List<Map<String, Object>> metrics = new ArrayList<>();
            for (DashboardContributor contributor : contributors) {
                try {
                    // The full extraData map is fetched, but only its "metrics" entry is used.
                    Map<String, Object> extra = runContributorTask(requestId, contributor.pluginId(), "extraData", contributor::extraData);
                    Object metricObj = extra.get("metrics");
                    // An absent or non-map "metrics" entry becomes an empty map, so the plugin is
                    // still listed.
                    Map<String, Object> metricMap = metricObj instanceof Map<?, ?> mm ? castStringObjectMap(mm) : Map.of();
                    metrics.add(Map.of(
                        "plugin", contributor.pluginId(),
                        "metrics", metricMap
                    ));
                } catch (Exception exception) {
                    // A failing contributor appears with an error entry in its place, and the rest
                    // are still reported.
                    metrics.add(Map.of(
                        "plugin", contributor.pluginId(),
                        "error", "Metrics unavailable",
                        "detail", exception.getMessage()
                    ));
                }
            }
            respondJson(ex, 200, Map.of("requestId", requestId, "timestamp", now, "plugins", metrics));
            return;
        }

        DashboardContributor contributor = contributors.stream()
            .filter(c -> c.pluginId().equalsIgnoreCase(pluginId))
            .findFirst()
            .orElse(null);
        if (contributor == null) { respond(ex, 404, "application/json", "{\"error\":\"Plugin not found\",\"requestId\":\"" + requestId + "\"}"); return; }

        try {
            Map<String, Object> extra = runContributorTask(requestId, contributor.pluginId(), "extraData", contributor::extraData);
            Object metricObj = extra.get("metrics");
            Map<String, Object> metricMap = metricObj instanceof Map<?, ?> mm ? castStringObjectMap(mm) : Map.of();
            // Unlike the all-plugins form, a single plugin with no metrics gives 404 instead of an
            // empty map.
            if (metricMap.isEmpty()) {
                respond(ex, 404, "application/json", "{\"error\":\"Metrics not exposed by plugin\",\"requestId\":\"" + requestId + "\"}");
                return;
            }
            respondJson(ex, 200, Map.of("requestId", requestId, "timestamp", now, "plugin", contributor.pluginId(), "metrics", metricMap));
        } catch (Exception exception) {
            logger.warning("[" + requestId + "] Metrics failed for plugin " + contributor.pluginId() + ": " + exception.getMessage());
            respond(ex, 500, "application/json", "{\"error\":\"Failed to load metrics\",\"requestId\":\"" + requestId + "\"}");
        }
    }

    private void handlePluginAction(HttpExchange ex) throws IOException {
        if (!isAuthenticated(ex)) { respond(ex, 401, "application/json", "{\"error\":\"Unauthorized\"}"); return; }
        if (!ex.getRequestMethod().equalsIgnoreCase("POST")) { respond(ex, 405, "application/json", "{}"); return; }
        String requestId = requestId("action");
        DashboardAuthService.AuthPrincipal principal = resolvePrincipal(ex);
        if (principal == null) { respond(ex, 401, "application/json", "{\"error\":\"Unauthorized\"}"); return; }

        String query = ex.getRequestURI().getQuery();
        String pluginId = query == null ? "" : Arrays.stream(query.split("&"))
            .filter(p -> p.startsWith("plugin="))
            .map(p -> p.substring(7))
            .findFirst()
            .orElse("");
        DashboardContributor contributor = contributors.stream()
            .filter(c -> c.pluginId().equalsIgnoreCase(pluginId))
            .findFirst()
            .orElse(null);
        if (contributor == null) { respond(ex, 404, "application/json", "{\"error\":\"Plugin not found\"}"); return; }

        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, Object> payload = parseJsonBody(body);
        if (payload == null) { respond(ex, 400, "application/json", "{\"error\":\"Invalid JSON\"}"); return; }

        String action = String.valueOf(payload.getOrDefault("action", ""));
        // "params" is used only when it is a JSON object; anything else becomes an empty map. Gson
        // object keys are strings, so the cast holds for parsed input.
        Map<String, Object> rawParams = payload.get("params") instanceof Map<?, ?> m ? (Map<String, Object>) m : Map.of();
        // Copied into a mutable map so the reserved entries below can be added.
        Map<String, Object> params = new LinkedHashMap<>(rawParams);
        // These three entries are written after the copy, so client-sent values under the same
        // names are replaced and the contributor can rely on them.
        params.put("_dashboardUser", principal.username());
        params.put("_dashboardRole", principal.role().name());
        params.put("_requestId", requestId);

        try {
            // The contributor's map is returned as the response body unchanged.
            Map<String, Object> result = runContributorTask(requestId, contributor.pluginId(), "handleAction", () -> contributor.handleAction(action, params));
            respondJson(ex, 200, result);
        } catch (Exception exception) {
            logger.warning("[" + requestId + "] Dashboard action failed for plugin " + contributor.pluginId() + ": " + exception.getMessage());
            respond(ex, 500, "application/json", "{\"error\":\"Action failed\",\"requestId\":\"" + requestId + "\"}");
        }
    }

    private void handlePluginDownload(HttpExchange ex) throws IOException {
        // Here the method is checked before the session, the reverse of the other data endpoints.
        if (!ex.getRequestMethod().equalsIgnoreCase("GET")) { respond(ex, 405, "application/json", "{}"); return; }

        DashboardAuthService.AuthPrincipal principal = resolvePrincipal(ex);
        if (principal == null) {
            respond(ex, 401, "application/json", "{\"error\":\"Unauthorized\"}");
            return;
        }

        // parseQuery URL-decodes names and values, unlike the hand-split queries in the other
        // handlers.
        Map<String, String> query = parseQuery(ex.getRequestURI().getQuery() == null ? "" : ex.getRequestURI().getQuery());
        String pluginId = query.getOrDefault("plugin", "").trim();
        String resource = query.getOrDefault("resource", "").trim();
        String fileName = query.getOrDefault("name", "").trim();

        // All three parameters are required, and values that are only whitespace count as missing.
        if (pluginId.isBlank() || resource.isBlank() || fileName.isBlank()) {
            respond(ex, 400, "application/json", "{\"error\":\"Missing plugin or resource\"}");
            return;
        }

        // This plugin id and resource pair is the only download served; both are compared ignoring
        // case. Every other pair gets the 404 at the end.
        if ("HeliosAdmin".equalsIgnoreCase(pluginId) && "backup".equalsIgnoreCase(resource)) {
            String role = principal.role().name();
            // Role is compared by its enum name, so only OWNER and ADMIN pass.
            if (!"OWNER".equalsIgnoreCase(role) && !"ADMIN".equalsIgnoreCase(role)) {
                respond(ex, 403, "application/json", "{\"error\":\"Forbidden\"}");
                return;
            }

            // "daily.zip" passes. "../a.zip" and "sub/a.zip" are rejected, and so is "Daily.ZIP",
            // because the suffix check is case-sensitive.
            if (fileName.contains("/") || fileName.contains("\\") || fileName.contains("..") || !fileName.endsWith(".zip")) {
                respond(ex, 400, "application/json", "{\"error\":\"Invalid backup filename\"}");
                return;
            }

            // The backup folder sits inside the server's world container.
            Path backupDir = Bukkit.getWorldContainer().toPath().resolve("heliosadmin-backups").normalize();
            Path path = backupDir.resolve(fileName).normalize();
            // Both paths are normalized before the prefix check. A missing, non-regular or
            // unreadable file gets the same 404 as one outside the folder.
            if (!path.startsWith(backupDir) || !Files.exists(path) || !Files.isRegularFile(path) || !Files.isReadable(path)) {
                respond(ex, 404, "application/json", "{\"error\":\"File not found\"}");
                return;
            }

            // A quote, CR or LF in the name would end the quoted header value or start a new
            // header line, so each is replaced with an underscore.
            String safeFileName = fileName
                .replace("\"", "_")
                .replace("\r", "_")
                .replace("\n", "_");

            ex.getResponseHeaders().set("Content-Type", "application/zip");
            ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + safeFileName + "\"");

            long fileSize = Files.size(path);
            // Passing the exact file size sends a fixed Content-Length instead of a chunked body.
            ex.sendResponseHeaders(200, fileSize);
            try (OutputStream out = ex.getResponseBody()) {
                // Streams the file to the client without loading it into memory.
                Files.copy(path, out);
            }
            return;
        }

        respond(ex, 404, "application/json", "{\"error\":\"Download target not supported\"}");
    }

    private void handleSse(HttpExchange ex) throws IOException {
        // Any method that passes the session check opens a stream.
        if (!isAuthenticated(ex)) { respond(ex, 401, "text/plain", "Unauthorized"); return; }

        ex.getResponseHeaders().set("Content-Type", "text/event-stream");
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        ex.getResponseHeaders().set("Connection", "keep-alive");
        // To HttpExchange a length of 0 means a chunked body of unknown size, which keeps the
        // response open for events.
        ex.sendResponseHeaders(200, 0);

        OutputStream out = ex.getResponseBody();
        // Registered before the loop so periodic pushes start reaching this client at once.
        sseClients.add(out);

        // Block this HttpExchange handler thread to keep the stream open
        // until the client disconnects (write throws) or the server stops.
        try {
            // The loop ends when stop sets httpServer to null, when a write fails, or when the
            // sleep is interrupted.
            while (httpServer != null) {
                Thread.sleep(5000);
                synchronized (out) {
                    // Lines starting with ":" are comments in the event-stream format, so clients
                    // ignore them. The write also detects a vanished client within about five
                    // seconds.
                    out.write(": keepalive\n\n".getBytes(StandardCharsets.UTF_8));
                    out.flush();
                }
            }
        } catch (Exception ignored) {
            // Client disconnected or thread interrupted
        } finally {
            // pushSseUpdate may already have removed this stream, and removing it twice does no
            // harm.
            sseClients.remove(out);
            try { synchronized (out) { out.close(); } } catch (IOException ignored) {}
        }
    }

    // ─── Helpers ─────────────────────────────────────────────────────────────

    private void pushSseUpdate() {
        // Skips reading server state when no one is listening.
        if (sseClients.isEmpty()) return;
        Runtime rt = Runtime.getRuntime();
        long usedMb = (rt.totalMemory() - rt.freeMemory()) / (1024 * 1024);
        long maxMb = rt.maxMemory() / (1024 * 1024);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("onlinePlayers", Bukkit.getOnlinePlayers().size());
        data.put("tps", round2(Bukkit.getTPS()[0]));
        data.put("ramUsedMb", usedMb);
        data.put("ramMaxMb", maxMb);
        data.put("ramPercent", maxMb > 0 ? (int) (usedMb * 100 / maxMb) : 0);
        data.put("uptime", formatUptime(System.currentTimeMillis() - startedAtMillis));
        // One "data:" line followed by a blank line makes one event. Compact Gson output has no
        // newlines, so the whole JSON fits on that one line.
        String payload = "data: " + GSON.toJson(data) + "\n\n";
        byte[] bytes = payload.getBytes(StandardCharsets.UTF_8);
        // Streams whose write failed are removed after the loop. Their own handler threads also
        // remove and close them when their next keepalive fails.
        List<OutputStream> dead = new ArrayList<>();
        for (OutputStream out : sseClients) {
            try {
                synchronized (out) {
                    out.write(bytes);
                    out.flush();
                }
            } catch (IOException e) {
                dead.add(out);
            }
        }
        sseClients.removeAll(dead);
    }

    /**
     * Synchronized so handleStatus never reads the buffers halfway through a sample.
     */
    private synchronized void recordHistorySample() {
        playerHistory[historyIndex] = Bukkit.getOnlinePlayers().size();
        tpsHistory[historyIndex] = round2(Bukkit.getTPS()[0]);
        // Wraps around, so after slot 1439 the next sample overwrites slot 0, the oldest.
        historyIndex = (historyIndex + 1) % playerHistory.length;
    }

    private String requestId(String prefix) {
        // Lower-casing uses the root locale so the result does not depend on the server's
        // language; for example, "Cfg" with counter 15 gives "cfg-15".
        return prefix.toLowerCase(Locale.ROOT) + "-" + requestSequence.incrementAndGet();
    }

    private String clientIp(HttpExchange ex) {
        if (ex.getRemoteAddress() != null && ex.getRemoteAddress().getAddress() != null) {
            return ex.getRemoteAddress().getAddress().getHostAddress();
        }
        // Clients whose address cannot be resolved all share the one "unknown" attempt window.
        return "unknown";
    }

    private <T> T runContributorTask(String requestId, String pluginId, String operation, Callable<T> task) throws Exception {
        long started = System.nanoTime();
        // The task runs on the contributor pool, never on the handler thread.
        Future<T> future = contributorExecutor.submit(task);
        try {
            T value = future.get(CONTRIBUTOR_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
            long elapsedMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - started);
            // Only calls that finished in time reach this slow-call log line; the time includes
            // any wait in the queue.
            if (elapsedMs > 1000L) {
                logger.info("[" + requestId + "] Slow contributor call: plugin=" + pluginId + ", op=" + operation + ", took=" + elapsedMs + "ms");
            }
            return value;
        } catch (TimeoutException exception) {
            // Cancelling with true interrupts the worker thread; the task stops only if its code
            // reacts to the interrupt.
            future.cancel(true);
            // Other task failures leave get as an ExecutionException and propagate unchanged.
            // Every caller catches Exception to cover both cases.
            throw new IllegalStateException("Timeout after " + CONTRIBUTOR_TIMEOUT_MILLIS + "ms for " + pluginId + "/" + operation);
        }
    }

    private boolean isAuthenticated(HttpExchange ex) {
        // Resolves the session on each call, so handlers that also call resolvePrincipal look the
        // session up twice.
        return resolvePrincipal(ex) != null;
    }

    private DashboardAuthService.AuthPrincipal resolvePrincipal(HttpExchange ex) {
        String sessionToken = getSessionToken(ex);
        // A null or blank token counts as signed out without asking the auth service.
        if (sessionToken != null && !sessionToken.isBlank()) {
            return authService.principalBySession(sessionToken).orElse(null);
        }
        return null;
    }

    private String getSessionToken(HttpExchange ex) {
        // Only the first Cookie header is examined.
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        if (cookie != null) {
            for (String part : cookie.split(";")) {
                String trimmed = part.trim();
                // The cookie value is taken as written, without decoding. A cookie present with an
                // empty value returns "" and stops the search before the query is checked.
                if (trimmed.startsWith("helios_session=")) {
                    return trimmed.substring("helios_session=".length());
                }
            }
        }

        // Fallback: the "session" query parameter, URL-decoded by parseQuery.
        String query = ex.getRequestURI().getQuery();
        if (query != null) {
            Map<String, String> params = parseQuery(query);
            if (params.containsKey("session")) {
                return params.get("session");
            }
        }
        return null;
    }

    private void setSessionCookie(HttpExchange ex, String token, long maxAgeSeconds) {
        // HttpOnly hides the cookie from page scripts, SameSite=Strict keeps browsers from sending
        // it on cross-site requests, and Path=/ covers every endpoint. Max-Age is in seconds.
        ex.getResponseHeaders().add("Set-Cookie", "helios_session=" + token + "; Path=/; HttpOnly; SameSite=Strict; Max-Age=" + maxAgeSeconds);
    }

    private void clearSessionCookie(HttpExchange ex) {
        // Path and flags must match the cookie set at login for the browser to delete it;
        // Max-Age=0 expires it at once.
        ex.getResponseHeaders().add("Set-Cookie", "helios_session=; Path=/; HttpOnly; SameSite=Strict; Max-Age=0");
    }

    /**
     * Pairs without '=' are skipped, later duplicates overwrite earlier ones, and '+' decodes to a
     * space. For example, "a=1&b&a=2" gives {a=2}.
     */
    private static Map<String, String> parseQuery(String query) {
        Map<String, String> result = new LinkedHashMap<>();
        for (String pair : query.split("&")) {
            int idx = pair.indexOf('=');
            if (idx >= 0) {
                String key = URLDecoder.decode(pair.substring(0, idx), StandardCharsets.UTF_8);
                String value = URLDecoder.decode(pair.substring(idx + 1), StandardCharsets.UTF_8);
                result.put(key, value);
            }
        }
        return result;
    }

    /** The JSON object in a request body, or null when the body is not one. */
    private static Map<String, Object> parseJsonBody(String body) {
        try {
            // Gson returns null for an empty body. A JSON array or malformed text throws
            // JsonSyntaxException, a subclass of the caught JsonParseException. JSON numbers
            // become Double values in the map.
            return GSON.fromJson(body, Map.class);
        } catch (JsonParseException exception) {
            return null;
        }
    }

    private Map<String, Object> castStringObjectMap(Map<?, ?> source) {
        // Keys are turned into text with String.valueOf and insertion order is kept; values,
        // including nested maps, are left as they are.
        Map<String, Object> converted = new LinkedHashMap<>();
        for (Map.Entry<?, ?> entry : source.entrySet()) {
            converted.put(String.valueOf(entry.getKey()), entry.getValue());
        }
        return converted;
    }

    /**
     * Escapes only backslash and double quote, for messages placed inside hand-built JSON strings.
     * For example, He said "hi" becomes He said \"hi\", and a null becomes the text null.
     */
    private static String escapeJson(String value) {
        return String.valueOf(value)
            .replace("\\", "\\\\")
            .replace("\"", "\\\"");
    }

    private void serveClasspathResource(HttpExchange ex, String resource, String contentType) throws IOException {
        // A missing resource gives a null stream, which is answered with a 404 naming the
        // resource.
        try (InputStream in = getClass().getClassLoader().getResourceAsStream(resource)) {
            if (in == null) {
                respond(ex, 404, "text/plain", "Resource not found: " + resource);
                return;
            }
            byte[] bytes = in.readAllBytes();
            ex.getResponseHeaders().set("Content-Type", contentType);
            // The whole resource is buffered first so its exact length can be sent.
            ex.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    private void respondJson(HttpExchange ex, int status, Object data) throws IOException {
        // Gson writes map entries in iteration order, so LinkedHashMap payloads keep their
        // insertion order in the JSON.
        respond(ex, status, "application/json; charset=UTF-8", GSON.toJson(data));
    }

    /**
     * Sends an exact Content-Length and closes the body stream, which completes the exchange.
     * Every caller here passes a non-empty body; a zero-byte body would turn the length 0 into
     * chunked mode.
     */
    private void respond(HttpExchange ex, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static double round2(double v) {
        // For example, 19.996 becomes 20.0 and 18.734 becomes 18.73.
        return Math.round(v * 100.0) / 100.0;
    }

    private static String formatUptime(long millis) {
        // Whole seconds. For example, 93,784,000 ms gives 93784 s, then 1563 m and 4 s, then 26 h
        // and 3 m, then 1 d and 2 h, so the result is "1d 2h 3m".
        long s = millis / 1000;
        long m = s / 60; s %= 60;
        long h = m / 60; m %= 60;
        long d = h / 24; h %= 24;
        if (d > 0) return d + "d " + h + "h " + m + "m";
        if (h > 0) return h + "h " + m + "m";
        // Seconds are shown only when the uptime is under an hour.
        return m + "m " + s + "s";
    }

    /**
     * Reads the ring oldest first, starting at historyIndex. With four slots [a,b,c,d] and index
     * 1, it returns [b,c,d,a]. It reads historyIndex, so the caller must hold this object's
     * monitor.
     */
    private List<Object> trimHistory(long[] arr) {
        List<Object> out = new ArrayList<>(arr.length);
        int start = historyIndex;
        for (int i = 0; i < arr.length; i++) {
            out.add(arr[(start + i) % arr.length]);
        }
        return out;
    }

    /**
     * Same rotation as the long version, for the TPS buffer.
     */
    private List<Object> trimHistory(double[] arr) {
        List<Object> out = new ArrayList<>(arr.length);
        int start = historyIndex;
        for (int i = 0; i < arr.length; i++) {
            out.add(arr[(start + i) % arr.length]);
        }
        return out;
    }

    /**
     * Per-address login state; every method is synchronized on the window itself, so concurrent
     * logins from one address update it one at a time.
     */
    private static final class LoginAttemptWindow {
        /**
         * Failures in the current window.
         */
        private int failures;
        /**
         * Zero means no window is open.
         */
        private long windowStartedAt;
        /**
         * Zero means not locked; otherwise the lockout end in epoch milliseconds.
         */
        private long lockedUntil;

        synchronized boolean isLockedOut() {
            long now = System.currentTimeMillis();
            // Lockout still running.
            if (lockedUntil > now) {
                return true;
            }
            // An expired lockout resets everything, so the address starts over with a fresh count.
            if (lockedUntil != 0L) {
                lockedUntil = 0L;
                failures = 0;
                windowStartedAt = 0L;
            }
            return false;
        }

        synchronized void recordFailure() {
            long now = System.currentTimeMillis();
            // A new window opens on the first failure, or when the current window is more than
            // five minutes old. Failures at minutes 0 and 6 therefore each count as the first of
            // their own window.
            if (windowStartedAt == 0L || now - windowStartedAt > LOGIN_WINDOW_MILLIS) {
                windowStartedAt = now;
                failures = 0;
            }
            failures++;
            // The eighth failure inside one window locks the address for five minutes from that
            // failure. No further failures are counted during the lockout, because login checks
            // the lock first.
            if (failures >= LOGIN_MAX_ATTEMPTS) {
                lockedUntil = now + LOGIN_LOCKOUT_MILLIS;
            }
        }

        /**
         * Called after a successful login; clears every field back to its unused state.
         */
        synchronized void recordSuccess() {
            failures = 0;
            windowStartedAt = 0L;
            lockedUntil = 0L;
        }

        synchronized long retryAfterSeconds() {
            long now = System.currentTimeMillis();
            // Zero once the lockout has ended or when there never was one.
            if (lockedUntil <= now) {
                return 0L;
            }
            // Whole seconds rounded down, but never less than one while locked. For example, 1500
            // ms left gives 1, and 999 ms left also gives 1.
            return Math.max(1L, (lockedUntil - now) / 1000L);
        }
    }

}
