/*
 * Manages dashboard accounts, one-time setup and register tokens, and login sessions. Accounts are
 * read from the JSON users file in the constructor, and the whole list is rewritten each time an
 * account is added. Setup tokens are issued only while no account exists and create an OWNER.
 * Register tokens are issued only once an OWNER exists and create STAFF. Account and token maps
 * are guarded by the instance lock, while sessions sit in a concurrent map that login, logout and
 * session lookups use without it.
 */
package dev.qualelio.core.dashboard.auth;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Dashboard accounts (stored as salted PBKDF2 hashes in a JSON file), one-time setup and
 * register tokens, and in-memory login sessions.
 */
public final class DashboardAuthService {

    /**
     * 12 hours, which is 43,200 seconds; it is converted to milliseconds when a session is
     * created.
     */
    private static final long SESSION_TTL_SECONDS = 12 * 60 * 60L;
    private static final int PBKDF2_ITERATIONS = 120_000;
    private static final int KEY_LENGTH_BITS = 256;
    private static final int SALT_BYTES = 16;
    private static final int MIN_PASSWORD_LENGTH = 8;
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    private final Logger logger;
    private final Path usersFile;
    private final SecureRandom random = new SecureRandom();
    /**
     * Keyed by trimmed, lower-cased username, so "Alice " and "alice" collide. Insertion order is
     * kept for listUsers and for the saved file.
     */
    private final Map<String, StoredUser> users = new LinkedHashMap<>();
    /**
     * A plain HashMap, touched only through issueToken and createFromToken, which are reached only
     * from synchronized methods.
     */
    private final Map<String, PendingToken> tokens = new HashMap<>();
    /**
     * Concurrent because login, logout and principalBySession use it outside the instance lock.
     */
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();

    public DashboardAuthService(Logger logger, Path usersFile) {
        this.logger = logger;
        this.usersFile = usersFile;
        // A missing file leaves the service with no accounts. A read or parse error is logged and
        // the accounts read so far are kept.
        load();
    }

    public record AuthPrincipal(String username, Role role) {
        public boolean isOwner() {
            return role == Role.OWNER;
        }
    }

    public enum Role { OWNER, ADMIN, STAFF }

    public record AuthResult(boolean success, String message) {}

    public record LoginResult(boolean success, String message, String sessionToken, long ttlSeconds, AuthPrincipal principal) {}

    private record StoredUser(String username, Role role, String salt, String hash, String created) {}

    private record UsersFile(List<StoredUser> users) {}

    private record PendingToken(Role role, String issuedBy, long expiresAtMillis) {}

    private record Session(AuthPrincipal principal, long expiresAtMillis) {}

    public synchronized boolean hasUsers() {
        return !users.isEmpty();
    }

    public synchronized Optional<String> createSetupToken(String issuedBy, long ttlSeconds) {
        return users.isEmpty() ? Optional.of(issueToken(Role.OWNER, issuedBy, ttlSeconds)) : Optional.empty();
    }

    public synchronized Optional<String> createRegisterToken(String issuedBy, long ttlSeconds) {
        // Register tokens need an existing OWNER. Without one, the result is empty.
        boolean ownerExists = users.values().stream().anyMatch(user -> user.role() == Role.OWNER);
        return ownerExists ? Optional.of(issueToken(Role.STAFF, issuedBy, ttlSeconds)) : Optional.empty();
    }

    public synchronized AuthResult createOwnerFromSetupToken(String token, String username, String password) {
        // Checked again when the token is used, because a setup token can be issued before some
        // other account is created.
        if (!users.isEmpty()) {
            return new AuthResult(false, "Setup is already complete: an account exists");
        }
        return createFromToken(token, Role.OWNER, username, password);
    }

    public synchronized AuthResult createUserFromRegisterToken(String token, String username, String password) {
        return createFromToken(token, Role.STAFF, username, password);
    }

    public synchronized AuthResult createUserAsOwner(AuthPrincipal principal, String username, String password, String role) {
        if (principal == null || !principal.isOwner()) {
            return new AuthResult(false, "Only OWNER accounts can create users");
        }
        // For example, " admin " becomes "ADMIN". OWNER or any other value is rejected, so this
        // path cannot create another owner.
        String wanted = role == null ? "" : role.trim().toUpperCase(Locale.ROOT);
        if (!wanted.equals("ADMIN") && !wanted.equals("STAFF")) {
            return new AuthResult(false, "Role must be ADMIN or STAFF");
        }
        return createUser(username, password, Role.valueOf(wanted), "by owner " + principal.username());
    }

    /**
     * Not synchronized as a whole: the lock is held only for the map lookup, and the slow PBKDF2
     * hash runs outside it.
     */
    public LoginResult login(String username, String password) {
        StoredUser user;
        synchronized (this) {
            user = users.get(key(username));
        }
        // An unknown user and a wrong password return the same message. A null password is hashed
        // as the empty string, and MessageDigest.isEqual compares the whole arrays rather than
        // stopping at the first differing byte.
        if (user == null || !MessageDigest.isEqual(hash(password == null ? "" : password, Base64.getDecoder().decode(user.salt())),
                Base64.getDecoder().decode(user.hash()))) {
            return new LoginResult(false, "Invalid username or password", null, 0L, null);
        }
        long now = System.currentTimeMillis();
        // Expired sessions are purged here on each successful login. Otherwise they are removed
        // only when principalBySession meets them.
        sessions.values().removeIf(session -> session.expiresAtMillis() <= now);
        String sessionToken = randomToken();
        AuthPrincipal principal = new AuthPrincipal(user.username(), user.role());
        // The session expires 43,200,000 ms after this login.
        sessions.put(sessionToken, new Session(principal, now + SESSION_TTL_SECONDS * 1000L));
        return new LoginResult(true, "Signed in", sessionToken, SESSION_TTL_SECONDS, principal);
    }

    public void logout(String sessionToken) {
        if (sessionToken != null) {
            sessions.remove(sessionToken);
        }
    }

    public Optional<AuthPrincipal> principalBySession(String sessionToken) {
        Session session = sessionToken == null ? null : sessions.get(sessionToken);
        if (session == null) {
            return Optional.empty();
        }
        if (session.expiresAtMillis() <= System.currentTimeMillis()) {
            // The two-argument remove deletes the entry only if it still maps to this expired
            // session.
            sessions.remove(sessionToken, session);
            return Optional.empty();
        }
        return Optional.of(session.principal());
    }

    public synchronized List<Map<String, String>> listUsers(AuthPrincipal principal) {
        if (principal == null || !principal.isOwner()) {
            return List.of();
        }
        List<Map<String, String>> list = new ArrayList<>();
        for (StoredUser user : users.values()) {
            Map<String, String> entry = new LinkedHashMap<>();
            entry.put("username", user.username());
            entry.put("role", user.role().name());
            entry.put("created", user.created());
            list.add(entry);
        }
        return list;
    }

    private String issueToken(Role role, String issuedBy, long ttlSeconds) {
        long now = System.currentTimeMillis();
        // Expired pending tokens are dropped each time a new token is issued.
        tokens.values().removeIf(pending -> pending.expiresAtMillis() <= now);
        String token = randomToken();
        // A ttl of 600 seconds expires 600,000 ms from now. A null issuer is stored as the string
        // "null".
        tokens.put(token, new PendingToken(role, String.valueOf(issuedBy), now + ttlSeconds * 1000L));
        return token;
    }

    private AuthResult createFromToken(String token, Role role, String username, String password) {
        PendingToken pending = token == null ? null : tokens.get(token);
        // A token issued for the other role is treated as unknown, so a register link cannot
        // create an owner and a setup link cannot create staff.
        if (pending == null || pending.role() != role) {
            return new AuthResult(false, "Unknown or already used link");
        }
        if (pending.expiresAtMillis() <= System.currentTimeMillis()) {
            tokens.remove(token);
            return new AuthResult(false, "This link has expired; ask for a new one");
        }
        String via = (role == Role.OWNER ? "via setup link" : "via register link") + " issued by " + pending.issuedBy();
        AuthResult result = createUser(username, password, role, via);
        // The token is consumed only on success, so a rejected attempt (for example, a short
        // password) can retry with the same link.
        if (result.success()) {
            tokens.remove(token);
        }
        return result;
    }

    private AuthResult createUser(String username, String password, Role role, String via) {
        // The stored name keeps its case but is trimmed, and uniqueness is checked on the
        // lower-cased key.
        String name = username == null ? "" : username.trim();
        if (name.isEmpty()) {
            return new AuthResult(false, "Username must not be blank");
        }
        if (users.containsKey(key(name))) {
            return new AuthResult(false, "Username is already taken");
        }
        // length counts UTF-16 chars, so 8 chars is the minimum.
        if (password == null || password.length() < MIN_PASSWORD_LENGTH) {
            return new AuthResult(false, "Password must be at least " + MIN_PASSWORD_LENGTH + " characters");
        }
        byte[] salt = new byte[SALT_BYTES];
        random.nextBytes(salt);
        Base64.Encoder encoder = Base64.getEncoder();
        StoredUser user = new StoredUser(name, role, encoder.encodeToString(salt),
            encoder.encodeToString(hash(password, salt)), Instant.now().toString());
        users.put(key(name), user);
        // The account is added to memory first. A write failure in save is only logged, so the
        // account still works until a restart.
        save();
        logger.info("Dashboard account '" + name + "' (" + role.name() + ") created " + via);
        return new AuthResult(true, "Account created");
    }

    private void load() {
        if (!Files.exists(usersFile)) {
            return;
        }
        try (Reader reader = Files.newBufferedReader(usersFile, StandardCharsets.UTF_8)) {
            UsersFile data = GSON.fromJson(reader, UsersFile.class);
            if (data == null || data.users() == null) {
                return;
            }
            // If two stored users share a key, the later one replaces the earlier.
            data.users().forEach(user -> users.put(key(user.username()), user));
        } catch (IOException | JsonParseException exception) {
            logger.warning("Could not read dashboard users from " + usersFile + ": " + exception);
        }
    }

    private void save() {
        try {
            // toAbsolutePath gives a bare file name a parent directory to create.
            Files.createDirectories(usersFile.toAbsolutePath().getParent());
            try (Writer writer = Files.newBufferedWriter(usersFile, StandardCharsets.UTF_8)) {
                GSON.toJson(new UsersFile(new ArrayList<>(users.values())), writer);
            }
        } catch (IOException exception) {
            logger.warning("Could not write dashboard users to " + usersFile + ": " + exception);
        }
    }

    private static byte[] hash(String password, byte[] salt) {
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, PBKDF2_ITERATIONS, KEY_LENGTH_BITS);
        try {
            // 120,000 HMAC-SHA256 iterations produce a 256-bit key, which is 32 bytes.
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        } catch (GeneralSecurityException exception) {
            throw new IllegalStateException("PBKDF2WithHmacSHA256 is unavailable", exception);
        }
    }

    private String randomToken() {
        // 32 random bytes encode to 43 URL-safe Base64 characters without padding.
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static String key(String username) {
        return username == null ? "" : username.trim().toLowerCase(Locale.ROOT);
    }
}
