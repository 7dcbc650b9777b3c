package com.palmergames.townymap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Job 8: the menu's map, as a player claims land on it. */
class MenuMapTest {
    private int westX, northY, cell;

    @Test
    void selectChunksAndClaimThemThroughTheServersConfirm() throws Exception {
        TestGame.start();
        TestGame.openMenu("map");
        for (int i = 0; i < 14; i++)
            TestGame.game.run("key 13"); // zoom in as far as it goes, so every claim shows its mark
        TestGame.frame();
        measureTownMarks();
        try {
            TestGame.click("Select");
            clickChunk(3, 1);
            clickChunk(4, 0);
            assertTrue(TestGame.shown("16 / 24"), "claims after the two chunks");
            int from = TestGame.game.server().log().size();
            TestGame.click("Claim");
            assertTrue(TestGame.shown("Claim 3 chunks for $30?"));
            TestGame.Text confirm = null;
            for (TestGame.Text text : TestGame.texts)
                if (text.text.equals("Claim"))
                    confirm = text; // the dialog's button is drawn over the panel's
            TestGame.game.run("click " + confirm.x + " " + confirm.y);
            TestGame.game.settle();
            assertEquals(List.of("action claim.preview 3,1 4,0", "action claim 3,1 4,0"),
                    TestGame.serverLog(from).stream().filter(line -> line.startsWith("action")).toList());
        } finally {
            // Runs even if an assert fails, because later tests expect the first zoom.
            for (int i = 0; i < 10; i++)
                TestGame.game.run("key 12"); // back to the first zoom (12) for the tests after this one
        }
    }

    /** The sample town's marks span chunks -1..3 across and -2..1 down. */
    private void measureTownMarks() {
        int east = Integer.MIN_VALUE;
        westX = northY = Integer.MAX_VALUE;
        for (TestGame.Text text : TestGame.texts) {
            if (text.text.equals("+")) {
                westX = Math.min(westX, text.x);
                east = Math.max(east, text.x);
                northY = Math.min(northY, text.y);
            }
        }
        // The marks span five chunks across (-1..3), so four cells lie between the first and last.
        cell = (east - westX) / 4;
        assertTrue(cell >= 12, "the town's marks are drawn");
    }

    private void clickChunk(int x, int z) throws Exception {
        // Chunk x lies x + 1 columns east of the westmost mark at -1, and chunk z lies z + 2 rows
        // south of the northmost at -2. For example, (3, 1) is at westX + 4 * cell, northY + 3 *
        // cell.
        TestGame.game.run("click " + (westX + (x + 1) * cell) + " " + (northY + (z + 2) * cell));
        TestGame.frame();
    }
}
