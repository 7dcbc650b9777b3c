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

        TestGame.start();
        TestGame.openMenu("bank");
        from = TestGame.game.server().log().size();
        TestGame.click("0");
        TestGame.game.run("type 250");
        TestGame.click("Deposit");
        assertTrue(TestGame.serverLog(from).contains("action town.deposit 250"));
    }
}
