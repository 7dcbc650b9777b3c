/* Stand-in for Minecraft 1.7.10's net.minecraft.client.Minecraft: only the members the mod and the stand-ins use. */
package net.minecraft.client;

import java.io.File;

import net.minecraft.client.audio.SoundHandler;
import net.minecraft.client.entity.EntityClientPlayerMP;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.GuiIngame;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.multiplayer.WorldClient;
import net.minecraft.client.network.NetHandlerPlayClient;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.IResourceManager;
import net.minecraft.client.resources.LanguageManager;
import net.minecraft.client.resources.SimpleReloadableResourceManager;
import net.minecraft.client.settings.GameSettings;
import net.minecraft.client.shader.Framebuffer;
import net.minecraft.util.ResourceLocation;

/** The game client. The launcher (net.minecraft.client.main.Main) makes it and runs its ticks and frames. */
public class Minecraft {
    private static Minecraft theMinecraft;

    public GuiScreen field_71462_r;
    public WorldClient field_71441_e;
    public EntityClientPlayerMP field_71439_g;
    public FontRenderer field_71466_p;
    public int field_71443_c = 854, field_71440_d = 480;
    public GameSettings field_71474_y;
    public GuiIngame field_71456_v;
    public File field_71412_D;
    public volatile boolean field_71425_J = true;
    private final TextureManager renderEngine;
    private final Framebuffer framebufferMc;
    private final IResourceManager mcResourceManager = new SimpleReloadableResourceManager();
    private final LanguageManager mcLanguageManager;
    private final SoundHandler mcSoundHandler = new SoundHandler();

    /** Stand-in: the game is made from its launch arguments; here the display size and game folder. */
    public Minecraft(int displayWidth, int displayHeight, File gameDir) {
        theMinecraft = this;
        field_71443_c = displayWidth;
        field_71440_d = displayHeight;
        field_71412_D = gameDir;
        field_71474_y = new GameSettings();
        mcLanguageManager = new LanguageManager(field_71474_y.field_74363_ab);
        mcLanguageManager.func_110549_a(mcResourceManager);
        renderEngine = new TextureManager();
        framebufferMc = new Framebuffer(displayWidth, displayHeight, true);
        field_71466_p = new FontRenderer(field_71474_y, new ResourceLocation("textures/font/ascii.png"), renderEngine, false);
        field_71456_v = new GuiIngame(this);
    }

    /** The running game; one with the default size in the working folder if the launcher made none. */
    public static synchronized Minecraft func_71410_x() {
        // The game returns null before the launcher makes it, but this stub makes a default one.
        if (theMinecraft == null)
            new Minecraft(854, 480, new File("."));
        return theMinecraft;
    }

    /** Closes the open screen and shows the given one (null: none), sized to the scaled display. */
    public void func_147108_a(GuiScreen screen) {
        if (field_71462_r != null)
            field_71462_r.func_146281_b();
        // A null screen stays null here, while the game opens its main menu instead when there is
        // no world.
        field_71462_r = screen;
        if (screen != null) {
            ScaledResolution sr = new ScaledResolution(this, field_71443_c, field_71440_d);
            screen.func_146280_a(this, sr.func_78326_a(), sr.func_78328_b());
        }
    }

    public void func_71400_g() {
        field_71425_J = false;
    }

    public boolean func_71356_B() {
        return false;
    }

    public NetHandlerPlayClient func_147114_u() {
        return field_71439_g != null ? field_71439_g.field_71174_a : null;
    }

    public TextureManager func_110434_K() {
        return renderEngine;
    }

    public Framebuffer func_147110_a() {
        return framebufferMc;
    }

    public IResourceManager func_110442_L() {
        return mcResourceManager;
    }

    public LanguageManager func_135016_M() {
        return mcLanguageManager;
    }

    public SoundHandler func_147118_V() {
        return mcSoundHandler;
    }
}
