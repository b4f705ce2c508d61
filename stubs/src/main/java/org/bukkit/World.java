/* Stand-in for the Paper server API, written for HeliosCore: not Paper's code. */
package org.bukkit;

import org.bukkit.generator.WorldInfo;

public interface World extends WorldInfo {
}
