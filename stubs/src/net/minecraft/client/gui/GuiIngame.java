/* Stand-in for Minecraft 1.7.10's net.minecraft.client.gui.GuiIngame: only the members the mod and the stand-ins call. */
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.scoreboard.ScorePlayerTeam;
import net.minecraft.scoreboard.Scoreboard;

/** The in-game overlay: the chat, and the player list while its key is held in multiplayer. */
public class GuiIngame extends Gui {
    private final Minecraft mc;
    private final GuiNewChat chat;
    private final long created = System.currentTimeMillis();

    public GuiIngame(Minecraft mc) {
        this.mc = mc;
        this.chat = new GuiNewChat(mc);
    }

    public GuiNewChat func_146158_b() {
        return chat;
    }

    /** Ticks (50 ms each) since the overlay was made. */
    public int func_73834_c() {
        // This is based on the wall clock here, while the game counts it up once per client tick.
        return (int) ((System.currentTimeMillis() - created) / 50);
    }

    /** Draws the overlay in GUI coordinates. */
    public void func_73830_a(float partialTicks, boolean hasScreen, int mouseX, int mouseY) {
        chat.func_146230_a(func_73834_c());
        if (mc.field_71441_e != null && mc.field_71474_y.field_74321_H.func_151470_d() && !mc.func_71356_B()) {
            drawPlayerList();
        }
    }

    /** The players' names with their team prefix and suffix, in columns of up to 20 at the top centre. */
    private void drawPlayerList() {
        final FontRenderer font = mc.field_71466_p;
        final Scoreboard scoreboard = mc.field_71441_e.func_96441_U();
        final List<String> names = new ArrayList<String>();
        int nameWidth = 0;
        // The game lists the server's tab-list entries, not the players loaded in the world.
        for (final Object player : mc.field_71441_e.field_73010_i) {
            final String name = ((EntityPlayer) player).func_70005_c_();
            final String shown = ScorePlayerTeam.func_96667_a(scoreboard.func_96509_i(name), name);
            names.add(shown);
            nameWidth = Math.max(nameWidth, font.func_78256_a(shown));
        }
        if (names.isEmpty()) {
            return;
        }
        final int width = new ScaledResolution(mc, mc.field_71443_c, mc.field_71440_d).func_78326_a();
        final int columns = (names.size() + 19) / 20;
        final int rows = (names.size() + columns - 1) / columns;
        final int cell = Math.max(60, nameWidth + 4);
        final int left = (width - columns * cell) / 2;
        final int top = 10;
        func_73734_a(left - 1, top - 1, left + columns * cell, top + rows * 9, 0x80000000);
        for (int i = 0; i < names.size(); i++) {
            final int x = left + i % columns * cell;
            final int y = top + i / columns * 9;
            func_73734_a(x, y, x + cell - 1, y + 8, 0x20FFFFFF);
            font.func_78261_a(names.get(i), x, y, 0xFFFFFF);
        }
    }
}
