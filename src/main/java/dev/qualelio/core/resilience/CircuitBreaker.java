/*
 * Counts recent failures of an operation and moves between CLOSED, OPEN and HALF_OPEN to block
 * calls for a cooling period. Callers run checkIfOpen before an attempt, which throws while OPEN,
 * then report the outcome with recordSuccess or recordFailure. Failures add up only while each
 * falls within windowMillis of the previous one. After resetTimeoutMillis, the next check or
 * failure moves the breaker to HALF_OPEN, where one success closes it and one failure reopens it.
 * Registry hands out one shared breaker per name.
 */
package dev.qualelio.core.resilience;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Simple circuit breaker pattern implementation for protecting external service calls.
 * Prevents cascading failures by stopping calls to failing services and allowing recovery.
 */
public final class CircuitBreaker {

    public enum State {
        CLOSED,      // Normal operation
        OPEN,        // Failing, rejecting calls
        HALF_OPEN    // Testing recovery
    }

    public static final class CircuitBreakerOpenException extends RuntimeException {
        public CircuitBreakerOpenException(String message) {
            super(message);
        }
    }

    private final int failureThreshold;
    private final long windowMillis;
    private final long resetTimeoutMillis;
    /**
     * volatile so a state change made on one thread is seen by checkIfOpen on others.
     */
    private volatile State state = State.CLOSED;
    private final AtomicInteger failureCount = new AtomicInteger(0);
    private final AtomicLong lastFailureTime = new AtomicLong(0);
    private final AtomicLong openedAt = new AtomicLong(0);

    public CircuitBreaker(final int failureThreshold, final long windowMillis, final long resetTimeoutMillis) {
        this.failureThreshold = failureThreshold;
        this.windowMillis = windowMillis;
        this.resetTimeoutMillis = resetTimeoutMillis;
    }

    public void recordSuccess() {
        if (state == State.HALF_OPEN) {
            state = State.CLOSED;
            failureCount.set(0);
        } else if (state == State.CLOSED) {
            failureCount.set(0);
        }
    }

    public void recordFailure() {
        final long now = System.currentTimeMillis();
        final long previousFailure = lastFailureTime.getAndSet(now);

        if (state == State.OPEN) {
            // A failure while OPEN does not extend the open period; after the timeout it only
            // moves to HALF_OPEN with a zero count.
            if (now - openedAt.get() > resetTimeoutMillis) {
                state = State.HALF_OPEN;
                failureCount.set(0);
            }
        } else {
            // With threshold 3 and window 1000 ms, failures 400 ms and 500 ms apart open the
            // breaker, but a gap over 1000 ms before the third resets the count to 1.
            if (now - previousFailure > windowMillis) {
                failureCount.set(0);
            }
            failureCount.incrementAndGet();
            // In HALF_OPEN, a single failure reopens the breaker regardless of the count and
            // restarts the timeout from now.
            if (state == State.HALF_OPEN || failureCount.get() >= failureThreshold) {
                state = State.OPEN;
                openedAt.set(now);
            }
        }
    }

    public void checkIfOpen() throws CircuitBreakerOpenException {
        if (state == State.OPEN) {
            final long now = System.currentTimeMillis();
            if (now - openedAt.get() > resetTimeoutMillis) {
                state = State.HALF_OPEN;
                failureCount.set(0);
            } else {
                // With a 30000 ms reset opened 12000 ms ago, the message reports 18000ms.
                throw new CircuitBreakerOpenException(
                        "Circuit breaker is OPEN. Retry in " +
                        (resetTimeoutMillis - (now - openedAt.get())) + "ms"
                );
            }
        }
    }

    public State getState() {
        return state;
    }

    public int getFailureCount() {
        return failureCount.get();
    }

    /**
     * Registry for circuit breakers by name.
     */
    public static final class Registry {
        private final Map<String, CircuitBreaker> breakers = new ConcurrentHashMap<>();
        private final int failureThreshold;
        private final long windowMillis;
        private final long resetTimeoutMillis;

        public Registry(final int failureThreshold, final long windowMillis, final long resetTimeoutMillis) {
            this.failureThreshold = failureThreshold;
            this.windowMillis = windowMillis;
            this.resetTimeoutMillis = resetTimeoutMillis;
        }

        public CircuitBreaker getOrCreate(final String name) {
            // computeIfAbsent creates each named breaker once, so callers using a name share its
            // state.
            return breakers.computeIfAbsent(name,
                k -> new CircuitBreaker(failureThreshold, windowMillis, resetTimeoutMillis));
        }
    }
}
