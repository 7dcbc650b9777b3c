/* Stand-in for Minecraft 1.7.10's net.minecraft.client.gui.GuiScreen (with Forge's drawHoveringText): only the members the mod and the stand-ins call. */
package net.minecraft.client.gui;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.RenderItem;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;

/** A screen: gets the mouse and keys in GUI coordinates and draws itself each frame. */
public class GuiScreen extends Gui {
    protected static RenderItem field_146296_j = new RenderItem();

    public Minecraft field_146297_k;
    public int field_146294_l;
    public int field_146295_m;
    protected FontRenderer field_146289_q;

    /** The button held down since the last press, or -1. */
    private int eventButton = -1;
    private long lastMouseEvent;

    /** Draws the screen; the base screen has nothing of its own to draw. */
    public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
    }

    /** Called when a key is pressed; Escape closes the screen. */
    protected void func_73869_a(char typed, int key) {
        if (key == Keyboard.KEY_ESCAPE) {
            // Minecraft also hands input focus back to the game after closing the screen here.
            // This stub only clears the screen.
            field_146297_k.func_147108_a(null);
        }
    }

    /**
     * Minecraft's base screen presses a clicked button from its button list here. This stub has no
     * button list, so a click does nothing.
     */
    protected void func_73864_a(int mouseX, int mouseY, int button) {
    }

    protected void func_146286_b(int mouseX, int mouseY, int button) {
    }

    protected void func_146273_a(int mouseX, int mouseY, int button, long timeSinceClick) {
    }

    /** Takes the game, the font and the size, then lays the screen out. */
    public void func_146280_a(Minecraft mc, int width, int height) {
        this.field_146297_k = mc;
        this.field_146289_q = mc.field_71466_p;
        this.field_146294_l = width;
        this.field_146295_m = height;
        func_73866_w_();
    }

    public void func_73866_w_() {
    }

    /** Handles the queued mouse events, then the queued key events. */
    public void func_146269_k() {
        while (Mouse.next()) {
            func_146274_d();
        }
        while (Keyboard.next()) {
            func_146282_l();
        }
    }

    /** Turns the current mouse event into a press, a release or a drag in GUI coordinates. */
    public void func_146274_d() {
        final int x = Mouse.getEventX() * field_146294_l / field_146297_k.field_71443_c;
        final int y = field_146295_m - Mouse.getEventY() * field_146295_m / field_146297_k.field_71440_d - 1;
        final int button = Mouse.getEventButton();
        if (Mouse.getEventButtonState()) {
            eventButton = button;
            lastMouseEvent = System.currentTimeMillis();
            func_73864_a(x, y, button);
        } else if (button != -1) {
            eventButton = -1;
            func_146286_b(x, y, button);
        } else if (eventButton != -1 && lastMouseEvent > 0) {
            func_146273_a(x, y, eventButton, System.currentTimeMillis() - lastMouseEvent);
        }
    }

    /** Passes a key press on to func_73869_a. */
    public void func_146282_l() {
        if (Keyboard.getEventKeyState()) {
            func_73869_a(Keyboard.getEventCharacter(), Keyboard.getEventKey());
        }
    }

    public void func_73876_c() {
    }

    public void func_146281_b() {
    }

    public boolean func_73868_f() {
        return true;
    }

    /** Darkens what is behind the screen, or covers it when there is no world. */
    public void func_146276_q_() {
        if (field_146297_k.field_71441_e != null) {
            func_73733_a(0, 0, field_146294_l, field_146295_m, 0xC0101010, 0xD0101010);
        } else {
            // Minecraft tiles the dirt background texture here when there is no world. This stub
            // fills a solid colour instead.
            func_73734_a(0, 0, field_146294_l, field_146295_m, 0xFF2A2118);
        }
    }

    /**
     * Draws a tooltip box with the lines up and right of the point, flipped left when it would
     * leave the screen's right edge, and kept inside the screen. The first line is set apart.
     */
    protected void drawHoveringText(List textLines, int x, int y, FontRenderer font) {
        if (textLines.isEmpty()) {
            return;
        }
        int width = 0;
        for (final Object line : textLines) {
            width = Math.max(width, font.func_78256_a((String) line));
        }
        final int height = 8 + (textLines.size() > 1 ? 2 + (textLines.size() - 1) * 10 : 0);
        int left = x + 12;
        int top = y - 12;
        if (left + width > field_146294_l) {
            left = x - 16 - width;
        }
        if (top + height + 6 > field_146295_m) {
            top = field_146295_m - height - 6;
        }
        left = Math.max(4, left);
        top = Math.max(4, top);

        final int fill = 0xF0100010;
        final int borderTop = 0x505000FF;
        final int borderBottom = 0x5028007F;
        // The fill with its corners cut, then a one-pixel border inside it fading downwards.
        func_73734_a(left - 3, top - 4, left + width + 3, top - 3, fill);
        func_73734_a(left - 3, top + height + 3, left + width + 3, top + height + 4, fill);
        func_73734_a(left - 4, top - 3, left + width + 4, top + height + 3, fill);
        func_73733_a(left - 3, top - 2, left - 2, top + height + 2, borderTop, borderBottom);
        func_73733_a(left + width + 2, top - 2, left + width + 3, top + height + 2, borderTop, borderBottom);
        func_73734_a(left - 3, top - 3, left + width + 3, top - 2, borderTop);
        func_73734_a(left - 3, top + height + 2, left + width + 3, top + height + 3, borderBottom);

        int lineY = top;
        for (int i = 0; i < textLines.size(); i++) {
            font.func_78261_a((String) textLines.get(i), left, lineY, 0xFFFFFFFF);
            lineY += i == 0 ? 12 : 10;
        }
    }
}
