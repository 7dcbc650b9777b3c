/* Stand-in for Minecraft 1.7.10's net.minecraft.client.settings.KeyBinding: only the members the mod and the launcher call. */
package net.minecraft.client.settings;

import java.util.HashMap;
import java.util.Map;

/** A key's held state and the presses not consumed yet; the launcher reports key events by key code. */
public class KeyBinding {
    private static final Map<Integer, KeyBinding> hash = new HashMap<Integer, KeyBinding>();
    private final String keyDescription;
    private final String keyCategory;
    private final int keyCode;
    private boolean pressed;
    private int pressTime;

    public KeyBinding(String description, int keyCode, String category) {
        this.keyDescription = description;
        this.keyCode = keyCode;
        this.keyCategory = category;
        hash.put(keyCode, this);
    }

    public static void func_74507_a(int keyCode) {
        // Key code 0 is looked up too; the game ignores it.
        KeyBinding binding = hash.get(keyCode);
        if (binding != null)
            ++binding.pressTime;
    }

    public static void func_74510_a(int keyCode, boolean down) {
        KeyBinding binding = hash.get(keyCode);
        if (binding != null)
            binding.pressed = down;
    }

    public boolean func_151470_d() {
        return pressed;
    }

    public boolean func_151468_f() {
        if (pressTime == 0)
            return false;
        --pressTime;
        return true;
    }

    public int func_151463_i() {
        return keyCode;
    }
}
