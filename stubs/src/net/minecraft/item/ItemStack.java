/* Stand-in for Minecraft 1.7.10's net.minecraft.item.ItemStack: only the members the mod calls. */
package net.minecraft.item;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.block.Block;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;

public final class ItemStack {
    public int field_77994_a;
    private final Item item;
    private final int itemDamage;

    public ItemStack(Block block) {
        this(Item.func_150898_a(block), 1, 0);
    }

    public ItemStack(Item item) {
        this(item, 1, 0);
    }

    public ItemStack(Item item, int size, int damage) {
        this.item = item;
        this.field_77994_a = size;
        this.itemDamage = damage;
    }

    public Item func_77973_b() {
        return item;
    }

    public int func_77960_j() {
        return itemDamage;
    }

    public String func_82833_r() {
        return item.name(this);
    }

    /** The name line, then what the handlers of Forge's tooltip event add. */
    public List<String> func_82840_a(EntityPlayer player, boolean advanced) {
        List<String> lines = new ArrayList<String>();
        // Only the name line goes in before the event; the game also adds lines here such as lore,
        // enchantments and, when advanced, the item id.
        lines.add(func_82833_r());
        MinecraftForge.EVENT_BUS.post(new ItemTooltipEvent(this, player, lines, advanced));
        return lines;
    }
}
