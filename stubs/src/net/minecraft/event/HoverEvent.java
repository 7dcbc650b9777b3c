/* Stand-in for Minecraft 1.7.10's net.minecraft.event.HoverEvent: only the members the mod and the stand-ins call. */
package net.minecraft.event;

import net.minecraft.util.IChatComponent;

public class HoverEvent {
    private final Action action;
    private final IChatComponent value;

    public HoverEvent(Action action, IChatComponent value) {
        this.action = action;
        this.value = value;
    }

    public Action func_150701_a() {
        return action;
    }

    public IChatComponent func_150702_b() {
        return value;
    }

    public enum Action {
        /**
         * The game also has SHOW_ACHIEVEMENT and SHOW_ITEM.
         */
        SHOW_TEXT
    }
}
