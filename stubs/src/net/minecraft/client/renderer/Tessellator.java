/* Stand-in for Minecraft 1.7.10's net.minecraft.client.renderer.Tessellator: only the members the mod calls. */
package net.minecraft.client.renderer;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import org.lwjgl.opengl.GL11;

/**
 * Collects quads and draws them through the current GL matrix: with texturing on and a texture
 * bound, the texture region between the quad's u/v extremes is drawn over the quad's box;
 * otherwise the quad is filled with its vertex colour, or GL's current colour when none was set.
 */
public class Tessellator {
    public static final Tessellator field_78398_a = new Tessellator();

    /** x, y, u, v of each vertex. */
    private final List<double[]> vertices = new ArrayList<double[]>();
    private Color color;

    private Tessellator() {
    }

    /** Starts drawing quads. */
    public void func_78382_b() {
        vertices.clear();
        color = null;
    }

    public void func_78369_a(float r, float g, float b, float a) {
        color = new Color(clamp(r), clamp(g), clamp(b), clamp(a));
    }

    /**
     * z is ignored; quads are drawn flat in x and y.
     */
    public void func_78374_a(double x, double y, double z, double u, double v) {
        vertices.add(new double[] { x, y, u, v });
    }

    public void func_78377_a(double x, double y, double z) {
        vertices.add(new double[] { x, y, 0, 0 });
    }

    /** Draws the quads; returns the number of vertices drawn. */
    public int func_78381_a() {
        // Trailing vertices short of a quad are dropped, and drawing without a start does not
        // throw as in Minecraft.
        final int count = vertices.size() / 4 * 4;
        for (int i = 0; i < count; i += 4) {
            quad(vertices.subList(i, i + 4));
        }
        vertices.clear();
        // Minecraft returns a byte count of vertex data, not vertices.
        return count;
    }

    private void quad(List<double[]> corners) {
        final Graphics2D g = GL11.graphics();
        final BufferedImage texture = GL11.boundImage();
        if (texture == null) {
            final Path2D.Double path = new Path2D.Double();
            path.moveTo(corners.get(0)[0], corners.get(0)[1]);
            for (int i = 1; i < 4; i++) {
                path.lineTo(corners.get(i)[0], corners.get(i)[1]);
            }
            path.closePath();
            g.setColor(color != null ? color : GL11.currentColor());
            g.fill(path);
            return;
        }

        // The corners at the smallest and largest x and y give the box, and their u and v the
        // texture region; a region given backwards draws the texture mirrored.
        double[] left = corners.get(0), right = left, top = left, bottom = left;
        for (final double[] c : corners) {
            if (c[0] < left[0]) left = c;
            if (c[0] > right[0]) right = c;
            if (c[1] < top[1]) top = c;
            if (c[1] > bottom[1]) bottom = c;
        }
        final double u1 = left[2] * texture.getWidth(), u2 = right[2] * texture.getWidth();
        final double v1 = top[3] * texture.getHeight(), v2 = bottom[3] * texture.getHeight();
        final int sx = (int) Math.floor(Math.min(u1, u2));
        final int sy = (int) Math.floor(Math.min(v1, v2));
        final int sw = (int) Math.ceil(Math.max(u1, u2)) - sx;
        final int sh = (int) Math.ceil(Math.max(v1, v2)) - sy;
        if (sw <= 0 || sh <= 0 || right[0] <= left[0] || bottom[1] <= top[1]) {
            return;
        }
        // Maps texture pixels to the box: texture x u1 lands on the left edge, u2 on the right.
        final double scaleX = (right[0] - left[0]) / (u2 - u1);
        final double scaleY = (bottom[1] - top[1]) / (v2 - v1);
        final AffineTransform place = new AffineTransform(scaleX, 0, 0, scaleY,
                left[0] + (sx - u1) * scaleX, top[1] + (sy - v1) * scaleY);
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, GL11.currentAlpha()));
        g.drawImage(texture.getSubimage(sx, sy, sw, sh), place, null);
    }

    private static float clamp(float value) {
        return Math.max(0, Math.min(1, value));
    }
}
