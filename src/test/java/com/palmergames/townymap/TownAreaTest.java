/*
 * Plays two town-area flows and checks the server log after each. First it removes the town from
 * the sample state and allows founding one, types a name and founds the town. It then restarts
 * with the plain sample and deposits into the bank. Second, in settings, it empties the name field
 * and presses Enter, expecting no action at all, then types a new name and expects the set-name
 * action.
 */
package com.palmergames.townymap;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import org.junit.jupiter.api.Test;

/** Job 5: the town area, as a player uses it. */
class TownAreaTest {
    @Test
    void foundATownThenDepositIntoItsBank() throws Exception {
        JsonObject data = TestGame.sample();
        JsonObject state = data.getAsJsonObject("state");
        state.remove("town");
        state.getAsJsonObject("can").addProperty("newTown", true);
        TestGame.start(data);
        TestGame.openMenu("");
        int from = TestGame.game.server().log().size();
        TestGame.click("Town name");
        TestGame.game.run("type Kamenka");
        TestGame.click("Found town");
        assertTrue(TestGame.serverLog(from).contains("action town.new Kamenka"));

        // A fresh start uses the unchanged sample, so the town exists again for the bank tab.
        TestGame.start();
        TestGame.openMenu("bank");
        from = TestGame.game.server().log().size();
        TestGame.click("0");
        TestGame.game.run("type 250");
        TestGame.click("Deposit");
        assertTrue(TestGame.serverLog(from).contains("action town.deposit 250"));
    }

    @Test
    void enterInTheNameFieldSendsOnlyWhatSaveWould() throws Exception {
        TestGame.start();
        TestGame.openMenu("settings");
        int from = TestGame.game.server().log().size();
        TestGame.Text name = null;
        for (TestGame.Text drawn : TestGame.texts)
            if (drawn.text.equals("Novograd"))
                name = drawn;
        TestGame.game.run("click " + name.x + " " + name.y);
        // End moves the cursor past the last letter; one Backspace per letter of Novograd then
        // empties the field.
        TestGame.game.run("key 207");
        for (int i = 0; i < "Novograd".length(); i++)
            TestGame.game.run("key 14");
        TestGame.frame();
        TestGame.game.run("key 28");
        TestGame.game.settle();
        // Enter on an empty name sends nothing, as Save would not.
        assertTrue(TestGame.serverLog(from).stream().noneMatch(line -> line.startsWith("action")));

        TestGame.game.run("type Kamenka");
        TestGame.frame();
        TestGame.game.run("key 28");
        TestGame.game.settle();
        assertTrue(TestGame.serverLog(from).contains("action town.set.name Kamenka"));
    }
}
