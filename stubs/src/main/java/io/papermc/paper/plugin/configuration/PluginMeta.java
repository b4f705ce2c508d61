/* Stand-in for the Paper server API, written for HeliosCore: not Paper's code. */
package io.papermc.paper.plugin.configuration;

import java.util.List;

public interface PluginMeta {
    String getName();

    String getMainClass();

    String getVersion();

    List<String> getAuthors();

    String getAPIVersion();
}
