/* Stand-in for LWJGL 2's org.lwjgl.input.Keyboard: only the members the mod and the stand-ins call. */
package org.lwjgl.input;

import java.util.ArrayDeque;
import java.util.Deque;

/** Key events queued by the launcher; key codes keep LWJGL 2's values. */
public final class Keyboard {
    public static final int KEY_NONE = 0;
    public static final int KEY_ESCAPE = 1;
    public static final int KEY_MINUS = 12;
    public static final int KEY_EQUALS = 13;
    public static final int KEY_BACK = 14;
    public static final int KEY_W = 17;
    public static final int KEY_RETURN = 28;
    public static final int KEY_A = 30;
    public static final int KEY_S = 31;
    public static final int KEY_D = 32;
    public static final int KEY_H = 35;
    public static final int KEY_SPACE = 57;
    public static final int KEY_SUBTRACT = 74;
    public static final int KEY_ADD = 78;
    public static final int KEY_NUMPADENTER = 156;
    public static final int KEY_HOME = 199;
    public static final int KEY_UP = 200;
    public static final int KEY_LEFT = 203;
    public static final int KEY_RIGHT = 205;
    public static final int KEY_END = 207;
    public static final int KEY_DOWN = 208;
    public static final int KEY_DELETE = 211;

    private static final Deque<Object[]> EVENTS = new ArrayDeque<Object[]>();
    private static final boolean[] DOWN = new boolean[256];
    private static Object[] event = { KEY_NONE, '\0', false, false };
    private static boolean repeatEvents;

    private Keyboard() {
    }

    /**
     * This needs no create(); LWJGL throws IllegalStateException until the keyboard is created.
     */
    public static boolean next() {
        if (EVENTS.isEmpty()) {
            return false;
        }
        event = EVENTS.poll();
        return true;
    }

    public static int getEventKey() {
        return (Integer) event[0];
    }

    public static char getEventCharacter() {
        return (Character) event[1];
    }

    public static boolean getEventKeyState() {
        return (Boolean) event[2];
    }

    /** A key-down event for a key that was already down. */
    public static boolean isRepeatEvent() {
        return (Boolean) event[3];
    }

    public static boolean isKeyDown(int key) {
        // A key outside the table gives false here; LWJGL's buffer read throws.
        return key >= 0 && key < DOWN.length && DOWN[key];
    }

    public static void enableRepeatEvents(boolean enable) {
        repeatEvents = enable;
    }

    // stand-in only: queues a key event and records the key as down or up; a repeat is dropped
    // while repeat events are off.
    public static void addEvent(int key, char character, boolean state) {
        final boolean known = key >= 0 && key < DOWN.length;
        final boolean repeat = state && known && DOWN[key];
        if (!repeat || repeatEvents) {
            EVENTS.add(new Object[] { key, character, state, repeat });
        }
        if (known) {
            DOWN[key] = state;
        }
    }
}
