package com.palmergames.townymap.api;

import com.palmergames.townymap.MenuClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Register a {@link MenuTab} to add a tab to the menu.
 */
public final class TownyMenu {

    public static final String MODID = "townymap";

    /** Tab ids TownyMap already uses. */
    private static final List<String> RESERVED =
            List.of("town", "nation", "economy", "map", "centralbank", "trade");
    private static final List<MenuTab> TABS = new ArrayList<>();

    private TownyMenu() {
    }

    /**
     * @param tab The id must be {@code [a-z0-9_-]{1,32}}.
     * @throws IllegalArgumentException if the id is invalid, is being used by another tab
     * or is {@link #RESERVED} by TownyMap.
     */
    public static synchronized void register(MenuTab tab) {
        // The id is read once here; a tab whose id changes later may not be found by tab().
        String id = tab.id();
        if (id == null || !id.matches("[a-z0-9_-]{1,32}"))
            throw new IllegalArgumentException(
                    "The id of a menu tab must be 1 to 32 lower case letters, digits, '_' or '-': " + id);
        
        // The check and the add happen under the same class lock, so two threads cannot register
        // the same id.
        if (RESERVED.contains(id) || tab(id) != null)
            throw new IllegalArgumentException("The menu already has a tab " + id);

        TABS.add(tab);
    }

    /** @return The tabs in the order they were registered. */
    public static synchronized List<MenuTab> tabs() {
        // A copy, so callers can iterate while other threads register tabs.
        return Collections.unmodifiableList(new ArrayList<>(TABS));
    }

    public static synchronized MenuTab tab(String id) {
        if (id == null)
            return null;

        // Stored ids are always lower case, so "Trade" finds "trade"; reserved ids are never in
        // TABS, so they return null here.
        final String wanted = id.toLowerCase(Locale.ROOT);
        for (MenuTab tab : TABS)
            if (tab.id().equals(wanted))
                return tab;

        return null;
    }

    /**
     * Opens the menu on a tab.
     *
     * @param tab The id of the tab; null is treated as an empty id.
     */
    public static boolean open(String tab) {
        // The id is passed as given, without the lower casing tab() applies.
        return MenuClient.openTab(tab == null ? "" : tab);
    }
}
