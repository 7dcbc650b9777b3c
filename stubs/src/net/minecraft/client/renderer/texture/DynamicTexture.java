/* Stand-in for Minecraft 1.7.10's net.minecraft.client.renderer.texture.DynamicTexture: only the members the mod and the stand-ins call. */
package net.minecraft.client.renderer.texture;

import java.awt.image.BufferedImage;

import org.lwjgl.opengl.GL11;

/** A texture filled from an ARGB int array; an upload copies the array into the texture's image. */
public class DynamicTexture {
    private final int[] data;
    private final int width;
    private final int height;
    private final int id;
    private final BufferedImage image;

    public DynamicTexture(int width, int height) {
        this.width = width;
        this.height = height;
        this.data = new int[width * height];
        this.image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        this.id = GL11.glGenTextures();
        GL11.texImage(id, image);
    }

    /** The texture's ARGB pixels, row by row. */
    public int[] func_110565_c() {
        return data;
    }

    /** Uploads the pixels. */
    public void func_110564_a() {
        image.setRGB(0, 0, width, height, data, 0, width);
    }

    public int func_110552_b() {
        return id;
    }

    /** Deletes the GL texture. */
    public void func_147631_c() {
        GL11.glDeleteTextures(id);
    }
}
