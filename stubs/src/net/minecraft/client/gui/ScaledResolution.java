/* Stand-in for Minecraft 1.7.10's net.minecraft.client.gui.ScaledResolution: only the members the mod and the stand-ins call. */
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;

/**
 * The GUI scale for a display size: the largest whole factor that leaves at least 320 by 240
 * GUI pixels, no larger than the gui scale setting when that is not auto (0).
 */
public class ScaledResolution {
    private final double scaledWidthD;
    private final double scaledHeightD;
    private final int scaledWidth;
    private final int scaledHeight;
    private final int scaleFactor;

    public ScaledResolution(Minecraft mc, int width, int height) {
        final int setting = mc.field_71474_y.field_74335_Z;
        final int limit = setting == 0 ? Integer.MAX_VALUE : setting;
        int scale = 1;
        while (scale < limit && width / (scale + 1) >= 320 && height / (scale + 1) >= 240) {
            scale++;
        }
        // Unlike Minecraft, an odd factor above 1 is not lowered by one when the Unicode font is
        // on.
        this.scaleFactor = scale;
        this.scaledWidthD = width / (double) scale;
        this.scaledHeightD = height / (double) scale;
        this.scaledWidth = (int) Math.ceil(scaledWidthD);
        this.scaledHeight = (int) Math.ceil(scaledHeightD);
    }

    public int func_78326_a() {
        return scaledWidth;
    }

    public int func_78328_b() {
        return scaledHeight;
    }

    public double func_78327_c() {
        return scaledWidthD;
    }

    public double func_78324_d() {
        return scaledHeightD;
    }

    public int func_78325_e() {
        return scaleFactor;
    }
}
