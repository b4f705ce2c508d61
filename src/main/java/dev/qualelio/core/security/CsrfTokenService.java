/*
 * Issues random one-time tokens bound to a session ID and checks them later. generateToken stores
 * each token with its session and creation time in a shared concurrent map. validateToken accepts
 * a token only once, only for the same session and only within thirty minutes, and it removes the
 * token on every outcome except an unknown token. Entries that are never validated stay in the map
 * until cleanupExpiredTokens runs.
 */
package dev.qualelio.core.security;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class CsrfTokenService {

    private static final int TOKEN_LENGTH = 32; // 256 bits
    private static final long TOKEN_TTL_MILLIS = 30 * 60 * 1000; // 30 minutes

    private static final class TokenEntry {
        final String sessionId;
        final long createdAt;

        TokenEntry(String sessionId, long createdAt) {
            this.sessionId = sessionId;
            this.createdAt = createdAt;
        }
    }

    private final SecureRandom random = new SecureRandom();
    private final Map<String, TokenEntry> tokenStore = new ConcurrentHashMap<>();

    public String generateToken(String sessionId) {
        byte[] tokenBytes = new byte[TOKEN_LENGTH];
        random.nextBytes(tokenBytes);
        // 32 bytes encode to 43 URL-safe characters without padding, so the token fits in a URL or
        // form field unchanged.
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(tokenBytes);
        tokenStore.put(token, new TokenEntry(sessionId, System.currentTimeMillis()));
        return token;
    }

    public boolean validateToken(String sessionId, String token) {
        TokenEntry entry = tokenStore.get(token);
        if (entry == null) {
            return false;
        }
        // A token presented with another session's ID is discarded, so its own session can no
        // longer use it either.
        if (!entry.sessionId.equals(sessionId)) {
            tokenStore.remove(token); // Invalid across sessions, remove it
            return false;
        }
        long ageMillis = System.currentTimeMillis() - entry.createdAt;
        // An age exactly equal to the TTL still passes; only older tokens fail.
        if (ageMillis > TOKEN_TTL_MILLIS) {
            tokenStore.remove(token);
            return false;
        }
        tokenStore.remove(token); // One-time use
        return true;
    }

    public void cleanupExpiredTokens() {
        long now = System.currentTimeMillis();
        tokenStore.entrySet().removeIf(e -> now - e.getValue().createdAt > TOKEN_TTL_MILLIS);
    }

}
