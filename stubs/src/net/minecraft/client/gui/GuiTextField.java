/* Stand-in for Minecraft 1.7.10's net.minecraft.client.gui.GuiTextField: only the members the mod and the stand-ins call. */
package net.minecraft.client.gui;

import org.lwjgl.input.Keyboard;

/** A one-line text input: typing, cursor keys, focus, a length limit and a blinking cursor. */
public class GuiTextField extends Gui {
    private final FontRenderer font;
    public int field_146209_f;
    public int field_146210_g;
    private final int width;
    private final int height;
    private String text = "";
    private int maxLength = 32;
    private int cursorCounter;
    private boolean background = true;
    private boolean focused;
    private boolean enabled = true;
    private int cursor;
    /** The first character shown, so the cursor stays in view. */
    private int scroll;
    private int textColor = 0xE0E0E0;
    private static final int DISABLED_COLOR = 0x707070;

    public GuiTextField(FontRenderer font, int x, int y, int width, int height) {
        this.font = font;
        this.field_146209_f = x;
        this.field_146210_g = y;
        this.width = width;
        this.height = height;
    }

    /** Counts ticks for the cursor blink. */
    public void func_146178_a() {
        cursorCounter++;
    }

    public void func_146180_a(String text) {
        this.text = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursor = this.text.length();
    }

    public String func_146179_b() {
        return text;
    }

    public void func_146203_f(int maxLength) {
        this.maxLength = maxLength;
        if (text.length() > maxLength) {
            text = text.substring(0, maxLength);
            cursor = Math.min(cursor, maxLength);
        }
    }

    public void func_146185_a(boolean background) {
        this.background = background;
    }

    public void func_146193_g(int color) {
        this.textColor = color;
    }

    public void func_146184_c(boolean enabled) {
        this.enabled = enabled;
    }

    public void func_146195_b(boolean focused) {
        // A newly focused field shows its cursor at once.
        if (focused && !this.focused) {
            cursorCounter = 0;
        }
        this.focused = focused;
    }

    public boolean func_146206_l() {
        return focused;
    }

    /** Handles a typed key; returns whether the field used it, which it only does while focused. */
    public boolean func_146201_a(char typed, int key) {
        if (!focused) {
            return false;
        }
        // Minecraft's field also handles a selection, Shift with the cursor keys, Ctrl word
        // deletion and Ctrl+A/C/V/X with the clipboard. This stub handles only these keys and
        // plain typing.
        switch (key) {
            case Keyboard.KEY_BACK:
                if (enabled && cursor > 0) {
                    text = text.substring(0, cursor - 1) + text.substring(cursor);
                    cursor--;
                }
                return true;
            case Keyboard.KEY_DELETE:
                if (enabled && cursor < text.length()) {
                    text = text.substring(0, cursor) + text.substring(cursor + 1);
                }
                return true;
            case Keyboard.KEY_LEFT:
                cursor = Math.max(0, cursor - 1);
                return true;
            case Keyboard.KEY_RIGHT:
                cursor = Math.min(text.length(), cursor + 1);
                return true;
            case Keyboard.KEY_HOME:
                cursor = 0;
                return true;
            case Keyboard.KEY_END:
                cursor = text.length();
                return true;
            default:
                if (!allowed(typed)) {
                    return false;
                }
                if (enabled && text.length() < maxLength) {
                    text = text.substring(0, cursor) + typed + text.substring(cursor);
                    cursor++;
                }
                return true;
        }
    }

    /** A click focuses an enabled field when inside it, places the cursor there, and unfocuses it when outside. */
    public void func_146192_a(int x, int y, int button) {
        final boolean inside = x >= field_146209_f && x < field_146209_f + width
                && y >= field_146210_g && y < field_146210_g + height;
        // Minecraft's field takes focus from a click inside it whether it is enabled or not, and
        // does not drop focus when set so it cannot lose it. This stub focuses only enabled
        // fields.
        func_146195_b(inside && enabled);
        if (focused && button == 0) {
            final int offset = x - textX();
            final String shown = font.func_78269_a(text.substring(scroll), innerWidth());
            cursor = scroll + font.func_78269_a(shown, offset).length();
        }
    }

    /** Draws the background (if on) and the visible part of the text, with the cursor while focused. */
    public void func_146194_f() {
        if (background) {
            func_73734_a(field_146209_f - 1, field_146210_g - 1, field_146209_f + width + 1, field_146210_g + height + 1, 0xFFA0A0A0);
            func_73734_a(field_146209_f, field_146210_g, field_146209_f + width, field_146210_g + height, 0xFF000000);
        }
        // Scroll so the cursor stays within the shown part.
        scroll = Math.min(scroll, cursor);
        while (scroll < cursor && font.func_78256_a(text.substring(scroll, cursor)) > innerWidth()) {
            scroll++;
        }
        final String shown = font.func_78269_a(text.substring(scroll), innerWidth());
        final int color = enabled ? textColor : DISABLED_COLOR;
        final int x = textX();
        final int y = background ? field_146210_g + (height - 8) / 2 : field_146210_g;
        font.func_78261_a(shown, x, y, color);
        if (focused && cursorCounter / 6 % 2 == 0) {
            final int at = x + font.func_78256_a(shown.substring(0, Math.min(shown.length(), cursor - scroll)));
            if (cursor == text.length()) {
                font.func_78261_a("_", at, y, color);
            } else {
                func_73734_a(at, y - 1, at + 1, y + 9, 0xFFD0D0D0);
            }
        }
    }

    private int textX() {
        return background ? field_146209_f + 4 : field_146209_f;
    }

    private int innerWidth() {
        return background ? width - 8 : width;
    }

    /** Printable characters other than '§'. */
    private static boolean allowed(char c) {
        return c != '\u00a7' && c >= ' ' && c != 127;
    }
}
