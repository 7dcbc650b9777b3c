package com.palmergames.townymap;

import com.palmergames.townymap.api.MenuTab;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.GuiTextField;
import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.GL11;

public class GuiTownyMenu extends GuiScreen implements MapClient.Listener {

    private final Ui ui = new Ui();
    private final MapView mapView = new MapView();

    /** Text inputs by key, kept across frames so they keep their text and cursor. */
    private final Map<String, Input> inputs = new HashMap<>();

    /** Transient toasts, newest last. */
    private final List<Toast> toasts = new ArrayList<>();

    private MenuState state;
    private Section section;
    private MenuTab modTab;

    // Window and inner canvas rectangles.
    private int winX, winY, winW, winH;
    private int cx, cy, cw, ch;

    private Dialog dialog;

    /** Selected resident. */
    private String selectedResident;

    /** Key of the input to focus the next time it is drawn. */
    private String focusInput;

    /** Scroll offsets by list key. */
    private final Map<String, Integer> scrolls = new HashMap<>();

    /** Whichever list the wheel should act on this frame, re-registered by its scroll() call. */
    private ScrollTarget scrollTarget;

    /**
     * Start screen for players without a town: found a town, answer invites and browse open towns.
     */
    private void drawStart() {
        MenuState.Obj root = state.root();
        MenuState.Obj can = root.obj("can");

        int colW = 210;
        int gap = 8;
        int left = cx;
        int y = cy;

        boolean economy = state.economy();
        int createH = economy ? 110 : 90;
        Ui.card(left, y, colW, createH, Ui.tr("townymenu.start.found"));
        Ui.wrapped(Ui.tr("townymenu.start.found.text"), left + 8, y + 22, colW - 16, 2, 0xFFB4B9C1);
        Input name = input("newtown", left + 8, y + 44, colW - 16, 16,
                Ui.tr("townymenu.start.found.placeholder"), 32);
        // The name is read before the field is drawn, so the button and Enter act on the text as
        // it stood at the start of this frame.
        String townName = name.field.func_146179_b().trim();
        // Shared by Enter and the button so both ignore a blank name the same way.
        Runnable found = () -> {
            if (!townName.isEmpty()) {
                sendAction(false, "town.new", townName);
            }
        };
        name.draw(can.bool("newTown"), found);
        if (economy) {
            keyValue(left + 8, y + 66, colW - 16, Ui.tr("townymenu.start.cost"), root.str("newTownCost"));
        }
        ui.button(left + 8, y + createH - 24, colW - 16, 16, Ui.tr("townymenu.start.found.button"),
                Ui.Style.PRIMARY, can.bool("newTown") && !townName.isEmpty() && idle(), found);
        y += createH + gap;

        List<MenuState.Obj> invites = root.list("invites");
        // The invites card takes whatever height is left below the found-town card, down to the
        // bottom of the canvas.
        int invH = cy + ch - y;
        Ui.card(left, y, colW, invH, Ui.tr("townymenu.start.invites", invites.size()));
        if (invites.isEmpty()) {
            emptyState(Ui.tr("townymenu.start.noinvites"), left, y + 14, colW, invH - 14);
        }
        int iy = y + 23;
        for (MenuState.Obj invite : invites) {
            // Stops before a card would overflow the invites card, so extra invites are not shown
            // and not scrollable.
            if (iy + 38 > y + invH) {
                break;
            }
            String town = invite.str("town");
            int cardW = colW - 16;
            ui.fit(town, left + 8, iy, cardW, -1);
            if (invite.has("salesTax")) {
                salesTaxAfter(town, invite.str("salesTax"), left + 8, iy, cardW);
            }
            ui.fit(Ui.tr("townymenu.start.invite.from", invite.str("sender"), invite.num("residents")),
                    left + 8, iy + 10, cardW, 0xFF8B9099);
            // Two buttons with a 4 pixel gap; the deny button takes the odd pixel, e.g. cardW 194
            // gives 95 and 95.
            int half = (cardW - 4) / 2;
            ui.button(left + 8, iy + 21, half, 14, Ui.tr("townymenu.start.accept"), Ui.Style.PRIMARY,
                    idle(), () -> sendAction(false, "invite.accept", town));
            ui.button(left + 8 + half + 4, iy + 21, cardW - half - 4, 14,
                    Ui.tr("townymenu.start.deny"), Ui.Style.GHOST, idle(),
                    () -> sendAction(false, "invite.deny", town));
            iy += 40;
        }

        int rx = left + colW + gap;
        int rw = cw - colW - gap;
        Ui.card(rx, cy, rw, ch, Ui.tr("townymenu.start.open"));
        String teleport = Ui.tr("townymenu.start.teleport");
        String join = Ui.tr("townymenu.start.join");

        String openTitle = Ui.tr("townymenu.start.open");
        String hint = Ui.tr("townymenu.start.open.hint");
        // The hint sits on the title line only when both fit with 24 pixels to spare, so it never
        // overlaps the title.
        if (Ui.width(openTitle) + Ui.width(hint) + 24 < rw) {
            Ui.right(hint, rx + rw - 8, Ui.titleY(cy), 0xFF8B9099);
        }
        List<MenuState.Obj> openTowns = root.list("openTowns");
        if (openTowns.isEmpty()) {
            emptyState(Ui.tr("townymenu.start.noopen"), rx, cy + 14, rw, ch - 14);
            return;
        }
        int rowH = 24;
        int pad = 12;
        // At least one row is shown even on a very short canvas; e.g. ch 262 gives (262 - 22) / 24
        // = 10 rows.
        int visible = Math.max(1, (ch - 22) / rowH);
        int first = scroll("towns", openTowns.size(), visible, rx, cy, rw, ch);
        int teleportW = Ui.buttonWidth(teleport);
        int joinW = Ui.buttonWidth(join);
        // Text width leaves room for the left pad, both buttons and their gaps, so long names are
        // cut before the buttons.
        int textW = rw - pad - 28 - teleportW - joinW;
        for (int i = 0; i < visible && first + i < openTowns.size(); i++) {
            MenuState.Obj town = openTowns.get(first + i);
            String townName2 = town.str("name");
            int ty = cy + 18 + i * rowH;
            if (i > 0) {
                Ui.rect(rx + 6, ty, rx + rw - 10, ty + 1, 0xFF24272C);
            }
            Ui.rect(rx + pad - 4, ty + 8, rx + pad + 3, ty + 15, colourFor(townName2));
            ui.fit(townName2, rx + pad + 10, ty + 3, textW, -1);
            if (town.has("salesTax")) {
                salesTaxAfter(townName2, town.str("salesTax"), rx + pad + 10, ty + 3, textW);
            }
            String nation = town.has("nation") ? town.str("nation") : Ui.tr("townymenu.start.nonation");
            ui.fit(Ui.tr("townymenu.start.town.line", nation, town.num("residents"), town.str("taxes")),
                    rx + pad + 10, ty + 13, textW, 0xFF8B9099);
            // Teleport is only offered for public towns; it also closes the menu, since the player
            // is leaving.
            ui.button(rx + rw - 12 - joinW - 4 - teleportW, ty + 5, teleportW, 15, teleport,
                    Ui.Style.GHOST, town.bool("public") && idle(), () -> {
                        sendAction(false, "town.spawn.other", townName2);
                        field_146297_k.func_147108_a(null);
                    });
            ui.button(rx + rw - 12 - joinW, ty + 5, joinW, 15, join, Ui.Style.GHOST,
                    can.bool("join") && idle(), () -> sendAction(false, "town.join", townName2));
        }
    }

    /** Draws the sales tax right after a name on the same line, when there is room for it. */
    private void salesTaxAfter(String name, String salesTax, int x, int y, int maxWidth) {
        // The tax is placed after the name as drawn, which ui.fit caps at maxWidth.
        int nameW = Math.min(Ui.width(name), maxWidth);
        String text = "\u00b7 " + Ui.tr("townymenu.start.salestax", salesTax);
        // Needs room for at least a shortened tax text; otherwise the tax is left out rather than
        // squeezed.
        if (nameW + 6 + Ui.width("\u00b7 ...") < maxWidth) {
            ui.fit(text, x + nameW + 6, y, maxWidth - nameW - 6, 0xFF8B9099);
        }
    }

    private void drawDialog() {
        // Dims the whole window behind the dialog.
        Ui.rect(winX + 1, winY + 1, winX + winW - 1, winY + winH - 1, 0xA6080A0D);
        List<String[]> options = dialog.options;
        // Option dialogs are wider to give room for labels and descriptions.
        int dw = options == null ? 250 : 320;
        List<String> body = Ui.lines(dialog.text, dw - 24);
        // The body is capped at 8 lines, matching the limit passed to Ui.wrapped below.
        int bodyH = Math.min(8, body.size()) * 10;
        boolean details = false;
        if (options != null) {
            for (String[] o : options) {
                // If any option has a description, all rows get the taller layout, so rows keep
                // one height.
                details |= !o[2].isEmpty();
            }
        }
        int rowH = details ? 34 : 15;
        // Tall rows show up to 4 options and short rows up to 9; the rest are reached by the
        // wheel.
        int shown = options == null ? 0 : Math.min(options.size(), details ? 4 : 9);
        int listH = options == null ? 0 : shown * rowH + 6;
        // Height is title area, option list, body and button bar; e.g. 3 short rows and 2 body
        // lines give 34 + 51 + 20 + 32 = 137.
        int dh = 34 + listH + bodyH + 32;
        int dx = (field_146294_l - dw) / 2;
        int dy = (field_146295_m - dh) / 2;
        Ui.bordered(dx, dy, dw, dh, 0xFF1E2126, 0xFF3B3F46);
        Ui.rect(dx, dy, dx + dw, dy + 2, dialog.style == Ui.Style.DANGER ? 0xFFFF4E4E : 0xFFFF8A1F);
        heading(Ui.ellipsize(dialog.title, dw - 24), dx + 12, dy + 12);
        // Captured so button actions still see this dialog after the dialog field is cleared.
        Dialog d = dialog;
        if (options != null) {
            d.shown = shown;
            // Re-clamps the scroll offset each frame, since the option count or rows shown may
            // have changed.
            d.first = Math.max(0, Math.min(d.first, options.size() - shown));
            for (int i = 0; i < shown; i++) {
                int idx = d.first + i;
                String[] option = options.get(idx);
                int oy = dy + 30 + i * rowH;
                boolean selected = idx == d.chosen;
                boolean hovered = !selected && ui.hover(dx + 8, oy, dw - 16, rowH - 1);
                if (selected) {
                    Ui.bordered(dx + 8, oy, dw - 16, rowH - 1, 0x21FF8A1F, 0x73FF8A1F);
                } else if (hovered) {
                    Ui.rect(dx + 8, oy, dx + dw - 8, oy + rowH - 1, 0xFF23262B);
                }
                // Radio mark.
                if (selected) {
                    Ui.rect(dx + 14, oy + 4, dx + 19, oy + 9, 0xFFFF8A1F);
                } else {
                    Ui.outline(dx + 14, oy + 4, 5, 5, 0xFF3B3F46);
                }
                Ui.text(Ui.ellipsize(option[1], dw - 44), dx + 24, oy + 3,
                        selected || hovered ? 0xFFFFFFFF : 0xFFB4B9C1);
                if (details) {
                    Ui.wrapped(option[2], dx + 24, oy + 13, dw - 44, 2, 0xFF8B9099);
                }
                if (!selected) {
                    // Only unselected rows register a click area, so clicking the chosen row does
                    // nothing.
                    ui.area(dx + 8, oy, dw - 16, rowH - 1, () -> d.chosen = idx);
                }
            }
            Ui.scrollbar(dx + dw - 7, dy + 30, shown * rowH - 1, d.first, shown, options.size());
        }
        Ui.wrapped(dialog.text, dx + 12, dy + 32 + listH, dw - 24, 8, 0xFFB4B9C1);
        String ok = dialog.confirmLabel;
        int okW = Math.max(70, Ui.buttonWidth(ok));
        String cancel = Ui.tr("townymenu.cancel");
        int cancelW = Math.max(60, Ui.buttonWidth(cancel));
        // The dialog is cleared before its action runs, so an action can open a new dialog without
        // it being wiped.
        ui.button(dx + dw - 12 - okW, dy + dh - 26, okW, 16, ok, d.style, true, () -> {
            dialog = null;
            d.onConfirm.run();
        });
        ui.button(dx + dw - 18 - okW - cancelW, dy + dh - 26, cancelW, 16, cancel, Ui.Style.GHOST,
                true, () -> {
                    dialog = null;
                    if (d.onCancel != null) {
                        d.onCancel.run();
                    }
                });
    }

    /**
     * Stacks transient result toasts bottom-up in the canvas corner, expiring them after their
     * lifetime.
     */
    private void drawToasts(long now) {
        // Expired toasts are dropped before layout so they leave no gap.
        toasts.removeIf(t -> now > t.until);
        int tw = Math.min(230, cw - 20);
        int tx = cx + cw - tw;
        int lx = tx + 6 + 17;
        int lw = tx + tw - 6 - lx;
        int bottom = cy + ch;
        // Newest toasts are drawn lowest, and stacking stops once less than 30 pixels remain
        // above.
        for (int i = toasts.size() - 1; i >= 0 && bottom > cy + 30; i--) {
            Toast toast = toasts.get(i);
            int lines = 0;
            for (String l : toast.lines) {
                // Each line counts for at most 3 wrapped lines, matching the cap used when
                // drawing.
                lines += Math.min(3, Ui.lines(toastText(l), lw).size());
            }
            // At least 23 pixels tall to fit the icon, and never taller than the room left above.
            int th = Math.min(Math.max(lines * 10 + 10, 23), bottom - cy);
            int ty = bottom - th;
            int accent = toast.error ? 0xFFFF4E4E : 0xFF4ED36A;
            GL11.glPushMatrix();
            GL11.glTranslatef(0, 0, 200); // above the rest of the menu
            Ui.bordered(tx, ty, tw, th, 0xFF1E2126, 0xFF3B3F46);
            Ui.rect(tx + 6, ty + 6, tx + 17, ty + 17, 0x2E000000 | (accent & 0x00FFFFFF));
            Icons.draw(toast.error ? Icons.BANG : Icons.CHECK, tx + 8, ty + 8, accent);
            long left = Math.max(0, toast.until - now);
            // The bar shrinks with the remaining lifetime; 6000 ms is the lifetime set in Toast,
            // so it starts full.
            int fill = (int) ((tw - 2) * left / 6000L);
            Ui.rect(tx + 1, ty + th - 2, tx + 1 + fill, ty + th - 1, accent);
            int y = ty + 6;
            for (String line : toast.lines) {
                // Lines that would run past the toast bottom are cut, and further lines are
                // skipped.
                int n = Math.min(3, (ty + th - y - 2) / 10);
                if (n <= 0) {
                    break;
                }
                y += Ui.wrapped(toastText(line), lx, y, lw, n, 0xFFFFFFFF);
            }
            GL11.glPopMatrix();
            bottom = ty - 4;
        }
    }

    /** Strips colour codes and greys a leading "[...]" prefix. */
    private static String toastText(String line) {
        String plain = line.replaceAll("\u00a7.", "");
        // A prefix counts only when "] " follows it; a lone "[" or a bracket at the very start
        // gives plain text.
        int end = plain.startsWith("[") ? plain.indexOf("] ") : -1;
        return end > 0 ? "\u00a77" + plain.substring(0, end + 1) + "\u00a7r " + plain.substring(end + 2)
                : plain;
    }

    /** Clamps a retained scroll offset, paints a scrollbar and registers the wheel for a list. */
    private int scroll(String key, int size, int visible, int x, int y, int w, int h) {
        int max = Math.max(0, size - visible);
        // The stored offset is clamped and written back, so a shrinking list never leaves it past
        // the end.
        int first = Math.max(0, Math.min(scrolls.getOrDefault(key, 0), max));
        scrolls.put(key, first);
        if (ui.hover(x, y, w, h)) {
            // The wheel callback clamps against this frame's max, so scrolling can't run past the
            // list.
            scrollTarget = dir -> scrolls.put(key, Math.max(0,
                    Math.min(scrolls.getOrDefault(key, 0) + dir, max)));
        }
        Ui.scrollbar(x + w - 4, y + 18, h - 22, first, visible, size);
        return first;
    }

    /* --------------------------------------------------------------------- input (wheel + delegation) */

    @Override
    public void func_146274_d() {
        super.func_146274_d();
        int wheel = Mouse.getEventDWheel();
        if (wheel == 0) {
            return;
        }
        // While a dialog is open the wheel only scrolls its options, and a plain dialog swallows
        // it.
        if (dialog != null) {
            if (dialog.options != null) {
                dialog.first = Math.max(0, Math.min(dialog.first + (wheel > 0 ? -1 : 1),
                        dialog.options.size() - dialog.shown));
            }
            return;
        }
        // A mod tab gets the wheel only when no list is under the mouse; the direction is flipped
        // to -1 for up.
        if (modTab != null && scrollTarget == null) {
            MenuTab installed = modTab;
            int mouseX = ui.mouseX;
            int mouseY = ui.mouseY;
            call(installed, "mouseWheel", () -> installed.mouseWheel(mouseX, mouseY, wheel > 0 ? -1 : 1),
                    false);
        } else if (modTab == null && section == Section.MAP && mapView.isOver(ui.mouseX, ui.mouseY)) {
            mapView.zoom(wheel > 0 ? 2 : -2);
        } else if (scrollTarget != null) {
            scrollTarget.scroll(wheel > 0 ? -1 : 1);
        }
    }

    @Override
    protected void func_73864_a(int mouseX, int mouseY, int button) {
        if (button == 0) {
            // Every input sees the click first so focus moves off fields outside it before buttons
            // react.
            for (Input i : inputs.values()) {
                i.click(mouseX, mouseY);
            }
            if (ui.click(mouseX, mouseY)) {
                return;
            }
        }
        // With a dialog open, clicks reach only the dialog's buttons and areas.
        if (dialog != null) {
            return;
        }
        if (modTab != null) {
            MenuTab installed = modTab;
            call(installed, "mousePressed", () -> installed.mousePressed(mouseX, mouseY, button), false);
        } else if (button == 0 && section == Section.MAP) {
            mapView.mouseClicked(mouseX, mouseY, button);
        }
    }

    @Override
    protected void func_146273_a(int mouseX, int mouseY, int button, long timeSinceClick) {
        if (modTab != null) {
            MenuTab installed = modTab;
            if (dialog == null) {
                run(installed, "mouseDragged", () -> installed.mouseDragged(mouseX, mouseY, button));
            }
        } else if (section == Section.MAP) {
            mapView.mouseDragged(mouseX, mouseY);
        }
    }

    @Override
    protected void func_146286_b(int mouseX, int mouseY, int button) {
        if (modTab != null) {
            MenuTab installed = modTab;
            run(installed, "mouseReleased", () -> installed.mouseReleased(mouseX, mouseY, button));
        } else if (button == 0 && section == Section.MAP) {
            mapView.mouseReleased(mouseX, mouseY);
        }
    }

    @Override
    protected void func_73869_a(char typed, int keyCode) {
        // Escape first closes an open dialog, running its cancel action, without closing the menu.
        if (keyCode == 1 && dialog != null) {
            Dialog d = dialog;
            dialog = null;
            if (d.onCancel != null) {
                d.onCancel.run();
            }
            return;
        }
        if (modTab != null && dialog == null) {
            MenuTab installed = modTab;
            // A mod tab that handles the key stops it here, even Escape.
            if (call(installed, "keyPressed", () -> installed.keyPressed(typed, keyCode), false)) {
                return;
            }
        }
        if (keyCode == 1) {
            field_146297_k.func_147108_a(null);
            return;
        }
        // The toggle binding closes the menu, but only while nothing is being typed into.
        for (Input i : inputs.values()) {
            if (i.visible && i.field.func_146206_l()) {
                // Both Enter keys, main and keypad, run the field's action instead of being typed.
                if ((keyCode == 28 || keyCode == 156) && i.onEnter != null) {
                    i.onEnter.run();
                } else {
                    i.field.func_146201_a(typed, keyCode);
                }
                return;
            }
        }
        // The inventory key or the menu's own key closes the menu.
        if (keyCode == field_146297_k.field_71474_y.field_151445_Q.func_151463_i()
                || keyCode == MenuClient.openKeyCode()) {
            field_146297_k.func_147108_a(null);
            return;
        }
        if (modTab == null && section == Section.MAP) {
            switch (keyCode) {
                case Keyboard.KEY_MINUS:
                case Keyboard.KEY_SUBTRACT:
                    mapView.zoom(-2);
                    break;
                case Keyboard.KEY_EQUALS:
                case Keyboard.KEY_ADD:
                    mapView.zoom(2);
                    break;
                case Keyboard.KEY_H:
                case Keyboard.KEY_SPACE:
                    mapView.centreOnPlayer();
                    break;
                case Keyboard.KEY_UP:
                    mapView.move(0, -1);
                    break;
                case Keyboard.KEY_LEFT:
                    mapView.move(-1, 0);
                    break;
                case Keyboard.KEY_RIGHT:
                    mapView.move(1, 0);
                    break;
                case Keyboard.KEY_DOWN:
                    mapView.move(0, 1);
                    break;
                default:
                    break;
            }
        }
    }

    /* --------------------------------------------------------------------- controls and timers */

    @Override
    public void func_73876_c() {
        // Advances every field's cursor blink once per tick.
        for (Input i : inputs.values()) {
            i.field.func_146178_a();
        }
    }

    /**
     * Returns the input for a key, recreating it (with its text) when its width changes, and moves
     * it to the given position.
     */
    private Input input(String key, int x, int y, int w, int h, String placeholder, int max) {
        Input i = inputs.get(key);
        // A width change needs a new field since the width is fixed in it; the text is carried
        // over.
        if (i == null || i.w != w) {
            Input replacing = i;
            i = new Input(key, x, y, w, h, placeholder, max);
            if (replacing != null) {
                i.field.func_146180_a(replacing.field.func_146179_b());
            }
            inputs.put(key, i);
        }
        i.x = x;
        i.y = y;
        i.placeholder = placeholder;
        // The field is re-placed every frame so the input can move with the layout.
        i.field.field_146209_f = x + 6;
        i.field.field_146210_g = y + (h - 8) / 2;
        return i;
    }

    private void setInputText(String key, String text) {
        Input i = inputs.get(key);
        if (i != null) {
            i.field.func_146180_a(text);
        }
    }

    /** A text field drawn with its own frame and placeholder. */
    private final class Input {
        final String key;
        final GuiTextField field;
        String placeholder;
        final int w;
        final int h;
        int x;
        int y;
        boolean visible;
        boolean enabled;
        Runnable onEnter;
        /** Last value passed to syncWith(). */
        private String synced;

        Input(String key, int x, int y, int w, int h, String placeholder, int maxLength) {
            this.key = key;
            // Width is never below 8, even for very narrow inputs.
            this.field = new GuiTextField(field_146289_q, x + 6, y + (h - 8) / 2, Math.max(8, w - 12), 8);
            field.func_146185_a(false);
            field.func_146203_f(maxLength);
            field.func_146193_g(0xFFFFFF);
            this.placeholder = placeholder;
            this.w = w;
            this.h = h;
            this.x = x;
            this.y = y;
        }

        /** Draws the field; a pending focusInput for this key takes the focus from all others. */
        void draw(boolean enabled, Runnable onEnter) {
            visible = true;
            this.enabled = enabled;
            this.onEnter = onEnter;
            if (!enabled) {
                field.func_146195_b(false);
            } else if (key.equals(focusInput)) {
                for (Input other : inputs.values()) {
                    other.field.func_146195_b(false);
                }
                field.func_146195_b(true);
                focusInput = null;
            }
            field.func_146184_c(enabled);
            boolean hover = enabled && ui.hover(x, y, w, h);
            Ui.bordered(x, y, w, h, enabled ? 0xFF101317 : 0xFF1E2126,
                    field.func_146206_l() ? 0xFFFF8A1F : hover ? 0xFF3B3F46 : 0xFF33373D);
            if (field.func_146179_b().isEmpty() && !field.func_146206_l()) {
                Ui.text(Ui.ellipsize(placeholder, w - 12), x + 6, y + (h - 8) / 2, 0xFF8B9099);
            }
            field.func_146194_f();
        }

        void click(int mouseX, int mouseY) {
            // Fields ignore clicks while a dialog is open or they are disabled or not drawn.
            if (visible && enabled && dialog == null) {
                boolean inside = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
                field.func_146195_b(inside);
                if (inside) {
                    // Place the cursor at the click, kept within the text area.
                    field.func_146192_a(Math.max(field.field_146209_f,
                            Math.min(mouseX, field.field_146209_f + w - 13)), field.field_146210_g, 0);
                }
            }
        }

        /** Takes a new value unless the field is being edited or holds unsaved changes. */
        void syncWith(String value) {
            // The first value is always taken; later ones only when the field is unfocused and
            // matches the last synced value.
            if (synced == null || !field.func_146206_l() && !changed()) {
                field.func_146180_a(value);
            }
            synced = value;
        }

        boolean changed() {
            // Compares trimmed text, so surrounding spaces alone do not count as a change.
            return synced != null && !field.func_146179_b().trim().equals(synced);
        }
    }

    /** A modal dialog. {@code options} turns it into a radio selection whose choice drives the action. */
    private static final class Dialog {
        final String title;
        final String text;
        final String confirmLabel;
        final Ui.Style style;
        final Runnable onConfirm;
        final Runnable onCancel;
        /** Radio options as {id, label, description}. Null means a plain confirmation. */
        final List<String[]> options;
        int chosen;
        int first;
        /** Rows actually rendered, written by drawDialog() to clamp wheel scrolling. */
        int shown;

        Dialog(String title, String text, String label, Ui.Style style,
               Runnable onConfirm, Runnable onCancel) {
            this.title = title;
            this.text = text;
            this.confirmLabel = label;
            this.style = style;
            this.onConfirm = onConfirm;
            this.onCancel = onCancel;
            this.options = null;
        }

        Dialog(String title, String prompt, String label, Ui.Style style,
               List<String[]> options, Consumer<String> onChosen) {
            this.title = title;
            this.text = prompt;
            this.confirmLabel = label;
            this.style = style;
            this.options = options;
            // The chosen index is clamped, so confirming always picks a valid option's id.
            this.onConfirm = () -> onChosen.accept(options.get(
                    Math.max(0, Math.min(chosen, options.size() - 1)))[0]);
            this.onCancel = null;
        }
    }

    /** An error text together with the time it is kept until. */
    private static final class PendingError {
        final String text;
        final long until;

        PendingError(String text, long until) {
            this.text = text;
            this.until = until;
        }
    }

    /** A transient result notice, which may hold several lines. */
    private static final class Toast {
        final List<String> lines = new ArrayList<>();
        final long createdAt;
        boolean error;
        long until;

        Toast(String text, boolean error, long now) {
            lines.add(text);
            this.error = error;
            this.createdAt = now;
            // Toasts live 6000 ms, the figure drawToasts uses for its progress bar.
            this.until = now + 6000L;
        }
    }

    /* --------------------------------------- self-test hooks (menu-level coverage) */

    void selfTestSelect(int[][] chunks) {
        mapView.selecting = true;
        mapView.selection.clear();
        for (int[] c : chunks) {
            mapView.selection.add(MapView.key(c[0], c[1]));
        }
    }

    void selfTestAction(String action, String... args) {
        sendAction(false, action, args);
    }

    void selfTestClaim() {
        sendAction(false, "claim.preview", chunks(mapView.attachedWild()));
    }

    void selfTestConfirm() {
        if (dialog != null) {
            Dialog d = dialog;
            dialog = null;
            d.onConfirm.run();
        }
    }

    /** Closes the dialog without running its cancel action. */
    void selfTestCancel() {
        dialog = null;
    }

    /** Picks an option of the open dialog by its action id, like clicking its row. */
    void selfTestChoose(String id) {
        if (dialog == null || dialog.options == null) {
            return;
        }
        // If ids repeat, the last matching option is chosen.
        for (int i = 0; i < dialog.options.size(); i++) {
            if (dialog.options.get(i)[0].equals(id)) {
                dialog.chosen = i;
            }
        }
    }

    /** Selects a resident. */
    void selfTestSelectResident(String name) {
        selectedResident = name;
    }

    /** Shows a section of the nation tab. */
    void selfTestNationSection(String section) {
        showTab("nation." + section);
    }

    void selfTestType(String key, String text) {
        setInputText(key, text);
    }
}
