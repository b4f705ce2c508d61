/* Stand-in for the Paper server API, written for HeliosCore: not Paper's code. */
package org.bukkit.permissions;

public interface ServerOperator {
    boolean isOp();

    void setOp(boolean value);
}
