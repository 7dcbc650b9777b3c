/* Stand-in for Minecraft 1.7.10's net.minecraft.client.gui.FontRenderer: only the members the mod and the stand-ins call. */
package net.minecraft.client.gui;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.IResourceManager;
import net.minecraft.client.settings.GameSettings;
import net.minecraft.util.ResourceLocation;

import org.lwjgl.opengl.GL11;

/**
 * Text 8 pixels high, drawn with a monospaced Java2D font under the current GL matrix. Each
 * character takes a 6-pixel cell; a '§' and the code after it take none and change the colour
 * or style of what follows.
 */
public class FontRenderer {
    /** The game's sixteen text colours, codes 0 to f. */
    private static final int[] COLORS = {
        0x000000, 0x0000AA, 0x00AA00, 0x00AAAA, 0xAA0000, 0xAA00AA, 0xFFAA00, 0xAAAAAA,
        0x555555, 0x5555FF, 0x55FF55, 0x55FFFF, 0xFF5555, 0xFF55FF, 0xFFFF55, 0xFFFFFF,
    };
    /** Colour codes, then the styles obfuscated, bold, strikethrough, underline, italic, then reset. */
    private static final String CODES = "0123456789abcdefklmnor";
    private static final String OBFUSCATED = "ABCDEFGHJKLMNOPQRSTUVWXYZabdefghkmnopqrstuvwxyz0123456789";
    private static final float FONT_SIZE = 9.5F;
    /** The baseline's distance below the top of the cell. */
    private static final float BASELINE = 7F;
    private static final Font[] FONTS = new Font[4];

    static {
        final Font base = new Font(Font.MONOSPACED, Font.PLAIN, 1).deriveFont(FONT_SIZE);
        for (int style = 0; style < 4; style++) {
            FONTS[style] = base.deriveFont(style);
        }
    }

    /** The height of a line of text. */
    public int field_78288_b = 9;

    private final Random random = new Random();
    private boolean unicodeFlag;

    private Graphics2D graphics;
    private float posX, posY;
    private Color color;
    private boolean obfuscated, bold, strikethrough, underline, italic;

    public FontRenderer(GameSettings settings, ResourceLocation location, TextureManager textures, boolean unicode) {
        this.unicodeFlag = unicode;
    }

    /** Glyph widths come from the font itself, so there is nothing to reload. */
    public void func_110549_a(IResourceManager resources) {
    }

    public void func_78264_a(boolean unicode) {
        this.unicodeFlag = unicode;
    }

    /** Draws the text with a shadow; returns the x after it. */
    public int func_78261_a(String text, int x, int y, int color) {
        final int shadowEnd = renderString(text, x + 1, y + 1, color, true);
        return Math.max(shadowEnd, renderString(text, x, y, color, false));
    }

    /** Draws the text; returns the x after it. */
    public int func_78276_b(String text, int x, int y, int color) {
        return renderString(text, x, y, color, false);
    }

    /** The width of a character: 6 for a printable one, 0 for '§' and control characters. */
    public int func_78263_a(char c) {
        // Every printable character is 6 wide in this stub. The game measures each glyph, gives a
        // space 4 and gives '§' -1.
        return baseWidth(c);
    }

    /** The width of the text: the sum of its characters' widths, formatting codes left out. */
    public int func_78256_a(String text) {
        if (text == null) {
            return 0;
        }
        // Bold adds nothing here, unlike the game, which counts one more pixel for each bold
        // character.
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            final char c = text.charAt(i);
            if (c == '\u00a7' && i + 1 < text.length()) {
                i++;
                continue;
            }
            width += func_78263_a(c);
        }
        return width;
    }

    /** The longest start of the text that fits the width. */
    public String func_78269_a(String text, int width) {
        return text.substring(0, fit(text, width, false));
    }

    /**
     * Wraps the text to the width, at spaces where it can and at line breaks; the formatting in
     * effect at the end of a line is repeated at the start of the next.
     */
    public List<String> func_78271_c(String text, int width) {
        final List<String> lines = new ArrayList<String>();
        String rest = text;
        while (true) {
            final int cut = fit(rest, width, true);
            if (cut >= rest.length()) {
                lines.add(rest);
                return lines;
            }
            final String line = rest.substring(0, cut);
            final char next = rest.charAt(cut);
            lines.add(line);
            rest = formatAtEnd(line) + rest.substring(next == ' ' || next == '\n' ? cut + 1 : cut);
        }
    }

    /** Draws a character that the ascii page lacks; returns its advance. */
    protected float func_78277_a(char c, boolean italic) {
        drawGlyph(c, baseWidth(c));
        return baseWidth(c);
    }

    private float renderDefaultChar(char c) {
        drawGlyph(c, baseWidth(c));
        return baseWidth(c);
    }

    /**
     * The number of characters of the text that fit the width. When wrapping, a line break ends
     * the fit, a space before the overflow is preferred as the end, and at least one visible
     * character is taken.
     */
    private int fit(String text, int width, boolean wrap) {
        int used = 0;
        int space = -1;
        boolean visible = false;
        for (int i = 0; i < text.length(); i++) {
            final char c = text.charAt(i);
            if (c == '\u00a7' && i + 1 < text.length()) {
                i++;
                continue;
            }
            if (wrap && c == '\n') {
                return i;
            }
            if (wrap && c == ' ') {
                space = i;
            }
            used += func_78263_a(c);
            if (used > width) {
                if (!wrap) {
                    return i;
                }
                return space >= 0 ? space : visible ? i : i + 1;
            }
            visible = true;
        }
        return text.length();
    }

    /** The colour and style codes in effect at the end of the text. */
    private static String formatAtEnd(String text) {
        String codes = "";
        for (int i = 0; i + 1 < text.length(); i++) {
            if (text.charAt(i) != '\u00a7') {
                continue;
            }
            final char code = Character.toLowerCase(text.charAt(++i));
            final int index = CODES.indexOf(code);
            if (index >= 0 && index < 16) {
                codes = "\u00a7" + code;
            } else if (code >= 'k' && code <= 'o') {
                codes += "\u00a7" + code;
            } else if (code == 'r') {
                codes = "";
            }
        }
        return codes;
    }

    private int renderString(String text, int x, int y, int argb, boolean shadow) {
        if (text == null) {
            return 0;
        }
        // A colour without alpha is meant opaque; a shadow is the colour at a quarter brightness.
        if ((argb & 0xFF000000) == 0) {
            argb |= 0xFF000000;
        }
        if (shadow) {
            argb = (argb >> 2) & 0x3F3F3F | argb & 0xFF000000;
        }
        final int alpha = argb & 0xFF000000;
        graphics = GL11.graphics();
        posX = x;
        posY = y;
        color = new Color(argb, true);
        resetStyles();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\u00a7' && i + 1 < text.length()) {
                final int code = CODES.indexOf(Character.toLowerCase(text.charAt(++i)));
                if (code >= 0 && code < 16) {
                    resetStyles();
                    final int rgb = shadow ? COLORS[code] >> 2 & 0x3F3F3F : COLORS[code];
                    color = new Color(alpha | rgb, true);
                } else if (code == 16) {
                    obfuscated = true;
                } else if (code == 17) {
                    bold = true;
                } else if (code == 18) {
                    strikethrough = true;
                } else if (code == 19) {
                    underline = true;
                } else if (code == 20) {
                    italic = true;
                } else if (code == 21) {
                    resetStyles();
                    color = new Color(argb, true);
                }
                continue;
            }
            if (obfuscated && baseWidth(c) > 0) {
                c = OBFUSCATED.charAt(random.nextInt(OBFUSCATED.length()));
            }
            // Bold only picks a bold font here, while the game draws the glyph again one pixel to
            // the right and advances one more.
            final float advance = c < 128 && !unicodeFlag ? renderDefaultChar(c) : func_78277_a(c, italic);
            graphics.setColor(color);
            if (strikethrough) {
                graphics.fill(new Rectangle2D.Float(posX, posY + 4, advance, 1));
            }
            if (underline) {
                graphics.fill(new Rectangle2D.Float(posX, posY + 8, advance, 1));
            }
            posX += advance;
        }
        return (int) posX;
    }

    private void resetStyles() {
        obfuscated = false;
        bold = false;
        strikethrough = false;
        underline = false;
        italic = false;
    }

    /** Draws the character in its cell at the current position, clipped to the cell. */
    private void drawGlyph(char c, int advance) {
        if (advance <= 0 || c == ' ') {
            return;
        }
        final Shape clip = graphics.getClip();
        graphics.clip(new Rectangle2D.Float(posX, posY - 1, advance, field_78288_b + 1));
        graphics.setFont(FONTS[(bold ? Font.BOLD : 0) | (italic ? Font.ITALIC : 0)]);
        graphics.setColor(color);
        graphics.drawString(String.valueOf(c), posX, posY + BASELINE);
        graphics.setClip(clip);
    }

    private static int baseWidth(char c) {
        return c == '\u00a7' || Character.isISOControl(c) ? 0 : 6;
    }
}
