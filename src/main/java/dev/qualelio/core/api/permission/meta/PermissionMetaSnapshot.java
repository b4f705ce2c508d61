/*
 * Immutable view of a player's permission metadata, where blank strings or a null weight mean no
 * value.
 */
package dev.qualelio.core.api.permission.meta;

public record PermissionMetaSnapshot(
        boolean externalProviderActive,
        String providerName,
        String primaryGroup,
        String prefix,
        String suffix,
        Integer weight
) {
    public static PermissionMetaSnapshot empty() {
        return empty("Bukkit permissions only");
    }

    public static PermissionMetaSnapshot empty(String providerName) {
        return new PermissionMetaSnapshot(
                false,
                providerName == null || providerName.isBlank() ? "Bukkit permissions only" : providerName,
                "",
                "",
                "",
                null
        );
    }

    /**
     * The has checks treat null and blank alike, because empty() stores blank strings while other
     * snapshots may hold null.
     */
    public boolean hasPrimaryGroup() {
        return primaryGroup != null && !primaryGroup.isBlank();
    }

    public boolean hasPrefix() {
        return prefix != null && !prefix.isBlank();
    }

    public boolean hasSuffix() {
        return suffix != null && !suffix.isBlank();
    }

    public boolean hasWeight() {
        return weight != null;
    }

    /**
     * weight is an Integer so that "no weight" stays distinct from 0. For example, weightOr(10)
     * gives 10 when weight is null and otherwise gives the stored value.
     */
    public int weightOr(int fallback) {
        return weight == null ? fallback : weight;
    }
}
