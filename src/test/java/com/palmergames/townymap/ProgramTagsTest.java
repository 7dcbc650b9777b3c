/*
 * Sends a TAGS packet that pairs item keys with extra tooltip lines, then reads the tooltips the
 * game builds for several stacks. A key with a damage value (coal:1) applies only to that damage
 * and replaces the plain coal line there. An untagged item shows just its name, and once the game
 * stops the tags no longer apply.
 */
package com.palmergames.townymap;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;

import org.junit.jupiter.api.Test;

class ProgramTagsTest {
    private static final Item COAL = Item.func_150899_d(263), COMPASS = Item.func_150899_d(345);

    @Test
    void tagsAddTooltipLinesUntilLeavingTheServer() throws Exception {
        TestGame.start();
        TestGame.receive(MenuClient.CHANNEL, out -> {
            out.writeByte(1);
            out.writeByte(MenuClient.TAGS);
            // Number of key and line pairs; six strings follow.
            out.writeShort(3);
            out.writeUTF("minecraft:compass");
            out.writeUTF("§bProgram: mapping");
            out.writeUTF("minecraft:coal");
            out.writeUTF("Coal program");
            out.writeUTF("minecraft:coal:1");
            out.writeUTF("Charcoal program");
        });

        assertEquals(List.of("Compass", "§bProgram: mapping"), tooltip(new ItemStack(COMPASS)));
        assertEquals(List.of("Coal", "Coal program"), tooltip(new ItemStack(COAL, 1, 0)));
        assertEquals(List.of("Coal", "Charcoal program"), tooltip(new ItemStack(COAL, 1, 1)));
        assertEquals(List.of("Diamond"), tooltip(new ItemStack(Item.func_150899_d(264))));

        TestGame.game.stop();
        assertEquals(List.of("Compass"), tooltip(new ItemStack(COMPASS)));
    }

    /** The tooltip as the game builds it: the name line, then the lines Forge's event adds. */
    private static List<String> tooltip(ItemStack stack) {
        return stack.func_82840_a(TestGame.mc().field_71439_g, false);
    }
}
