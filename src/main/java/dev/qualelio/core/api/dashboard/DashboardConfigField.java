package dev.qualelio.core.api.dashboard;

/**
 * A single config value a module exposes to the dashboard.
 *
 * @param key          field key
 * @param label        human-readable field name
 * @param description  field description
 * @param currentValue current string representation of the config value
 * @param type         "text" | "boolean" | "integer" | "select"
 * @param options      comma-separated allowed values, empty when not restricted
 */
public record DashboardConfigField(String key, String label, String description,
                                   String currentValue, String type, String options) {

    /**
     * Empty options means the value is unrestricted.
     */
    public static DashboardConfigField text(String key, String label, String description, String currentValue) {
        return new DashboardConfigField(key, label, description, currentValue, "text", "");
    }

    public static DashboardConfigField bool(String key, String label, String description, boolean currentValue) {
        // The options are fixed to "true,false" so the dashboard can offer exactly those two
        // values.
        return new DashboardConfigField(key, label, description, String.valueOf(currentValue), "boolean", "true,false");
    }

    public static DashboardConfigField integer(String key, String label, String description, int currentValue) {
        // The value is stored as text, for example 20 becomes "20". Options stay empty, so no
        // range is implied.
        return new DashboardConfigField(key, label, description, String.valueOf(currentValue), "integer", "");
    }

    /**
     * options is stored as given and must be comma-separated, such as "low,high". currentValue is
     * not checked against it.
     */
    public static DashboardConfigField select(String key, String label, String description, String currentValue, String options) {
        return new DashboardConfigField(key, label, description, currentValue, "select", options);
    }
}
