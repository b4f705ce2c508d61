/*
 * Drives the player-facing services of an enabled HeliosCore on a test server: online and
 * saved-name lookups, profile snapshots and their cards, menus, plugin messaging channels,
 * placeholders and permission metadata. Players join and quit through the server, and menu calls
 * go through callSync. Each test closes its server through try-with-resources, so state that must
 * persist, such as the name cache, is read back by starting a second server on the same directory.
 * Third-party APIs are supplied as anonymous subclasses or dynamic proxies registered with the
 * services manager.
 */
package dev.qualelio.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.qualelio.core.api.gui.GuiService;
import dev.qualelio.core.api.permission.meta.PermissionMetaService;
import dev.qualelio.core.api.permission.meta.PermissionMetaSnapshot;
import dev.qualelio.core.api.placeholder.PlaceholderProvider;
import dev.qualelio.core.api.player.PlayerService;
import dev.qualelio.core.api.profile.PlayerProfileCard;
import dev.qualelio.core.api.profile.PlayerProfileProvider;
import dev.qualelio.core.api.profile.PlayerProfileService;
import dev.qualelio.core.api.profile.PlayerProfileSnapshot;
import dev.qualelio.core.api.server.ServerMessagingService;
import dev.qualelio.core.gui.Menu;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import me.clip.placeholderapi.PlaceholderAPI;

import net.kyori.adventure.text.Component;
import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.cacheddata.CachedDataManager;
import net.luckperms.api.cacheddata.CachedMetaData;
import net.luckperms.api.model.user.User;
import net.luckperms.api.model.user.UserManager;
import net.luckperms.api.query.QueryOptions;
import net.luckperms.api.query.QueryOptionsRegistry;
import net.milkbowl.vault.chat.Chat;
import net.milkbowl.vault.permission.Permission;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Statistic;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.permissions.PermissionDefault;
import org.bukkit.plugin.ServicePriority;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;

class PlayerServicesTest {
    @TempDir
    Path directory;

    /**
     * A 27-slot menu that records the slot of each click it is handed, so the test can see which
     * clicks reached it.
     */
    static final class ShopMenu extends Menu {
        final List<Integer> clicks = new CopyOnWriteArrayList<>();

        ShopMenu() {
            super(27, Component.text("Shop"));
        }

        @Override
        public void onClick(InventoryClickEvent event) {
            clicks.add(event.getSlot());
        }
    }

    @Test
    void playerLookupsAndTheSavedNameCache() throws Exception {
        // Lookups ignore case and match part of a name: "bob" finds Bob, "icia" finds only Alicia,
        // and "ali" matches both Alice and Alicia. For that last case, describeMatches lists both
        // names joined by a comma.
        try (TestServer test = TestServer.start(directory)) {
            PlayerService players = test.helios.players();
            StandInPlayer bob = test.server.join("Bob");
            test.server.join("Alice");
            test.server.join("Alicia");
            assertSame(bob, players.findOnlinePlayer("bob").player());
            assertSame(test.server.player("Alicia"), players.findOnlinePlayer("icia").player());
            assertEquals("Alice, Alicia", players.findOnlinePlayer("ali").describeMatches(5));
            assertTrue(players.findOnlinePlayer("zed").notFound());
            // Names come back in alphabetical order, not in the join order of Bob, Alice, Alicia.
            assertEquals(List.of("Alice", "Alicia", "Bob"), players.onlinePlayerNames());
            test.server.quit("Bob");
            // Bob has quit, so he is found through the known-player lookup rather than the online
            // one.
            assertEquals(bob.getUniqueId(), players.findKnownPlayer("Bob").player().getUniqueId());
        }
        // A second server on the same directory reads the saved name cache, so Bob is still known
        // by name and "ali" still hits both Alice and Alicia.
        try (TestServer restarted = TestServer.start(directory)) {
            PlayerService players = restarted.helios.players();
            assertEquals(restarted.server.player("Bob").getUniqueId(), players.findKnownPlayer("bob").player().getUniqueId());
            assertTrue(players.findKnownPlayer("ali").multiple());
            assertEquals("Bob", players.displayName(players.findKnownPlayer("bob").player(), "?"));
        }
    }

    @Test
    void profilesAreSavedOnJoinAndQuitAndCardsIncludeProviders() throws Exception {
        try (TestServer test = TestServer.start(directory)) {
            PlayerProfileService profiles = test.helios.profiles();
            // The provider's card shows the join count from the snapshot it is given. Its last
            // argument, 15, places it between the core overview and journey cards in the list
            // checked below.
            profiles.registerProvider(new PlayerProfileProvider() {
                @Override
                public String id() {
                    return "shop";
                }

                @Override
                public List<PlayerProfileCard> cards(PlayerProfileSnapshot snapshot) {
                    return List.of(new PlayerProfileCard("shop", "Shop", Material.NAME_TAG, List.of("Joins: " + snapshot.joinCount()), 15));
                }
            });
            StandInPlayer alice = test.server.join("Alice");
            assertTrue(profiles.profile(alice).online());
            // Statistics are set while Alice is online, so they appear in the combat card read
            // after she quits.
            alice.setStatistic(Statistic.PLAYER_KILLS, 6);
            alice.setStatistic(Statistic.MOB_KILLS, 40);
            alice.setStatistic(Statistic.DEATHS, 4);
            test.server.quit("Alice");

            // After quit the snapshot is offline, counts this single join, and keeps the world
            // name and block height of 64 recorded for the player.
            PlayerProfileSnapshot profile = profiles.profile(alice);
            assertFalse(profile.online());
            assertEquals(1, profile.joinCount());
            assertTrue(profile.firstSeenAtMillis() > 0L && profile.lastSeenAtMillis() >= profile.firstSeenAtMillis());
            assertEquals("world", profile.worldName());
            assertEquals(64, profile.blockY());
            List<PlayerProfileCard> cards = profiles.cards(alice);
            assertEquals(List.of("core-overview", "shop", "core-journey", "core-combat", "core-vitals"), cards.stream().map(PlayerProfileCard::id).toList());
            assertEquals("Status: Offline", cards.getFirst().lines().getFirst());
            assertEquals(List.of("Joins: 1"), cards.get(1).lines());
            // K/D is player kills over deaths, 6 / 4 = 1.50, printed with two decimals; damage
            // reads 0 / 0 since none was set.
            assertEquals(List.of("Player kills: 6", "Mob kills: 40", "Deaths: 4", "K/D: 1.50", "Damage dealt / taken: 0 / 0"), cards.get(3).lines());
            // providerIds lists only registered providers, not the built-in core cards.
            assertEquals(List.of("shop"), profiles.providerIds());
        }
    }

    @Test
    void aProfileThatFailsToLoadIsNeitherCachedNorSavedOverTheStoredOne() throws Exception {
        try (TestServer test = TestServer.start(directory)) {
            // Two join and quit cycles leave a stored join count of 2.
            for (int i = 0; i < 2; i++) {
                test.server.join("Alice");
                test.server.quit("Alice");
            }
            test.console("hcore reload");
            // With the database closed, the next join cannot load Alice's profile. The database is
            // reopened before she quits, so the quit would write a bad profile if one had been
            // cached. The count staying at 2, rather than dropping or advancing, shows the failed
            // load was neither kept nor saved.
            test.helios.databases().close();
            test.server.join("Alice");
            test.helios.databases().reload();
            test.server.quit("Alice");
            assertEquals(2, test.helios.profiles().profile(test.server.player("Alice")).joinCount());
        }
    }

    @Test
    void guiMenusReceiveCancelledClicksAndDragsAndAreForgottenOnCloseQuitAndShutdown() throws Exception {
        try (TestServer test = TestServer.start(directory)) {
            GuiService guis = test.helios.guis();
            // Close events are recorded so the test can confirm that shutdown closed Bob's
            // inventory.
            List<InventoryCloseEvent> closed = new CopyOnWriteArrayList<>();
            test.server.getPluginManager().registerEvents(new Listener() {
                @EventHandler
                public void onClose(InventoryCloseEvent event) {
                    closed.add(event);
                }
            }, test.supply("Probe"));
            StandInPlayer alice = test.server.join("Alice");
            ShopMenu shop = open(test, new ShopMenu(), alice);

            // While the menu is open, click and drag both report true, and the clicked slot, 4,
            // reaches onClick.
            assertSame(shop, guis.currentMenu(alice).orElseThrow());
            assertTrue(guis.isViewing(alice, ShopMenu.class));
            assertTrue(alice.click(4));
            assertEquals(List.of(4), shop.clicks);
            assertTrue(alice.drag());
            // Opening an ordinary chest replaces the menu, so the service forgets it. Later clicks
            // and drags then return false and are not passed to the old menu, which still holds
            // only slot 4.
            test.server.callSync(() -> alice.openInventory(Bukkit.createInventory(null, 9, Component.text("Chest"))));
            assertTrue(guis.currentMenu(alice).isEmpty());
            assertFalse(alice.click(1));
            assertFalse(alice.drag());
            assertEquals(List.of(4), shop.clicks);

            // A menu still open when the player quits is dropped.
            open(test, new ShopMenu(), alice);
            test.server.quit("Alice");
            assertTrue(guis.currentMenu(alice).isEmpty());

            StandInPlayer bob = test.server.join("Bob");
            open(test, new ShopMenu(), bob);
            // shutdown, run through callSync, forgets Bob's menu. The last recorded close event
            // belongs to Bob, which shows shutdown also closed his open inventory.
            test.server.callSync(() -> {
                guis.shutdown();
                return null;
            });
            assertTrue(guis.currentMenu(bob).isEmpty());
            assertSame(bob, closed.getLast().getPlayer());
        }
    }

    /**
     * Opens the menu through callSync and hands back the same instance with its own type, so
     * callers keep access to fields such as clicks.
     */
    private static <T extends Menu> T open(TestServer test, T menu, Player player) {
        return test.server.callSync(() -> {
            test.helios.guis().open(menu, player);
            return menu;
        });
    }

    @Test
    void pluginMessagesGoOutOnRegisteredChannelsAndComeInToHandlers() throws Exception {
        try (TestServer test = TestServer.start(directory)) {
            ServerMessagingService messaging = test.helios.messaging();
            StandInPlayer alice = test.server.join("Alice");
            StandInPlayer bob = test.server.join("Bob");
            byte[] payload = "hello".getBytes(StandardCharsets.UTF_8);
            // Sending on a channel not yet registered for outgoing use throws
            // IllegalArgumentException.
            assertThrows(IllegalArgumentException.class, () -> messaging.send(alice, "helios:sync", payload));
            messaging.registerOutgoing("helios:sync");
            messaging.send(alice, "helios:sync", payload);
            // Only the addressed player gets the payload, and Bob's message list stays empty.
            assertArrayEquals(payload, alice.pluginMessages().getFirst().message());
            assertTrue(bob.pluginMessages().isEmpty());

            List<String> received = new CopyOnWriteArrayList<>();
            // The handler sees the sending player and the raw bytes, decoded here as
            // "Alice:hello".
            messaging.registerIncoming("helios:in", (player, message) -> received.add(player.getName() + ":" + new String(message, StandardCharsets.UTF_8)));
            test.server.getMessenger().dispatchIncomingMessage(alice, "helios:in", payload);
            assertEquals(List.of("Alice:hello"), received);
            // Both the outgoing helios:sync channel and the incoming helios:in channel count as
            // registered.
            assertEquals(2, messaging.registeredChannels().size());

            // After unregistering, a message dispatched on helios:in no longer reaches the
            // handler, and only helios:sync remains registered.
            messaging.unregister("helios:in");
            test.server.getMessenger().dispatchIncomingMessage(alice, "helios:in", payload);
            assertEquals(1, received.size());
            assertEquals(Set.of("helios:sync"), messaging.registeredChannels());
        }
    }

    @Test
    void placeholdersResolveDirectlyAndThroughThePlaceholderApiExpansion() throws Exception {
        try (TestServer test = TestServer.create(directory, Map.of())) {
            // PlaceholderAPI is present before enableHelios runs, and papiActive later confirms
            // the core found it.
            test.supply("PlaceholderAPI");
            test.enableHelios();
            test.helios.placeholders().register(new PlaceholderProvider() {
                @Override
                public String pluginId() {
                    return "shop";
                }

                @Override
                public String resolve(OfflinePlayer player, String identifier) {
                    // Returns null for any identifier except "rank", and the service turns that
                    // null into an empty string.
                    return identifier.equals("rank") ? player.getName() + " is gold" : null;
                }
            });
            StandInPlayer alice = test.server.join("Alice");
            // The identifier is split at the underscore, so "shop_rank" goes to the provider with
            // id shop as identifier rank. "nounderscore" has no provider part and resolves to "".
            assertEquals("Alice is gold", test.helios.placeholders().resolve(alice, "shop_rank"));
            assertEquals("", test.helios.placeholders().resolve(alice, "shop_unknown"));
            assertEquals("", test.helios.placeholders().resolve(alice, "nounderscore"));
            assertTrue(test.helios.placeholders().papiActive());
            // Through PlaceholderAPI the helios_ prefix selects this core and a resolved
            // placeholder is replaced. Ones the provider leaves unresolved, or ones with no
            // matching provider, stay in the text unchanged.
            assertEquals("Rank: Alice is gold, %helios_shop_other%, %helios_nothing%",
                    PlaceholderAPI.setPlaceholders(alice, "Rank: %helios_shop_rank%, %helios_shop_other%, %helios_nothing%"));
        }
    }

    @Test
    void permissionsAndPermissionMetaFromNoProviderVaultAndLuckPerms() throws Exception {
        try (TestServer test = TestServer.start(directory)) {
            StandInPlayer alice = test.server.join("Alice");
            // shop.use defaults to TRUE and grants its child shop.sell, so Alice has shop.sell.
            // shop.admin was never registered and is denied.
            test.helios.permissions().registerPermission("shop.use", "Use the shop", PermissionDefault.TRUE, Map.of("shop.sell", true));
            assertTrue(test.helios.permissions().has(alice, "shop.sell"));
            assertFalse(test.helios.permissions().has(alice, "shop.admin"));

            PermissionMetaService meta = test.helios.permissionMeta();
            // With neither Vault nor LuckPerms present, the meta service reports Bukkit
            // permissions only and no external provider.
            assertEquals("Bukkit permissions only", meta.providerName());
            assertFalse(meta.resolve(alice).externalProviderActive());

            // A Vault permission provider whose primary group is builder only for the world named
            // "world".
            Permission vaultPermission = new Permission() {
                @Override
                public String getName() {
                    return "GroupManager";
                }

                @Override
                public boolean isEnabled() {
                    return true;
                }

                @Override
                public String getPrimaryGroup(String world, OfflinePlayer player) {
                    return "world".equals(world) ? "builder" : null;
                }

                @Override
                public String[] getPlayerGroups(String world, OfflinePlayer player) {
                    return new String[] {"builder"};
                }
            };
            // The prefix carries surrounding spaces and the suffix is null, to show how the
            // snapshot normalizes them. The rank info integer is only given when it is asked for
            // with a null world.
            Chat vaultChat = new Chat(vaultPermission) {
                @Override
                public String getName() {
                    return "GroupManager";
                }

                @Override
                public boolean isEnabled() {
                    return true;
                }

                @Override
                public String getPlayerPrefix(String world, OfflinePlayer player) {
                    return " [Builder] ";
                }

                @Override
                public String getPlayerSuffix(String world, OfflinePlayer player) {
                    return null;
                }

                @Override
                public int getPlayerInfoInteger(String world, OfflinePlayer player, String node, int defaultValue) {
                    return "rank".equals(node) && world == null ? 20 : defaultValue;
                }
            };
            // Registering both Vault services under a supplied Vault plugin switches the provider
            // name to Vault followed by the implementation's name.
            var vault = test.supply("Vault");
            test.server.getServicesManager().register(Permission.class, vaultPermission, vault, ServicePriority.Normal);
            test.server.getServicesManager().register(Chat.class, vaultChat, vault, ServicePriority.Normal);
            assertEquals("Vault / GroupManager", meta.providerName());
            // The snapshot takes builder from Alice's world "world", trims " [Builder] " to
            // "[Builder]", turns the null suffix into "", and reads 20 from the rank node asked
            // with a null world.
            assertEquals(new PermissionMetaSnapshot(true, "Vault / GroupManager", "builder", "[Builder]", "", 20), meta.resolve(alice));

            // The LuckPerms objects are proxies that answer only the named methods.
            User user = proxy(User.class, Map.of("getPrimaryGroup", "admin", "getCachedData", proxy(CachedDataManager.class,
                    Map.of("getMetaData", proxy(CachedMetaData.class, Map.of("getPrefix", "[Admin] ", "getSuffix", "*"))))));
            LuckPerms luckPerms = proxy(LuckPerms.class, Map.of("getUserManager", proxy(UserManager.class, Map.of("getUser", user)),
                    "getQueryOptionsRegistry", proxy(QueryOptionsRegistry.class, Map.of("defaultNonContextualOptions", proxy(QueryOptions.class, Map.of())))));
            // LuckPermsProvider.register is opened by reflection here to set the instance that
            // LuckPermsProvider hands out.
            Method register = LuckPermsProvider.class.getDeclaredMethod("register", LuckPerms.class);
            register.setAccessible(true);
            register.invoke(null, luckPerms);
            // As the LuckPerms plugin does on enable: the API instance behind LuckPermsProvider and in the services manager
            test.server.getServicesManager().register(LuckPerms.class, luckPerms, test.supply("LuckPerms"), ServicePriority.Normal);
            // Once LuckPerms is registered it is chosen over the Vault services, which are still
            // registered.
            assertEquals("LuckPerms", meta.providerName());
            assertTrue(meta.hasExternalProvider());
            // Unlike the Vault path, the LuckPerms prefix keeps its trailing space, the suffix
            // comes through as "*", and the last field is null.
            assertEquals(new PermissionMetaSnapshot(true, "LuckPerms", "admin", "[Admin] ", "*", null), meta.resolve(alice));
        }
    }

    /** An implementation of the interface that answers each method by its name from the map. */
    private static <T> T proxy(Class<T> type, Map<String, Object> answers) {
        // Every call returns the mapped value for its method name, or null when the name is absent
        // from the map.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (self, method, args) -> answers.get(method.getName())));
    }
}
