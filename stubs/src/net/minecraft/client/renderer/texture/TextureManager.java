/* Stand-in for Minecraft 1.7.10's net.minecraft.client.renderer.texture.TextureManager: only the members the mod and the stand-ins call. */
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.util.ResourceLocation;

import org.lwjgl.opengl.GL11;

/** Textures by location; only dynamic textures exist here, other locations bind no texture. */
public class TextureManager {
    private final Map<ResourceLocation, DynamicTexture> textures = new HashMap<ResourceLocation, DynamicTexture>();
    private final Map<String, Integer> counters = new HashMap<String, Integer>();

    /** Registers the texture under a new location "dynamic/NAME_N" and returns the location. */
    public ResourceLocation func_110578_a(String name, DynamicTexture texture) {
        Integer count = counters.get(name);
        count = count == null ? 1 : count + 1;
        counters.put(name, count);
        final ResourceLocation location = new ResourceLocation(String.format("dynamic/%s_%d", name, count));
        textures.put(location, texture);
        return location;
    }

    public void func_110577_a(ResourceLocation location) {
        final DynamicTexture texture = textures.get(location);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture == null ? 0 : texture.func_110552_b());
    }

    public void func_147645_c(ResourceLocation location) {
        final DynamicTexture texture = textures.remove(location);
        if (texture != null) {
            texture.func_147631_c();
        }
    }
}
