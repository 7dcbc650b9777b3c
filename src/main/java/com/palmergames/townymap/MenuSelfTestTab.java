package com.palmergames.townymap;

import com.palmergames.townymap.api.MenuSection;
import com.palmergames.townymap.api.MenuTab;
import com.palmergames.townymap.api.MenuView;

import java.util.Arrays;
import java.util.List;

/**
 * The mod tab the self test registers to check the tab API: sections with a badge, a done count
 * and waiting items, and a box that shows a tooltip.
 */
final class MenuSelfTestTab implements MenuTab {

    /** The tab is shown only while this is true. */
    static boolean visible;
    /** The centre of the box, in the menu's units, as of the last frame drawn. */
    static int boxX, boxY;

    private static final List<MenuSection> SECTIONS = Arrays.asList(
            new MenuSection("first", "First", Icons.NOTE, "3", false, 0),
            new MenuSection("second", "Second", Icons.CHECK, "2/2", true, 0),
            new MenuSection("third", "Third", Icons.CLOCK, null, false, 1));

    private String section = "first";

    @Override
    public String id() {
        return "selftest";
    }

    @Override
    public String label() {
        return "Self test";
    }

    @Override
    public String shortLabel() {
        return "Test";
    }

    @Override
    public String[] icon() {
        return Icons.GEAR;
    }

    @Override
    public boolean shown() {
        return visible;
    }

    @Override
    public List<MenuSection> sections() {
        return SECTIONS;
    }

    @Override
    public String section() {
        return section;
    }

    @Override
    public void select(final String section) {
        this.section = section;
    }

    @Override
    public void draw(final MenuView view) {
        final int x = view.x() + 12;
        final int y = view.y() + 12;
        // At most 200 wide, with a margin of 12 each side. A view 24 or less wide gives a width of
        // 0 or less, and then the mouse is never over the box.
        final int w = Math.min(200, view.width() - 24);
        final int h = 48;
        // Kept for the self test to aim the mouse at. A view at (10, 20), 300 wide, puts the box
        // at (22, 32), 200 by 48, with its centre at (122, 56).
        boxX = x + w / 2;
        boxY = y + h / 2;

        // While a dialog covers the tab, the mouse reads -1. That is left of the box whenever the
        // area starts at 0 or more, so there is no highlight and no tooltip.
        final boolean over = view.mouseX() >= x && view.mouseX() < x + w
                && view.mouseY() >= y && view.mouseY() < y + h;
        Ui.card(x, y, w, h, "Self test tab");
        Ui.bordered(x + 8, y + 24, w - 16, 16, over ? Theme.ACCENT_SOFT : Theme.RAISED,
                over ? Theme.ACCENT : Theme.BORDER);
        Ui.text(Ui.ellipsize("Section: " + section, w - 24), x + 12, y + 28, over ? Theme.INK : Theme.SOFT);
        if (over) {
            view.tooltip(Arrays.asList("Self test tooltip", "Section: " + section));
        }
    }
}
