/* Stand-in for Minecraft 1.7.10's net.minecraft.item.Item: only the members the mod and the stand-ins call. */
package net.minecraft.item;

import net.minecraft.block.Block;
import net.minecraft.util.RegistryNamespaced;

/** The vanilla items that the mod and the sample data name, under their vanilla ids, names and English names. */
public class Item {
    public static final RegistryNamespaced field_150901_e = new RegistryNamespaced();
    /** Stand-in only: the English name, which the game would translate from the item's unlocalized name. */
    private final String englishName;

    /** Stand-in: the game's items get their names from the lang files. */
    public Item(String englishName) {
        this.englishName = englishName;
    }

    /** Stand-in only: the English name of the stack. */
    public String name(ItemStack stack) {
        return englishName;
    }

    public static Item func_150899_d(int id) {
        return (Item) field_150901_e.func_148754_a(id);
    }

    public static Item func_150898_a(Block block) {
        return func_150899_d(Block.func_149682_b(block));
    }

    private static void block(String name, String englishName) {
        Block block = Block.func_149684_b(name);
        field_150901_e.func_148756_a(Block.func_149682_b(block), name, new ItemBlock(block, englishName));
    }

    private static void item(int id, String name, String englishName) {
        field_150901_e.func_148756_a(id, name, new Item(englishName));
    }

    static {
        // Only these are registered; any other id or name gives null, as an unregistered one does
        // in the game.
        block("stone", "Stone");
        block("grass", "Grass Block");
        block("dirt", "Dirt");
        block("cobblestone", "Cobblestone");
        block("planks", "Oak Wood Planks");
        block("sand", "Sand");
        block("gravel", "Gravel");
        block("log", "Oak Wood");
        block("leaves", "Oak Leaves");
        block("glass", "Glass");
        block("tnt", "TNT");
        block("snow", "Snow");
        item(260, "apple", "Apple");
        item(263, "coal", "Coal");
        item(264, "diamond", "Diamond");
        item(265, "iron_ingot", "Iron Ingot");
        item(266, "gold_ingot", "Gold Ingot");
        item(296, "wheat", "Wheat");
        item(297, "bread", "Bread");
        item(331, "redstone", "Redstone");
        item(345, "compass", "Compass");
        item(368, "ender_pearl", "Ender Pearl");
        item(369, "blaze_rod", "Blaze Rod");
        item(381, "ender_eye", "Eye of Ender");
        item(385, "fire_charge", "Fire Charge");
        item(388, "emerald", "Emerald");
        item(399, "nether_star", "Nether Star");
    }
}
