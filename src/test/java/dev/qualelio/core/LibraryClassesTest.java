/*
 * Exercises two helpers meant for other plugins: a CircuitBreaker driven through its CLOSED, OPEN
 * and HALF_OPEN states by recorded failures, successes and real sleeps, and a CsrfTokenService
 * whose tokens are checked against the session they were made for.
 */
package dev.qualelio.core;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.qualelio.core.resilience.CircuitBreaker;
import dev.qualelio.core.security.CsrfTokenService;

import org.junit.jupiter.api.Test;

/** The library classes that other Qualelio plugins call and the core itself does not. */
class LibraryClassesTest {

    @Test
    void circuitBreakerOpensRejectsHalfOpensClosesAndReopensOnAFailedTrial() throws Exception {
        // Two failures are needed to open the breaker, so the first failure leaves it CLOSED. The
        // 150 ms sleeps outlast the third argument, 100, so the next checkIfOpen lets a trial
        // through as HALF_OPEN instead of throwing.
        CircuitBreaker breaker = new CircuitBreaker(2, 60_000L, 100L);
        breaker.recordFailure();
        assertEquals(CircuitBreaker.State.CLOSED, breaker.getState());
        breaker.recordFailure();
        assertEquals(CircuitBreaker.State.OPEN, breaker.getState());
        assertThrows(CircuitBreaker.CircuitBreakerOpenException.class, breaker::checkIfOpen);

        Thread.sleep(150L);
        assertDoesNotThrow(breaker::checkIfOpen);
        assertEquals(CircuitBreaker.State.HALF_OPEN, breaker.getState());
        breaker.recordSuccess();
        assertEquals(CircuitBreaker.State.CLOSED, breaker.getState());
        assertEquals(0, breaker.getFailureCount());

        // In the reopen path, two more failures open the breaker again and the wait plus
        // checkIfOpen start a new trial. A single failure during that trial is enough to return it
        // to OPEN.
        breaker.recordFailure();
        breaker.recordFailure();
        Thread.sleep(150L);
        breaker.checkIfOpen();
        breaker.recordFailure();
        assertEquals(CircuitBreaker.State.OPEN, breaker.getState());
    }

    @Test
    void csrfTokenIsSingleUseAndBoundToItsSession() {
        CsrfTokenService csrf = new CsrfTokenService();
        // A token validates once for its own session, and a second check of the same token fails.
        String token = csrf.generateToken("session-a");
        assertTrue(csrf.validateToken("session-a", token));
        assertFalse(csrf.validateToken("session-a", token));

        String other = csrf.generateToken("session-a");
        // A fresh token offered under another session is rejected, and that failed check also
        // consumes it, so its own session can no longer use it either.
        assertFalse(csrf.validateToken("session-b", other));
        assertFalse(csrf.validateToken("session-a", other));
    }
}
