/*
 * Static Adventure component builders for chat output that draw their colors from one shared
 * palette. Row, pill and status helpers return plain colored text. clickCommand and suggestCommand
 * attach hover tooltips and click events, and paginationFooter builds its prev/next links from
 * clickCommand. formatPlaytime is the only helper that returns a String, turning a tick count into
 * a short duration.
 */
package dev.qualelio.core.api.text;

import static net.kyori.adventure.text.Component.empty;
import static net.kyori.adventure.text.Component.text;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

/**
 * Adventure-based text formatting utilities.
 */
public final class Fmt {
    // ── Color palette ──
    public static final NamedTextColor BRAND = NamedTextColor.GOLD;
    public static final NamedTextColor ACCENT = NamedTextColor.AQUA;
    public static final NamedTextColor LABEL = NamedTextColor.GRAY;
    public static final NamedTextColor VALUE = NamedTextColor.WHITE;
    public static final NamedTextColor MUTED = NamedTextColor.DARK_GRAY;
    public static final NamedTextColor POSITIVE = NamedTextColor.GREEN;
    public static final NamedTextColor NEGATIVE = NamedTextColor.RED;
    public static final NamedTextColor WARNING = NamedTextColor.YELLOW;
    /**
     * INTERACTIVE uses the same yellow as WARNING, so clickable text and warnings share a color.
     */
    public static final NamedTextColor INTERACTIVE = NamedTextColor.YELLOW;

    private Fmt() {
    }

    // ── Dividers ──
    public static Component divider() {
        // A fixed run of line characters in MUTED, indented two spaces; shortDivider is the same
        // with fewer characters.
        return text("  \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500", MUTED);
    }

    public static Component shortDivider() {
        return text("  \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500", MUTED);
    }

    public static Component blank() {
        return empty();
    }

    // ── Key-value rows ──
    public static Component kv(String label, String value) {
        return kv(label, value, VALUE);
    }

    /**
     * The label is indented two spaces and followed by a colon in LABEL gray; only the value takes
     * the given color.
     */
    public static Component kv(String label, String value, NamedTextColor valueColor) {
        return text("  " + label + ": ", LABEL)
                .append(text(value, valueColor));
    }

    public static Component kv(String label, Component value) {
        return text("  " + label + ": ", LABEL).append(value);
    }

    // ── Interactive elements ──
    public static Component clickCommand(String display, String command, String tooltip) {
        // Underline is set explicitly off. The hover shows the tooltip in MUTED, then a newline
        // and the command, and a click runs the command at once.
        return text(display, INTERACTIVE)
                .decoration(TextDecoration.UNDERLINED, false)
                .hoverEvent(HoverEvent.showText(text(tooltip, MUTED).appendNewline().append(text("Click to run: " + command, LABEL))))
                .clickEvent(ClickEvent.runCommand(command));
    }

    public static Component suggestCommand(String display, String command, String tooltip) {
        // Unlike clickCommand, a click puts the command into the player's chat input for editing
        // instead of running it.
        return text(display, INTERACTIVE)
                .decoration(TextDecoration.UNDERLINED, false)
                .hoverEvent(HoverEvent.showText(text(tooltip, MUTED).appendNewline().append(text("Click to suggest: " + command, LABEL))))
                .clickEvent(ClickEvent.suggestCommand(command));
    }

    /**
     * A plain-text tooltip is colored MUTED; the Component overload below uses the tooltip as
     * given.
     */
    public static Component withHover(Component base, String tooltip) {
        return base.hoverEvent(HoverEvent.showText(text(tooltip, MUTED)));
    }

    public static Component withHover(Component base, Component tooltip) {
        return base.hoverEvent(HoverEvent.showText(tooltip));
    }

    // ── Status pills ──
    public static Component pill(boolean active) {
        return active ? text("[ON]", POSITIVE) : text("[OFF]", MUTED);
    }

    public static Component pillEnabled(boolean active) {
        return active ? text("[ENABLED]", POSITIVE) : text("[DISABLED]", MUTED);
    }

    public static Component ok(String message) {
        return text("\u2714 " + message, POSITIVE);
    }

    public static Component fail(String message) {
        return text("\u2718 " + message, NEGATIVE);
    }

    public static Component warn(String message) {
        return text("\u26a0 " + message, WARNING);
    }

    /**
     * Prev links to currentPage - 1 only when currentPage > 1, and Next links to currentPage + 1
     * only when currentPage is below totalPages; otherwise each is muted text. Example: page 2 of
     * 3 with command "/x list" runs "/x list 1" and "/x list 3".
     */
    public static Component paginationFooter(String pluginCommand, int currentPage, int totalPages) {
        Component prev = currentPage > 1
                ? clickCommand(" \u25c0 Prev", pluginCommand + " " + (currentPage - 1), "Go to page " + (currentPage - 1))
                : text(" \u25c0 Prev", MUTED);
        Component next = currentPage < totalPages
                ? clickCommand("Next \u25b6 ", pluginCommand + " " + (currentPage + 1), "Go to page " + (currentPage + 1))
                : text("Next \u25b6 ", MUTED);
        Component label = text("  Page " + currentPage + "/" + totalPages + "  ", MUTED);
        return prev.append(label).append(next);
    }

    public static Component sectionHeader(String title) {
        return text("  \u2500\u2500 ", MUTED).append(text(title, ACCENT)).append(text(" \u2500\u2500", MUTED));
    }

    public static Component prefixed(String prefix, Component message) {
        // The prefix is shown in square brackets in BRAND gold, followed by a space and then the
        // message.
        return text("[" + prefix + "] ", BRAND).append(message);
    }

    /**
     * Ticks are read at 20 per second, and anything under 60 seconds gives "< 1m". Otherwise at
     * most two units are shown, with minutes wrapping at 60 and hours at 24. Example: 90,000 ticks
     * is 4,500 s, giving "1h 15m"; 1,800,000 ticks is 90,000 s, giving "1d 1h".
     */
    public static String formatPlaytime(long ticks) {
        long totalSeconds = ticks / 20L;
        if (totalSeconds < 60L) return "< 1m";
        long minutes = (totalSeconds / 60L) % 60L;
        long hours = (totalSeconds / 3600L) % 24L;
        long days = totalSeconds / 86400L;
        if (days > 0L) return days + "d " + hours + "h";
        if (hours > 0L) return hours + "h " + minutes + "m";
        return minutes + "m";
    }
}
