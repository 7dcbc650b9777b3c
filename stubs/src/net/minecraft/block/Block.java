/* Stand-in for Minecraft 1.7.10's net.minecraft.block.Block: only the members the mod and the stand-ins call. */
package net.minecraft.block;

import net.minecraft.block.material.MapColor;
import net.minecraft.util.RegistryNamespaced;

/** A few vanilla blocks, under their vanilla ids and names. */
public class Block {
    public static final RegistryNamespaced field_149771_c = new RegistryNamespaced();
    private final MapColor mapColor;

    /** Stand-in: the game gives a block a Material, whose map colour this is. */
    protected Block(MapColor mapColor) {
        this.mapColor = mapColor;
    }

    public MapColor func_149728_f(int meta) {
        return mapColor;
    }

    public static int func_149682_b(Block block) {
        return field_149771_c.func_148757_b(block);
    }

    public static Block func_149729_e(int id) {
        return (Block) field_149771_c.func_148754_a(id);
    }

    /** By name, "minecraft:sand" or "sand", or by numeric id; null when unknown. */
    public static Block func_149684_b(String name) {
        Block block = (Block) field_149771_c.func_82594_a(name);
        if (block == null && name.matches("\\d+"))
            block = func_149729_e(Integer.parseInt(name));
        return block;
    }

    static {
        // Only these blocks exist in this stub, while the game registers every vanilla block, so
        // other names and ids find nothing here.
        field_149771_c.func_148756_a(0, "air", new Block(MapColor.field_151660_b));
        field_149771_c.func_148756_a(1, "stone", new Block(MapColor.field_151665_m));
        field_149771_c.func_148756_a(2, "grass", new Block(MapColor.field_151661_c));
        field_149771_c.func_148756_a(3, "dirt", new Block(MapColor.field_151664_l));
        field_149771_c.func_148756_a(4, "cobblestone", new Block(MapColor.field_151665_m));
        field_149771_c.func_148756_a(5, "planks", new Block(MapColor.field_151663_o));
        field_149771_c.func_148756_a(9, "water", new Block(MapColor.field_151662_n));
        field_149771_c.func_148756_a(12, "sand", new Block(MapColor.field_151658_d));
        field_149771_c.func_148756_a(13, "gravel", new Block(MapColor.field_151665_m));
        field_149771_c.func_148756_a(17, "log", new Block(MapColor.field_151663_o));
        field_149771_c.func_148756_a(18, "leaves", new Block(MapColor.field_151669_i));
        field_149771_c.func_148756_a(20, "glass", new Block(MapColor.field_151660_b));
        field_149771_c.func_148756_a(46, "tnt", new Block(MapColor.field_151656_f));
        field_149771_c.func_148756_a(80, "snow", new Block(MapColor.field_151666_j));
    }
}
