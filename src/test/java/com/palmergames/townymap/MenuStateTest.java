/*
 * Tests MenuState: a gzipped JSON snapshot sent in two parts reaches an open menu only once both
 * parts are in. Reading is lenient inside a valid object: a missing key or a value of another type
 * reads as false, an empty string, 0, an empty list or an empty object instead of failing. Input
 * that is not gzip, not a JSON object or cut off throws IOException.
 */
package com.palmergames.townymap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Issue 5: MenuState reads the server's gzipped JSON snapshot. */
class MenuStateTest {
    @Test
    void aSnapshotInPartsReachesTheOpenMenu() throws Exception {
        TestGame.start();
        byte[] bytes = TestGame.gzip("{\"economy\":true,\"balance\":\"$7.00\",\"town\":{\"name\":\"Zelenograd\"}}");
        int half = bytes.length / 2;
        // The stand-in server handles each packet under its own lock: holding it keeps its answer back.
        synchronized (TestGame.game.server()) {
            MenuClient.openTab("");
            // Id of the state request openTab just sent; both parts must carry it.
            int id = TestGame.pendingStateRequest();
            // Part 1 of 2 comes first, and the town must not show until part 0 completes the
            // snapshot.
            part(id, 1, Arrays.copyOfRange(bytes, half, bytes.length));
            assertFalse(TestGame.shown("Zelenograd"));
            part(id, 0, Arrays.copyOfRange(bytes, 0, half));
            assertTrue(TestGame.shown("Zelenograd"));
            assertTrue(TestGame.shown("Balance: $7.00"));
        }
    }

    @Test
    void missingKeysAndOtherTypesReadAsDefaults() throws Exception {
        MenuState state = MenuState.read(TestGame.gzip("{\"n\":17,\"s\":\"42.9\",\"t\":true,\"o\":{\"k\":[1,\"a\",{}]},"
                + "\"bad\":\"x1\",\"arr\":[{\"q\":1},5],\"economy\":\"yes\"}"));
        MenuState.Obj root = state.root();
        assertNull(state.town);
        assertFalse(state.economy(), "a string is not a flag");

        assertFalse(root.has("missing"));
        assertFalse(root.obj("missing").has("k"));
        assertFalse(root.bool("missing"));
        assertEquals("", root.str("missing"));
        assertEquals(0, root.num("missing"));
        assertTrue(root.list("missing").isEmpty());
        assertTrue(root.strings("missing").isEmpty());

        // Scalars read as their JSON text, and num keeps a numeric string's whole part, so 42.9
        // gives 42.
        assertEquals("17", root.str("n"));
        assertEquals("true", root.str("t"));
        assertEquals(42, root.num("s"));
        assertEquals(17, root.num("n"));
        // An element that is not a scalar, here {}, becomes an empty string.
        assertEquals(List.of("1", "a", ""), root.obj("o").strings("k"));
        assertEquals(1, root.list("arr").get(0).num("q"));
        assertFalse(root.list("arr").get(1).has("q"), "a non-object element reads as an empty object");

        // "x1" is not a number, so num gives 0 as it does for a missing key.
        assertEquals(0, root.num("bad"));
        assertEquals(0, root.num("o"));
        assertEquals("", root.str("o"));
        assertFalse(root.bool("n"));
        assertFalse(root.bool("o"));
        assertTrue(root.list("o").isEmpty());
        assertFalse(root.obj("n").has("k"));
        assertTrue(root.strings("t").isEmpty());

        assertEquals("Novograd", MenuState.read(TestGame.gzip("{\"town\":{\"name\":\"Novograd\"}}")).town.str("name"));
        // Plain JSON bytes that are not gzipped are rejected, and so are a top-level array and a
        // truncated object.
        assertThrows(IOException.class, () -> MenuState.read("{}".getBytes(StandardCharsets.UTF_8)));
        assertThrows(IOException.class, () -> MenuState.read(TestGame.gzip("[1,2]")));
        assertThrows(IOException.class, () -> MenuState.read(TestGame.gzip("{\"a\":")));
    }

    /**
     * Sends one part of a two-part state answer on MenuClient.CHANNEL: id, part index, a count of
     * 2, then the payload.
     */
    private static void part(int id, int part, byte[] data) throws IOException {
        TestGame.receive(MenuClient.CHANNEL, out -> {
            out.writeByte(1);
            out.writeByte(2);
            out.writeInt(id);
            out.writeShort(part);
            out.writeShort(2);
            out.write(data);
        });
    }
}
