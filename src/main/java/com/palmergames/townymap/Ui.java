package com.palmergames.townymap;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.audio.PositionedSoundRecord;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.Gui;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.StatCollector;

import org.lwjgl.opengl.GL11;

/** Immediate-mode drawing primitives and widgets shared by every screen. */
final class Ui {
    static final int TOGGLE_WIDTH = 26;
    static final int TOGGLE_HEIGHT = 12;

    /**
     * A clickable rectangle recorded for the current frame only. Bounds are half-open, matching
     * hover().
     */
    private static final class Hit {
        final int x, y, w, h;
        final Runnable action;

        Hit(int x, int y, int w, int h, Runnable action) {
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
            this.action = action;
        }
    }

    /** Buttons register themselves here during draw; click() runs the match. */
    private final List<Hit> hits = new ArrayList<>();
    int mouseX;
    int mouseY;
    private boolean disabled;

    /** Starts a frame: clears the hit areas and stores the mouse position. */
    void begin(int mouseX, int mouseY) {
        // Call this before drawing any widget each frame. Otherwise last frame's areas still fire,
        // and disabled or cut carry over.
        hits.clear();
        this.mouseX = mouseX;
        this.mouseY = mouseY;
        disabled = false;
        cut = null;
    }

    /** Disabled widgets still draw but hover and click as a no-op. */
    void setDisabled(boolean value) {
        disabled = value;
    }

    /** Drops everything behind an open modal so it cannot be clicked. */
    void modal() {
        // Call after drawing what sits behind the modal and before the modal's widgets. Areas
        // added afterwards survive.
        hits.clear();
    }

    boolean hover(int x, int y, int w, int h) {
        return !disabled && mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
    }

    void area(int x, int y, int w, int h, Runnable action) {
        // Nothing is registered, so a click here falls through to an earlier area underneath.
        if (disabled || action == null) {
            return;
        }
        hits.add(new Hit(x, y, w, h, action));
    }

    boolean click(int mouseX, int mouseY) {
        // Later hits paint on top, so they win ties.
        for (int i = hits.size() - 1; i >= 0; i--) {
            Hit hit = hits.get(i);
            if (mouseX >= hit.x && mouseX < hit.x + hit.w && mouseY >= hit.y && mouseY < hit.y + hit.h) {
                // Only the topmost matching area runs, after the press sound. Returning true tells
                // the caller the click was used.
                Minecraft.func_71410_x().func_147118_V().func_147682_a(
                    PositionedSoundRecord.func_147674_a(
                        new ResourceLocation("gui.button.press"), 1.0f));
                hit.action.run();
                return true;
            }
        }
        return false;
    }

    enum Style {
        PRIMARY, GHOST, DANGER
    }

    /**
     * A button. The style picks only the colors; size, padding and hover
     * are shared by every style.
     */
    void button(int x, int y, int w, int h, String label, Style style, boolean enabled, Runnable action) {
        button(x, y, w, h, label, null, style, enabled, action);
    }

    /** A button with a leading line icon, the label centered as a group. */
    void button(int x, int y, int w, int h, String label, String[] icon, Style style, boolean enabled, Runnable action) {
        boolean over = enabled && hover(x, y, w, h);
        int fill;
        int border;
        int ink;
        if (!enabled) {
            fill = Theme.CARD;
            border = Theme.CARD_BORDER;
            ink = Theme.DISABLED;
        } else if (style == Style.PRIMARY) {
            fill = over ? Theme.ACCENT_FILL_HOVER : Theme.ACCENT_FILL;
            border = over ? Theme.ACCENT : Theme.ACCENT_FILL;
            ink = Theme.INK;
        } else if (style == Style.DANGER) {
            fill = over ? 0x33FF4E4E : Theme.ERROR_SOFT;
            border = over ? Theme.ERROR : Theme.ERROR_LINE;
            ink = Theme.ERROR_INK;
        } else {
            fill = over ? Theme.RAISED_HOVER : Theme.RAISED;
            border = over ? Theme.BORDER_HOVER : Theme.BORDER;
            ink = Theme.INK;
        }
        bordered(x, y, w, h, fill, border);
        String shown;
        if (icon != null) {
            // The label budget leaves 12 px of padding plus the 9 px icon. For w = 80, the label
            // may be up to 59 px wide, and the icon, a 4 px gap and the label are centered
            // together.
            shown = ellipsize(label, w - 12 - 9);
            int group = 9 + 4 + width(shown);
            int gx = x + (w - group) / 2;
            // Enabled ghost buttons draw accent icons, everything else ink icons.
            Icons.draw(icon, gx, y + (h - 9) / 2,
                enabled && style == Style.GHOST ? Theme.ACCENT : ink);
            text(shown, gx + 9 + 4, y + (h - 8) / 2, ink);
        } else {
            shown = ellipsize(label, w - 8);
            centered(shown, x + w / 2, y + (h - 8) / 2, ink);
        }
        // hover(), not over, so a disabled button still reports its full label when truncated.
        if (!shown.equals(label) && hover(x, y, w, h)) {
            cut = label;
        }
        if (enabled) {
            area(x, y, w, h, action);
        }
    }

    // The full text of a truncated label under the mouse this frame, or null.
    String cut;

    /** Draws text that must not cross maxWidth and hovers its full value. */
    void fit(String string, int x, int y, int maxWidth, int color) {
        String shown = ellipsize(string, maxWidth);
        text(shown, x, y, color);
        // The hover box is the drawn text, one row above it and 10 tall. The minimum of 1 keeps
        // the box non-empty when nothing is shown.
        if (!shown.equals(string) && hover(x, y - 1, Math.max(1, width(shown)), 10)) {
            cut = string;
        }
    }

    /** Right-aligned variant: x is the right edge. */
    void fitRight(String string, int x, int y, int maxWidth, int color) {
        String shown = ellipsize(string, maxWidth);
        right(shown, x, y, color);
        if (!shown.equals(string) && hover(x - width(shown), y - 1, Math.max(1, width(shown)), 10)) {
            cut = string;
        }
    }

    /** Centered variant: x is the center of the text. */
    void fitCentered(String string, int x, int y, int maxWidth, int color) {
        String shown = ellipsize(string, maxWidth);
        centered(shown, x, y, color);
        if (!shown.equals(string) && hover(x - width(shown) / 2, y - 1, Math.max(1, width(shown)), 10)) {
            cut = string;
        }
    }

    /** The first of texts that fits maxWidth, else the last (shortest). */
    static String first(int maxWidth, String... texts) {
        for (String string : texts) {
            if (width(string) <= maxWidth) {
                return string;
            }
        }
        // texts must hold at least one entry, or this index is -1 and throws.
        return texts[texts.length - 1];
    }

    /** The width a PRIMARY/GHOST button with this label wants. */
    static int buttonWidth(String label) {
        // 18 px of padding. button() clamps labels to w - 8, so this width never truncates.
        return width(label) + 18;
    }

    interface IntAction {
        void run(int index);
    }

    /**
     * A segmented control: one bordered strip, flush cells, the chosen one
     * filled orange. Disabled cells draw dimmed and cannot be chosen.
     */
    void segmented(int x, int y, int w, int h, String[] labels, int chosen, boolean[] enabled, IntAction action) {
        bordered(x, y, w, h, Theme.CARD, Theme.BORDER);
        int[] cells = new int[labels.length];
        // labels must be non-empty, or the divisions below throw. A null enabled means all cells
        // are enabled; a chosen out of range highlights none.
        int inner = w - 2;  // minus the two borders
        int needed = 0;
        int widest = 0;
        for (int i = 0; i < labels.length; i++) {
            cells[i] = width(labels[i]) + 8;
            needed += cells[i];
            widest = Math.max(widest, cells[i]);
        }
        // Size cells to their labels when one label is wider than an even
        // share and all labels still fit; otherwise split the strip evenly.
        boolean sized = widest > inner / labels.length && needed <= inner;
        for (int i = 0; i < labels.length; i++) {
            cells[i] = sized ? cells[i] + (inner - needed) / labels.length
                : inner / labels.length;
        }
        int cx = x + 1;
        for (int i = 0; i < labels.length; i++) {
            // The last cell takes whatever is left, so the strip ends flush with its border. In
            // the example it gets 28, absorbing the 2 px lost to integer division.
            int cw = i == labels.length - 1 ? (x + w - 1 - cx) : cells[i];
            boolean on = i == chosen;
            boolean allowed = enabled == null || enabled[i];
            boolean over = allowed && !on && hover(cx, y + 1, cw, h - 2);
            if (on) {
                rect(cx, y + 1, cx + cw, y + h - 1, Theme.ACCENT_FILL);
            } else if (over) {
                rect(cx, y + 1, cx + cw, y + h - 1, Theme.RAISED);
            }
            // Clamp long labels (a translation may be wider than the cell).
            centered(ellipsize(labels[i], cw - 6), cx + cw / 2, y + (h - 8) / 2,
                on ? Theme.INK
                    : allowed
                    ? over ? Theme.INK : Theme.SOFT
                    : Theme.DISABLED);
            if (allowed && !on) {
                // A copy for the lambda, which cannot capture the changing i.
                int index = i;
                area(cx, y + 1, cw, h - 2, () -> action.run(index));
            }
            cx += cw;
        }
    }

    /** A toggle switch, 26x12: a knob that slides between two ends. */
    void toggle(int x, int y, boolean on, boolean enabled, boolean rowHover, Runnable action) {
        // The hover box is 2 px larger than the 26x12 track on every side, matching the click area
        // below. rowHover lets a whole settings row light the switch.
        boolean over = enabled && (rowHover || hover(x - 2, y - 2, TOGGLE_WIDTH + 4, TOGGLE_HEIGHT + 4));
        int fill;
        int border;
        int knob;
        int mark;
        if (!enabled) {
            fill = on ? Theme.TRACK : Theme.CARD;
            border = Theme.BORDER;
            knob = on ? Theme.SOFT : Theme.DISABLED;
            mark = Theme.DISABLED;
        } else if (on) {
            fill = over ? Theme.ACCENT_FILL_HOVER : Theme.ACCENT_FILL;
            border = over ? Theme.ACCENT_HOVER : Theme.ACCENT;
            knob = Theme.INK;
            mark = 0xD9FFFFFF;
        } else {
            fill = Theme.BAR;
            border = over ? 0xFF4A4F57 : Theme.BORDER_HOVER;
            knob = over ? Theme.SOFT : Theme.MUTED;
            mark = over ? Theme.SOFT : Theme.MUTED;
        }
        bordered(x, y, TOGGLE_WIDTH, TOGGLE_HEIGHT, fill, border);
        if (on) {
            // An 8x8 knob, 2 px in from the right end when on and from the left end when off.
            rect(x + TOGGLE_WIDTH - 10, y + 2, x + TOGGLE_WIDTH - 2, y + TOGGLE_HEIGHT - 2, knob);
            // A bar on the free side marks "on".
            rect(x + 9, y + 4, x + 10, y + TOGGLE_HEIGHT - 4, mark);
        } else {
            rect(x + 2, y + 2, x + 10, y + TOGGLE_HEIGHT - 2, knob);
            // An empty ring on the free side marks "off".
            outline(x + 15, y + 4, 4, 4, mark);
        }
        if (enabled) {
            area(x - 2, y - 2, TOGGLE_WIDTH + 4, TOGGLE_HEIGHT + 4, action);
        }
    }

    /** A checkbox: an empty box when off, a filled square + check when on. */
    void check(int x, int y, int size, boolean on, boolean enabled, Runnable action) {
        boolean over = enabled && hover(x - 1, y - 1, size + 2, size + 2);
        if (on) {
            rect(x, y, x + size, y + size,
                enabled ? (over ? Theme.ACCENT_FILL_HOVER : Theme.ACCENT_FILL) : Theme.TRACK);
            int ink = enabled ? Theme.INK : Theme.SOFT;
            // The check mark, drawn from the size so it scales with the box.
            int s = size;
            // Proportions follow size. For size 12, the short stroke spans x+3..x+5 and the long
            // one climbs 4 steps from x+6. At sizes below 3 the long stroke is not drawn.
            rect(x + s / 4, y + s / 2, x + s / 4 + 2, y + s * 3 / 4, ink);
            rect(x + s / 4 + 1, y + s * 3 / 4 - 1, x + s / 2 + 1, y + s * 3 / 4 + 1, ink);
            for (int i = 0; i < s / 3; i++) {
                rect(x + s / 2 + i, y + s * 3 / 4 - 2 - i,
                    x + s / 2 + i + 2, y + s * 3 / 4 - i, ink);
            }
        } else {
            bordered(x, y, size, size,
                enabled ? Theme.RAISED : Theme.CARD,
                over ? Theme.BORDER_HOVER : Theme.BORDER);
        }
        if (enabled) {
            area(x - 1, y - 1, size + 2, size + 2, action);
        }
    }

    // ----- chips -----

    /** A small label chip, accent-tinted or plain. */
    static int chip(int x, int y, String label, boolean accent) {
        // 5 px padding on each side. chipWidth and dangerChip must use the same 10, or layouts
        // built from chipWidth misalign.
        int w = width(label) + 10;
        if (accent) {
            bordered(x, y, w, 12, Theme.ACCENT_SOFT, Theme.ACCENT_LINE);
        } else {
            bordered(x, y, w, 12, Theme.RAISED, Theme.BORDER);
        }
        text(label, x + 5, y + 2, accent ? Theme.ACCENT_HOVER : 0xFFC3C7CE);
        return w;
    }

    /** An error-red chip. */
    static int dangerChip(int x, int y, String label) {
        int w = width(label) + 10;
        bordered(x, y, w, 12, Theme.ERROR_SOFT, Theme.ERROR_LINE);
        text(label, x + 5, y + 2, Theme.ERROR_INK);
        return w;
    }

    /** The width a chip with this label wants. */
    static int chipWidth(String label) {
        return width(label) + 10;
    }

    /** A chip with a status dot: green when up, red otherwise. */
    static int statusChip(int x, int y, String label, boolean up) {
        int w = statusChipWidth(label);
        bordered(x, y, w, 12, Theme.RAISED, Theme.BORDER);
        rect(x + 5, y + 4, x + 9, y + 8, up ? Theme.OK : Theme.ERROR);
        text(label, x + 12, y + 2, 0xFFC3C7CE);
        return w;
    }

    static int statusChipWidth(String label) {
        // 5 px padding, a 4 px dot, a 3 px gap, the label, and 5 px padding. This must match the
        // offsets in statusChip.
        return width(label) + 17;
    }

    // ----- card: raised surface with header band -----

    static void card(int x, int y, int w, int h) {
        bordered(x, y, w, h, Theme.CARD, Theme.CARD_BORDER);
    }

    /** Card with a header band and title; content starts at header bottom. */
    static void card(int x, int y, int w, int h, String title) {
        card(x, y, w, h);
        // Inset one pixel so the band stays inside the card's border.
        rect(x + 1, y + 1, x + w - 1, y + 17, Theme.CARD_BAND);
        // A divider under the band. Content below it starts at y + 18.
        rect(x + 1, y + 17, x + w - 1, y + 18, Theme.CARD_BORDER);
        text(ellipsize(title, w - 16), x + 8, titleY(y), Theme.INK);
    }

    /** Y of the band's title; callers drawing extra band ink share it. */
    static int titleY(int y) {
        return y + 5;
    }

    /**
     * A soft drop shadow around a floating panel: six stacked translucent
     * rings that darken toward the panel.
     */
    static void shadow(int x, int y, int w, int h) {
        // Offset downward: the panel reads as lifted off the page.
        for (int i = 1; i <= 6; i++) {
            // Each ring is a full rectangle at alpha 0x18, and smaller rings overlap larger ones.
            // Near the panel up to six layers stack, so it darkens toward the panel. The panel
            // must be drawn after this, because the rings cover its area too.
            rect(x - i, y - i + 4, x + w + i, y + h + i + 2, 0x18000000);
        }
    }

    /** A two-pixel scroll rail with a thumb sized to the visible fraction. */
    static void scrollbar(int x, int y, int h, int first, int visible, int total) {
        if (total <= visible || h <= 0) {
            return;
        }
        rect(x, y, x + 2, y + h, Theme.CARD_BORDER);
        // The thumb is at least 8 px. Example: h 100, visible 10, total 40 gives a 25 px thumb.
        // first runs from 0 to 30, and at 30 the thumb's top is y + 75, flush with the bottom.
        int thumb = Math.max(8, h * visible / total);
        int top = y + (h - thumb) * first / Math.max(1, total - visible);
        rect(x, top, x + 2, top + thumb, Theme.BORDER_HOVER);
    }

    // ----- tooltip -----

    static void tooltip(List<String> lines, int mouseX, int mouseY,
                        int minX, int minY, int maxX, int maxY) {
        if (lines.isEmpty()) {
            return;
        }
        int w = 0;
        for (String line : lines) {
            w = Math.max(w, width(line));
        }
        w += 12;
        int h = lines.size() * 10 + 8;
        int x = mouseX + 10;
        int y = mouseY - 4;
        if (x + w > maxX) {
            // Flip to the left of the cursor when it would cross the right edge.
            x = mouseX - 10 - w;
        }
        // Keep the panel inside the allowed region.
        x = Math.max(minX, Math.min(x, maxX - w));
        // If the panel is wider or taller than the region, the min edge wins, so it overflows
        // right or down.
        y = Math.max(minY, Math.min(y, maxY - h));
        // Lift the tooltip above the rest of the GUI.
        GL11.glPushMatrix();
        GL11.glTranslatef(0, 0, 300);
        bordered(x, y, w, h, 0xF0101215, Theme.BORDER_HOVER);
        int ty = y + 5;
        for (String line : lines) {
            font().func_78261_a(line, x + 6, ty, 0xFFFFFF);
            ty += 10;
        }
        GL11.glPopMatrix();
    }

    /** Fills a rectangle; empty ones are skipped. */
    static void rect(int x1, int y1, int x2, int y2, int color) {
        // Inverted ones too, so a negative width from a cramped layout draws nothing.
        if (x1 >= x2 || y1 >= y2) {
            return;
        }
        Gui.func_73734_a(x1, y1, x2, y2, color);
    }

    /** A bordered rectangle from five fills: clean square corners. */
    static void bordered(int x, int y, int w, int h, int fill, int border) {
        rect(x, y, x + w, y + 1, border);
        rect(x, y + h - 1, x + w, y + h, border);
        // The side edges skip the top and bottom rows, so no pixel is painted twice. Translucent
        // borders like ERROR_LINE stay even at the corners.
        rect(x, y + 1, x + 1, y + h - 1, border);
        rect(x + w - 1, y + 1, x + w, y + h - 1, border);
        rect(x + 1, y + 1, x + w - 1, y + h - 1, fill);
    }

    /** A one-pixel outline, for strokes inside already-filled shapes. */
    static void outline(int x, int y, int w, int h, int color) {
        rect(x, y, x + w, y + 1, color);
        rect(x, y + h - 1, x + w, y + h, color);
        rect(x, y + 1, x + 1, y + h - 1, color);
        rect(x + w - 1, y + 1, x + w, y + h - 1, color);
    }

    static FontRenderer font() {
        return Minecraft.func_71410_x().field_71466_p;
    }

    static void text(String string, int x, int y, int color) {
        font().func_78276_b(string, x, y, color);
    }

    static void centered(String string, int cx, int y, int color) {
        font().func_78276_b(string, cx - width(string) / 2, y, color);
    }

    static void right(String string, int rx, int y, int color) {
        font().func_78276_b(string, rx - width(string), y, color);
    }

    static int width(String string) {
        return string == null ? 0 : font().func_78256_a(string);
    }

    /** Trims string with a "..." tail so it fits maxWidth. */
    static String ellipsize(String string, int maxWidth) {
        if (string == null) {
            return "";
        }
        if (width(string) <= maxWidth) {
            return string;
        }
        String marker = "...";
        // Nothing fits besides the marker, so show nothing rather than a bare "...".
        if (maxWidth <= width(marker)) {
            return "";
        }
        return font().func_78269_a(string, maxWidth - width(marker)) + marker;
    }

    /** Wraps text to maxWidth. */
    static List<String> lines(String text, int maxWidth) {
        // At least 8 px, so a tiny or negative width still wraps instead of failing.
        return font().func_78271_c(text == null ? "" : text, Math.max(8, maxWidth));
    }

    /** Draws text in a fixed-width column, ellipsizing the last visible line. */
    static int wrapped(String text, int x, int y, int maxWidth, int maxLines, int color) {
        if (maxLines <= 0) {
            return 0;
        }
        List<String> lines = lines(text, maxWidth);
        int shown = 0;
        for (String line : lines) {
            if (shown == maxLines) {
                break;
            }
            // Only when lines were dropped: the last shown line gets "..." and is clamped. The
            // return value is the height used, 10 px per line.
            boolean cut = shown == maxLines - 1 && lines.size() > maxLines;
            text(cut ? ellipsize(line + "...", maxWidth) : line,
                x, y + shown * 10, color);
            shown++;
        }
        return shown * 10;
    }

    static String tr(String key, Object... args) {
        // With no args the plain lookup is used, so the translation is not run through formatting.
        return args.length == 0 ? StatCollector.func_74838_a(key) : StatCollector.func_74837_a(key, args);
    }
}
