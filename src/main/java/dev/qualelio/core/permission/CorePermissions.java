/*
 * Holds every permission node string the core uses, so each name is written in one place and
 * shared by the node definitions and the checks.
 */
package dev.qualelio.core.permission;

public final class CorePermissions {

    /**
     * ADMIN and COMMAND_ALL are parents in the node definitions; the nine below are the leaves
     * they grant.
     */
    public static final String ADMIN = "helioscore.admin";
    public static final String COMMAND_ALL = "helioscore.command.all";

    public static final String ABOUT = "helioscore.command.about";
    public static final String RELOAD = "helioscore.command.reload";
    public static final String SERVICES = "helioscore.command.services";
    public static final String DATABASE = "helioscore.command.database";
    public static final String DASHBOARD = "helioscore.command.dashboard";
    public static final String DOCTOR = "helioscore.command.doctor";
    public static final String UPDATE = "helioscore.command.update";
    public static final String SETUP = "helioscore.command.setup";
    public static final String REGISTER = "helioscore.command.register";

    private CorePermissions() {
    }
}
