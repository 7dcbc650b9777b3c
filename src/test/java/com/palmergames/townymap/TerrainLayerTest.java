package com.palmergames.townymap;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;

import net.minecraft.block.Block;
import net.minecraft.client.main.Main;
import net.minecraft.init.Blocks;

import org.junit.jupiter.api.Test;

class TerrainLayerTest {
    @Test
    void mapDrawsTheWorldsColoursUnderTheClaims() throws Exception {
        // Water west of x = 0 and sand east of it; one claim, on the player's chunk 0,0.
        JsonObject data = TestGame.sample();
        // Gson's parser is lenient, so the single quotes and unquoted keys are read.
        data.add("terrain", new JsonParser().parse("[{block: 'minecraft:water', from: [-400, -400], to: [-1, 400]},"
                + " {block: 'minecraft:sand', from: [0, -400], to: [400, 400]}]"));
        JsonObject map = data.getAsJsonObject("map");
        map.add("legend", new JsonArray());
        // Only chunk 0,0 is claimed, so the checked pixels fall on wilderness.
        map.get("towns").getAsJsonArray().get(0).getAsJsonObject()
                .add("chunks", new JsonParser().parse("[[0, 0]]"));
        Main game = TestGame.start(data);
        game.run("move 0 0");
        TestGame.receive("towny:map", out -> {
            out.writeByte(2);
            out.writeByte(0);
        });
        game.settle();
        for (int i = 0; i < 40; i++) // reads the loaded chunks, a few a frame
            TestGame.frame();

        // Chunk row z = 0 through the view's middle (427, 240); 70 px either side is a chunk
        // of wilderness at any zoom.
        BufferedImage display = TestGame.mc().func_147110_a().image;
        // x = 357 falls over the water west of x = 0, and x = 497 over the sand east of it. Alpha
        // is masked off.
        assertEquals(mapColour(Blocks.field_150355_j), display.getRGB(427 - 70, 240) & 0xffffff);
        assertEquals(mapColour(Blocks.field_150354_m), display.getRGB(427 + 70, 240) & 0xffffff);
    }

    private static int mapColour(Block block) {
        // This is the block's map colour at metadata 0, as an RGB value.
        return block.func_149728_f(0).field_76291_p;
    }
}
