// Stand-in for the Bukkit API: the server console (an op named CONSOLE).
package org.bukkit.command;

public class ConsoleCommandSender implements CommandSender {
    private boolean op = true;
    public String getName() { return "CONSOLE"; }
    public boolean isOp() { return op; }
    public void setOp(boolean op) { this.op = op; }
}
