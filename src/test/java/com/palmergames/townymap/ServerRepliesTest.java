/*
 * Checks the menu's answers to server replies. Each test starts the game, opens a tab, notes the
 * server log size, and clicks as a player would. It then compares the action lines logged since
 * that point, or looks in the display image for the red error icon beside a toast. Claim and
 * unclaim send a preview first and the real action from their dialog; any other confirm is
 * answered with a bare confirm or cancel.
 */
package com.palmergames.townymap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Job 9: the menu's handling of the server's CONFIRM, RESULT and ERROR answers. */
class ServerRepliesTest {
    @Test
    void claimAndUnclaimDialogsSendTheirChunks() throws Exception {
        TestGame.start();
        TestGame.openMenu("map");
        int from = TestGame.game.server().log().size();
        // Only (3,1) reaches the claim actions checked at the end.
        TestGame.menu().selfTestSelect(new int[][] {{3, 1}, {6, 3}}); // (6,3) does not touch the town
        TestGame.frame();
        TestGame.click("Claim");
        assertTrue(TestGame.shown("Claim land"));
        assertTrue(TestGame.shown("Claim 3 chunks for $30?"));
        // The dialog's button and the page's button share the label; the dialog's is drawn later,
        // so its text comes last.
        clickLast("Claim");

        TestGame.menu().selfTestSelect(new int[][] {{2, 1}});
        TestGame.frame();
        TestGame.click("Unclaim");
        assertTrue(TestGame.shown("Unclaim 1 chunks?"));
        clickLast("Unclaim");
        // Every dialog follows a .preview action, and its button sends the action itself with the
        // same chunk.
        assertEquals(List.of("action claim.preview 3,1", "action claim 3,1", "action unclaim.preview 2,1",
                "action unclaim 2,1"), actions(from));
    }

    @Test
    void anyOtherConfirmSendsConfirmOrCancel() throws Exception {
        JsonObject data = TestGame.sample();
        // The added response carries the confirm text Again?, which the second buy shows.
        data.getAsJsonArray("responses").add(new JsonParser().parse("{\"action\":\"cb.buy\",\"confirm\":\"Again?\"}"));
        TestGame.start(data);
        TestGame.openMenu("shop");
        int from = TestGame.game.server().log().size();
        TestGame.click("Buy for $5.00");
        assertTrue(TestGame.shownContaining("Buy 32 COAL from the central bank"));
        clickLast("Confirm");
        TestGame.click("Buy for $5.00");
        assertTrue(TestGame.shown("Again?"));
        TestGame.click("Cancel");
        assertFalse(TestGame.shown("Again?"));
        // The generic dialog answers with confirm or cancel, carrying no argument.
        assertEquals(List.of("action cb.buy IRON_INGOT 1", "action confirm", "action cb.buy IRON_INGOT 1",
                "action cancel"), actions(from));
    }

    @Test
    void aFailedResultShowsAnErrorToast() throws Exception {
        TestGame.start();
        TestGame.openMenu("bank");
        // The amount field is drawn showing 0; clicking it focuses it for the typed amount.
        TestGame.click("0");
        TestGame.game.run("type 300");
        TestGame.click("Withdraw");
        // A withdrawal of 300 is refused with a message beginning "Only the mayor", shown as an
        // error toast.
        assertTrue(markedRed("Only the mayor"));
    }

    @Test
    void anErrorNoticeMarksItsChatToastRed() throws Exception {
        TestGame.start();
        TestGame.openMenu("residents");
        TestGame.click("Player name");
        TestGame.game.run("type NoSuchPlayer");
        // LWJGL key code 28 is Enter, which submits the typed name.
        TestGame.game.run("key 28");
        TestGame.game.settle();
        TestGame.frame();
        assertTrue(markedRed("NoSuchPlayer is not online."));
    }

    /** Clicks the last drawn text with this label: in a dialog, its button rather than the page's. */
    private static void clickLast(String label) throws Exception {
        TestGame.Text last = null;
        for (TestGame.Text text : TestGame.texts)
            if (text.text.equals(label))
                last = text;
        TestGame.game.run("click " + last.x + " " + last.y);
        TestGame.game.settle();
        TestGame.frame();
    }

    private static List<String> actions(int from) {
        // Keeps only action lines, dropping any other traffic the server logged.
        return TestGame.serverLog(from).stream().filter(line -> line.startsWith("action")).toList();
    }

    /** Whether the toast line (the last drawn text that starts so) has the error red icon to its left. */
    private static boolean markedRed(String start) {
        TestGame.Text line = null;
        for (TestGame.Text text : TestGame.texts)
            if (text.text.startsWith(start))
                line = text;
        assertTrue(line != null, "no toast: " + start);
        // The recorded x is the text's middle, so half its width gives the left edge; with x 200
        // and width 100, the icon search covers x 134 to 149.
        int left = line.x - TestGame.mc().field_71466_p.func_78256_a(line.text) / 2;
        BufferedImage display = TestGame.mc().func_147110_a().image;
        for (int x = left - 16; x < left - 4; x++)
            for (int y = line.y - 6; y < line.y + 8; y++)
                if ((display.getRGB(x, y) & 0xFFFFFF) == 0xFF4E4E)
                    return true;
        return false;
    }
}
