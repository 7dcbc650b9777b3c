/*
 * Tests tabs registered through TownyMenu. A registered tab opens, draws into its view and shows a
 * tooltip only while the mouse is over its box. Ids are checked on register and looked up ignoring
 * case, and a tab whose draw throws shows a failure message and is not drawn again. Icons.draw
 * must light exactly the # cells of each row. Registrations outlive each test, so every BoxTab
 * made is kept in a list and hidden once all tests have run.
 */
package com.palmergames.townymap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.palmergames.townymap.api.MenuSection;
import com.palmergames.townymap.api.MenuTab;
import com.palmergames.townymap.api.MenuView;
import com.palmergames.townymap.api.TownyMenu;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.opengl.GL11;

class ModTabTest {
    /** TownyMenu's tabs live as long as the JVM: these are hidden after the tests, so later menus leave them out. */
    private static final List<BoxTab> made = new ArrayList<>();

    /** A tab with a 60x20 box 10 units inside its view, with a tooltip while the mouse is over the box. */
    private static final class BoxTab implements MenuTab {
        final String id;
        final boolean fails;
        boolean shown = true;
        /**
         * draws counts draw calls; boxX and boxY hold where the last draw put the box, for the
         * mouse test.
         */
        int draws, boxX, boxY;

        BoxTab(String id, boolean fails) {
            this.id = id;
            this.fails = fails;
            made.add(this);
        }

        @Override public String id() { return id; }
        @Override public String label() { return "Box " + id; }
        @Override public String[] icon() { return Icons.GRID; }
        @Override public boolean shown() { return shown; }
        @Override public List<MenuSection> sections() { return List.of(); }
        @Override public String section() { return ""; }
        @Override public void select(String section) { }

        @Override
        public void draw(MenuView view) {
            draws++;
            // Counted before throwing, so the count shows whether the menu calls a failed tab
            // again.
            if (fails)
                throw new IllegalStateException("broken tab");
            boxX = view.x() + 10;
            boxY = view.y() + 10;
            Ui.rect(boxX, boxY, boxX + 60, boxY + 20, 0xFF336699);
            Ui.text("Box body", boxX + 4, boxY + 6, 0xFFFFFFFF);
            // Tooltip only inside the 60x20 box, with its right and bottom edges excluded.
            if (view.mouseX() >= boxX && view.mouseX() < boxX + 60
                    && view.mouseY() >= boxY && view.mouseY() < boxY + 20)
                view.tooltip(List.of("Box tooltip"));
        }
    }

    @AfterAll
    static void hideTabs() {
        for (BoxTab tab : made)
            tab.shown = false;
    }

    @Test
    void openedTabIsDrawnWithItsTooltip() throws Exception {
        TestGame.start();
        BoxTab tab = new BoxTab("boxtab", false);
        TownyMenu.register(tab);
        // With the mouse at 2,2, outside the box, the first frame shows no tooltip.
        TestGame.game.run("move 2 2");
        TownyMenu.open("boxtab");
        TestGame.game.settle();
        TestGame.frame();
        assertTrue(TestGame.shown("Box body"));
        assertFalse(TestGame.shown("Box tooltip"));

        // 50,15 into the box, still inside its 60x20 bounds.
        TestGame.game.run("move " + (tab.boxX + 50) + " " + (tab.boxY + 15));
        TestGame.frame();
        assertTrue(TestGame.shown("Box tooltip"));
    }

    @Test
    void registerChecksIdsAndTabFindsAnyCase() {
        BoxTab tab = new BoxTab("case-tab_2", false);
        TownyMenu.register(tab);
        // Lookup ignores case but must match the whole id, and null finds nothing.
        assertSame(tab, TownyMenu.tab("CASE-Tab_2"));
        assertNull(TownyMenu.tab("case-tab"));
        assertNull(TownyMenu.tab(null));
        // Each must be rejected: null, empty, upper case, a space, 33 characters, the ids town and
        // trade, and a second copy of the id just registered.
        for (String bad : new String[] { null, "", "Upper", "a b", "x".repeat(33), "town", "trade", "case-tab_2" })
            assertThrows(IllegalArgumentException.class, () -> TownyMenu.register(new BoxTab(bad, false)), bad);
        // The rejected registers added nothing, so the id appears exactly once.
        assertEquals(1, TownyMenu.tabs().stream().filter(t -> "case-tab_2".equals(t.id())).count());
    }

    @Test
    void failedDrawShowsTheFailureAndIsNotCalledAgain() throws Exception {
        TestGame.start();
        BoxTab tab = new BoxTab("failtab", true);
        TownyMenu.register(tab);
        TestGame.openMenu("failtab");
        TestGame.frame();
        // Two frames but one draw call: the failed tab is skipped after its first failure.
        TestGame.frame();
        assertTrue(TestGame.shown(Ui.tr("townymenu.tab.failed")));
        assertEquals(1, tab.draws);
    }

    @Test
    void iconsDrawWhatTheirRowsHold() throws Exception {
        TestGame.start();
        BufferedImage display = TestGame.mc().func_147110_a().image;
        TestGame.mc().func_147110_a().func_147614_f();
        GL11.resetForFrame(1);
        // A # lights a pixel, '.' and the rest of a short row stay dark, and null and empty rows
        // draw nothing; each row is one pixel high.
        Icons.draw(new String[] { "#.#", null, "##########", "" }, 10, 10, 0xFFFFFFFF);
        assertEquals("#.#.......|..........|##########|..........", pixels(display, 10, 10, 10, 4));
    }

    private static String pixels(BufferedImage image, int x, int y, int w, int h) {
        StringBuilder rows = new StringBuilder();
        for (int row = 0; row < h; row++) {
            if (row > 0)
                rows.append('|');
            for (int column = 0; column < w; column++)
                rows.append((image.getRGB(x + column, y + row) & 0xFFFFFF) == 0xFFFFFF ? '#' : '.');
        }
        return rows.toString();
    }
}
