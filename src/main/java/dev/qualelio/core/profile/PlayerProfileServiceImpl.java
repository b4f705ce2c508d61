/*
 * Keeps a per-player profile of join history, playtime, position, vitals and vanilla statistics in
 * a cache keyed by UUID and stores it in one SQL table, one row per player. Join and quit events,
 * and flushOnlinePlayers, copy live Player state into the cached StoredProfile and upsert the
 * whole row. Every lookup goes through loadOrCreate, which reads the row on first access and
 * afterwards returns the same mutable cached object. Online players' snapshots are refreshed from
 * the live Player; offline players get stored values, back-filled from the server's OfflinePlayer
 * data. cards turns a snapshot into four core cards plus those of registered providers. reload
 * creates the table if it is absent, and loads and saves assume that it exists.
 */
package dev.qualelio.core.profile;

import dev.qualelio.core.HeliosCorePlugin;
import dev.qualelio.core.api.profile.PlayerProfileCard;
import dev.qualelio.core.api.profile.PlayerProfileProvider;
import dev.qualelio.core.api.profile.PlayerProfileService;
import dev.qualelio.core.api.profile.PlayerProfileSnapshot;
import dev.qualelio.core.database.DatabaseServiceImpl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.Registry;
import org.bukkit.Statistic;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public final class PlayerProfileServiceImpl implements PlayerProfileService, Listener {
    /**
     * Formats epoch-millisecond timestamps at minute precision in the server's default time zone,
     * so the same stored value can print differently on hosts set to different zones.
     */
    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneId.systemDefault());
    /**
     * Column order here fixes the parameter order in save, which binds all 35 values by position;
     * a new column has to be added here, to PLACEHOLDERS, to both update clauses, to tableSql, to
     * load and to save together.
     */
    private static final String COLUMN_LIST = "uuid, username, first_seen_at, last_seen_at, last_join_at, join_count, total_playtime_ticks, session_started_at, online, last_world, last_x, last_y, last_z, last_gamemode, last_health, last_max_health, last_absorption, last_food_level, last_saturation, last_experience_level, last_experience_progress, last_ping, player_kills, mob_kills, deaths, jumps, walk_cm, fish_caught, damage_dealt, damage_taken, allow_flight, flying, sprinting, sneaking, operator";
    private static final String PLACEHOLDERS = "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?";
    /**
     * On a key clash, MySQL's VALUES(column) takes the value from the row being inserted, so every
     * column except the uuid key is overwritten with the new state.
     */
    private static final String ON_DUPLICATE_MYSQL =
        "username = VALUES(username), first_seen_at = VALUES(first_seen_at), last_seen_at = VALUES(last_seen_at), last_join_at = VALUES(last_join_at), join_count = VALUES(join_count), total_playtime_ticks = VALUES(total_playtime_ticks), session_started_at = VALUES(session_started_at), online = VALUES(online), last_world = VALUES(last_world), last_x = VALUES(last_x), last_y = VALUES(last_y), last_z = VALUES(last_z), last_gamemode = VALUES(last_gamemode), last_health = VALUES(last_health), last_max_health = VALUES(last_max_health), last_absorption = VALUES(last_absorption), last_food_level = VALUES(last_food_level), last_saturation = VALUES(last_saturation), last_experience_level = VALUES(last_experience_level), last_experience_progress = VALUES(last_experience_progress), last_ping = VALUES(last_ping), player_kills = VALUES(player_kills), mob_kills = VALUES(mob_kills), deaths = VALUES(deaths), jumps = VALUES(jumps), walk_cm = VALUES(walk_cm), fish_caught = VALUES(fish_caught), damage_dealt = VALUES(damage_dealt), damage_taken = VALUES(damage_taken), allow_flight = VALUES(allow_flight), flying = VALUES(flying), sprinting = VALUES(sprinting), sneaking = VALUES(sneaking), operator = VALUES(operator)";
    /**
     * The same overwrite in ON CONFLICT form, where excluded names the row that failed to insert;
     * save uses this text for every database type whose name is not MYSQL.
     */
    private static final String ON_CONFLICT_SQLITE =
        "username = excluded.username, first_seen_at = excluded.first_seen_at, last_seen_at = excluded.last_seen_at, last_join_at = excluded.last_join_at, join_count = excluded.join_count, total_playtime_ticks = excluded.total_playtime_ticks, session_started_at = excluded.session_started_at, online = excluded.online, last_world = excluded.last_world, last_x = excluded.last_x, last_y = excluded.last_y, last_z = excluded.last_z, last_gamemode = excluded.last_gamemode, last_health = excluded.last_health, last_max_health = excluded.last_max_health, last_absorption = excluded.last_absorption, last_food_level = excluded.last_food_level, last_saturation = excluded.last_saturation, last_experience_level = excluded.last_experience_level, last_experience_progress = excluded.last_experience_progress, last_ping = excluded.last_ping, player_kills = excluded.player_kills, mob_kills = excluded.mob_kills, deaths = excluded.deaths, jumps = excluded.jumps, walk_cm = excluded.walk_cm, fish_caught = excluded.fish_caught, damage_dealt = excluded.damage_dealt, damage_taken = excluded.damage_taken, allow_flight = excluded.allow_flight, flying = excluded.flying, sprinting = excluded.sprinting, sneaking = excluded.sneaking, operator = excluded.operator";

    private final HeliosCorePlugin plugin;
    private final DatabaseServiceImpl databaseService;
    /**
     * Holds one mutable StoredProfile per UUID; loadOrCreate and save put into it and only
     * clearCache removes entries, so a profile stays cached until that call.
     */
    private final Map<UUID, StoredProfile> cache = new ConcurrentHashMap<>();
    /**
     * Copy-on-write, so cards can loop over it while providers register or unregister without a
     * ConcurrentModificationException, each loop seeing the list as it was when the loop began.
     */
    private final List<PlayerProfileProvider> providers = new CopyOnWriteArrayList<>();
    /**
     * Counts SQLExceptions from save and load respectively; they are only incremented here and
     * read through the two getters.
     */
    private int saveFailureCount = 0;
    private int loadFailureCount = 0;

    public PlayerProfileServiceImpl(HeliosCorePlugin plugin, DatabaseServiceImpl databaseService) {
        this.plugin = plugin;
        this.databaseService = databaseService;
    }

    @Override
    public PlayerProfileSnapshot profile(OfflinePlayer player) {
        // Resolves a display name through the plugin's player helper, with "unknown" as its
        // fallback, then defers to the UUID overload.
        return profile(player.getUniqueId(), plugin.players().displayName(player, "unknown"));
    }

    /**
     * loadOrCreate runs first, so even a never-seen player ends up with a cached StoredProfile; a
     * failed database read surfaces from here as IllegalStateException.
     */
    @Override
    public PlayerProfileSnapshot profile(UUID uniqueId, String fallbackName) {
        Player player = Bukkit.getPlayer(uniqueId);
        StoredProfile storedProfile = loadOrCreate(uniqueId, fallbackName);
        // An online player's cached profile is refreshed from the live Player first, so the
        // snapshot reflects the moment of the call rather than the last save.
        if (player != null) {
            return toSnapshot(player, storedProfile);
        }

        // Offline path: zero timestamps and a blank name are filled from the server's own
        // OfflinePlayer record; the changes land in the cached object only and reach the table
        // when this profile is next saved.
        OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(uniqueId);
        if (storedProfile.firstSeenAtMillis <= 0L && offlinePlayer.hasPlayedBefore()) {
            storedProfile.firstSeenAtMillis = offlinePlayer.getFirstPlayed();
        }
        if (storedProfile.lastSeenAtMillis <= 0L && offlinePlayer.getLastSeen() > 0L) {
            storedProfile.lastSeenAtMillis = offlinePlayer.getLastSeen();
        }
        if (storedProfile.username == null || storedProfile.username.isBlank()) {
            storedProfile.username = plugin.players().displayName(offlinePlayer, fallbackName);
        }
        return storedProfile.snapshot();
    }

    @Override
    public List<PlayerProfileCard> cards(OfflinePlayer player) {
        return cards(player.getUniqueId(), plugin.players().displayName(player, "unknown"));
    }

    /**
     * Builds the four core cards from one snapshot, appends each provider's cards, and returns an
     * unmodifiable list ordered by card priority with ties broken by title.
     */
    @Override
    public List<PlayerProfileCard> cards(UUID uniqueId, String fallbackName) {
        PlayerProfileSnapshot snapshot = profile(uniqueId, fallbackName);
        List<PlayerProfileCard> cards = new ArrayList<>();
        cards.add(baseOverviewCard(snapshot));
        cards.add(baseJourneyCard(snapshot));
        cards.add(baseCombatCard(snapshot));
        cards.add(baseVitalsCard(snapshot));

        // A provider that throws is logged and skipped, so it costs only its own cards; the core
        // cards and the other providers' cards are still returned.
        for (PlayerProfileProvider provider : providers) {
            try {
                cards.addAll(provider.cards(snapshot));
            } catch (Exception exception) {
                plugin.getLogger().warning("Profile provider '" + provider.id() + "' failed for " + snapshot.username() + ": " + exception.getMessage());
            }
        }

        // Core cards use priorities 10, 20, 30 and 40, so a provider card with priority 25 lands
        // between Journey and Combat Record; equal priorities sort by title in String order, e.g.
        // "Bank" before "Guild".
        cards.sort(Comparator.comparingInt(PlayerProfileCard::priority).thenComparing(PlayerProfileCard::title));
        return List.copyOf(cards);
    }

    /**
     * Ids match case-insensitively, so registering "Economy" after "economy" replaces the earlier
     * provider instead of adding a second; unregister removes by the same id rule, not by object
     * identity.
     */
    @Override
    public void registerProvider(PlayerProfileProvider provider) {
        providers.removeIf(existing -> existing.id().equalsIgnoreCase(provider.id()));
        providers.add(provider);
    }

    @Override
    public void unregisterProvider(PlayerProfileProvider provider) {
        providers.removeIf(existing -> existing.id().equalsIgnoreCase(provider.id()));
    }

    /**
     * Ordered by each provider's own priority and then id, independent of registration order; the
     * order of cards in cards depends on card priorities, not on these.
     */
    @Override
    public List<String> providerIds() {
        return providers.stream()
                .sorted(Comparator.comparingInt(PlayerProfileProvider::priority).thenComparing(PlayerProfileProvider::id))
                .map(PlayerProfileProvider::id)
                .toList();
    }

    @Override
    public int cachedProfileCount() {
        return cache.size();
    }

    public int saveFailureCount() {
        return saveFailureCount;
    }

    public int loadFailureCount() {
        return loadFailureCount;
    }

    /**
     * Drops every cached profile, so the next lookup of any player reads the table again;
     * in-memory changes not yet saved, such as offline back-fills, are discarded.
     */
    public void clearCache() {
        cache.clear();
    }

    /**
     * Only re-runs the CREATE TABLE IF NOT EXISTS statement; the cache and providers stay as they
     * are, and a database error comes back as IllegalStateException.
     */
    public void reload() {
        initializeTable();
    }

    /**
     * Saves each online player without ending their session: the playtime so far is banked and
     * their session clock restarts at now, and a player whose load fails is passed over so the
     * rest are still saved.
     */
    public void flushOnlinePlayers() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            try {
                flush(player, false);
            } catch (IllegalStateException loadFailed) {
                // load() has logged it; the stored profile stays as it is
            }
        }
    }

    /**
     * MONITOR priority runs this after handlers of every other priority, so the join is recorded
     * as it finally stands.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        StoredProfile storedProfile = loadOrCreate(player.getUniqueId(), player.getName());
        long now = System.currentTimeMillis();
        // Only a profile without a first-seen time gets one, so a returning player keeps the
        // original value while a new player gets this join time.
        if (storedProfile.firstSeenAtMillis <= 0L) {
            storedProfile.firstSeenAtMillis = now;
        }
        storedProfile.username = trimUsername(player.getName());
        storedProfile.lastSeenAtMillis = now;
        storedProfile.lastJoinAtMillis = now;
        // Any session start carried over from the stored row is replaced, so time between that old
        // start and this join is never added to the playtime total.
        storedProfile.sessionStartedAtMillis = now;
        // A player's first join handled here takes the count from 0 to 1.
        storedProfile.joinCount++;
        storedProfile.online = true;
        applyLiveStats(storedProfile, player);
        // A failed save is only logged and counted, so a database error does not stop the join
        // event.
        save(storedProfile);
    }

    /**
     * Banks the last stretch of playtime, records the final state and marks the profile offline in
     * one save.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerQuit(PlayerQuitEvent event) {
        flush(event.getPlayer(), true);
    }

    /**
     * Shared by quit handling and flushOnlinePlayers; markOffline decides whether the session ends
     * or continues from now.
     */
    private void flush(Player player, boolean markOffline) {
        StoredProfile storedProfile = loadOrCreate(player.getUniqueId(), player.getName());
        long now = System.currentTimeMillis();
        if (storedProfile.sessionStartedAtMillis > 0L) {
            // Milliseconds become game ticks at 50 ms per tick, 20 per second: a 90,530 ms session
            // adds 1810 ticks, integer division dropping the last 30 ms. Math.max keeps a clock
            // that went backwards from subtracting playtime.
            storedProfile.totalPlaytimeTicks += Math.max(0L, now - storedProfile.sessionStartedAtMillis) / 50L;
            // The counted part of the session is now in the total, so the session restarts here
            storedProfile.sessionStartedAtMillis = now;
        }
        storedProfile.lastSeenAtMillis = now;
        storedProfile.username = trimUsername(player.getName());
        applyLiveStats(storedProfile, player);
        // The playtime step runs only while the start time is positive, so zero marks that no
        // session is open and nothing more is added for it.
        if (markOffline) {
            storedProfile.online = false;
            storedProfile.sessionStartedAtMillis = 0L;
        }
        save(storedProfile);
    }

    /**
     * Runs the DDL on its own connection; being CREATE TABLE IF NOT EXISTS, it leaves an existing
     * table and its columns unchanged.
     */
    private void initializeTable() {
        try (Connection connection = databaseService.openConnection();
             PreparedStatement statement = connection.prepareStatement(tableSql())) {
            statement.executeUpdate();
        } catch (SQLException exception) {
            throw new IllegalStateException("Failed to prepare player profile table", exception);
        }
    }

    /**
     * Cache first, database second, a new blank profile last; whichever is found is cached, so
     * later calls for the same UUID return the same object that handlers and save update.
     */
    private StoredProfile loadOrCreate(UUID uniqueId, String fallbackName) {
        StoredProfile cached = cache.get(uniqueId);
        if (cached != null) {
            // A cached profile with a blank name takes the caller's fallback, trimmed to the
            // column limit.
            if (cached.username == null || cached.username.isBlank()) {
                cached.username = trimUsername(fallbackName);
            }
            return cached;
        }

        StoredProfile loaded = load(uniqueId);
        // No row means a never-seen player: the profile starts from the class defaults and is
        // cached, but nothing is written until a save.
        if (loaded == null) {
            loaded = new StoredProfile(uniqueId, trimUsername(fallbackName));
        }
        cache.put(uniqueId, loaded);
        return loaded;
    }

    private StoredProfile load(UUID uniqueId) {
        // The table name from plugin.profilesTable() is joined into the SQL text, while the UUID
        // is bound as a parameter in its 36-character string form, matching the VARCHAR(36) key.
        String sql = "SELECT " + COLUMN_LIST + " FROM " + plugin.profilesTable() + " WHERE uuid = ?";
        try (Connection connection = databaseService.openConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, uniqueId.toString());
            try (ResultSet resultSet = statement.executeQuery()) {
                // Returning null lets loadOrCreate tell a missing row apart from a failed read,
                // which throws instead.
                if (!resultSet.next()) {
                    return null;
                }
                // JDBC numeric and boolean getters return 0 or false for SQL NULL and getString
                // returns null, so a NULL last_world arrives as null rather than the empty-string
                // default.
                StoredProfile storedProfile = new StoredProfile(uniqueId, resultSet.getString("username"));
                storedProfile.firstSeenAtMillis = resultSet.getLong("first_seen_at");
                storedProfile.lastSeenAtMillis = resultSet.getLong("last_seen_at");
                storedProfile.lastJoinAtMillis = resultSet.getLong("last_join_at");
                storedProfile.joinCount = resultSet.getInt("join_count");
                storedProfile.totalPlaytimeTicks = resultSet.getLong("total_playtime_ticks");
                storedProfile.sessionStartedAtMillis = resultSet.getLong("session_started_at");
                storedProfile.online = resultSet.getBoolean("online");
                storedProfile.lastWorld = resultSet.getString("last_world");
                storedProfile.lastX = resultSet.getInt("last_x");
                storedProfile.lastY = resultSet.getInt("last_y");
                storedProfile.lastZ = resultSet.getInt("last_z");
                storedProfile.lastGameMode = resultSet.getString("last_gamemode");
                storedProfile.lastHealth = resultSet.getDouble("last_health");
                storedProfile.lastMaxHealth = resultSet.getDouble("last_max_health");
                storedProfile.lastAbsorption = resultSet.getDouble("last_absorption");
                storedProfile.lastFoodLevel = resultSet.getInt("last_food_level");
                storedProfile.lastSaturation = resultSet.getFloat("last_saturation");
                storedProfile.lastExperienceLevel = resultSet.getInt("last_experience_level");
                storedProfile.lastExperienceProgress = resultSet.getFloat("last_experience_progress");
                storedProfile.lastPing = resultSet.getInt("last_ping");
                storedProfile.playerKills = resultSet.getInt("player_kills");
                storedProfile.mobKills = resultSet.getInt("mob_kills");
                storedProfile.deaths = resultSet.getInt("deaths");
                storedProfile.jumps = resultSet.getInt("jumps");
                storedProfile.walkDistanceCentimeters = resultSet.getInt("walk_cm");
                storedProfile.fishCaught = resultSet.getInt("fish_caught");
                storedProfile.damageDealt = resultSet.getInt("damage_dealt");
                storedProfile.damageTaken = resultSet.getInt("damage_taken");
                storedProfile.allowFlight = resultSet.getBoolean("allow_flight");
                storedProfile.flying = resultSet.getBoolean("flying");
                storedProfile.sprinting = resultSet.getBoolean("sprinting");
                storedProfile.sneaking = resultSet.getBoolean("sneaking");
                storedProfile.operator = resultSet.getBoolean("operator");
                return storedProfile;
            }
        } catch (SQLException exception) {
            // A failed read is counted, logged and rethrown unchecked, so callers such as the
            // event handlers and profile lookups see IllegalStateException; nothing is cached for
            // this UUID.
            loadFailureCount++;
            plugin.getLogger().warning("Failed to load player profile for " + uniqueId + ": " + exception.getMessage());
            throw new IllegalStateException("Failed to load player profile for " + uniqueId, exception);
        }
    }

    /**
     * Upserts the whole profile in one statement keyed on uuid, inserting a first row or
     * overwriting every other column of the existing one.
     */
    private void save(StoredProfile storedProfile) {
        String table = plugin.profilesTable();
        // Chosen by the name of the database type: exactly "MYSQL" selects the ON DUPLICATE KEY
        // form, and any other type uses the ON CONFLICT form.
        String sql = switch (databaseService.type().name()) {
            case "MYSQL" -> "INSERT INTO " + table + " (" + COLUMN_LIST + ") VALUES (" + PLACEHOLDERS + ") ON DUPLICATE KEY UPDATE " + ON_DUPLICATE_MYSQL;
            default -> "INSERT INTO " + table + " (" + COLUMN_LIST + ") VALUES (" + PLACEHOLDERS + ") ON CONFLICT(uuid) DO UPDATE SET " + ON_CONFLICT_SQLITE;
        };

        try (Connection connection = databaseService.openConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            // The running index binds values in COLUMN_LIST order; all 35 setters must stay in
            // step with it, or values land in the wrong columns or the statement fails.
            int index = 1;
            statement.setString(index++, storedProfile.uniqueId.toString());
            // Trimmed again at write time so the name fits VARCHAR(32) and is never null, even
            // when it came untrimmed from the offline back-fill in profile.
            statement.setString(index++, trimUsername(storedProfile.username));
            statement.setLong(index++, storedProfile.firstSeenAtMillis);
            statement.setLong(index++, storedProfile.lastSeenAtMillis);
            statement.setLong(index++, storedProfile.lastJoinAtMillis);
            statement.setInt(index++, storedProfile.joinCount);
            statement.setLong(index++, storedProfile.totalPlaytimeTicks);
            statement.setLong(index++, storedProfile.sessionStartedAtMillis);
            statement.setBoolean(index++, storedProfile.online);
            // A null or blank world name is stored as SQL NULL, which last_world alone among the
            // columns accepts; a fresh profile's empty default is written this way.
            if (storedProfile.lastWorld == null || storedProfile.lastWorld.isBlank()) {
                statement.setNull(index++, Types.VARCHAR);
            } else {
                statement.setString(index++, storedProfile.lastWorld);
            }
            statement.setInt(index++, storedProfile.lastX);
            statement.setInt(index++, storedProfile.lastY);
            statement.setInt(index++, storedProfile.lastZ);
            statement.setString(index++, storedProfile.lastGameMode);
            statement.setDouble(index++, storedProfile.lastHealth);
            statement.setDouble(index++, storedProfile.lastMaxHealth);
            statement.setDouble(index++, storedProfile.lastAbsorption);
            statement.setInt(index++, storedProfile.lastFoodLevel);
            statement.setFloat(index++, storedProfile.lastSaturation);
            statement.setInt(index++, storedProfile.lastExperienceLevel);
            statement.setFloat(index++, storedProfile.lastExperienceProgress);
            statement.setInt(index++, storedProfile.lastPing);
            statement.setInt(index++, storedProfile.playerKills);
            statement.setInt(index++, storedProfile.mobKills);
            statement.setInt(index++, storedProfile.deaths);
            statement.setInt(index++, storedProfile.jumps);
            statement.setInt(index++, storedProfile.walkDistanceCentimeters);
            statement.setInt(index++, storedProfile.fishCaught);
            statement.setInt(index++, storedProfile.damageDealt);
            statement.setInt(index++, storedProfile.damageTaken);
            statement.setBoolean(index++, storedProfile.allowFlight);
            statement.setBoolean(index++, storedProfile.flying);
            statement.setBoolean(index++, storedProfile.sprinting);
            statement.setBoolean(index++, storedProfile.sneaking);
            statement.setBoolean(index++, storedProfile.operator);
            statement.executeUpdate();
            // Keeps the cache pointing at the object just written, even if the entry was cleared
            // between loading and saving.
            cache.put(storedProfile.uniqueId, storedProfile);
        } catch (SQLException exception) {
            // Save failures are counted and logged but not thrown, so the in-memory profile keeps
            // its new values and the next successful save writes them.
            saveFailureCount++;
            plugin.getLogger().warning("Failed to save player profile for " + storedProfile.username + ": " + exception.getMessage());
        }
    }

    /**
     * Overwrites every live field with the player's current state; the statistics are the server's
     * running totals, so they replace the stored values rather than add to them.
     */
    private void applyLiveStats(StoredProfile storedProfile, Player player) {
        storedProfile.online = player.isOnline();
        storedProfile.lastWorld = player.getWorld().getName();
        storedProfile.lastX = player.getLocation().getBlockX();
        storedProfile.lastY = player.getLocation().getBlockY();
        storedProfile.lastZ = player.getLocation().getBlockZ();
        // Game modes are stored as their enum name in lower case, e.g. CREATIVE as "creative",
        // matching the "survival" default.
        storedProfile.lastGameMode = player.getGameMode().name().toLowerCase(Locale.ROOT);
        storedProfile.lastHealth = player.getHealth();
        // Falls back to 20.0 when no max-health attribute can be found for this player.
        storedProfile.lastMaxHealth = maxHealth(player);
        storedProfile.lastAbsorption = player.getAbsorptionAmount();
        storedProfile.lastFoodLevel = player.getFoodLevel();
        storedProfile.lastSaturation = player.getSaturation();
        storedProfile.lastExperienceLevel = player.getLevel();
        storedProfile.lastExperienceProgress = player.getExp();
        storedProfile.lastPing = player.getPing();
        // Each statistic goes through safeStatistic, so one the server rejects reads as 0 instead
        // of aborting the join or quit save.
        storedProfile.playerKills = safeStatistic(player, Statistic.PLAYER_KILLS);
        storedProfile.mobKills = safeStatistic(player, Statistic.MOB_KILLS);
        storedProfile.deaths = safeStatistic(player, Statistic.DEATHS);
        storedProfile.jumps = safeStatistic(player, Statistic.JUMP);
        // Walked distance stays in centimetres here; formatDistance converts it to blocks only for
        // display.
        storedProfile.walkDistanceCentimeters = safeStatistic(player, Statistic.WALK_ONE_CM);
        storedProfile.fishCaught = safeStatistic(player, Statistic.FISH_CAUGHT);
        storedProfile.damageDealt = safeStatistic(player, Statistic.DAMAGE_DEALT);
        storedProfile.damageTaken = safeStatistic(player, Statistic.DAMAGE_TAKEN);
        storedProfile.allowFlight = player.getAllowFlight();
        storedProfile.flying = player.isFlying();
        storedProfile.sprinting = player.isSprinting();
        storedProfile.sneaking = player.isSneaking();
        storedProfile.operator = player.isOp();
    }

    /**
     * Mutates the cached profile as a side effect, so live values read for a snapshot also become
     * the values written by the next save.
     */
    private PlayerProfileSnapshot toSnapshot(Player player, StoredProfile storedProfile) {
        applyLiveStats(storedProfile, player);
        return storedProfile.snapshot();
    }

    /**
     * Priority 10 puts this first among the core cards; timestamps of zero or below print as
     * "Never".
     */
    private PlayerProfileCard baseOverviewCard(PlayerProfileSnapshot snapshot) {
        return new PlayerProfileCard(
                "core-overview",
                "Profile Overview",
                Material.NAME_TAG,
                List.of(
                        "Status: " + (snapshot.online() ? "Online" : "Offline"),
                        "Joins: " + snapshot.joinCount(),
                        "First seen: " + formatTimestamp(snapshot.firstSeenAtMillis()),
                        "Last seen: " + formatTimestamp(snapshot.lastSeenAtMillis()),
                        "Gamemode: " + fallback(snapshot.gameMode(), "unknown")
                ),
                10
        );
    }

    /**
     * The location line prints coordinates only when the snapshot reports a location, otherwise
     * "No saved location"; a null or blank world prints "unknown".
     */
    private PlayerProfileCard baseJourneyCard(PlayerProfileSnapshot snapshot) {
        return new PlayerProfileCard(
                "core-journey",
                "Journey",
                Material.COMPASS,
                List.of(
                        "Playtime: " + formatPlaytime(snapshot.effectivePlaytimeTicks()),
                        "World: " + fallback(snapshot.worldName(), "unknown"),
                        "Location: " + (snapshot.hasLocation() ? "X " + snapshot.blockX() + " Y " + snapshot.blockY() + " Z " + snapshot.blockZ() : "No saved location"),
                        "Distance walked: " + formatDistance(snapshot.walkDistanceCentimeters()),
                        "Jumps: " + snapshot.jumps()
                ),
                20
        );
    }

    /**
     * K/D prints with two decimals in the root locale, so the decimal separator is a dot whatever
     * the server's locale.
     */
    private PlayerProfileCard baseCombatCard(PlayerProfileSnapshot snapshot) {
        return new PlayerProfileCard(
                "core-combat",
                "Combat Record",
                Material.IRON_SWORD,
                List.of(
                        "Player kills: " + snapshot.playerKills(),
                        "Mob kills: " + snapshot.mobKills(),
                        "Deaths: " + snapshot.deaths(),
                        "K/D: " + String.format(Locale.ROOT, "%.2f", snapshot.killDeathRatio()),
                        "Damage dealt / taken: " + snapshot.damageDealt() + " / " + snapshot.damageTaken()
                ),
                30
        );
    }

    /**
     * Experience progress is a 0 to 1 fraction shown as a rounded percentage, e.g. 0.456 prints as
     * 46%; health and saturation show one decimal.
     */
    private PlayerProfileCard baseVitalsCard(PlayerProfileSnapshot snapshot) {
        return new PlayerProfileCard(
                "core-vitals",
                "Vitals",
                Material.GOLDEN_APPLE,
                List.of(
                        "Health: " + String.format(Locale.ROOT, "%.1f / %.1f", snapshot.health(), snapshot.maxHealth()),
                        "Food: " + snapshot.foodLevel() + " | Saturation: " + String.format(Locale.ROOT, "%.1f", snapshot.saturation()),
                        "XP level: " + snapshot.experienceLevel() + " | Progress: " + Math.round(snapshot.experienceProgress() * 100.0F) + "%",
                        "Ping: " + snapshot.pingMillis() + "ms",
                        "Fish caught: " + snapshot.fishCaught()
                ),
                40
        );
    }

    /**
     * Column types must hold what save binds: BIGINT for millisecond timestamps and tick totals,
     * REAL for saturation and experience progress; the 32-character username limit mirrors
     * trimUsername.
     */
    private String tableSql() {
        return "CREATE TABLE IF NOT EXISTS " + plugin.profilesTable() + " (uuid VARCHAR(36) PRIMARY KEY, username VARCHAR(32) NOT NULL, first_seen_at BIGINT NOT NULL, last_seen_at BIGINT NOT NULL, last_join_at BIGINT NOT NULL, join_count INTEGER NOT NULL, total_playtime_ticks BIGINT NOT NULL, session_started_at BIGINT NOT NULL, online BOOLEAN NOT NULL, last_world VARCHAR(64), last_x INTEGER NOT NULL, last_y INTEGER NOT NULL, last_z INTEGER NOT NULL, last_gamemode VARCHAR(32) NOT NULL, last_health DOUBLE NOT NULL, last_max_health DOUBLE NOT NULL, last_absorption DOUBLE NOT NULL, last_food_level INTEGER NOT NULL, last_saturation REAL NOT NULL, last_experience_level INTEGER NOT NULL, last_experience_progress REAL NOT NULL, last_ping INTEGER NOT NULL, player_kills INTEGER NOT NULL, mob_kills INTEGER NOT NULL, deaths INTEGER NOT NULL, jumps INTEGER NOT NULL, walk_cm INTEGER NOT NULL, fish_caught INTEGER NOT NULL, damage_dealt INTEGER NOT NULL, damage_taken INTEGER NOT NULL, allow_flight BOOLEAN NOT NULL, flying BOOLEAN NOT NULL, sprinting BOOLEAN NOT NULL, sneaking BOOLEAN NOT NULL, operator BOOLEAN NOT NULL)";
    }

    /**
     * Zero or below means the event never happened, as with a fresh profile's first-seen time.
     */
    private String formatTimestamp(long epochMillis) {
        if (epochMillis <= 0L) {
            return "Never";
        }
        return DATE_TIME.format(Instant.ofEpochMilli(epochMillis));
    }

    /**
     * Ticks become seconds at 20 per second and print at minute precision with leading zero units
     * left out: 1,800,000 ticks is 90,000 s, giving "1d 1h 0m", while 1800 ticks is 90 s, giving
     * "1m". Leftover seconds are cut off, not rounded.
     */
    private String formatPlaytime(long ticks) {
        // Math.max makes a negative tick count print as "0m".
        long totalSeconds = Math.max(0L, ticks / 20L);
        long days = totalSeconds / 86400L;
        long hours = (totalSeconds % 86400L) / 3600L;
        long minutes = (totalSeconds % 3600L) / 60L;
        if (days > 0L) {
            return days + "d " + hours + "h " + minutes + "m";
        }
        if (hours > 0L) {
            return hours + "h " + minutes + "m";
        }
        return minutes + "m";
    }

    /**
     * 100 cm per block, rounded to a whole block: 15,070 cm is 150.7 blocks and prints as "151
     * blocks".
     */
    private String formatDistance(int centimeters) {
        return String.format(Locale.ROOT, "%.0f blocks", centimeters / 100.0D);
    }

    /**
     * Treats null and whitespace-only text alike, as the world name and game mode lines need.
     */
    private String fallback(String value, String fallback) {
        return value == null || value.isBlank() ? fallback : value;
    }

    /**
     * A statistic the server rejects with IllegalArgumentException reads as 0, so one unsupported
     * counter does not break the rest of applyLiveStats.
     */
    private int safeStatistic(Player player, Statistic statistic) {
        try {
            return player.getStatistic(statistic);
        } catch (IllegalArgumentException ignored) {
            return 0;
        }
    }

    /**
     * The 20.0 default covers both a missing registry entry and a player with no instance of the
     * attribute.
     */
    private double maxHealth(Player player) {
        Attribute maxHealthAttribute = resolveMaxHealthAttribute();
        if (maxHealthAttribute == null || player.getAttribute(maxHealthAttribute) == null) {
            return 20.0D;
        }
        return player.getAttribute(maxHealthAttribute).getValue();
    }

    /**
     * Tries the key "max_health" first and "generic.max_health" second, so either naming in the
     * registry yields the attribute; null means neither key is registered.
     */
    private Attribute resolveMaxHealthAttribute() {
        Attribute attr = Registry.ATTRIBUTE.get(NamespacedKey.minecraft("max_health"));
        if (attr != null) {
            return attr;
        }
        return Registry.ATTRIBUTE.get(NamespacedKey.minecraft("generic.max_health"));
    }

    /**
     * Null or blank names become "unknown"; others are trimmed and cut to 32 characters, e.g. "
     * Steve " becomes "Steve".
     */
    private String trimUsername(String username) {
        if (username == null || username.isBlank()) {
            return "unknown";
        }
        String trimmed = username.trim();
        return trimmed.length() > 32 ? trimmed.substring(0, 32) : trimmed;
    }

    /**
     * Mutable per-player record shared through the cache; its fields mirror the table columns one
     * to one, and the initialisers are the values a never-seen player starts with.
     */
    private static final class StoredProfile {
        private final UUID uniqueId;
        private String username;
        private long firstSeenAtMillis;
        private long lastSeenAtMillis;
        private long lastJoinAtMillis;
        private int joinCount;
        private long totalPlaytimeTicks;
        private long sessionStartedAtMillis;
        private boolean online;
        /**
         * The empty default marks that no world is known yet; save writes it as NULL.
         */
        private String lastWorld = "";
        private int lastX;
        private int lastY;
        private int lastZ;
        private String lastGameMode = "survival";
        private double lastHealth = 20.0D;
        private double lastMaxHealth = 20.0D;
        private double lastAbsorption;
        private int lastFoodLevel = 20;
        private float lastSaturation = 5.0F;
        private int lastExperienceLevel;
        private float lastExperienceProgress;
        private int lastPing;
        private int playerKills;
        private int mobKills;
        private int deaths;
        private int jumps;
        private int walkDistanceCentimeters;
        private int fishCaught;
        private int damageDealt;
        private int damageTaken;
        private boolean allowFlight;
        private boolean flying;
        private boolean sprinting;
        private boolean sneaking;
        private boolean operator;

        /**
         * Only the key and name are set here; every other field keeps its initialiser until load
         * or applyLiveStats fills it.
         */
        private StoredProfile(UUID uniqueId, String username) {
            this.uniqueId = uniqueId;
            this.username = username;
        }

        /**
         * Arguments are positional in the snapshot constructor's order, which differs from the
         * column order (ping comes before health here), so reordering either side can silently
         * swap values of the same type.
         */
        private PlayerProfileSnapshot snapshot() {
            return new PlayerProfileSnapshot(
                    uniqueId, username, online, firstSeenAtMillis, lastSeenAtMillis, lastJoinAtMillis, joinCount,
                    totalPlaytimeTicks, sessionStartedAtMillis, lastWorld, lastX, lastY, lastZ, lastGameMode,
                    lastPing, lastHealth, lastMaxHealth, lastAbsorption, lastFoodLevel, lastSaturation,
                    lastExperienceLevel, lastExperienceProgress, playerKills, mobKills, deaths, jumps,
                    walkDistanceCentimeters, fishCaught, damageDealt, damageTaken, allowFlight, flying,
                    sprinting, sneaking, operator
            );
        }
    }
}
