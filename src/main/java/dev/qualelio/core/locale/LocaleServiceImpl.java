/*
 * Stores message strings per locale tag as flattened "namespace.key" entries and remembers a
 * locale per player. A message is resolved by trying the requested locale, then en_US, then
 * returning the key itself. The variants with replacements fill positional placeholders after
 * lookup. Players without their own locale use the default, which only loadDefaults changes.
 */
package dev.qualelio.core.locale;

import dev.qualelio.core.api.locale.LocaleService;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.plugin.java.JavaPlugin;

/** Message bundles per locale, keyed "namespace.key"; a missing message falls back to en_US, then to its key. */
public final class LocaleServiceImpl implements LocaleService {
    private static final String FALLBACK_LOCALE = "en_US";

    private final JavaPlugin plugin;
    private final Map<String, Map<String, String>> bundles = new ConcurrentHashMap<>();
    private final Map<UUID, String> playerLocales = new ConcurrentHashMap<>();
    /**
     * volatile so a default changed by loadDefaults is seen by readers on other threads.
     */
    private volatile String defaultLocale = FALLBACK_LOCALE;

    public LocaleServiceImpl(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    public void loadDefaults(String localeTag) {
        // A null or blank tag resets the default to en_US, and " de_DE " becomes "de_DE".
        this.defaultLocale = localeTag == null || localeTag.isBlank() ? FALLBACK_LOCALE : localeTag.trim();
        plugin.getLogger().info("Locale service: default locale " + defaultLocale);
    }

    @Override
    public String message(String key) {
        return lookup(defaultLocale, key);
    }

    @Override
    public String message(String key, Object... replacements) {
        return fill(message(key), replacements);
    }

    @Override
    public String messageFor(UUID playerId, String key) {
        return lookup(playerLocale(playerId), key);
    }

    @Override
    public String messageFor(UUID playerId, String key, Object... replacements) {
        return fill(messageFor(playerId, key), replacements);
    }

    @Override
    public void setPlayerLocale(UUID playerId, String localeTag) {
        // The tag is stored as given, not trimmed. A tag with no bundle still resolves through
        // en_US message by message. ConcurrentHashMap rejects a null id or tag with
        // NullPointerException.
        playerLocales.put(playerId, localeTag);
    }

    @Override
    public String playerLocale(UUID playerId) {
        return playerLocales.getOrDefault(playerId, defaultLocale);
    }

    @Override
    public String defaultLocale() {
        return defaultLocale;
    }

    @Override
    public void registerBundle(String namespace, String localeTag, Map<String, String> entries) {
        Map<String, String> bundle = bundles.computeIfAbsent(localeTag, key -> new ConcurrentHashMap<>());
        // Entries merge into any existing bundle for the locale, and a repeated key overwrites.
        // Namespace "shop" and key "buy" become "shop.buy".
        entries.forEach((key, value) -> bundle.put(namespace + "." + key, value));
    }

    private String lookup(String localeTag, String key) {
        String found = bundles.getOrDefault(localeTag, Map.of()).get(key);
        if (found == null) {
            found = bundles.getOrDefault(FALLBACK_LOCALE, Map.of()).get(key);
        }
        // If neither the requested locale nor en_US has the message, the key itself comes back,
        // for example "shop.buy".
        return found == null ? key : found;
    }

    private String fill(String text, Object... replacements) {
        for (int i = 0; i < replacements.length; i++) {
            // Each pass replaces every occurrence of one placeholder. "Hi {0}, {1} left" with
            // ("builder", 3) becomes "Hi builder, 3 left".
            text = text.replace("{" + i + "}", String.valueOf(replacements[i]));
        }
        return text;
    }
}
