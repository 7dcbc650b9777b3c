/* Stand-in for LWJGL 2's org.lwjgl.input.Mouse: only the members the mod and the stand-ins call. */
package org.lwjgl.input;

import java.util.ArrayDeque;
import java.util.Deque;

/** Mouse events queued by the launcher, in window pixels with y counting up from the bottom. */
public final class Mouse {
    private static final Deque<int[]> EVENTS = new ArrayDeque<int[]>();
    private static final boolean[] DOWN = new boolean[16];
    private static int[] event = { -1, 0, 0, 0, 0 };
    private static int x, y;
    private static int wheel;

    private Mouse() {
    }

    /**
     * This needs no create(); LWJGL throws IllegalStateException until the mouse is created.
     */
    public static boolean next() {
        if (EVENTS.isEmpty()) {
            return false;
        }
        event = EVENTS.poll();
        return true;
    }

    public static int getEventButton() {
        return event[0];
    }

    public static boolean getEventButtonState() {
        return event[1] != 0;
    }

    public static int getEventX() {
        return event[2];
    }

    public static int getEventY() {
        return event[3];
    }

    public static int getEventDWheel() {
        return event[4];
    }

    public static int getX() {
        return x;
    }

    public static int getY() {
        return y;
    }

    /** The wheel movement since the last call. */
    public static int getDWheel() {
        final int moved = wheel;
        wheel = 0;
        return moved;
    }

    public static boolean isButtonDown(int button) {
        return button >= 0 && button < DOWN.length && DOWN[button];
    }

    // stand-in only: queues an event (button -1 for a move or the wheel) and moves the pointer there.
    public static void addEvent(int button, boolean state, int x, int y, int dwheel) {
        EVENTS.add(new int[] { button, state ? 1 : 0, x, y, dwheel });
        Mouse.x = x;
        Mouse.y = y;
        wheel += dwheel;
        if (button >= 0 && button < DOWN.length) {
            DOWN[button] = state;
        }
    }
}
