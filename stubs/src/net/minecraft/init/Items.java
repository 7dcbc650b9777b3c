/* Stand-in for Minecraft 1.7.10's net.minecraft.init.Items: the items the mod names. */
package net.minecraft.init;

import net.minecraft.item.Item;

public class Items {
    public static final Item field_151111_aL = get("compass");
    public static final Item field_151072_bj = get("blaze_rod");
    public static final Item field_151061_bv = get("ender_eye");
    public static final Item field_151059_bz = get("fire_charge");
    public static final Item field_151156_bN = get("nether_star");

    private static Item get(String name) {
        return (Item) Item.field_150901_e.func_82594_a(name);
    }
}
