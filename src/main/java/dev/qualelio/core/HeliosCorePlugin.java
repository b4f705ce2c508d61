/*
 * Boots the framework's services in a fixed order, hands them out through the HeliosCore accessors
 * and Bukkit's ServicesManager, routes the hcore command, and stops them again on disable. The
 * main YAML config is shared state: the database supplier, telemetry, updater, dashboard settings,
 * profile table name and the nested dashboard contributor all read it. A reload re-reads configs,
 * re-applies schema migration, then refreshes the services in turn and fires a reload event and an
 * audit event. Audit events from any plugin are gathered by the listener into an exporter that the
 * contributor shows on the dashboard. The contributor also lets the dashboard edit updater and
 * dashboard keys with type checks, a backup and a save.
 */
package dev.qualelio.core;

import dev.qualelio.core.api.HeliosCore;
import dev.qualelio.core.api.config.ConfigService;
import dev.qualelio.core.api.cooldown.CooldownService;
import dev.qualelio.core.api.dashboard.DashboardConfigField;
import dev.qualelio.core.api.dashboard.DashboardContributor;
import dev.qualelio.core.api.dashboard.DashboardService;
import dev.qualelio.core.api.database.DatabaseService;
import dev.qualelio.core.api.gui.GuiService;
import dev.qualelio.core.api.locale.LocaleService;
import dev.qualelio.core.api.permission.PermissionService;
import dev.qualelio.core.api.permission.meta.PermissionMetaService;
import dev.qualelio.core.api.placeholder.PlaceholderService;
import dev.qualelio.core.api.player.PlayerService;
import dev.qualelio.core.api.profile.PlayerProfileService;
import dev.qualelio.core.api.server.ServerMessagingService;
import dev.qualelio.core.api.telemetry.TelemetryService;
import dev.qualelio.core.audit.AuditStreamExporter;
import dev.qualelio.core.command.RoutedCommand;
import dev.qualelio.core.command.Subcommand;
import dev.qualelio.core.command.subcommand.AboutSubcommand;
import dev.qualelio.core.command.subcommand.DashboardSubcommand;
import dev.qualelio.core.command.subcommand.DatabaseSubcommand;
import dev.qualelio.core.command.subcommand.DoctorSubcommand;
import dev.qualelio.core.command.subcommand.RegisterSubcommand;
import dev.qualelio.core.command.subcommand.ReloadSubcommand;
import dev.qualelio.core.command.subcommand.RollbackSubcommand;
import dev.qualelio.core.command.subcommand.ServicesSubcommand;
import dev.qualelio.core.command.subcommand.SetupSubcommand;
import dev.qualelio.core.command.subcommand.UpdateSubcommand;
import dev.qualelio.core.config.ConfigRollbackService;
import dev.qualelio.core.config.ConfigServiceImpl;
import dev.qualelio.core.config.YamlConfigFile;
import dev.qualelio.core.cooldown.CooldownServiceImpl;
import dev.qualelio.core.dashboard.DashboardServiceImpl;
import dev.qualelio.core.database.DatabaseServiceImpl;
import dev.qualelio.core.diagnostic.DiagnosticService;
import dev.qualelio.core.event.HeliosCoreReadyEvent;
import dev.qualelio.core.event.HeliosCoreReloadEvent;
import dev.qualelio.core.event.QualelioAuditRecordEvent;
import dev.qualelio.core.gui.GuiServiceImpl;
import dev.qualelio.core.locale.LocaleServiceImpl;
import dev.qualelio.core.logging.LogService;
import dev.qualelio.core.logging.LogServiceImpl;
import dev.qualelio.core.permission.CorePermissionNodes;
import dev.qualelio.core.permission.PermissionServiceImpl;
import dev.qualelio.core.permission.meta.PermissionMetaServiceImpl;
import dev.qualelio.core.placeholder.PlaceholderServiceImpl;
import dev.qualelio.core.player.PlayerServiceImpl;
import dev.qualelio.core.profile.PlayerProfileServiceImpl;
import dev.qualelio.core.server.ServerMessagingServiceImpl;
import dev.qualelio.core.telemetry.TelemetryServiceImpl;
import dev.qualelio.core.update.EcosystemUpdaterService;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;

public final class HeliosCorePlugin extends JavaPlugin implements HeliosCore, Listener {
    /**
     * Target schema for config.yml; a file whose config.schema-version is lower, or missing and so
     * read as 1, gets missing defaults merged in and its version raised to this value.
     */
    private static final int CONFIG_SCHEMA_VERSION = 2;
    /**
     * Upper bound passed to the audit exporter each time the dashboard asks the contributor for
     * extra data.
     */
    private static final int DASHBOARD_AUDIT_RECORDS = 100;

    /**
     * Service fields are assigned only in onEnable and stay null until then, which is why
     * onDisable null-checks each one.
     */
    private ConfigServiceImpl configService;
    private PermissionServiceImpl permissionService;
    private PermissionMetaServiceImpl permissionMetaService;
    private GuiServiceImpl guiService;
    private PlayerServiceImpl playerService;
    private PlayerProfileServiceImpl profileService;
    private CooldownServiceImpl cooldownService;
    private TelemetryServiceImpl telemetryService;
    private DatabaseServiceImpl databaseService;
    private DashboardServiceImpl dashboardService;
    private ServerMessagingServiceImpl messagingService;
    private PlaceholderServiceImpl placeholderService;
    private LocaleServiceImpl localeService;
    private LogService logService;
    private EcosystemUpdaterService updaterService;
    private DiagnosticService diagnosticService;
    private YamlConfigFile mainConfig;
    private ConfigRollbackService rollbackService;
    /**
     * Fed by onAuditRecord and read by CoreDashboardContributor.extraData, so records collect
     * whether or not the dashboard is running.
     */
    private final AuditStreamExporter auditExporter = new AuditStreamExporter();

    @Override
    public void onEnable() {
        // These services are built before config.yml is loaded, so their constructors get the
        // plugin and not the main config.
        this.configService = new ConfigServiceImpl(this);
        this.permissionService = new PermissionServiceImpl(this);
        this.permissionMetaService = new PermissionMetaServiceImpl(this);
        this.guiService = new GuiServiceImpl(this);
        this.playerService = new PlayerServiceImpl(this);
        this.cooldownService = new CooldownServiceImpl();

        // The main config must be loaded before anything below, because migration, database,
        // telemetry, updater, dashboard and locale settings are all read from it.
        this.mainConfig = configService.loadYaml("config.yml", true);
        // The rollback service has to exist before migrateMainConfigIfNeeded, which backs up
        // config.yml through it; if it can't be prepared, enable aborts with an
        // IllegalStateException.
        try {
            this.rollbackService = new ConfigRollbackService(getDataFolder().toPath());
        } catch (IOException exception) {
            throw new IllegalStateException("Failed to prepare config rollback backups", exception);
        }
        migrateMainConfigIfNeeded();
        // The lambda re-reads mainConfig.configuration() each time it is called, so the database
        // service sees whatever configuration object is current at that moment, not one captured
        // here.
        this.databaseService = new DatabaseServiceImpl(this, () -> mainConfig.configuration());
        this.databaseService.reload();
        // The profile service is given databaseService, so it is built only after the database has
        // been reloaded.
        this.profileService = new PlayerProfileServiceImpl(this, databaseService);
        this.profileService.reload();
        this.telemetryService = new TelemetryServiceImpl(this, mainConfig);
        this.telemetryService.reload();
        // The updater gets the configuration object as it is now; later changes reach it through
        // updaterService.reload with a fresh configuration.
        this.updaterService = new EcosystemUpdaterService(this, mainConfig.configuration());
        this.diagnosticService = new DiagnosticService();
        // Defaults are enabled=true and port 9000; the service object is built even when disabled,
        // so dashboard() and the link methods still have an instance, but start and contributor
        // registration happen only when enabled.
        boolean dashEnabled = mainConfig.configuration().getBoolean("dashboard.enabled", true);
        int dashPort = mainConfig.configuration().getInt("dashboard.port", 9000);
        this.dashboardService = new DashboardServiceImpl(getLogger(), dashPort, "", getDataFolder());
        if (dashEnabled) {
            dashboardService.start();
            dashboardService.register(new CoreDashboardContributor());
            // The warning is logged only when the dashboard is enabled and has no user accounts
            // yet.
            if (!dashboardService.hasDashboardUsers()) {
                getLogger().warning("Dashboard account setup is required. Run /hcore setup as OP or from console.");
            }
        }
        this.messagingService = new ServerMessagingServiceImpl(this);
        this.placeholderService = new PlaceholderServiceImpl(this);
        this.localeService = new LocaleServiceImpl(this);
        this.logService = new LogServiceImpl(getLogger(), getDataFolder().toPath());

        // registerServices hands every service field to Bukkit and registerCommands needs
        // diagnosticService and rollbackService, so all fields must be assigned above this point.
        registerPermissions();
        registerServices();
        registerCommands();
        getServer().getPluginManager().registerEvents(playerService, this);
        getServer().getPluginManager().registerEvents(profileService, this);
        // Registering the plugin itself is what activates onAuditRecord.
        getServer().getPluginManager().registerEvents(this, this);
        logStartup();
        // Falls back to en_US when no locale key is set.
        String locale = mainConfig.configuration().getString("locale", "en_US");
        this.localeService.loadDefaults(locale);
        this.placeholderService.tryRegisterPapi();
        this.updaterService.start();
        // The ready event is fired only after services, commands and listeners are in place, so
        // listeners can use every accessor.
        Bukkit.getPluginManager().callEvent(new HeliosCoreReadyEvent(this));
        getLogger().info("HeliosCore framework booted successfully.");
    }

    @Override
    public void onDisable() {
        // Each service is null-checked because onEnable may have thrown partway through, for
        // example on a rollback or command failure, leaving later fields unset.
        if (dashboardService != null) {
            dashboardService.stop();
        }
        if (playerService != null) {
            playerService.saveCache();
        }
        // profileService was built with databaseService, and its flush here runs before
        // databaseService.close below.
        if (profileService != null) {
            profileService.flushOnlinePlayers();
        }
        if (telemetryService != null) {
            telemetryService.shutdown();
        }
        if (updaterService != null) {
            updaterService.shutdown();
        }
        if (databaseService != null) {
            databaseService.close();
        }
        if (messagingService != null) {
            messagingService.shutdown();
        }
        if (guiService != null) {
            guiService.shutdown();
        }
        if (logService != null) {
            logService.shutdown();
        }
        // Removes every ServicesManager registration owned by this plugin, including the
        // HeliosCore instance itself.
        getServer().getServicesManager().unregisterAll(this);
        getLogger().info("HeliosCore framework shut down.");
    }

    @Override
    public ConfigService configs() {
        return configService;
    }

    @Override
    public DatabaseService databases() {
        return databaseService;
    }

    @Override
    public CooldownService cooldowns() {
        return cooldownService;
    }

    @Override
    public GuiService guis() {
        return guiService;
    }

    @Override
    public PermissionService permissions() {
        return permissionService;
    }

    @Override
    public PermissionMetaService permissionMeta() {
        return permissionMetaService;
    }

    @Override
    public PlayerService players() {
        return playerService;
    }

    @Override
    public PlayerProfileService profiles() {
        return profileService;
    }

    @Override
    public TelemetryService telemetry() {
        return telemetryService;
    }

    @Override
    public DashboardService dashboard() {
        return dashboardService;
    }

    public String dashboardSetupLink(String issuedBy) {
        // The link is built against the host chosen by dashboardPublicHost, so the configured
        // public host wins over detected addresses.
        return dashboardService.createSetupLink(issuedBy, dashboardPublicHost());
    }

    public String dashboardRegisterLink(String issuedBy) {
        return dashboardService.createRegisterLink(issuedBy, dashboardPublicHost());
    }

    /**
     * Picks a host in this order: a non-blank dashboard.public-host, trimmed; then the server's
     * bound IP; then the first IPv4 address on a running, non-loopback, non-virtual interface;
     * otherwise "localhost".
     */
    public String dashboardPublicHost() {
        String configured = mainConfig.configuration().getString("dashboard.public-host", "");
        if (configured != null && !configured.isBlank()) {
            return configured.trim();
        }
        String serverIp = Bukkit.getIp();
        if (serverIp != null && !serverIp.isBlank() && !"0.0.0.0".equals(serverIp)) {
            return serverIp.trim();
        }
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface iface = interfaces.nextElement();
                if (!iface.isUp() || iface.isLoopback() || iface.isVirtual()) {
                    continue;
                }
                Enumeration<InetAddress> addresses = iface.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress address = addresses.nextElement();
                    // IPv6 addresses are skipped; when several interfaces qualify, the enumeration
                    // order decides which address is returned.
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException ignored) {
        }
        return "localhost";
    }

    public boolean dashboardHasUsers() {
        return dashboardService.hasDashboardUsers();
    }

    @Override
    public ServerMessagingService messaging() {
        return messagingService;
    }

    @Override
    public PlaceholderService placeholders() {
        return placeholderService;
    }

    @Override
    public LocaleService locale() {
        return localeService;
    }

    @Override
    public LogService logs() {
        return logService;
    }

    public EcosystemUpdaterService updater() {
        return updaterService;
    }

    public Map<String, String> services() {
        // LinkedHashMap keeps the entries in insertion order for whoever prints the map; Cooldowns
        // and GUI have fixed text and query no service.
        Map<String, String> map = new LinkedHashMap<>();
        map.put("Config", "loaded files: " + String.join(", ", configService.loadedFiles()));
        map.put("Database", databaseService.describe());
        map.put("Players", "cache size: " + playerService.cachedPlayerCount());
        map.put("Profiles", "cached: " + profileService.cachedProfileCount() + ", save failures: " + profileService.saveFailureCount());
        map.put("Cooldowns", "in-memory");
        map.put("GUI", "active");
        map.put("Permissions", permissionService.registeredPermissions().size() + " nodes");
        map.put("PermissionMeta", permissionMetaService.providerName());
        map.put("Telemetry", "enabled=" + telemetryService.enabled() + ", remote=" + telemetryService.remotePublishingEnabled());
        map.put("Updater", "enabled=" + updaterService.enabled() + ", running=" + updaterService.inProgress() + ", last=" + updaterService.lastReport().summary());
        return map;
    }

    public void reloadFramework(CommandSender initiator) {
        // Configs are reloaded first so the migration check and every later reload step see fresh
        // file contents.
        configService.reloadAll();
        migrateMainConfigIfNeeded();
        databaseService.reload();
        // Both caches are cleared before profileService.reload, so profiles load again under the
        // new settings; the dashboard, locale and placeholder services are not touched by a
        // reload.
        playerService.clearCache();
        profileService.clearCache();
        profileService.reload();
        telemetryService.reload();
        updaterService.reload(mainConfig.configuration());
        // Both events fire only if every reload step above returned normally; a thrown exception
        // skips them, including the SUCCESS audit record.
        Bukkit.getPluginManager().callEvent(new HeliosCoreReloadEvent(this, initiator));
        // Any sender that is not a Player, such as a command block, is recorded as CONSOLE with an
        // empty UUID.
        String actorType = initiator instanceof Player ? "PLAYER" : "CONSOLE";
        String actorUuid = initiator instanceof Player p ? p.getUniqueId().toString() : "";
        // This plugin listens for this event itself, so the reload record also lands in
        // auditExporter and shows up on the dashboard.
        Bukkit.getPluginManager().callEvent(new QualelioAuditRecordEvent(
                "HeliosCore",
                "FRAMEWORK",
                Instant.now().toString(),
                initiator.getName(),
                actorType,
                actorUuid,
                "RELOAD",
                "",
                "",
                "SUCCESS",
                "HeliosCore configuration reloaded."
        ));
    }

    public String profilesTable() {
        // Sanitized so the configured table name holds only letters, digits and underscores; for
        // example "my-profiles table" becomes "my_profiles_table".
        return sanitizeTableName(mainConfig.configuration().getString("profiles.storage.table", "helioscore_profiles"), "helioscore_profiles");
    }

    public void info(CommandSender sender, String message) {
        // info, success and error differ only in the message color after the gold "[HeliosCore] "
        // prefix.
        sender.sendMessage(prefixed(message, NamedTextColor.GRAY));
    }

    public void success(CommandSender sender, String message) {
        sender.sendMessage(prefixed(message, NamedTextColor.GREEN));
    }

    public void error(CommandSender sender, String message) {
        sender.sendMessage(prefixed(message, NamedTextColor.RED));
    }

    public void message(CommandSender sender, Component component) {
        sender.sendMessage(component);
    }

    private void registerServices() {
        // Every service is registered at Normal priority with this plugin as owner, which lets
        // unregisterAll in onDisable remove them as a group.
        ServicesManager servicesManager = getServer().getServicesManager();
        servicesManager.register(HeliosCore.class, this, this, ServicePriority.Normal);
        servicesManager.register(ConfigService.class, configService, this, ServicePriority.Normal);
        servicesManager.register(CooldownService.class, cooldownService, this, ServicePriority.Normal);
        servicesManager.register(DatabaseService.class, databaseService, this, ServicePriority.Normal);
        servicesManager.register(GuiService.class, guiService, this, ServicePriority.Normal);
        servicesManager.register(PermissionService.class, permissionService, this, ServicePriority.Normal);
        servicesManager.register(PermissionMetaService.class, permissionMetaService, this, ServicePriority.Normal);
        servicesManager.register(PlayerService.class, playerService, this, ServicePriority.Normal);
        servicesManager.register(PlayerProfileService.class, profileService, this, ServicePriority.Normal);
        servicesManager.register(TelemetryService.class, telemetryService, this, ServicePriority.Normal);
        servicesManager.register(DashboardService.class, dashboardService, this, ServicePriority.Normal);
        servicesManager.register(ServerMessagingService.class, messagingService, this, ServicePriority.Normal);
        servicesManager.register(PlaceholderService.class, placeholderService, this, ServicePriority.Normal);
        servicesManager.register(LocaleService.class, localeService, this, ServicePriority.Normal);
        servicesManager.register(LogService.class, logService, this, ServicePriority.Normal);
    }

    private void registerPermissions() {
        permissionService.registerPermissions(CorePermissionNodes.defaults());
    }

    private void registerCommands() {
        // The command must be declared in plugin.yml; without it enable aborts with an
        // IllegalStateException.
        PluginCommand pluginCommand = getCommand("hcore");
        if (pluginCommand == null) {
            throw new IllegalStateException("The hcore command is missing from plugin.yml");
        }

        // DoctorSubcommand and RollbackSubcommand receive their service directly, while the others
        // get the plugin and reach services through it.
        List<Subcommand> subcommands = List.of(
                new AboutSubcommand(this),
                new ReloadSubcommand(this),
                new ServicesSubcommand(this),
                new DatabaseSubcommand(this),
                new DashboardSubcommand(this),
                new DoctorSubcommand(diagnosticService),
                new UpdateSubcommand(this),
                new SetupSubcommand(this),
                new RegisterSubcommand(this),
                new RollbackSubcommand(rollbackService)
        );

        // One RoutedCommand serves both as executor and tab completer, so execution and completion
        // use the same subcommand list.
        RoutedCommand routedCommand = new RoutedCommand(this, subcommands);
        pluginCommand.setExecutor(routedCommand);
        pluginCommand.setTabCompleter(routedCommand);
    }

    private void logStartup() {
        getLogger().info("Loaded config files: " + String.join(", ", configService.loadedFiles()));
        getLogger().info("Database backend: " + databaseService.describe());
        getLogger().info("Permission model: " + permissionService.registeredPermissions().size() + " Bukkit nodes available for any compatible permissions plugin");
        getLogger().info("Permission meta: " + permissionMetaService.providerName());
        getLogger().info("Player service: online and cached-player lookup ready");
        getLogger().info("Profile service: " + profileService.providerIds().size() + " provider(s) registered, table=" + profilesTable());
        getLogger().info("Cooldown service: in-memory command and feature cooldown scopes ready");
        getLogger().info("Telemetry: enabled=" + telemetryService.enabled() + ", remote=" + telemetryService.remotePublishingEnabled() + ", install=" + telemetryService.installId());
    }

    /**
     * A null or blank value yields the fallback; otherwise the value is trimmed and each character
     * outside A-Z, a-z, 0-9 and underscore becomes an underscore.
     */
    private String sanitizeTableName(String configured, String fallback) {
        if (configured == null || configured.isBlank()) {
            return fallback;
        }
        String sanitized = configured.trim().replaceAll("[^A-Za-z0-9_]", "_");
        return sanitized.isBlank() ? fallback : sanitized;
    }

    private void migrateMainConfigIfNeeded() {
        // A missing schema key counts as version 1; at or above CONFIG_SCHEMA_VERSION nothing is
        // changed or saved.
        int currentSchema = mainConfig.configuration().getInt("config.schema-version", 1);
        if (currentSchema >= CONFIG_SCHEMA_VERSION) {
            return;
        }
        // For example, a file at schema 1 gets any absent default keys added, its version set to
        // 2, a backup requested, then the save, and one log line with the number of keys added.
        int addedKeys = mergeMissingConfigDefaults(mainConfig, "config.yml");
        mainConfig.configuration().set("config.schema-version", CONFIG_SCHEMA_VERSION);
        // The backup is requested before save so the file still on disk can be captured before it
        // is overwritten; a failed backup only logs a warning and the save goes ahead.
        backUpMainConfig();
        mainConfig.save();
        getLogger().info("Config migration applied: schema " + currentSchema + " -> " + CONFIG_SCHEMA_VERSION + ", added keys=" + addedKeys);
    }

    private void backUpMainConfig() {
        try {
            rollbackService.createBackup("config.yml");
        } catch (IOException exception) {
            getLogger().warning("Failed to back up config.yml before saving: " + exception.getMessage());
        }
    }

    /**
     * MONITOR handlers run after those of every other priority; this one only reads the event and
     * passes its fields to the exporter.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onAuditRecord(QualelioAuditRecordEvent event) {
        auditExporter.addRecord(event.sourcePlugin(), event.category(), event.actorName(), event.action(),
                event.targetName(), event.outcome(), event.details());
    }

    private int mergeMissingConfigDefaults(YamlConfigFile file, String resourcePath) {
        // Defaults come from the copy of the resource bundled in the plugin jar; if that resource
        // is absent, nothing is merged and 0 is returned.
        try (InputStream in = getResource(resourcePath)) {
            if (in == null) {
                return 0;
            }
            YamlConfiguration defaults = YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8));
            return mergeMissingSection(defaults, file.configuration(), "");
        } catch (Exception exception) {
            getLogger().warning("Failed to merge config defaults from " + resourcePath + ": " + exception.getMessage());
            return 0;
        }
    }

    /**
     * Copies leaf values from source into target only where target lacks the key, never
     * overwriting an existing value, and returns how many leaves were added. For example, source
     * {a:1, b:{c:2, d:3}} and target {b:{c:9}} add a and b.d, return 2, and leave b.c at 9.
     */
    public int mergeMissingSection(ConfigurationSection source, ConfigurationSection target, String prefix) {
        int added = 0;
        for (String key : source.getKeys(false)) {
            // The dotted path is used only as the prefix for nested calls.
            String full = prefix.isEmpty() ? key : prefix + "." + key;
            Object sourceValue = source.get(key);
            if (source.isConfigurationSection(key)) {
                ConfigurationSection targetSection = target.getConfigurationSection(key);
                // If target holds a plain value where source has a section,
                // getConfigurationSection returns null and createSection puts a new section in its
                // place.
                if (targetSection == null) {
                    targetSection = target.createSection(key);
                }
                ConfigurationSection sourceSection = source.getConfigurationSection(key);
                if (sourceSection != null) {
                    added += mergeMissingSection(sourceSection, targetSection, full);
                }
                continue;
            }
            if (!target.contains(key)) {
                target.set(key, sourceValue);
                added++;
            }
        }
        return added;
    }

    /**
     * Feeds the dashboard with updater status, recent audit records and the editable updater and
     * dashboard keys of config.yml.
     */
    private final class CoreDashboardContributor implements DashboardContributor {
        @Override
        public String pluginId() {
            return "HeliosCore";
        }

        @Override
        public String displayName() {
            return "Helios Core";
        }

        @Override
        public String version() {
            return getPluginMeta().getVersion();
        }

        @Override
        public Map<String, String> statusSnapshot() {
            // Values are read from the updater at call time, so each snapshot reflects its current
            // state.
            return Map.of(
                    "Updater Enabled", String.valueOf(updaterService.enabled()),
                    "Updater Running", String.valueOf(updaterService.inProgress()),
                    "Last Updater Summary", updaterService.lastReport().summary()
            );
        }

        @Override
        public Map<String, Object> extraData() {
            return Map.of("audit", auditExporter.exportAllAsJson(DASHBOARD_AUDIT_RECORDS));
        }

        @Override
        public List<DashboardConfigField> configFields() {
            // The seen set stops a key from appearing twice across the two scanned sections.
            List<DashboardConfigField> fields = new ArrayList<>();
            Set<String> seen = new HashSet<>();
            addSectionFields(fields, seen, "updater");
            addSectionFields(fields, seen, "dashboard");
            return fields;
        }

        @Override
        public String applyConfigChange(String key, String value) {
            // Only keys offered by configFields are accepted, which also rejects the two excluded
            // key names, section entries and keys with null values.
            boolean allowed = configFields().stream().anyMatch(f -> f.key().equals(key));
            if (!allowed) {
                return "Rejected unsupported key: " + key;
            }
            Object current = mainConfig.configuration().get(key);
            if (current == null) {
                return "Rejected unsupported key: " + key;
            }
            Object converted;
            // The conversion follows the type of the value now stored, so a key keeps its type:
            // booleans accept only true or false in any case.
            if (current instanceof Boolean) {
                if (!"true".equalsIgnoreCase(value) && !"false".equalsIgnoreCase(value)) {
                    return "Rejected value for " + key + ": expected true or false.";
                }
                converted = Boolean.parseBoolean(value);
            } else if (current instanceof Integer || current instanceof Long || current instanceof Short || current instanceof Byte) {
                try {
                    // A Long stays a Long, while Integer, Short and Byte values are parsed as
                    // Integer; surrounding spaces are trimmed, so " 42 " becomes 42.
                    converted = current instanceof Long ? (Object) Long.parseLong(value.trim()) : Integer.parseInt(value.trim());
                } catch (NumberFormatException ex) {
                    return "Rejected value for " + key + ": expected whole number.";
                }
            } else if (current instanceof List<?>) {
                // Splits on commas, trims each item and drops empty ones, so "a, b,,c" becomes [a,
                // b, c].
                converted = Arrays.stream(value.split(",")).map(String::trim).filter(s -> !s.isEmpty()).toList();
            } else {
                // Anything else, including decimal values, is stored as the raw string given.
                converted = value;
            }
            mainConfig.configuration().set(key, converted);
            // The backup runs after the change is made in memory and before it is written, the
            // same order as migration uses.
            backUpMainConfig();
            mainConfig.save();
            if (key.startsWith("updater.")) {
                // Updater changes take effect at once; dashboard changes are only saved, and the
                // reply says a restart or reload may be needed.
                updaterService.reload(mainConfig.configuration());
            }
            if (key.startsWith("dashboard.")) {
                return "Updated " + key + " = " + value + " (restart or /hcore reload may be required).";
            }
            return "Updated " + key + " = " + value;
        }

        /**
         * getKeys(true) lists nested keys as dotted paths relative to the root, sorted without
         * regard to case; for example "web.port" under dashboard becomes "dashboard.web.port".
         */
        private void addSectionFields(List<DashboardConfigField> fields, Set<String> seen, String rootPath) {
            ConfigurationSection section = mainConfig.configuration().getConfigurationSection(rootPath);
            if (section == null) {
                return;
            }
            List<String> keys = new ArrayList<>(section.getKeys(true));
            keys.sort(String::compareToIgnoreCase);
            for (String rel : keys) {
                String fullKey = rootPath + "." + rel;
                if (seen.contains(fullKey)) {
                    continue;
                }
                // These two keys are never offered as fields, so applyConfigChange also rejects
                // them.
                if ("dashboard.api-key".equalsIgnoreCase(fullKey) || "updater.signing-key".equalsIgnoreCase(fullKey)) {
                    continue;
                }
                Object value = mainConfig.configuration().get(fullKey);
                // Entries that are sections or maps are skipped so that only leaf values become
                // editable fields.
                if (value == null || value instanceof ConfigurationSection || value instanceof Map<?, ?>) {
                    continue;
                }
                fields.add(toDashboardField(fullKey, value));
                seen.add(fullKey);
            }
        }

        private DashboardConfigField toDashboardField(String key, Object value) {
            // The label is built from the last path segment split on hyphens and underscores, each
            // part capitalized and joined with spaces; "check-interval_minutes" becomes "Check
            // Interval Minutes".
            String tail = key.substring(key.lastIndexOf('.') + 1);
            String label = Arrays.stream(tail.split("[-_]"))
                    .filter(part -> !part.isBlank())
                    .map(part -> Character.toUpperCase(part.charAt(0)) + part.substring(1))
                    .reduce((a, b) -> a + " " + b)
                    .orElse(key);
            String desc = "Live config key: " + key;
            if (value instanceof Boolean bool) {
                return DashboardConfigField.bool(key, label, desc, bool);
            }
            // Only Integer values get a numeric field; Long and other types fall through to a text
            // field.
            if (value instanceof Integer i) {
                return DashboardConfigField.integer(key, label, desc, i);
            }
            if (value instanceof List<?> list) {
                // Lists are shown joined with ", ", which is the form applyConfigChange splits
                // back on commas.
                String current = list.stream().map(String::valueOf).reduce((a, b) -> a + ", " + b).orElse("");
                return DashboardConfigField.text(key, label, desc + " (comma-separated list)", current);
            }
            return DashboardConfigField.text(key, label, desc, String.valueOf(value));
        }
    }

    /**
     * Builds the gold "[HeliosCore] " prefix followed by the message in the given color.
     */
    private Component prefixed(String message, NamedTextColor messageColor) {
        return Component.text("[HeliosCore] ", NamedTextColor.GOLD)
                .append(Component.text(message, messageColor));
    }
}
