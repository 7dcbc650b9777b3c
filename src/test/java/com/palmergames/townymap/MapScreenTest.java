/*
 * Tests the map screen and its parts: a full server round trip where a map document arrives in
 * parts out of order, then hover, pan, centring and a click that runs a town command. Smaller
 * tests cover the chunk key packing, the selection cap and toggle, click versus drag, which
 * selected wilderness counts as attached to the player's own town, and MapData.read rejecting bad
 * bytes. The helpers build a MapView with fixed 40 px cells and encode map documents in the byte
 * layout MapData.read expects, so chunk coordinates turn into screen pixels by plain arithmetic.
 */
package com.palmergames.townymap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.main.Main;

import org.junit.jupiter.api.Test;

class MapScreenTest {
    private static final String MAP = "towny:map";

    @Test
    void serverOpensMapThatShowsPartsHoverErrorAndClick() throws Exception {
        JsonObject data = TestGame.sample();
        data.getAsJsonObject("map").addProperty("error", "The map is resting");
        Main game = TestGame.start(data);
        int logSize = game.server().log().size();

        // A 5x5 map from chunk -2,-2, so chunk 0,0 is its middle cell; it is split in half to
        // arrive as two parts.
        byte[] map = mapData(-2, -2, 5, Map.of(MapView.key(0, 0), "Testtown"));
        int half = map.length / 2;
        // The stand-in server handles packets under its own lock: holding it keeps its answer
        // back until these parts are in.
        synchronized (game.server()) {
            // This packet opens the map screen, whose request id lastRequestId then reads.
            TestGame.receive(MAP, out -> {
                out.writeByte(2);
                out.writeByte(0);
            });
            assertInstanceOf(GuiTownyMap.class, TestGame.mc().field_71462_r);
            int id = lastRequestId();
            // A part under the previous id, with a junk payload, must not disturb the current
            // request.
            TestGame.receive(MAP, part(id - 1, 0, 3, new byte[] {1, 2, 3}));
            // The second half arrives first, and nothing may show until both parts are in.
            TestGame.receive(MAP, part(id, 1, 2, Arrays.copyOfRange(map, half, map.length)));
            assertFalse(TestGame.shown("Test map"));
            TestGame.receive(MAP, part(id, 0, 2, Arrays.copyOf(map, half)));
        }
        // With the lock released the server answers with the sample's error, which must not
        // replace the map already assembled.
        game.settle();
        TestGame.frame();
        assertTrue(TestGame.serverLog(logSize).get(0).startsWith("request map "));
        assertTrue(TestGame.shown("Test map") && TestGame.shown("Test footer"));
        assertFalse(TestGame.shown("The map is resting"), "the answer to a settled request is dropped");

        game.run("key 32"); // D pans off the map: a new request, answered with an ERROR
        game.settle();
        TestGame.frame();
        assertTrue(TestGame.shown("The map is resting") && TestGame.shown("Test map"));

        game.run("key 35"); // H centres on the player's chunk, in the middle of the view
        // 427,240 is the view's middle, where H put chunk 0,0, the Testtown claim.
        game.run("move 427 240");
        TestGame.frame();
        assertTrue(TestGame.shown("Click for Testtown"));

        game.run("click 427 240");
        game.settle();
        // The click closes the screen and sends the chunk's command as chat.
        assertNull(TestGame.mc().field_71462_r);
        assertTrue(TestGame.serverLog(logSize).contains("chat /t Testtown"));
    }

    @Test
    void chunkKeysKeepNegativeCoordinates() {
        for (int[] chunk : new int[][] {{1, -1}, {-1, 1}, {-1, -1}, {-30000000, 30000000}}) {
            // Each pair, including the ±30,000,000 extremes, must come back unchanged from key.
            long key = MapView.key(chunk[0], chunk[1]);
            assertEquals(chunk[0], MapView.keyX(key));
            assertEquals(chunk[1], MapView.keyZ(key));
        }
        // x goes in the high 32 bits and z's bits in the low 32, so z = -1 fills the low half with
        // ones without spreading its sign into x.
        assertEquals(0x00000001ffffffffL, MapView.key(1, -1));
        // If z's sign spread into the high half, these two keys would collide.
        assertNotEquals(MapView.key(-1, -1), MapView.key(0, -1));
    }

    @Test
    void selectionIsCappedAndToggles() throws Exception {
        MapView view = view();
        view.selecting = true;
        // Clicks walk a 10-wide grid, chunk (i % 10, i / 10); clicks past the cap must be ignored
        // rather than push out earlier picks.
        for (int i = 0; i < MapView.MAX_SELECTION + 6; i++)
            click(view, i % 10, i / 10);
        assertEquals(MapView.MAX_SELECTION, view.selection.size());
        assertFalse(view.selection.contains(MapView.key(4, 6)));

        // At the cap, clicking a selected chunk still removes it, which frees room for a new one.
        click(view, 0, 0);
        assertFalse(view.selection.contains(MapView.key(0, 0)));
        click(view, 4, 6);
        assertTrue(view.selection.contains(MapView.key(4, 6)));
    }

    @Test
    void smallMovesClickAndLargerOnesDrag() throws Exception {
        MapView view = view();
        view.map = MapData.read(mapData(-2, -2, 5, Map.of(MapView.key(1, 0), "Testtown")));
        int x = centreX(1), y = centreY(0);

        view.mouseClicked(x, y, 0);
        // A 4,-4 move still counts as a click, while the 5,0 move below starts a drag.
        view.mouseDragged(x + 4, y - 4);
        assertFalse(view.isDragging());
        assertEquals("/t Testtown", view.mouseReleased(x, y));

        view.mouseClicked(x, y, 0);
        view.mouseDragged(x + 5, y);
        assertTrue(view.isDragging());
        assertNull(view.mouseReleased(x + 5, y));

        assertNull(view.mouseReleased(x, y), "no release without a press");
        view.mouseClicked(centreX(0), y, 0);
        assertNull(view.mouseReleased(centreX(0), y), "wilderness has no command");
    }

    @Test
    void attachedWildernessSpreadsFromTheOwnTown() throws Exception {
        MapView view = view();
        view.map = MapData.read(mapData(-5, -5, 11, Map.of(
                MapView.key(0, 0), "Own", MapView.key(0, 1), "Own", MapView.key(-1, 0), "Other")));
        view.ownTown = "Own";
        // Touching the town on each side, then chained on through selected wilderness.
        Set<Long> attached = Set.of(MapView.key(1, 1), MapView.key(0, -1), MapView.key(-1, 1), MapView.key(0, 2),
                MapView.key(2, 1), MapView.key(2, 2));
        view.selection.addAll(attached);
        // Another town's chunk, wilderness only behind it or diagonal, and wilderness past a gap.
        view.selection.addAll(List.of(MapView.key(-1, 0), MapView.key(-2, 0), MapView.key(4, 1)));

        // Only selected wilderness reachable side by side from an Own chunk counts.
        assertEquals(attached, view.attachedWild());
        view.ownTown = null;
        assertTrue(view.attachedWild().isEmpty());
    }

    @Test
    void badMapDocumentsAreIOExceptions() throws Exception {
        byte[] good = mapData(0, 0, 3, Map.of());
        assertEquals(3, MapData.read(good).width);
        // Input that is not gzip and a document cut in half must both surface as IOException.
        assertThrows(IOException.class, () -> MapData.read("not gzip".getBytes()));
        assertThrows(IOException.class, () -> MapData.read(Arrays.copyOf(good, good.length / 2)));
        // A 3x3 header with no strings, then only the first short of the first of nine cells.
        byte[] header = TestGame.bytes(out -> {
            out.writeUTF("t");
            out.writeUTF("f");
            out.writeInt(0);
            out.writeInt(0);
            out.writeInt(0);
            out.writeInt(0);
            out.writeShort(3);
            out.writeShort(3);
            out.writeShort(0);
            out.writeShort(0);
            out.writeShort(-1); // one cell of nine, cut short
        });
        assertThrows(IOException.class, () -> MapData.read(TestGame.gzip(header)));
    }

    /* ------------------------------------------------------------------ helpers */

    /** A map view on a fresh join, 40 px cells (its bounds force them), centred on the player's chunk 0,0. */
    private static MapView view() throws Exception {
        TestGame.start();
        MapView view = new MapView();
        view.setBounds(0, 0, MapView.MAX_COLUMNS * 40, MapView.MAX_ROWS * 40, 1);
        return view;
    }

    private static int centreX(int chunkX) {
        // Half the view width is the centre of chunk 0,0; each chunk step adds 40 px.
        return MapView.MAX_COLUMNS * 20 + chunkX * 40;
    }

    private static int centreY(int chunkZ) {
        return MapView.MAX_ROWS * 20 + chunkZ * 40;
    }

    private static void click(MapView view, int chunkX, int chunkZ) {
        view.mouseClicked(centreX(chunkX), centreY(chunkZ), 0);
        // Press and release at the same point, so it always counts as a click, not a drag.
        view.mouseReleased(centreX(chunkX), centreY(chunkZ));
    }

    /** The id of the map request the mod sent last. */
    private static int lastRequestId() throws ReflectiveOperationException {
        Field field = MapClient.class.getDeclaredField("lastRequestId");
        field.setAccessible(true);
        return field.getInt(null);
    }

    /**
     * One part of a map answer: request id, part index, part count, then that slice of the
     * document.
     */
    private static TestGame.Body part(int id, int part, int count, byte[] bytes) {
        return out -> {
            out.writeByte(2);
            out.writeByte(2);
            out.writeInt(id);
            out.writeShort(part);
            out.writeShort(count);
            out.write(bytes);
        };
    }

    /**
     * MapData's bytes as MapData.read reads them: a size x size map from (west, north), wilderness
     * but for the claimed chunks (key to town); a town's hover is "NAME\nClick for NAME" and its
     * command "/t NAME".
     */
    private static byte[] mapData(int west, int north, int size, Map<Long, String> claims) throws IOException {
        // String table: 0 is the claim mark, 1 the wilderness hover, and each town adds its name,
        // hover and command, so a cell refers to them as name, name + 1 and name + 2.
        List<String> strings = new ArrayList<>(List.of("+", "Wilderness"));
        for (String town : claims.values())
            if (!strings.contains(town))
                strings.addAll(List.of(town, town + "\nClick for " + town, "/t " + town));
        return TestGame.gzip(TestGame.bytes(out -> {
            out.writeUTF("Test map");
            out.writeUTF("Test footer");
            out.writeInt(0);
            out.writeInt(0);
            out.writeInt(west);
            out.writeInt(north);
            out.writeShort(size);
            out.writeShort(size);
            out.writeShort(0);
            out.writeShort(strings.size());
            for (String s : strings)
                out.writeUTF(s);
            // Cells go row by row from north, west to east within a row; each holds mark, colour,
            // hover, command and name indexes, with -1 for the mark, command and name of
            // wilderness.
            for (int z = north; z < north + size; z++) {
                for (int x = west; x < west + size; x++) {
                    String town = claims.get(MapView.key(x, z));
                    int name = strings.indexOf(town);
                    out.writeShort(town == null ? -1 : 0);
                    out.writeInt(town == null ? 0x5a5f66 : 0xff8a1f);
                    out.writeShort(town == null ? 1 : name + 1);
                    out.writeShort(town == null ? -1 : name + 2);
                    out.writeShort(name);
                }
            }
        }));
    }
}
