/*
 * Tests how the menu opens and what it shows. Key code 22 toggles the menu but is used up while
 * another screen is open. A packet naming a tab opens it, under old tab names too, and sections
 * come and go with the town, nation and economy state. A state reply whose id is older than the
 * pending request is ignored until the right one arrives.
 */
package com.palmergames.townymap;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;


import net.minecraft.client.gui.GuiChat;
import net.minecraft.client.settings.KeyBinding;

import org.junit.jupiter.api.Test;

/** Job 4: the menu opens on the U key or the server's OPEN, shows what the state allows, and takes only fresh state. */
class MenuTest {
    @Test
    void uKeyOpensTheMenuOnlyWithNoOtherScreen() throws Exception {
        TestGame.start();
        TestGame.game.run("key 22");
        TestGame.game.settle();
        TestGame.frame();
        assertInstanceOf(GuiTownyMenu.class, TestGame.mc().field_71462_r);
        assertTrue(TestGame.shown("Novograd"));
        TestGame.game.run("key 22");
        assertNull(TestGame.mc().field_71462_r, "the key closes the menu again");

        GuiChat chat = new GuiChat();
        TestGame.mc().func_147108_a(chat);
        KeyBinding.func_74507_a(22); // a U press the game counted as the chat opened
        TestGame.frame();
        // The chat screen stays; the counted press must not open the menu over it.
        assertSame(chat, TestGame.mc().field_71462_r);
        TestGame.mc().func_147108_a(null);
        TestGame.frame();
        assertNull(TestGame.mc().field_71462_r, "the press was used up, not kept for later");
    }

    @Test
    void openPacketShowsItsTabAndOldNamesStillWork() throws Exception {
        TestGame.start();
        open("bank");
        TestGame.game.settle();
        TestGame.frame();
        assertTrue(TestGame.shown("Town bank"));
        open("trade");
        assertTrue(TestGame.shown("Offer to sell"));
        // bank, trade and centralbank each land on a tab whose own text shows it was opened.
        open("centralbank");
        assertTrue(TestGame.shown("Sell to the bank"));
    }

    @Test
    void sectionsFollowTheState() throws Exception {
        JsonObject data = TestGame.sample();
        // Without a town the bank tab offers to found one, and the nation area is left out.
        data.getAsJsonObject("state").remove("town");
        TestGame.start(data);
        TestGame.openMenu("bank");
        assertTrue(TestGame.shown("Found a town"));
        assertFalse(TestGame.shown("Nation"), "no nation area without a town");

        data = TestGame.sample();
        JsonObject none = new JsonObject();
        // A nation object flagged none shows the list of open nations instead of war.
        none.addProperty("none", true);
        data.getAsJsonObject("state").add("nation", none);
        TestGame.start(data);
        TestGame.openMenu("nation.war");
        assertTrue(TestGame.shown("Open nations"));
        assertFalse(TestGame.shown("War"));

        data = TestGame.sample();
        // With economy off every bank entry is hidden, while settings still shows.
        data.getAsJsonObject("state").addProperty("economy", false);
        TestGame.start(data);
        TestGame.openMenu("bank");
        assertTrue(TestGame.shown("Settings"));
        assertFalse(TestGame.shown("Town bank"));
        assertFalse(TestGame.shown("Bank"));
    }

    @Test
    void aReplyToAnOlderStateRequestIsDropped() throws Exception {
        TestGame.start();
        // The stand-in server handles each packet under its own lock: holding it keeps its answer back.
        synchronized (TestGame.game.server()) {
            MenuClient.openTab("");
            // One below the pending id, as a reply to an earlier request.
            int older = TestGame.pendingStateRequest() - 1;
            TestGame.receive(MenuClient.CHANNEL, out -> {
                out.writeByte(1);
                out.writeByte(2);
                out.writeInt(older);
                out.writeShort(0);
                out.writeShort(1);
                out.write(TestGame.gzip("{\"town\":{\"name\":\"Zelenograd\"}}"));
            });
            assertFalse(TestGame.shown("Zelenograd"));
            // Still loading, because the lock holds back the reply to the pending request.
            assertTrue(TestGame.shown("Loading..."));
        }
        TestGame.game.settle();
        TestGame.frame();
        assertTrue(TestGame.shown("Novograd"), "the answer to the pending request is taken");
    }

    private static void open(String tab) throws Exception {
        // Sends a packet on MenuClient.CHANNEL carrying the tab name as a UTF string.
        TestGame.receive(MenuClient.CHANNEL, out -> {
            out.writeByte(1);
            out.writeByte(0);
            out.writeUTF(tab);
        });
    }
}
