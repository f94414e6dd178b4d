// Stand-in for the Bukkit API: colour-code helpers.
package org.bukkit;

/**
 * A plain class with two helpers, whereas Bukkit's ChatColor is an enum of the colour codes.
 */
public final class ChatColor {
    private ChatColor() {}
    public static String translateAlternateColorCodes(char alt, String text) {
        char[] c = text.toCharArray();
        for (int i = 0; i < c.length - 1; i++) {
            if (c[i] == alt && "0123456789abcdefklmnorxABCDEFKLMNORX".indexOf(c[i + 1]) >= 0) {
                c[i] = '\u00a7';
                c[i + 1] = Character.toLowerCase(c[i + 1]);
            }
        }
        return new String(c);
    }
    public static String stripColor(String text) { return text == null ? null : text.replaceAll("(?i)\u00a7[0-9a-fk-orx]", ""); }
}
