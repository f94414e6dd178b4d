// Stand-in for the Bukkit API: who sends commands and receives messages.
package org.bukkit.command;

import java.util.List;
import org.bukkit.plugin.PluginManager;

public interface CommandSender {
    String getName();
    boolean isOp();
    void setOp(boolean op);
    default void sendMessage(String message) { getReceivedMessages().add(message); }
    default boolean hasPermission(String node) { return PluginManager.hasPermission(this, node); }
    default void setPermission(String node, Boolean value) { PluginManager.setPermission(this, node, value); } // stand-in; null removes
    default List<String> getReceivedMessages() { return PluginManager.receivedMessages(this); } // stand-in: raw messages
}
