/*
 * Drives the market tab as a player would, choosing an item, filling the price and amount fields
 * and offering it, then checks that the server log gained the matching sell action.
 */
package com.palmergames.townymap;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Job 7: the economy area, as a player uses it. */
class EconomyAreaTest {
    @Test
    void offerAnItemForSaleOnTheMarket() throws Exception {
        TestGame.start();
        TestGame.openMenu("market");
        TestGame.click("Diamond");
        assertTrue(TestGame.shown("You have 3"));
        TestGame.click("e.g. 42.00");
        TestGame.game.run("type 41.5");
        TestGame.click("all 3");
        TestGame.game.run("type 2");
        // The log size before the click, so serverLog(from) holds only what the offer sent.
        int from = TestGame.game.server().log().size();
        TestGame.click("Offer to sell");
        assertTrue(TestGame.serverLog(from).contains("action trade.sell DIAMOND 41.5 2"));
    }
}
