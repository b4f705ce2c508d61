/*
 * One entry point with an accessor for each core service. A caller holding a HeliosCore reaches
 * configs, cooldowns, databases, menus, permissions, players, profiles, telemetry, the dashboard,
 * messaging, placeholders, locale and logging from it.
 */
package dev.qualelio.core.api;

import dev.qualelio.core.api.config.ConfigService;
import dev.qualelio.core.api.cooldown.CooldownService;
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
import dev.qualelio.core.logging.LogService;

public interface HeliosCore {
    ConfigService configs();

    CooldownService cooldowns();

    DatabaseService databases();

    GuiService guis();

    PermissionService permissions();

    /**
     * This is separate from permissions(): it returns group, prefix, suffix and weight metadata as
     * a PermissionMetaSnapshot instead of registering or checking nodes.
     */
    PermissionMetaService permissionMeta();

    PlayerService players();

    PlayerProfileService profiles();

    TelemetryService telemetry();

    DashboardService dashboard();

    ServerMessagingService messaging();

    PlaceholderService placeholders();

    LocaleService locale();

    LogService logs();
}
