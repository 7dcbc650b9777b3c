package com.palmergames.townymap;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import org.junit.jupiter.api.Test;

class ChatNamesTest {
    /**
     * Names match exactly, case included.
     */
    private static final Predicate<String> PLAYERS = Set.of("Marta", "Neighbour")::contains;

    private static int[] locate(String... pieces) {
        return ChatNames.locate(List.of(pieces), PLAYERS);
    }

    @Test
    void findsTheSenderInItsPiece() {
        // Piece index, then start and end of the name in that piece's text; the end is exclusive.
        assertArrayEquals(new int[] { 0, 1, 6 }, locate("<Marta> hi"));
        // Colour codes are skipped in the search and counted in the positions.
        assertArrayEquals(new int[] { 0, 5, 10 }, locate("§6<§bMarta§6> §fhi"));
        // Before a colon, with a rank in front, in a piece of its own.
        assertArrayEquals(new int[] { 1, 2, 11 }, locate("§7[Mayor] ", "§fNeighbour", "§7: hi"));
        // Up to three colons are tried; a short gap between the name and its colon is allowed.
        assertArrayEquals(new int[] { 0, 14, 19 }, locate("12:30 [Mayor] Marta >: hi"));
        // Marta's colon is the fourth, past the three that are tried.
        assertNull(locate("a: b: c: Marta: hi"));
    }

    @Test
    void noSenderGivesNull() {
        // A name split across two pieces is not found.
        assertNull(locate("<Mar", "ta> hi"));
        assertNull(locate("<Stranger> hi"));
        assertNull(locate("Server: restarting soon"));
        assertNull(locate("Marta joined the game"));
        // No pieces at all give null.
        assertNull(locate());
    }

    @Test
    void formatAtEndKeepsColourAndStyles() {
        assertEquals("", ChatNames.formatAtEnd("plain <"));
        assertEquals("§6", ChatNames.formatAtEnd("§6<"));
        assertEquals("§6§l§o", ChatNames.formatAtEnd("§6§lbold §oand italic"));
        // A colour or a reset drops the styles before it; upper case codes count; unknown ones and a trailing § do not.
        assertEquals("§a", ChatNames.formatAtEnd("§l§Agreen"));
        assertEquals("§r", ChatNames.formatAtEnd("§6§lx§r"));
        // The unknown §z and the trailing § are ignored, so §b still holds.
        assertEquals("§b", ChatNames.formatAtEnd("§bx§zy§"));
    }
}
