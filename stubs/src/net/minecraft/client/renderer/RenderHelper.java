/* Stand-in for Minecraft 1.7.10's net.minecraft.client.renderer.RenderHelper: only the members the mod calls. */
package net.minecraft.client.renderer;

/** Item lighting; the 2D display has none, so both switches do nothing. */
public class RenderHelper {
    public static void func_74520_c() {
    }

    public static void func_74518_a() {
    }
}
