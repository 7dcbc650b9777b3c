/* Stand-in for Minecraft 1.7.10's net.minecraft.client.gui.GuiChat: only the members the mod and the stand-ins call. */
package net.minecraft.client.gui;

import java.util.Arrays;

import net.minecraft.event.ClickEvent;
import net.minecraft.event.HoverEvent;
import net.minecraft.util.IChatComponent;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;

/**
 * The chat input line at the bottom of the screen. Enter sends the line as the player's chat and
 * closes the screen. While it is open the chat shows all its lines; a chat piece under the mouse
 * shows its hover text, and a click runs or suggests its command.
 */
public class GuiChat extends GuiScreen {
    private GuiTextField inputField;

    @Override
    public void func_73866_w_() {
        Keyboard.enableRepeatEvents(true);
        inputField = new GuiTextField(field_146289_q, 4, field_146295_m - 12, field_146294_l - 4, 12);
        inputField.func_146203_f(100);
        inputField.func_146185_a(false);
        inputField.func_146195_b(true);
    }

    @Override
    public void func_146281_b() {
        Keyboard.enableRepeatEvents(false);
    }

    @Override
    public void func_73876_c() {
        inputField.func_146178_a();
    }

    @Override
    protected void func_73869_a(char typed, int key) {
        if (key == Keyboard.KEY_ESCAPE) {
            field_146297_k.func_147108_a(null);
        } else if (key == Keyboard.KEY_RETURN || key == Keyboard.KEY_NUMPADENTER) {
            final String line = inputField.func_146179_b().trim();
            if (!line.isEmpty()) {
                // The game also adds the line to the sent history and, under Forge, runs a
                // matching client command instead of sending it.
                field_146297_k.field_71439_g.func_71165_d(line);
            }
            field_146297_k.func_147108_a(null);
        } else {
            inputField.func_146201_a(typed, key);
        }
    }

    @Override
    protected void func_73864_a(int mouseX, int mouseY, int button) {
        if (button == 0) {
            final IChatComponent piece = field_146297_k.field_71456_v.func_146158_b().func_146236_a(Mouse.getX(), Mouse.getY());
            final ClickEvent click = piece == null ? null : piece.func_150256_b().func_150235_h();
            if (click != null && click.func_150669_a() == ClickEvent.Action.SUGGEST_COMMAND) {
                inputField.func_146180_a(click.func_150668_b());
                return;
            }
            if (click != null && click.func_150669_a() == ClickEvent.Action.RUN_COMMAND) {
                field_146297_k.field_71439_g.func_71165_d(click.func_150668_b());
                return;
            }
        }
        // The input keeps the focus; a click only moves its cursor.
        inputField.func_146192_a(mouseX, mouseY, button);
        inputField.func_146195_b(true);
    }

    @Override
    public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
        func_73734_a(2, field_146295_m - 14, field_146294_l - 2, field_146295_m - 2, 0x80000000);
        inputField.func_146194_f();
        final IChatComponent piece = field_146297_k.field_71456_v.func_146158_b().func_146236_a(Mouse.getX(), Mouse.getY());
        final HoverEvent hover = piece == null ? null : piece.func_150256_b().func_150210_i();
        if (hover != null && hover.func_150701_a() == HoverEvent.Action.SHOW_TEXT) {
            drawHoveringText(Arrays.asList(hover.func_150702_b().func_150254_d().split("\n")), mouseX, mouseY, field_146289_q);
        }
        super.func_73863_a(mouseX, mouseY, partialTicks);
    }
}
