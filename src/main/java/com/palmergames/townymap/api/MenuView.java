package com.palmergames.townymap.api;

import java.util.List;

/**
 * The area a {@link MenuTab} paints into, in the menu's own units.
 */
public interface MenuView {

    /** The left edge of the area. */
    int x();

    /** The top edge of the area. */
    int y();

    /** The width of the area. */
    int width();

    /** The height of the area. */
    int height();

    /** The mouse's x, or -1 while a dialog covers the tab. */
    int mouseX();

    /** The mouse's y, or -1 while a dialog covers the tab. */
    int mouseY();

    /** How far the game is between the last tick and the next one, from 0 to 1. */
    float partialTicks();

    /** Window pixels per menu unit, for GL calls such as glScissor. */
    int scale();

    /** Shows these lines as a tooltip after the tab is painted; null shows none. */
    void tooltip(List<String> lines);
}
