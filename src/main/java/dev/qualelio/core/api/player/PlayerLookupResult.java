/*
 * Outcome of a name lookup: one player, several candidates or none. It is built only through the
 * three static factories. matches is an immutable copy that holds the single player for FOUND and
 * is empty for NOT_FOUND, so callers can list candidates without checking status first.
 */
package dev.qualelio.core.api.player;

import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.OfflinePlayer;

public final class PlayerLookupResult<T extends OfflinePlayer> {
    public enum Status {
        FOUND,
        MULTIPLE,
        NOT_FOUND
    }

    private final Status status;
    private final T player;
    private final List<T> matches;

    private PlayerLookupResult(Status status, T player, List<T> matches) {
        this.status = status;
        this.player = player;
        // List.copyOf rejects a null list or null elements, which is why found(null) already fails
        // with NullPointerException in List.of.
        this.matches = List.copyOf(matches);
    }

    public static <T extends OfflinePlayer> PlayerLookupResult<T> found(T player) {
        return new PlayerLookupResult<>(Status.FOUND, player, List.of(player));
    }

    public static <T extends OfflinePlayer> PlayerLookupResult<T> multiple(List<T> matches) {
        // The passed list is copied, so later changes to it do not reach this result.
        return new PlayerLookupResult<>(Status.MULTIPLE, null, matches);
    }

    public static <T extends OfflinePlayer> PlayerLookupResult<T> missing() {
        return new PlayerLookupResult<>(Status.NOT_FOUND, null, List.of());
    }

    public Status status() {
        return status;
    }

    public boolean found() {
        return status == Status.FOUND && player != null;
    }

    public boolean multiple() {
        return status == Status.MULTIPLE;
    }

    public boolean notFound() {
        return status == Status.NOT_FOUND;
    }

    public T player() {
        return player;
    }

    public List<T> matches() {
        return matches;
    }

    public String describeMatches(int limit) {
        // Math.max keeps at least one name: with limit 0 and matches A, B, C the result is "A". An
        // entry with a null or blank name shows its UUID instead.
        return matches.stream()
                .limit(Math.max(1, limit))
                .map(entry -> entry.getName() == null || entry.getName().isBlank() ? entry.getUniqueId().toString() : entry.getName())
                .collect(Collectors.joining(", "));
    }
}
