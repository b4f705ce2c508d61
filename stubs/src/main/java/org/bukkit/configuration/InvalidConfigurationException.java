/* Stand-in for the Paper server API, written for HeliosCore: not Paper's code. */
package org.bukkit.configuration;

/** A configuration file that is not valid YAML. */
public class InvalidConfigurationException extends Exception {
    public InvalidConfigurationException(Throwable cause) {
        super(cause);
    }
}
