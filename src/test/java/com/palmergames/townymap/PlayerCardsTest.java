/*
 * Feeds the mod PLAYERS packets on the menu channel and checks where each player's fields end up.
 * The name in a chat line becomes a component with the card as hover text and a click that
 * suggests a /msg command. Each player also gets a scoreboard team carrying the prefix and suffix.
 * A second packet replaces the whole table, dropping teams for players it omits, and stopping the
 * game leaves the scoreboard with no teams.
 */
package com.palmergames.townymap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.event.ClickEvent;
import net.minecraft.scoreboard.ScorePlayerTeam;
import net.minecraft.scoreboard.Scoreboard;
import net.minecraft.util.ChatStyle;
import net.minecraft.util.IChatComponent;

import org.junit.jupiter.api.Test;

class PlayerCardsTest {
    @Test
    void cardsGoToChatNamesAndTeams() throws Exception {
        TestGame.start();
        players("Neighbour", "§a[South] ", " §7(ally)", "Mayor of South\nNation: Severia",
                "Marta", "§6[Novo] ", "", "Assistant");
        TestGame.game.run("say <Neighbour> hello");
        TestGame.game.settle();

        // The chat's newest line, over the second letter of the name: 3 px margin, "<" and "N" are 6 px each.
        IChatComponent name = TestGame.mc().field_71456_v.func_146158_b().func_146236_a(2 * (3 + 6 + 9), 2 * (27 + 4));
        assertEquals("Neighbour", name.func_150261_e());
        ChatStyle style = name.func_150256_b();
        assertEquals("Mayor of South\nNation: Severia", style.func_150210_i().func_150702_b().func_150260_c());
        assertEquals(ClickEvent.Action.SUGGEST_COMMAND, style.func_150235_h().func_150669_a());
        assertEquals("/msg Neighbour ", style.func_150235_h().func_150668_b());

        Scoreboard board = TestGame.mc().field_71441_e.func_96441_U();
        ScorePlayerTeam team = board.func_96509_i("Neighbour");
        assertEquals("§a[South] ", team.func_96668_e());
        assertEquals(" §7(ally)", team.func_96663_f());
        // Vanilla formatting wraps the name in the team's prefix and suffix; Marta's suffix is
        // empty, so only the prefix shows.
        assertEquals("§6[Novo] Marta", ScorePlayerTeam.func_96667_a(board.func_96509_i("Marta"), "Marta"));

        // A new table replaces the old one: Marta is gone from it and from her team.
        players("Neighbour", "§c[South] ", "", "Mayor of South");
        // Marta is absent from the second packet, so her team no longer exists.
        assertNull(board.func_96509_i("Marta"));
        assertEquals("§c[South] ", board.func_96509_i("Neighbour").func_96668_e());

        TestGame.game.stop();
        assertNull(board.func_96509_i("Neighbour"));
        assertTrue(board.func_96525_g().isEmpty());
    }

    /** A PLAYERS packet with name, prefix, suffix and card of each player. */
    private static void players(String... fields) throws Exception {
        TestGame.receive(MenuClient.CHANNEL, out -> {
            out.writeByte(1);
            out.writeByte(MenuClient.PLAYERS);
            // Each player takes four strings (name, prefix, suffix, card), so eight fields give a
            // count of 2.
            out.writeShort(fields.length / 4);
            for (String field : fields)
                out.writeUTF(field);
        });
    }
}
