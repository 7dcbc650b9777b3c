/*
 * Checks WarMath's helpers by their outputs. hours lists each hour from start to end inclusive,
 * wrapping at midnight and bringing values outside 0 to 23 back into range. window labels the
 * start and start plus length, clock shows seconds as minutes and seconds, and fill scales a value
 * over a maximum to a width.
 */
package com.palmergames.townymap;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class WarMathTest {
    @Test
    void hoursWrapPastMidnight() {
        assertEquals(List.of(22, 23, 0, 1, 2), WarMath.hours(22, 2));
        assertEquals(List.of(5), WarMath.hours(5, 5));
        assertEquals(List.of(23, 0, 1), WarMath.hours(-1, 25));
        // A start after the end gives the full day: 24 hours from 3 around to 2.
        List<Integer> day = WarMath.hours(3, 2);
        assertEquals(24, day.size());
        assertEquals(3, day.get(0));
        assertEquals(2, day.get(23));
    }

    @Test
    void windowLabels() {
        assertEquals("15:00-19:00", WarMath.window(15, 4));
        assertEquals("22:00-01:00", WarMath.window(22, 3));
        assertEquals("23:00", WarMath.window(-1, 0));
        assertEquals("01:00-01:00", WarMath.window(25, 24));
    }

    @Test
    void clockShowsMinutesAndSeconds() {
        assertEquals("2:05", WarMath.clock(125));
        assertEquals("62:05", WarMath.clock(3725));
        assertEquals("0:00", WarMath.clock(-5));
    }

    @Test
    void barFill() {
        assertEquals(50, WarMath.fill(100, 500, 1000));
        assertEquals(1, WarMath.fill(100, 1, 1000));
        assertEquals(100, WarMath.fill(100, 1000, 1000));
        // A zero maximum gives a full bar rather than dividing by zero.
        assertEquals(100, WarMath.fill(100, 5, 0));
        assertEquals(0, WarMath.fill(100, 0, 1000));
        assertEquals(0, WarMath.fill(0, 5, 10));
        // Values past the int range still scale: 200 * 3e9 / 4e9 = 150.
        assertEquals(150, WarMath.fill(200, 3_000_000_000L, 4_000_000_000L));
    }
}
