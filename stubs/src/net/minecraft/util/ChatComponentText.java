/* Stand-in for Minecraft 1.7.10's net.minecraft.util.ChatComponentText: only the members the mod and the stand-ins call. */
package net.minecraft.util;

public class ChatComponentText extends ChatComponentStyle {
    private final String text;

    public ChatComponentText(String text) {
        this.text = text;
    }

    @Override
    public String func_150261_e() {
        return text;
    }

    @Override
    public String toString() {
        // Leaves out the style, which the game's toString also prints.
        return "TextComponent{text='" + text + "', siblings=" + siblings + '}';
    }
}
