/* Stand-in for Minecraft 1.7.10's net.minecraft.util.ScreenShotHelper: only the members the mod calls. */
package net.minecraft.util;

import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import net.minecraft.client.shader.Framebuffer;

public class ScreenShotHelper {
    /** Writes the frame as a PNG named name into gameDir/screenshots; the result is the chat line about it. */
    public static IChatComponent func_148259_a(File gameDir, String name, int width, int height, Framebuffer framebuffer) {
        final File dir = new File(gameDir, "screenshots");
        dir.mkdirs();
        // A null name throws here; Minecraft then makes a dated name.
        final File file = new File(dir, name);
        try {
            ImageIO.write(framebuffer.image, "png", file);
            return new ChatComponentText("Saved screenshot as " + file.getName());
        } catch (IOException e) {
            return new ChatComponentText("Couldn't save screenshot: " + e.getMessage());
        }
    }
}
