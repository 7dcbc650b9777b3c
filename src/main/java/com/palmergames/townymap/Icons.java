package com.palmergames.townymap;

/**
 * The menu's line icons: 9 rows of 9 pixels, '#' for a pixel drawn and '.' for one left out.
 */
final class Icons {

    /** A house. */
    static final String[] HOME = {
        "....#....",
        "...#.#...",
        "..#...#..",
        ".#.....#.",
        "#########",
        ".#.....#.",
        ".#.###.#.",
        ".#.#.#.#.",
        ".###.###."
    };

    /** A flag on a pole. */
    static final String[] FLAG = {
        "#........",
        "########.",
        "#......#.",
        "#......#.",
        "#......#.",
        "########.",
        "#........",
        "#........",
        "#........"
    };

    /** A coin with an S. */
    static final String[] COIN = {
        "..#####..",
        ".#.....#.",
        "#..###..#",
        "#..#....#",
        "#..###..#",
        "#....#..#",
        "#..###..#",
        ".#.....#.",
        "..#####.."
    };

    /** A grid of four cells. */
    static final String[] GRID = {
        "#########",
        "#...#...#",
        "#...#...#",
        "#...#...#",
        "#########",
        "#...#...#",
        "#...#...#",
        "#...#...#",
        "#########"
    };

    /** A head and shoulders. */
    static final String[] PERSON = {
        "...###...",
        "..#...#..",
        "..#...#..",
        "...###...",
        ".........",
        "..#####..",
        ".#.....#.",
        "#.......#",
        "#########"
    };

    /** A toothed wheel. */
    static final String[] GEAR = {
        "....#....",
        ".#.###.#.",
        "..##.##..",
        ".##...##.",
        "###...###",
        ".##...##.",
        "..##.##..",
        ".#.###.#.",
        "....#...."
    };

    /** A tower with battlements. */
    static final String[] TOWER = {
        ".#.#.#.#.",
        ".#######.",
        "..#...#..",
        "..#...#..",
        "..#.#.#..",
        "..#.#.#..",
        "..#...#..",
        "..#...#..",
        ".#######."
    };

    /** A shield. */
    static final String[] SHIELD = {
        "#########",
        "#.......#",
        "#.......#",
        "#.......#",
        "#.......#",
        ".#.....#.",
        "..#...#..",
        "...#.#...",
        "....#...."
    };

    /** A two crossed swords. */
    static final String[] SWORDS = {
        "#.......#",
        ".#.....#.",
        "..#...#..",
        "...#.#...",
        "....#....",
        "...#.#...",
        ".###.###.",
        "..#...#..",
        ".#.....#."
    };

    /** A nucleus with two orbits. */
    static final String[] ATOM = {
        "...###...",
        "..#...#..",
        ".#######.",
        "#.#...#.#",
        "#.#.#.#.#",
        "#.#...#.#",
        ".#######.",
        "..#...#..",
        "...###..."
    };

    /** A rocket with fins. */
    static final String[] ROCKET = {
        "....#....",
        "...#.#...",
        "...#.#...",
        "...#.#...",
        "..#...#..",
        ".##...##.",
        "#.#...#.#",
        "#.#####.#",
        "...#.#..."
    };

    /** A shopping bag with handle. */
    static final String[] BAG = {
        "...###...",
        "..#...#..",
        ".#######.",
        ".#.....#.",
        ".#.....#.",
        ".#.....#.",
        ".#.....#.",
        ".#.....#.",
        ".#######."
    };

    /** A page with a folded corner and lines. */
    static final String[] NOTE = {
        ".#####...",
        ".#...##..",
        ".#.....#.",
        ".#.###.#.",
        ".#.....#.",
        ".#.###.#.",
        ".#.....#.",
        ".#.###.#.",
        ".#######."
    };

    /** A chest with a lid and a lock. */
    static final String[] CHEST = {
        ".#######.",
        "#.......#",
        "#.......#",
        "#########",
        "#...#...#",
        "#..#.#..#",
        "#...#...#",
        "#.......#",
        "#########"
    };

    /** A building with a pediment and columns. */
    static final String[] BANK = {
        "....#....",
        "..##.##..",
        "##.....##",
        "#########",
        ".#.#.#.#.",
        ".#.#.#.#.",
        ".#.#.#.#.",
        "#########",
        "#########"
    };

    /** A shopping cart. */
    static final String[] CART = {
        "##.......",
        ".#.......",
        ".########",
        ".#......#",
        ".#.....#.",
        ".#######.",
        ".#.......",
        ".########",
        "..#....#."
    };

    /** A percent sign. */
    static final String[] PERCENT = {
        "##......#",
        "##.....#.",
        "......#..",
        ".....#...",
        "....#....",
        "...#.....",
        "..#......",
        ".#.....##",
        "#......##"
    };

    /** A clock face with hands. */
    static final String[] CLOCK = {
        "..#####..",
        ".#.....#.",
        "#...#...#",
        "#...#...#",
        "#...###.#",
        "#.......#",
        "#.......#",
        ".#.....#.",
        "..#####.."
    };

    /** A map pin. */
    static final String[] PIN = {
        "..#####..",
        ".#.....#.",
        "#...#...#",
        "#..#.#..#",
        "#...#...#",
        ".#.....#.",
        "..#...#..",
        "...#.#...",
        "....#...."
    };

    /** A exclamation mark in a circle. */
    static final String[] BANG = {
        "..#####..",
        ".#.....#.",
        "#...#...#",
        "#...#...#",
        "#...#...#",
        "#.......#",
        "#...#...#",
        ".#.....#.",
        "..#####.."
    };

    /** A tick. */
    static final String[] CHECK = {
        ".........",
        "........#",
        ".......##",
        "......##.",
        "##...##..",
        ".##.##...",
        "..###....",
        "...#.....",
        "........."
    };

    /**
     * Holds only the icon tables and draw, so it is never instantiated.
     */
    private Icons() {
    }

    /**
     * Fills each '#' of the icon with one pixel of the colour, (x, y) being the top left corner.
     * The rows are read as they stand on every call; a row of another length draws what it holds
     * and a null row draws nothing.
     */
    static void draw(final String[] icon, final int x, final int y, final int argb) {
        // The row index is the y offset and the column index the x offset, so a 9 by 9 icon covers
        // (x, y) to (x + 8, y + 8).
        for (int row = 0; row < icon.length; row++) {
            final String line = icon[row];
            // A null row is skipped but still takes its row, so the rows below it stay in place.
            if (line == null) {
                continue;
            }
            // A row longer than nine draws past the ninth column; a shorter one leaves the rest of
            // its row empty.
            for (int column = 0; column < line.length(); column++) {
                // Only '#' draws; '.' and any other character leave the pixel as it is.
                if (line.charAt(column) == '#') {
                    // One call per pixel, with corners one apart: column 3 of row 2 fills (x + 3,
                    // y + 2) to (x + 4, y + 3). GRID's 45 '#' make 45 calls.
                    Ui.rect(x + column, y + row, x + column + 1, y + row + 1, argb);
                }
            }
        }
    }
}
