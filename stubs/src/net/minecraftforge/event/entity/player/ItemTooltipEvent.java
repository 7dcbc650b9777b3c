/* Stand-in for Forge's net.minecraftforge.event.entity.player.ItemTooltipEvent (Minecraft 1.7.10): only the members the mod uses. */
package net.minecraftforge.event.entity.player;

import cpw.mods.fml.common.eventhandler.Event;

import java.util.List;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;

/**
 * Extends Event directly here; in Forge it extends PlayerEvent, which holds entityPlayer.
 */
public class ItemTooltipEvent extends Event {
    public final boolean showAdvancedItemTooltips;
    public final ItemStack itemStack;
    public final List<String> toolTip;
    public final EntityPlayer entityPlayer;

    public ItemTooltipEvent(ItemStack itemStack, EntityPlayer entityPlayer, List<String> toolTip, boolean showAdvancedItemTooltips) {
        this.itemStack = itemStack;
        this.entityPlayer = entityPlayer;
        this.toolTip = toolTip;
        this.showAdvancedItemTooltips = showAdvancedItemTooltips;
    }
}
