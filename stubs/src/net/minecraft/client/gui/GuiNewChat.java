/* Stand-in for Minecraft 1.7.10's net.minecraft.client.gui.GuiNewChat: only the members the mod and the stand-ins call. */
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.util.IChatComponent;

/**
 * The chat lines in the bottom left corner, newest at the bottom. A message is wrapped into
 * lines of at most 320 pixels; each line keeps the message pieces it shows, so the piece under
 * a point can be found. Lines show for 10 seconds after they arrive, and all of them (up to 20)
 * while the chat screen is open.
 */
public class GuiNewChat extends Gui {
    private static final int WIDTH = 320;
    private static final int MAX_LINES = 100;

    private final Minecraft mc;
    /** Newest first. */
    private final List<ChatLine> lines = new ArrayList<ChatLine>();

    public GuiNewChat(Minecraft mc) {
        this.mc = mc;
    }

    /** Adds a message. */
    public void func_146227_a(IChatComponent message) {
        final FontRenderer font = mc.field_71466_p;
        final int arrived = mc.field_71456_v.func_73834_c();
        final List<List<Piece>> wrapped = new ArrayList<List<Piece>>();
        List<Piece> current = new ArrayList<Piece>();
        int used = 0;
        for (final IChatComponent piece : message) {
            final String codes = piece.func_150256_b().func_150218_j();
            String rest = piece.func_150261_e();
            while (true) {
                final int newline = rest.indexOf('\n');
                String remaining = newline >= 0 ? rest.substring(0, newline) : rest;
                while (!remaining.isEmpty()) {
                    String fits = font.func_78269_a(remaining, WIDTH - used);
                    if (fits.length() < remaining.length()) {
                        // Break after the last space that fits; a word that does not fit starts
                        // a new line, unless the line is empty and it has to be split.
                        final int space = fits.lastIndexOf(' ');
                        if (space >= 0) {
                            fits = fits.substring(0, space + 1);
                        } else if (used > 0) {
                            fits = "";
                        } else if (fits.isEmpty()) {
                            fits = remaining.substring(0, 1);
                        }
                    }
                    if (!fits.isEmpty()) {
                        current.add(new Piece(codes + fits, piece));
                        used += font.func_78256_a(fits);
                        remaining = remaining.substring(fits.length());
                    }
                    if (!remaining.isEmpty()) {
                        wrapped.add(current);
                        current = new ArrayList<Piece>();
                        used = 0;
                    }
                }
                if (newline < 0) {
                    break;
                }
                wrapped.add(current);
                current = new ArrayList<Piece>();
                used = 0;
                rest = rest.substring(newline + 1);
            }
        }
        wrapped.add(current);
        for (final List<Piece> pieces : wrapped) {
            lines.add(0, new ChatLine(arrived, pieces));
        }
        while (lines.size() > MAX_LINES) {
            lines.remove(lines.size() - 1);
        }
    }

    /** Removes every line. */
    public void func_146231_a() {
        lines.clear();
    }

    /** Draws the shown lines; the counter is the in-game GUI's tick counter. */
    public void func_146230_a(int updateCounter) {
        final FontRenderer font = mc.field_71466_p;
        final int height = new ScaledResolution(mc, mc.field_71443_c, mc.field_71440_d).func_78328_b();
        final int shown = shownLines(updateCounter);
        for (int i = 0; i < shown; i++) {
            final int bottom = height - 27 - i * 9;
            func_73734_a(2, bottom - 9, 3 + WIDTH + 1, bottom, 0x80000000);
            int x = 3;
            for (final Piece piece : lines.get(i).pieces) {
                font.func_78261_a(piece.text, x, bottom - 8, 0xFFFFFFFF);
                x += font.func_78256_a(piece.text);
            }
        }
    }

    /**
     * The message piece at a point of the window (pixels, y from the bottom) among the shown
     * lines, or null.
     */
    public IChatComponent func_146236_a(int rawX, int rawY) {
        // The game returns null whenever the chat screen is closed, while here the lines shown
        // without it count too.
        final int scale = new ScaledResolution(mc, mc.field_71443_c, mc.field_71440_d).func_78325_e();
        final int x = rawX / scale - 3;
        final int y = rawY / scale - 27;
        if (x < 0 || y < 0) {
            return null;
        }
        final int index = y / 9;
        if (index >= shownLines(mc.field_71456_v.func_73834_c())) {
            return null;
        }
        final FontRenderer font = mc.field_71466_p;
        int right = 0;
        for (final Piece piece : lines.get(index).pieces) {
            right += font.func_78256_a(piece.text);
            if (x < right) {
                return piece.component;
            }
        }
        return null;
    }

    /** How many of the newest lines show: up to 20 while the chat is open, else up to 10 younger than 10 seconds. */
    private int shownLines(int updateCounter) {
        if (mc.field_71462_r instanceof GuiChat) {
            return Math.min(20, lines.size());
        }
        int shown = 0;
        // Lines vanish at once here, while the game fades them out over their last second.
        while (shown < Math.min(10, lines.size()) && updateCounter - lines.get(shown).arrived < 200) {
            shown++;
        }
        return shown;
    }

    private static final class ChatLine {
        final int arrived;
        final List<Piece> pieces;

        ChatLine(int arrived, List<Piece> pieces) {
            this.arrived = arrived;
            this.pieces = pieces;
        }
    }

    /** A message piece's part on one line: the piece's formatting codes and text, and the piece. */
    private static final class Piece {
        final String text;
        final IChatComponent component;

        Piece(String text, IChatComponent component) {
            this.text = text;
            this.component = component;
        }
    }
}
