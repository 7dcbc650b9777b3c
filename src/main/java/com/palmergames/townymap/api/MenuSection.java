package com.palmergames.townymap.api;

/** A section of a {@link MenuTab}'s side list. */
public final class MenuSection {

    public final String id;
    public final String label;
    public final String[] icon;
    /** The badge next to the label, or null. */
    public final String count;
    public final boolean done;
    public final int waiting;

    /**
     * Leaves the badge null, the section not done and waiting at zero.
     */
    public MenuSection(String id, String label, String[] icon) {
        this(id, label, icon, null, false, 0);
    }

    public MenuSection(String id, String label, String[] icon,
                String count, boolean done, int waiting) {
        this.id = id;
        this.label = label;
        // The array is kept as given, not copied, so changes by the caller show through.
        this.icon = icon;
        this.count = count;
        this.done = done;
        this.waiting = waiting;
    }
}
