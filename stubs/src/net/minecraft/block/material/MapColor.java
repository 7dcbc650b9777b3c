/* Stand-in for Minecraft 1.7.10's net.minecraft.block.material.MapColor: only the members the mod and the stand-ins use. */
package net.minecraft.block.material;

public class MapColor {
    public static final MapColor field_151660_b = new MapColor(0);
    public static final MapColor field_151661_c = new MapColor(0x7FB238);
    public static final MapColor field_151658_d = new MapColor(0xF7E9A3);
    public static final MapColor field_151656_f = new MapColor(0xFF0000);
    public static final MapColor field_151669_i = new MapColor(0x007C00);
    public static final MapColor field_151666_j = new MapColor(0xFFFFFF);
    public static final MapColor field_151664_l = new MapColor(0x976D4D);
    public static final MapColor field_151665_m = new MapColor(0x707070);
    public static final MapColor field_151662_n = new MapColor(0x4040FF);
    public static final MapColor field_151663_o = new MapColor(0x8F7748);

    /** The RGB colour the block has on maps. */
    public final int field_76291_p;

    /**
     * Unlike the game's MapColor, this keeps no index into a 64-entry colour table.
     */
    private MapColor(int color) {
        this.field_76291_p = color;
    }
}
