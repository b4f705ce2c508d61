/*
 * Looks up messages by key in the default locale or a per-player locale, with optional
 * replacements. registerBundle adds entries per namespace and locale tag.
 */
package dev.qualelio.core.api.locale;

import java.util.Map;
import java.util.UUID;

public interface LocaleService {
    String message(String key);

    String message(String key, Object... replacements);

    String messageFor(UUID playerId, String key);

    String messageFor(UUID playerId, String key, Object... replacements);

    void setPlayerLocale(UUID playerId, String localeTag);

    String playerLocale(UUID playerId);

    String defaultLocale();

    void registerBundle(String namespace, String localeTag, Map<String, String> entries);
}
