package com.palmergames.townymap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import net.minecraft.client.gui.GuiScreen;
import org.lwjgl.opengl.GL11;

public class GuiTownyMenu extends GuiScreen implements MapClient.Listener {

    private final Ui ui = new Ui();
    private MenuState state;

    private int cx;
    private int cy;
    private int cw;
    private int ch;

    private Dialog dialog;

    private String selectedResident;
    /**
     * 0 shows all residents, 1 only those online and 2 only those holding at least one rank; the
     * values match the order of the filter chips.
     */
    private int residentFilter;

    private final Map<String, Integer> scrolls = new HashMap<>();

    /** Tooltip lines for what is hovered this frame. */
    private List<String> hoverLines;

    /**
     * Read once from a JVM system property; when set, the screen records where certain rows and
     * hints were drawn.
     */
    private static final boolean SELF_TEST = Boolean.getBoolean("townymenu.selftest");
    private final Map<String, int[]> selfTestSpots = new HashMap<>();

    private static final class Dialog {
        final String title;
        final String text;
        final String confirmLabel;
        final Ui.Style style;
        final Runnable onConfirm;
        final Runnable onCancel;

        /** When set, the dialog carries a choice list instead of a yes/no confirmation. */
        final List<String[]> options;
        int chosen;
        int first;
        int shown;

        Dialog(String title, String text, String confirmLabel, Ui.Style style,
               Runnable onConfirm, Runnable onCancel) {
            this.title = title;
            this.text = text;
            this.confirmLabel = confirmLabel;
            this.style = style;
            this.onConfirm = onConfirm;
            this.onCancel = onCancel;
            // A null option list is what marks this as a plain yes/no confirmation rather than a
            // choice dialog.
            this.options = null;
        }

        Dialog(String title, String text, String confirmLabel, Ui.Style style,
               List<String[]> options, Consumer<String> onChosen) {
            this.title = title;
            this.text = text;
            this.confirmLabel = confirmLabel;
            this.style = style;
            this.options = options;
            this.onConfirm = () -> onChosen.accept(
                    options.get(Math.max(0, Math.min(chosen, options.size() - 1)))[0]);
            // A choice dialog has no cancel callback of its own.
            this.onCancel = null;
        }
    }

    private void drawResidents() {
        MenuState.Obj town = state.town;
        MenuState.Obj can = town.obj("can");
        List<MenuState.Obj> all = town.list("residents");

        int detailW = 176;
        // The list takes what the fixed detail card and the 8 px gap leave, e.g. cw 400 gives a
        // 216 px list.
        int listW = cw - detailW - 8;

        int y = cy;
        inviteRow("invite", Ui.tr("townymenu.residents.invite"),
                Ui.tr("townymenu.residents.invite.placeholder"),
                Ui.tr("townymenu.residents.invite.button"),
                cx, y, cw, can.bool("invite"), "town.invite");
        y += 24;

        List<MenuState.Obj> online = new ArrayList<>();
        List<MenuState.Obj> ranked = new ArrayList<>();
        for (MenuState.Obj resident : all) {
            if (resident.bool("online")) online.add(resident);
            if (!resident.strings("ranks").isEmpty()) ranked.add(resident);
        }
        String[] filters = {Ui.tr("townymenu.residents.all", all.size()),
                Ui.tr("townymenu.residents.online", online.size()),
                Ui.tr("townymenu.residents.ranked", ranked.size())};
        int fx = cx;
        for (int i = 0; i < filters.length; i++) {
            int filter = i;
            int w = Ui.chipWidth(filters[i]) + 2;
            boolean on = residentFilter == i;
            boolean hover = !on && ui.hover(fx, y, w, 13);
            Ui.bordered(fx, y, w, 13, on ? 0x21FF8A1F : hover ? 0xFF2F3238 : 0xFF272A30,
                    on ? 0x73FF8A1F : 0xFF33373D);
            Ui.text(filters[i], fx + 6, y + 3, on ? 0xFFFF9A3D : 0xFFC3C7CE);
            if (!on) ui.area(fx, y, w, 13, () -> {
                residentFilter = filter;
                // The scroll is reset on a filter change so a list that just got shorter does not
                // start past its end.
                scrolls.put("residents", 0);
            });
            fx += w + 4;
        }
        // Right aligned on the filter row, drawn only when it fits after the filters.
        String lastSeen = Ui.tr("townymenu.residents.lastseen");
        // The label is skipped rather than overlapping the filter chips when they run long.
        if (fx + 8 + Ui.width(lastSeen) < cx + listW - 8) {
            Ui.right(lastSeen, cx + listW - 8, y + 3, 0xFF8B9099);
        }
        y += 19;

        List<MenuState.Obj> shown = residentFilter == 1 ? online : residentFilter == 2 ? ranked : all;
        int listH = cy + ch - y;
        Ui.card(cx, y, listW, listH);
        int rowH = 18;
        // At least one row is laid out even when the card is shorter than a row, e.g. listH 58
        // gives (58 - 4) / 18 = 3 rows.
        int rows = Math.max(1, (listH - 4) / rowH);
        int first = scroll("residents", shown.size(), rows, cx, y, listW, listH);

        MenuState.Obj selected = null;
        // The selection is looked up in the full list, not the filtered one, so the detail card
        // stays filled when a filter hides the selected resident.
        for (MenuState.Obj resident : all) {
            if (resident.str("name").equals(selectedResident)) selected = resident;
        }

        if (shown.isEmpty()) {
            emptyState(Ui.tr("townymenu.residents.none"), cx, y, listW, listH);
        }
        // Bounded both by visible rows and by the entries left after the scroll offset.
        for (int i = 0; i < rows && first + i < shown.size(); i++) {
            MenuState.Obj resident = shown.get(first + i);
            String name = resident.str("name");
            int ry = y + 2 + i * rowH;
            int rx = cx + 2;
            int rw = listW - 8;
            boolean isSelected = name.equals(selectedResident);
            if (isSelected) {
                Ui.bordered(rx, ry, rw, rowH, 0x21FF8A1F, 0x73FF8A1F);
            } else if (ui.hover(rx, ry, rw, rowH)) {
                Ui.rect(rx, ry, rx + rw, ry + rowH, 0xFF272A30);
            } else if (i > 0) {
                Ui.rect(rx + 4, ry, rx + rw - 4, ry + 1, 0xFF24272C);
            }
            avatar(rx + 5, ry + 3, 12, name);
            ui.fit(name, rx + 22, ry + 5, 100, 0xFFFFFFFF);

            boolean isOnline = resident.bool("online");
            String seen = isOnline
                    ? Ui.tr("townymenu.residents.ingame")
                    : ago(resident.num("lastOnline"));
            int seenX = rx + rw - 6 - Ui.width(seen);
            Ui.rect(seenX - 8, ry + 7, seenX - 4, ry + 11, isOnline ? 0xFF4ED36A : 0xFF5B6068);
            Ui.text(seen, seenX, ry + 5, 0xFF8B9099);

            int chipX = rx + 128;
            if (resident.bool("mayor")) {
                // The limit stays 14 px left of the seen text, clear of the 4 px status dot drawn
                // 8 px before it.
                chipX += chipIfFits(chipX, ry + 3, Ui.tr("townymenu.role.mayor"), true, seenX - 14) + 3;
            }
            // A resident with many ranks would run these chips straight across the panel and
            // over the status dot, so extra ranks collapse to a count that explains itself on
            // hover rather than being painted on top of each other.
            List<String> rankNames = new ArrayList<>();
            for (String rank : resident.strings("ranks")) rankNames.add(rankName(rank));
            // Ranks use the same limit as the mayor chip, starting after it when it was drawn.
            roleChips(chipX, ry + 3, rankNames, seenX - 14);

            // Selection is by name; the detail card finds the resident again by that name next
            // frame.
            ui.area(rx, ry, rw, rowH, () -> selectedResident = name);
        }

        int px = cx + listW + 8;
        int py = cy + 24;
        int ph = cy + ch - py;
        Ui.card(px, py, detailW, ph);
        if (selected == null) {
            emptyState(Ui.tr("townymenu.residents.pick"), px, py, detailW, ph);
            return;
        }
        String name = selected.str("name");
        avatar(px + 8, py + 8, 18, name);
        ui.fit(name, px + 32, py + 8, detailW - 40, 0xFFFFFFFF);
        ui.fit(Ui.tr("townymenu.residents.since", date(selected.num("joined"))),
                px + 32, py + 18, detailW - 40, 0xFF8B9099);

        int ry = py + 36;
        boolean mayor = selected.bool("mayor");
        Ui.text(Ui.tr("townymenu.residents.ranks"), px + 8, ry, 0xFF8B9099);
        ry += 14;
        List<String> ranks = selected.strings("ranks");
        // The rank list stops above the kick button at the foot of the card.
        int ranksEnd = py + ph - 28;
        for (String rank : town.strings("ranks")) {
            // Rank rows stop once another 12 px row would cross into the kick button area.
            if (ry + 12 > ranksEnd) break;
            boolean has = ranks.contains(rank);
            // The mayor's ranks cannot be changed; a town may also limit which ranks are
            // assignable, served as its own list.
            boolean canRank = !mayor && (town.has("assignable")
                    ? town.strings("assignable").contains(rank) : can.bool("rank"));
            ui.fit(rankName(rank), px + 8, ry + 2, 140, canRank ? 0xFFFFFFFF : 0xFFB4B9C1);
            rankTip("townymenu.rank." + rank.toLowerCase(Locale.ROOT), px + 8, ry, 146);
            // The add or remove choice is taken from this frame's state, so a click always asks
            // for the opposite of what was shown.
            ui.check(px + detailW - 20, ry, 11, has, canRank && idle(),
                    () -> sendAction(false, "town.rank", has ? "remove" : "add", name, rank));
            ry += 15;
        }
        // The note is only drawn when at least one 10 px line fits, and gets as many lines as
        // remain above the kick button.
        if (mayor && ry + 10 <= ranksEnd) {
            Ui.wrapped(Ui.tr("townymenu.residents.mayornote"), px + 8, ry + 2, detailW - 16,
                    (ranksEnd - ry) / 10, 0xFF8B9099);
        }

        // Compared ignoring case, so a player can never kick themselves whatever the casing of the
        // resident name.
        boolean self = name.equalsIgnoreCase(field_146297_k.field_71439_g.func_70005_c_());
        ui.button(px + 8, py + ph - 24, detailW - 16, 16,
                Ui.tr("townymenu.residents.kick"), Ui.Style.DANGER,
                can.bool("kick") && !mayor && !self && idle(),
                () -> dialog = new Dialog(Ui.tr("townymenu.residents.kick"),
                        Ui.tr("townymenu.residents.kick.question", name),
                        Ui.tr("townymenu.residents.kick"), Ui.Style.DANGER,
                        () -> {
                            // The selection is cleared before the kick is sent so the detail card
                            // does not keep pointing at a resident about to leave.
                            selectedResident = null;
                            sendAction(false, "town.kick", name);
                        }, null));
    }

    /**
     * A labelled text box with its confirm button - the field takes whatever is left of the
     * row once the fixed-width button and label are placed.
     */
    private void inviteRow(String key, String label, String placeholder, String buttonLabel,
                           int x, int y, int w, boolean allowed, String action) {
        // The label is clamped so the field still has room before the confirm button.
        int labelW = Math.min(Ui.width(label) + 10, 110);
        ui.fit(label, x, y + 4, labelW - 10, 0xFF8B9099);
        int buttonW = Math.max(80, Ui.buttonWidth(buttonLabel));
        // The field gets the row width minus the label, the button and a 6 px gap, and accepts at
        // most 32 characters.
        Input input = input(key, x + labelW, y, w - labelW - buttonW - 6, 16, placeholder, 32);
        // Trimmed this frame; both the field's action and the button send this value.
        String value = input.field.func_146179_b().trim();
        Runnable send = () -> {
            // An empty or all-space entry sends nothing and leaves the field as it was.
            if (!value.isEmpty()) {
                sendAction(false, action, value);
                // The field is cleared only after a value was actually sent.
                input.field.func_146180_a("");
            }
        };
        input.draw(allowed, send);
        ui.button(x + w - buttonW, y, buttonW, 16, buttonLabel, Ui.Style.PRIMARY,
                allowed && !value.isEmpty() && idle(), send);
    }

    /** A relation chip, drawn as a danger chip for enemies and wars and accented for allies. */
    private static int relationChip(int x, int y, String relation) {
        String label = Ui.tr("townymenu.nation.relation." + relation);
        if ("enemy".equals(relation) || "war".equals(relation)) return Ui.dangerChip(x, y, label);
        return Ui.chip(x, y, label, "ally".equals(relation));
    }

    /** A chip that only paints when it fits before the limit; returns its width, or 0 when skipped. */
    private static int chipIfFits(int x, int y, String label, boolean accent, int limit) {
        // Nothing is painted when the chip would cross the limit, and 0 lets the caller skip its
        // spacing too.
        if (x + Ui.chipWidth(label) > limit) return 0;
        return Ui.chip(x, y, label, accent);
    }

    /**
     * Lays out resident role chips, collapsing the ones that do not fit into a +N chip that
     * explains itself when hovered. Room for the "+N" chip is kept while laying out the others.
     */
    private void roleChips(int x, int y, List<String> labels, int limit) {
        for (int i = 0; i < labels.size(); i++) {
            int after = labels.size() - i - 1;
            // Room for the "+N" chip of the remaining labels is reserved, e.g. at the first of 3
            // labels the width of "+2" plus 3 px must fit as well.
            int room = after > 0 ? Ui.chipWidth("+" + after) + 3 : 0;
            if (x + Ui.chipWidth(labels.get(i)) + room > limit) {
                // Everything from this label on collapses, including the one that did not fit.
                List<String> hidden = labels.subList(i, labels.size());
                String more = "+" + hidden.size();
                // If even the "+N" chip does not fit, the hidden labels are dropped without a
                // hover.
                if (x + Ui.chipWidth(more) <= limit) {
                    int w = Ui.chip(x, y, more, false);
                    // The hover copies the hidden labels, as the sublist is backed by the caller's
                    // list.
                    if (ui.hover(x, y, w, 12)) hoverLines = new ArrayList<>(hidden);
                }
                return;
            }
            x += Ui.chip(x, y, labels.get(i), false) + 3;
        }
    }

    private void drawBank() {
        MenuState.Obj town = state.town;
        MenuState.Obj can = town.obj("can");
        bankView("town", cy, ch,
                town.str("bank"), town.bool("bankrupt"),
                can.bool("deposit"), can.bool("withdraw"),
                Ui.tr("townymenu.bank.withdrawnote"),
                "town.deposit", "town.withdraw",
                new String[][] {
                        {Ui.tr("townymenu.bank.tax"), town.str("taxes")},
                        {Ui.tr("townymenu.bank.plottax"), town.str("plotTax")},
                        {Ui.tr("townymenu.bank.upkeep"), town.str("upkeep")},
                        {Ui.tr("townymenu.bank.newday"), newDayIn(town)},
                },
                town.has("forecast") ? town.obj("forecast") : null,
                new String[][] {{Ui.tr("townymenu.bank.newday"), newDayIn(town)}},
                town.has("energy") ? town.obj("energy") : null,
                town.list("history"));
    }

    /**
     * The treasury card, the costs or forecast card below it and the ledger beside them,
     * parameterised by which bank this is.
     */
    private void bankView(String key, int y, int h,
                          String balance, boolean debt, boolean canDeposit,
                          boolean canWithdraw, String withdrawNote,
                          String depositAction, String withdrawAction,
                          String[][] costs, MenuState.Obj forecast, String[][] extra,
                          MenuState.Obj energy, List<MenuState.Obj> history) {
        int leftW = 204;
        treasuryCard(key, cx, y, leftW, balance, debt, canDeposit, canWithdraw, withdrawNote,
                depositAction, withdrawAction);

        // 118 is the treasury card's height, plus an 8 px gap.
        int costsY = y + 118 + 8;
        int costsH = y + h - costsY;
        // Below 36 px not even the title and one row fit, so the card is left out.
        if (costsH < 36) {
            // No room for the projection - the card is dropped rather than drawn across the
            // ledger beside it.
        } else if (forecast != null) {
            forecastCard(key, forecast, extra, cx, costsY, leftW, costsH);
        } else {
            Ui.card(cx, costsY, leftW, costsH, Ui.tr("townymenu.bank.costs"));
            int ky = costsY + 22;
            for (String[] row : costs) {
                if (ky + 12 > costsY + costsH) break;
                // Each row returns the y of the next, and rows that would cross the card's bottom
                // are cut.
                ky = keyValue(cx + 8, ky, leftW - 16, row[0], row[1]);
            }
        }

        int hx = cx + leftW + 8;
        int hw = cw - leftW - 8;

        // The energy card claims a strip at the top of the column beside the balance, so the
        // ledger only gives up the height it actually uses.
        if (energy != null) {
            int energyH = 62;
            energyCard(energy, state.town.obj("can").bool("energy"), hx, y, hw, energyH);
            y += energyH + 8;
            // y and h are local, so only the ledger below is shifted and shrunk.
            h -= energyH + 8;
        }
        Ui.card(hx, y, hw, h, Ui.tr("townymenu.bank.history"));

        if (history.isEmpty()) {
            emptyState(Ui.tr("townymenu.bank.nohistory"), hx, y + 14, hw, h - 14);
            return;
        }
        int rowH = 16;
        // 26 px go to the card title and padding; a card too short for one row gets no ledger
        // rows.
        int rows = (h - 26) / rowH;
        // The scroll key carries the bank key so each bank keeps its own ledger position.
        int first = scroll("history." + key, history.size(), rows, hx, y, hw, h);
        for (int i = 0; i < rows && first + i < history.size(); i++) {
            MenuState.Obj entry = history.get(first + i);
            int ry = y + 20 + i * rowH;
            if (i > 0) Ui.rect(hx + 6, ry, hx + hw - 8, ry + 1, 0xFF24272C);
            boolean income = entry.bool("in");
            ui.fitRight(entry.str("amount"), hx + 80, ry + 4, 72,
                    income ? 0xFF4ED36A : 0xFFFF8A8A);
            String when = ago(entry.num("time"));
            Ui.right(when, hx + hw - 10, ry + 4, 0xFF8B9099);
            // The reason takes the width left between the amount and the time.
            ui.fit(entry.str("reason"), hx + 88, ry + 4, hw - 104 - Ui.width(when),
                    0xFFB4B9C1);
        }
    }

    /** The balance card with the amount field and the deposit and withdraw buttons. */
    private void treasuryCard(String key, int x, int y, int w, String balance, boolean debt,
                              boolean canDeposit, boolean canWithdraw, String withdrawNote,
                              String depositAction, String withdrawAction) {
        int h = 118;
        Ui.card(x, y, w, h, Ui.tr("townymenu.bank.balance." + key));
        // At 2x scale the text is twice its normal width, so the large form is used only when that
        // fits; otherwise it is drawn at normal size and fitted.
        if (Ui.width(balance) * 2 <= w - 16) {
            GL11.glPushMatrix();
            GL11.glTranslatef(x + 8, y + 20, 0.0f);
            GL11.glScalef(2.0f, 2.0f, 1.0f);
            Ui.text(balance, 0, 0, debt ? 0xFFFF8A8A : 0xFFFFFFFF);
            // The pop pairs with the push above so the scale never leaks into later drawing.
            GL11.glPopMatrix();
        } else {
            ui.fit(balance, x + 8, y + 24, w - 16, debt ? 0xFFFF8A8A : 0xFFFFFFFF);
        }
        if (state.root().has("balance")) {
            ui.fit(Ui.tr("townymenu.bank.yours", state.root().str("balance")),
                    x + 8, y + 40, w - 16, 0xFFB4B9C1);
        }

        String amountLabel = Ui.tr("townymenu.bank.amount");
        int labelW = Ui.width(amountLabel) + 10;
        Ui.text(amountLabel, x + 8, y + 58, 0xFF8B9099);
        // The field accepts at most 9 characters, matching the 9 digit limit checked below.
        Input amount = input(key + ".amount", x + 8 + labelW, y + 54, w - 16 - labelW, 16, "0", 9);
        String value = amount.field.func_146179_b().trim();
        // One to nine digits and not all zeros, so the value stays within an int; a leading zero
        // as in "007" still passes.
        boolean valid = value.matches("\\d{1,9}") && !value.matches("0+");
        // The field has no send action; only the two buttons submit the amount.
        amount.draw(canDeposit || canWithdraw, null);
        int half = (w - 22) / 2;
        ui.button(x + 8, y + 76, half, 16, Ui.tr("townymenu.bank.deposit"), Ui.Style.PRIMARY,
                valid && canDeposit && idle(), () -> sendAction(false, depositAction, value));
        ui.button(x + w - 8 - half, y + 76, half, 16, Ui.tr("townymenu.bank.withdraw"), Ui.Style.GHOST,
                valid && canWithdraw && idle(), () -> sendAction(false, withdrawAction, value));
        if (!canWithdraw) {
            ui.fit(withdrawNote, x + 8, y + 100, w - 16, 0xFF8B9099);
        }
    }

    private void drawSettings() {
        MenuState.Obj town = state.town;
        MenuState.Obj can = town.obj("can");
        int leftW = 176;
        togglesCard(cx, cy, leftW, ch, Ui.tr("townymenu.settings.town"), town.obj("toggles"),
                new String[] {"pvp", "explosion", "fire", "mobs", "open", "public", "neutral"},
                "townymenu.toggle.", can.bool("toggle"), "town.toggle");

        int rx = cx + leftW + 8;
        int rw = cw - leftW - 8;
        int permH = 112;
        Ui.card(rx, cy, rw, permH, Ui.tr("townymenu.settings.perms"));
        String[] types = {"build", "destroy", "switch", "itemuse"};
        String[] groups = {"resident", "nation", "ally", "outsider"};
        int labelW = 76;
        // Columns share what is left after the labels, e.g. rw 300 gives (300 - 16 - 76) / 4 = 52
        // px each.
        int colW = (rw - 16 - labelW) / types.length;
        for (int t = 0; t < types.length; t++) {
            ui.fitCentered(Ui.tr("townymenu.perm." + types[t]),
                    rx + 8 + labelW + t * colW + colW / 2, cy + 21, colW - 4, 0xFF8B9099);
        }
        MenuState.Obj perms = town.obj("perms");
        for (int g = 0; g < groups.length; g++) {
            int gy = cy + 34 + g * 15;
            ui.fit(Ui.tr("townymenu.group." + groups[g]), rx + 8, gy + 2, 70, 0xFFFFFFFF);
            for (int t = 0; t < types.length; t++) {
                String group = groups[g];
                String type = types[t];
                boolean on = perms.obj(group).bool(type);
                // The check is centred in its column, half its 11 px width to the left of the
                // midpoint.
                ui.check(rx + 8 + labelW + t * colW + colW / 2 - 5, gy, 11, on, can.bool("perm") && idle(),
                        () -> sendAction(false, "town.perm", group, type, on ? "off" : "on"));
            }
        }
        ui.fit(Ui.tr("townymenu.settings.modblocks"), rx + 8, cy + permH - 14, rw - 16, 0xFF8B9099);

        int fy = cy + permH + 8;
        int fh = ch - permH - 8;
        Ui.card(rx, fy, rw, fh, Ui.tr("townymenu.settings.look"));
        int row = fy + 21;
        // The sales tax row only shows with an economy and when the town reports one; when the
        // card is short, the field rows are pulled a little closer together to make room.
        boolean salesTax = state.economy() && town.has("salesTax");
        int fieldRows = (state.economy() ? 3 : 2) + (salesTax ? 1 : 0);
        // Only with a sales tax row, and only when the rows plus the 47 px place section overflow
        // the card, e.g. 4 rows need 21 + 80 + 47 = 148 px; then each row moves 3 px up.
        int squeeze = salesTax && 21 + fieldRows * 20 + 47 > fh ? 3 : 0;
        row = settingField(rx, row, rw, "town.name", Ui.tr("townymenu.settings.name"),
                town.str("name"), can.bool("name"), "town.set.name", 32) - squeeze;
        row = settingField(rx, row, rw, "town.board", Ui.tr("townymenu.settings.board"),
                town.str("board"), can.bool("board"), "town.set.board", 256) - squeeze;
        if (state.economy()) {
            row = settingField(rx, row, rw, "town.taxes", Ui.tr("townymenu.settings.taxes"),
                    stripMoney(town.str("taxes")), can.bool("taxes"), "town.set.taxes", 12) - squeeze;
        }
        if (salesTax) row = salesTaxRow(rx, row, rw, town, can) - squeeze;
        // The place rows sit 46 px above the card's bottom, but never above the last field row.
        row = Math.max(row + 1, fy + fh - 46);
        Ui.rect(rx + 8, row, rx + rw - 8, row + 1, 0xFF24272C);

        row = placeRow(rx, row + 4, rw, "townymenu.settings.spawn", "townymenu.settings.setspawn",
                Ui.Style.PRIMARY, can.bool("setSpawn"), "town.set.spawn");
        placeRow(rx, row, rw, "townymenu.settings.home", "townymenu.settings.homeblock", Ui.Style.GHOST,
                can.bool("homeblock"), "town.set.homeblock");
    }

    private int placeRow(int rx, int y, int rw, String key, String buttonKey, Ui.Style style,
                          boolean allowed, String action) {
        int labelW = 64;
        ui.fit(Ui.tr(key), rx + 8, y + 4, labelW - 6, 0xFF8B9099);
        String button = Ui.tr(buttonKey);
        int buttonW = Math.max(60, Ui.buttonWidth(button));
        // The hint gets whatever is left between the fixed label and the button.
        int hintW = rw - 16 - labelW - buttonW - 6;
        ui.fit(Ui.first(hintW, Ui.tr(key + ".hint"), Ui.tr(key + ".hint.short")),
                rx + 8 + labelW, y + 4, hintW, 0xFFB4B9C1);
        ui.button(rx + rw - 8 - buttonW, y, buttonW, 16, button, style,
                allowed && idle(), () -> sendAction(false, action));
        // The tooltip covers the whole row, label and hint included.
        if (ui.hover(rx + 8, y, rw - 16, 16)) hoverLines = Ui.lines(Ui.tr(key + ".tip"), 240);
        if (SELF_TEST) selfTestSpots.put(key, new int[] {rx + 16, y + 8});
        // Rows are 20 px apart; the next row starts at the returned y.
        return y + 20;
    }

    /** A column of boolean toggles as label plus sentence plus switch, one per row. */
    private void togglesCard(int x, int y, int w, int h, String title, MenuState.Obj values,
                             String[] names, String keyPrefix, boolean allowed, String action) {
        Ui.card(x, y, w, h, title);
        int textW = w - 24 - 26;
        int ry = y + 20;
        for (String name : names) {
            // Toggles that would cross the card's bottom are not drawn at all.
            if (ry + 22 > y + h) break;
            boolean on = values.bool(name);
            String hintKey = keyPrefix + name + ".hint";
            String hint = Ui.tr(hintKey);
            // A translation that comes back equal to its own key is treated as no hint, and the
            // title is then centred vertically in the row.
            boolean hasHint = !hint.equals(hintKey);
            boolean enabled = allowed && idle();
            // Sends the opposite of the state shown this frame.
            Runnable flip = () -> sendAction(false, action, name, on ? "off" : "on");
            // Hover applies to the whole row so it tracks the `ui.area` hit target below.
            boolean rowHover = enabled && ui.hover(x + 1, ry, w - 2, 21);
            if (rowHover) Ui.rect(x + 1, ry, x + w - 1, ry + 21, 0xFF23262B);
            if (enabled) ui.area(x + 1, ry, w - 2, 21, flip);
            ui.fit(Ui.tr(keyPrefix + name), x + 8, ry + (hasHint ? 1 : 6), textW, 0xFFFFFFFF);
            if (hasHint) {
                // The short form of the hint is used when the full one does not fit; hovering
                // the shortened text shows the full hint.
                String shortHint = Ui.tr(hintKey + ".short");
                // Without a short form the full hint is used and fitted as it is.
                String shown = shortHint.equals(hintKey + ".short") ? hint
                        : Ui.first(textW, hint, shortHint);
                ui.fit(shown, x + 8, ry + 11, textW, 0xFF8B9099);
                if (!shown.equals(hint) && ui.hover(x + 8, ry + 10, textW, 10)) ui.cut = hint;
                if (SELF_TEST) selfTestSpots.put(hintKey, new int[] {x + 20, ry + 15});
            }
            ui.toggle(x + w - 8 - 26, ry + 4, on, enabled, rowHover, flip);
            ry += 22;
            // The divider is drawn only when another row will follow inside the card.
            if (ry + 22 <= y + h) Ui.rect(x + 6, ry - 1, x + w - 6, ry, 0xFF24272C);
        }
    }
}
