/* Stand-in for Minecraft 1.7.10's net.minecraft.client.settings.GameSettings: only the members the mod and the stand-ins use. */
package net.minecraft.client.settings;

public class GameSettings {
    public KeyBinding field_151445_Q = new KeyBinding("key.inventory", 18, "key.categories.inventory");
    public KeyBinding field_74321_H = new KeyBinding("key.playerlist", 15, "key.categories.multiplayer");
    /**
     * Holds only two bindings; the game lists every one.
     */
    public KeyBinding[] field_74324_K = {field_151445_Q, field_74321_H};
    /** 0 is automatic, else the largest GUI scale. */
    public int field_74335_Z = 0;
    public String field_74363_ab = "en_US";
}
