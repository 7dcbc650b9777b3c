/* Stand-in for Minecraft 1.7.10's net.minecraft.client.gui.Gui: only the members the mod and the stand-ins call. */
package net.minecraft.client.gui;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

import org.lwjgl.opengl.GL11;

/** Rectangle fills and text helpers, drawn under the current GL matrix and scissor. */
public class Gui {
    /** Fills the rectangle between the two corners with an ARGB colour; alpha is honoured. */
    public static void func_73734_a(int x1, int y1, int x2, int y2, int color) {
        final int left = Math.min(x1, x2), right = Math.max(x1, x2);
        final int top = Math.min(y1, y2), bottom = Math.max(y1, y2);
        final Graphics2D g = GL11.graphics();
        g.setColor(new Color(color, true));
        g.fill(new Rectangle2D.Double(left, top, right - left, bottom - top));
    }

    /** Fills the rectangle with a vertical gradient from the top colour to the bottom colour (ARGB). */
    protected void func_73733_a(int x1, int y1, int x2, int y2, int topColor, int bottomColor) {
        final Graphics2D g = GL11.graphics();
        g.setPaint(new GradientPaint(0, y1, new Color(topColor, true), 0, y2, new Color(bottomColor, true)));
        g.fill(new Rectangle2D.Double(x1, y1, x2 - x1, y2 - y1));
    }

    /** Draws the text with a shadow, centred on cx. */
    public void func_73732_a(FontRenderer font, String text, int cx, int y, int color) {
        font.func_78261_a(text, cx - font.func_78256_a(text) / 2, y, color);
    }

    /** Draws the text with a shadow. */
    public void func_73731_b(FontRenderer font, String text, int x, int y, int color) {
        font.func_78261_a(text, x, y, color);
    }
}
