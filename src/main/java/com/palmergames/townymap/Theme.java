/*
 * Packed ARGB colors, alpha in the top byte, that Ui passes to its fill, border and text calls;
 * the private constructor keeps the class from being instantiated.
 */
package com.palmergames.townymap;

/** The shared ARGB palette: dark surfaces with one orange accent. */
final class Theme {
    private Theme() {
    }

    // Surfaces and borders.
    static final int WINDOW = 0xFF15181D;
    static final int BAR = 0xFF101317;
    static final int WINDOW_BORDER = 0xFF33373D;
    static final int DIVIDER = 0xFF2A2D31;
    static final int ROW_DIVIDER = 0xFF24272C;
    static final int CARD = 0xFF1E2126;
    static final int CARD_BORDER = 0xFF2A2D31;
    static final int RAISED = 0xFF272A30;
    static final int RAISED_HOVER = 0xFF2F3238;
    static final int BORDER = 0xFF33373D;
    static final int BORDER_HOVER = 0xFF3B3F46;
    static final int TRACK = 0xFF2F3237;
    /**
     * Alpha 0xD2 leaves this partly translucent, so a full-screen fill darkens what lies behind it
     * rather than hiding it.
     */
    static final int SCREEN_DIM = 0xD2080A0D;
    static final int CARD_BAND = 0xFF1A1D22;
    static final int ROW_HOVER = 0xFF23262B;

    // Text.
    static final int INK = 0xFFFFFFFF;
    static final int SOFT = 0xFFB4B9C1;
    static final int MUTED = 0xFF8B9099;
    static final int DISABLED = 0xFF6F747D;

    // Accent.
    static final int ACCENT = 0xFFFF8A1F;
    static final int ACCENT_HOVER = 0xFFFF9A3D;
    static final int ACCENT_FILL = 0xFFBD5901;
    static final int ACCENT_FILL_HOVER = 0xFFD06508;
    /**
     * Same RGB as ACCENT at lower alpha: 0x21 gives a faint tint for chip fills, 0x73 a stronger
     * line for their borders.
     */
    static final int ACCENT_SOFT = 0x21FF8A1F;
    static final int ACCENT_LINE = 0x73FF8A1F;

    // Status.
    static final int OK = 0xFF4ED36A;
    static final int ERROR = 0xFFFF4E4E;
    static final int ERROR_INK = 0xFFFF8A8A;
    /**
     * The error pair follows the same scheme and is used by danger buttons and chips.
     */
    static final int ERROR_SOFT = 0x1AFF4E4E;
    static final int ERROR_LINE = 0x73FF4E4E;

    static final int OFFLINE = 0xFF5B6068;
}
