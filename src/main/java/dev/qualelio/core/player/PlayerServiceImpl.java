/*
 * Finds online and previously seen players by name and keeps a bounded UUID/name cache that
 * survives restarts as a JSON file in the plugin data folder. The constructor loads that file,
 * each join refreshes the cache, and saveCache writes it back. uuidToName and nameToUuid are kept
 * in step by cachePlayer and by the eviction hook, which drops the reverse entry when the oldest
 * UUID is pushed out. Lookups try an exact online match, then partial online matches, then the
 * server's offline cache, then this cache's exact and partial name matches.
 */
package dev.qualelio.core.player;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.qualelio.core.api.player.PlayerLookupResult;
import dev.qualelio.core.api.player.PlayerService;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;

public final class PlayerServiceImpl implements PlayerService, Listener {

    /**
     * Inserting a 501st UUID drops the eldest by first insertion, so the cache holds at most 500
     * players.
     */
    private static final int MAX_CACHE_SIZE = 500;
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private final JavaPlugin plugin;
    /**
     * Insertion-ordered, and re-putting an existing UUID keeps its original position, so a
     * returning player does not become "newest".
     */
    private final Map<UUID, String> uuidToName = new LinkedHashMapWithEviction();
    /**
     * Keys are lower-cased names, which makes exact cache lookups case-insensitive.
     */
    private final Map<String, UUID> nameToUuid = new HashMap<>();

    public PlayerServiceImpl(final JavaPlugin plugin) {
        this.plugin = plugin;
        loadCache();
    }

    /**
     * MONITOR runs after other handlers, and this handler only reads the event.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerJoin(final PlayerJoinEvent event) {
        cachePlayer(event.getPlayer().getUniqueId(), event.getPlayer().getName());
    }

    // ── PlayerService: lookup ───────────────────────────────────────────────

    @Override
    public PlayerLookupResult<Player> findOnlinePlayer(final String query) {
        final Player exact = Bukkit.getPlayerExact(query);
        if (exact != null) {
            return PlayerLookupResult.found(exact);
        }
        // Names that start with the query sort before names that only contain it, so query "al"
        // with Sal and Alex gives Alex, then Sal.
        final List<Player> matches = searchOnlinePlayers(query);
        if (matches.size() == 1) {
            return PlayerLookupResult.found(matches.getFirst());
        }
        if (!matches.isEmpty()) {
            return PlayerLookupResult.multiple(matches);
        }
        return PlayerLookupResult.missing();
    }

    @Override
    public PlayerLookupResult<OfflinePlayer> findKnownPlayer(final String query) {
        // Check online first
        final PlayerLookupResult<Player> onlineResult = findOnlinePlayer(query);
        if (onlineResult.found()) {
            return PlayerLookupResult.found(onlineResult.player());
        }
        if (onlineResult.multiple()) {
            return PlayerLookupResult.multiple(
                    onlineResult.matches().stream().map(OfflinePlayer.class::cast).toList()
            );
        }

        // Try exact Bukkit offline player lookup
        final OfflinePlayer cached = Bukkit.getOfflinePlayerIfCached(query);
        // The server's cached entry is accepted only if that player has joined before or is online
        // now.
        if (cached != null && (cached.hasPlayedBefore() || cached.isOnline())) {
            return PlayerLookupResult.found(cached);
        }

        // Check in-memory name→UUID cache
        final String normalizedQuery = query.toLowerCase(Locale.ROOT);
        // An exact case-insensitive hit in this cache wins over the partial matches below.
        final UUID exactUuid = nameToUuid.get(normalizedQuery);
        if (exactUuid != null) {
            return PlayerLookupResult.found(Bukkit.getOfflinePlayer(exactUuid));
        }

        // Partial matches come out in cache insertion order, oldest first, unlike the sorted
        // online search.
        final List<OfflinePlayer> cacheMatches = uuidToName.entrySet().stream()
                .filter(e -> e.getValue().toLowerCase(Locale.ROOT).contains(normalizedQuery))
                .map(e -> Bukkit.getOfflinePlayer(e.getKey()))
                .toList();

        if (cacheMatches.size() == 1) {
            return PlayerLookupResult.found(cacheMatches.getFirst());
        }
        if (cacheMatches.size() > 1) {
            return PlayerLookupResult.multiple(cacheMatches);
        }
        return PlayerLookupResult.missing();
    }

    @Override
    public List<Player> searchOnlinePlayers(final String query) {
        final String normalizedQuery = query.toLowerCase(Locale.ROOT);
        return Bukkit.getOnlinePlayers().stream()
                .map(Player.class::cast)
                .filter(p -> p.getName().toLowerCase(Locale.ROOT).contains(normalizedQuery))
                .sorted(Comparator.comparing(
                        (Player p) -> !p.getName().toLowerCase(Locale.ROOT).startsWith(normalizedQuery))
                        .thenComparing(Player::getName, String.CASE_INSENSITIVE_ORDER))
                .toList();
    }

    @Override
    public List<String> onlinePlayerNames() {
        return Bukkit.getOnlinePlayers().stream()
                .map(Player::getName)
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .toList();
    }

    @Override
    public String displayName(final OfflinePlayer player, final String fallback) {
        if (player == null) {
            return fallback;
        }
        final String name = player.getName();
        // Offline players can have a null name, and null or blank names fall back to the caller's
        // text.
        return name != null && !name.isBlank() ? name : fallback;
    }

    // ── Cache persistence ───────────────────────────────────────────────────

    public void saveCache() {
        final Path path = cacheFilePath();
        try {
            // Writes the whole cache as a pretty-printed JSON array of uuid/name objects,
            // replacing the previous file.
            Files.createDirectories(path.getParent());
            final JsonArray array = new JsonArray();
            uuidToName.forEach((uuid, name) -> {
                final JsonObject obj = new JsonObject();
                obj.addProperty("uuid", uuid.toString());
                obj.addProperty("name", name);
                array.add(obj);
            });
            Files.writeString(path, GSON.toJson(array), StandardCharsets.UTF_8);
        } catch (final IOException exception) {
            plugin.getLogger().warning("Failed to save player cache: " + exception.getMessage());
        }
    }

    /** Clear the in-memory cache and re-read from disk. */
    public void clearCache() {
        // Both maps are emptied before the reload, so players who joined since the last saveCache
        // are not kept.
        uuidToName.clear();
        nameToUuid.clear();
        loadCache();
    }

    public int cachedPlayerCount() {
        return uuidToName.size();
    }

    // ── Internals ──────────────────────────────────────────────────────────

    private void loadCache() {
        final Path path = cacheFilePath();
        if (!Files.exists(path)) {
            return;
        }
        // Any exception, such as malformed JSON or a bad UUID, ends the loop with a warning;
        // entries read before it stay cached.
        try (final Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            final JsonArray array = GSON.fromJson(reader, JsonArray.class);
            if (array == null) {
                return;
            }
            for (final JsonElement element : array) {
                final JsonObject obj = element.getAsJsonObject();
                final UUID uuid = UUID.fromString(obj.get("uuid").getAsString());
                final String name = obj.get("name").getAsString();
                // Goes through cachePlayer so eviction and the reverse map behave as they do for
                // joins; more than 500 entries push out earlier ones.
                cachePlayer(uuid, name);
            }
            plugin.getLogger().info("Loaded " + uuidToName.size() + " player(s) from cache.");
        } catch (final Exception exception) {
            plugin.getLogger().warning("Failed to load player cache: " + exception.getMessage());
        }
    }

    private void cachePlayer(final UUID uuid, final String name) {
        final String oldName = uuidToName.get(uuid);
        // On a rename, the old key is removed only while it still points to this UUID, so a name
        // since taken by another player keeps its mapping.
        if (oldName != null && !oldName.equalsIgnoreCase(name)) {
            nameToUuid.remove(oldName.toLowerCase(Locale.ROOT), uuid);
        }
        uuidToName.put(uuid, name);
        // If another UUID held this name, it is overwritten, so the latest holder wins exact
        // lookups.
        nameToUuid.put(name.toLowerCase(Locale.ROOT), uuid);
    }

    private Path cacheFilePath() {
        return plugin.getDataFolder().toPath().resolve("storage/player-cache.json");
    }

    // ── Bounded map, evicts the oldest inserted entry ─────────────────────

    private final class LinkedHashMapWithEviction extends LinkedHashMap<UUID, String> {
        @Override
        protected boolean removeEldestEntry(final Map.Entry<UUID, String> eldest) {
            if (size() > MAX_CACHE_SIZE) {
                // Runs inside put before the eldest entry leaves; the two-argument remove keeps
                // the name if another UUID now owns it.
                nameToUuid.remove(eldest.getValue().toLowerCase(Locale.ROOT), eldest.getKey());
                return true;
            }
            return false;
        }
    }
}
