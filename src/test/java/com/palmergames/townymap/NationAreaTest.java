/*
 * Drives the started game to the nation diplomacy tab, clicks Accept beside the Westwood request,
 * and checks that the server log gained the nation.ally.accept action naming Westwood.
 */
package com.palmergames.townymap;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Job 6: the nation area, as a player uses it. */
class NationAreaTest {
    @Test
    void acceptAnAllyRequestInDiplomacy() throws Exception {
        TestGame.start();
        TestGame.openMenu("nation.diplomacy");
        assertTrue(TestGame.shown("Westwood"));
        int from = TestGame.game.server().log().size();
        TestGame.click("Accept");
        assertTrue(TestGame.serverLog(from).contains("action nation.ally.accept Westwood"));
    }
}
