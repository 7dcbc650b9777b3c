/* Stand-in for Minecraft 1.7.10's net.minecraft.client.renderer.entity.RenderItem: only the members the mod calls. */
package net.minecraft.client.renderer.entity;

import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;

/** Item icons as plain 16x16 squares, coloured from the item's registry name, with a darker border. */
public class RenderItem {
    public void func_82406_b(FontRenderer font, TextureManager textures, ItemStack stack, int x, int y) {
        if (stack == null) {
            return;
        }
        final String name = Item.field_150901_e.func_148750_c(stack.func_77973_b());
        // Kept away from black so every icon shows on a dark slot.
        final int rgb = (name == null ? 0x808080 : name.hashCode() & 0xFFFFFF) | 0x404040;
        final int border = (rgb >> 1) & 0x7F7F7F;
        Gui.func_73734_a(x, y, x + 16, y + 16, 0xFF000000 | border);
        Gui.func_73734_a(x + 1, y + 1, x + 15, y + 15, 0xFF000000 | rgb);
    }

    /** Draws the count text at the icon's bottom right, when one is given. */
    public void func_94148_a(FontRenderer font, TextureManager textures, ItemStack stack, int x, int y, String count) {
        // A null count draws nothing here; Minecraft shows a stack size above one, and a damage
        // bar.
        if (stack == null || count == null) {
            return;
        }
        font.func_78261_a(count, x + 17 - font.func_78256_a(count), y + 9, 0xFFFFFF);
    }
}
