/* Stand-in for Minecraft 1.7.10's net.minecraft.item.ItemBlock: the item of a block. */
package net.minecraft.item;

import net.minecraft.block.Block;

public class ItemBlock extends Item {
    protected final Block field_150939_a;

    public ItemBlock(Block block, String englishName) {
        super(englishName);
        this.field_150939_a = block;
    }
}
