/* Stand-in for Minecraft 1.7.10's net.minecraft.client.shader.Framebuffer: only the members the mod and the stand-ins call. */
package net.minecraft.client.shader;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/** The display: an image that each frame is drawn into. */
public class Framebuffer {
    // stand-in only: the pixels of the frame.
    public final BufferedImage image;

    public Framebuffer(int width, int height, boolean useDepth) {
        // useDepth is ignored; the game adds a depth buffer when it is true.
        image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    }

    /** Clears the frame to black. */
    public void func_147614_f() {
        final Graphics2D g = image.createGraphics();
        g.setColor(Color.BLACK);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.dispose();
    }
}
