/* Stand-in for the Paper server, written for HeliosCore: not Paper's code. */
package standin;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.command.CommandSender;

/** A command sender that prints what it is sent as plain text and keeps it; as itself, the console with every permission. */
public class StandInSender implements CommandSender {
    private final List<String> messages = new CopyOnWriteArrayList<>();

    /** The plain text of each message this sender received, oldest first. */
    public List<String> messages() {
        return messages;
    }

    protected String outputPrefix() {
        return "";
    }

    @Override
    public void sendMessage(String message) {
        String plain = message.replaceAll("\u00a7.", "");
        messages.add(plain);
        System.out.println(outputPrefix() + plain);
    }

    @Override
    public void sendMessage(Component message) {
        sendMessage(PlainTextComponentSerializer.plainText().serialize(message));
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    public boolean hasPermission(String name) {
        // Always true here; on Paper the console lacks a permission whose default is false.
        return true;
    }

    @Override
    public boolean isOp() {
        return true;
    }

    @Override
    public void setOp(boolean value) {
        throw new UnsupportedOperationException("Cannot change the operator status of the console");
    }
}
