/* Stand-in for LWJGL 2's org.lwjgl.opengl.GL11: only the members the mod and the stand-ins call; draws with Java2D. */
package org.lwjgl.opengl;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;

/**
 * The fixed-function state the GUI uses, kept for a 2D display: a matrix stack of affine
 * transforms (z is ignored), the scissor box, the enabled capabilities, the current colour and
 * the bound texture. Drawing goes through {@link #graphics()} onto the framebuffer image.
 */
public final class GL11 {
    public static final int GL_QUADS = 7;
    public static final int GL_DEPTH_BUFFER_BIT = 0x0100;
    public static final int GL_SRC_ALPHA = 0x0302;
    public static final int GL_ONE_MINUS_SRC_ALPHA = 0x0303;
    public static final int GL_LIGHTING = 0x0B50;
    public static final int GL_DEPTH_TEST = 0x0B71;
    public static final int GL_BLEND = 0x0BE2;
    public static final int GL_SCISSOR_TEST = 0x0C11;
    public static final int GL_TEXTURE_2D = 0x0DE1;
    public static final int GL_NEAREST = 0x2600;
    public static final int GL_TEXTURE_MAG_FILTER = 0x2800;
    public static final int GL_TEXTURE_MIN_FILTER = 0x2801;

    private static AffineTransform matrix = new AffineTransform();
    private static final Deque<AffineTransform> STACK = new ArrayDeque<AffineTransform>();
    private static final Set<Integer> ENABLED = new HashSet<Integer>();
    private static int scissorX, scissorY, scissorWidth, scissorHeight;
    private static float red = 1, green = 1, blue = 1, alpha = 1;
    private static int boundTexture;
    private static int nextTexture = 1;
    private static final Map<Integer, BufferedImage> TEXTURES = new HashMap<Integer, BufferedImage>();

    private static BufferedImage target;
    private static Graphics2D graphics;

    static {
        // GL starts with texturing disabled; this stub starts with it enabled.
        ENABLED.add(GL_TEXTURE_2D);
    }

    private GL11() {
    }

    public static void glPushMatrix() {
        STACK.push(new AffineTransform(matrix));
    }

    public static void glPopMatrix() {
        // Popping an empty stack is an error in GL that changes nothing.
        if (!STACK.isEmpty()) {
            matrix = STACK.pop();
        }
    }

    public static void glLoadIdentity() {
        matrix = new AffineTransform();
    }

    public static void glTranslatef(float x, float y, float z) {
        matrix.translate(x, y);
    }

    public static void glScalef(float x, float y, float z) {
        matrix.scale(x, y);
    }

    public static void glScaled(double x, double y, double z) {
        matrix.scale(x, y);
    }

    public static void glEnable(int cap) {
        ENABLED.add(cap);
    }

    public static void glDisable(int cap) {
        ENABLED.remove(cap);
    }

    public static boolean glIsEnabled(int cap) {
        return ENABLED.contains(cap);
    }

    /** Window pixels with the origin at the bottom left, as GL has them. */
    public static void glScissor(int x, int y, int width, int height) {
        scissorX = x;
        scissorY = y;
        scissorWidth = width;
        scissorHeight = height;
    }

    public static void glColor4f(float r, float g, float b, float a) {
        red = r;
        green = g;
        blue = b;
        alpha = a;
    }

    public static void glBindTexture(int target, int texture) {
        boundTexture = texture;
    }

    public static int glGenTextures() {
        return nextTexture++;
    }

    public static void glDeleteTextures(int texture) {
        TEXTURES.remove(texture);
        if (boundTexture == texture) {
            boundTexture = 0;
        }
    }

    /**
     * The factors and GL_BLEND are ignored: graphics() always paints source-over, where GL without
     * blending overwrites.
     */
    public static void glBlendFunc(int sfactor, int dfactor) {
    }

    /**
     * This is ignored; images always scale nearest-neighbour, whatever filter is asked for.
     */
    public static void glTexParameteri(int target, int pname, int param) {
    }

    /**
     * This does nothing here; GL clears the buffers named in the mask.
     */
    public static void glClear(int mask) {
    }

    // stand-in only: starts a frame with the GUI scale applied and the rest of the state reset.
    public static void resetForFrame(double guiScale) {
        STACK.clear();
        matrix = AffineTransform.getScaleInstance(guiScale, guiScale);
        ENABLED.remove(GL_SCISSOR_TEST);
        glColor4f(1, 1, 1, 1);
    }

    // stand-in only: the pixels of a texture, as glTexImage2D would upload them.
    public static void texImage(int texture, BufferedImage image) {
        TEXTURES.put(texture, image);
    }

    // stand-in only: the image of the bound texture when texturing is on, else null.
    public static BufferedImage boundImage() {
        return ENABLED.contains(GL_TEXTURE_2D) ? TEXTURES.get(boundTexture) : null;
    }

    // stand-in only: the current colour, for draws that take it from GL.
    public static Color currentColor() {
        return new Color(clamp(red), clamp(green), clamp(blue), clamp(alpha));
    }

    // stand-in only: the current colour's alpha.
    public static float currentAlpha() {
        return clamp(alpha);
    }

    // stand-in only: the graphics of the framebuffer image with the current matrix as its transform,
    // clipped to the scissor box while the scissor test is on, painting source-over. Callers must
    // not dispose it; it is shared and set up again on every call.
    public static Graphics2D graphics() {
        final BufferedImage image = Minecraft.func_71410_x().func_147110_a().image;
        if (image != target) {
            if (graphics != null) {
                graphics.dispose();
            }
            target = image;
            graphics = image.createGraphics();
            graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
            graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        }
        graphics.setTransform(new AffineTransform());
        if (ENABLED.contains(GL_SCISSOR_TEST)) {
            // GL counts rows from the bottom of the window, the image from the top.
            graphics.setClip(scissorX, image.getHeight() - scissorY - scissorHeight, scissorWidth, scissorHeight);
        } else {
            graphics.setClip(null);
        }
        graphics.setTransform(matrix);
        graphics.setComposite(AlphaComposite.SrcOver);
        return graphics;
    }

    private static float clamp(float value) {
        return Math.max(0, Math.min(1, value));
    }
}
