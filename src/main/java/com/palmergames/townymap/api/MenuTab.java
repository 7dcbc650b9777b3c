package com.palmergames.townymap.api;

import java.util.List;

/**
 * A tab of the menu.
 */
public interface MenuTab {

    /**
     * Must match [a-z0-9_-]{1,32} and must not clash with a used or reserved id, or
     * TownyMenu.register throws.
     */
    String id();

    String label();

    /** A shorter name for the tab. Null to use {@link #label}. */
    default String shortLabel() {
        return null;
    }

    /**
     * The array returned is used as it stands.
     */
    String[] icon();

    boolean shown();

    /** The sections of the side list. */
    List<MenuSection> sections();

    /** The id of the current section. */
    String section();

    /** Called when a section of the side list is picked. */
    void select(String section);

    /**
     * Called to paint the tab; mouse and key handlers report through their return value whether
     * TownyMap should still handle the input itself.
     */
    void draw(MenuView view);

    /** @return true if the press was handled. */
    default boolean mousePressed(int x, int y, int button) {
        return false;
    }

    default void mouseDragged(int x, int y, int button) {
    }

    default void mouseReleased(int x, int y, int button) {
    }

    /**
     * @return true if the wheel was handled.
     */
    default boolean mouseWheel(int x, int y, int rows) {
        return false;
    }

    /**
     * @return true if {@code key} was handled.
     */
    default boolean keyPressed(char character, int key) {
        return false;
    }

    default void opened() {
    }

    default void closed() {
    }
}
