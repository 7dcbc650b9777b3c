package com.palmergames.townymap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import net.minecraft.client.gui.GuiScreen;

/**
 * Towny menu screen that draws its panels through ui and keeps at most one dialog open. It also
 * listens to MapClient.
 */
public class GuiTownyMenu extends GuiScreen implements MapClient.Listener {

    /** Test instrumentation: records screen spots of selected controls. */
    private static final boolean SELF_TEST = Boolean.getBoolean("townymenu.selftest");

    private final Ui ui = new Ui();
    private MenuState state;
    private int cx, cw;

    private Dialog dialog;

    /** Help lines of whatever the pointer rests on. */
    private List<String> hoverLines;

    /**
     * Filled only when SELF_TEST is set. It maps a control name to a point inside that control, so
     * a test can aim at it.
     */
    private final Map<String, int[]> selfTestSpots = new HashMap<>();

    /** A confirmation or choice prompt. */
    private static final class Dialog {
        final String title, text, confirmLabel;
        final Ui.Style style;
        final Runnable onConfirm, onCancel;
        final List<String[]> options;
        /**
         * chosen indexes options. first and shown are kept alongside it for the option list.
         */
        int chosen, first, shown;

        Dialog(String title, String text, String confirmLabel, Ui.Style style,
                Runnable onConfirm, Runnable onCancel) {
            this.title = title;
            this.text = text;
            this.confirmLabel = confirmLabel;
            this.style = style;
            this.onConfirm = onConfirm;
            this.onCancel = onCancel;
            this.options = null;
        }

        /** Asks the player to choose one of {@code options}; the first column is what is returned. */
        Dialog(String title, String text, String confirmLabel, Ui.Style style, List<String[]> options,
                Consumer<String> onChosen) {
            this.title = title;
            this.text = text;
            this.confirmLabel = confirmLabel;
            this.style = style;
            this.options = options;
            this.onConfirm = () -> onChosen.accept(
                    options.get(Math.max(0, Math.min(chosen, options.size() - 1)))[0]);
            // There is no cancel callback here, so cancelling only closes the prompt.
            this.onCancel = null;
        }
    }

    // The sales tax field, with the rate's ceiling or when it may next change.
    private int salesTaxRow(int rx, int y, int rw, MenuState.Obj town, MenuState.Obj can) {
        String label = Ui.tr("townymenu.settings.salestax");
        // The label gets its text width plus 8, capped at 110 pixels so a long translation can't
        // push the field off the row.
        int labelW = Math.min(Ui.width(label) + 8, 110);
        ui.fit(label, rx + 8, y + 4, labelW - 6, -7630695);

        long next = town.num("salesTaxNext");
        // While the next allowed change lies in the future, the field and Save stay disabled and
        // the hint shows the wait instead of the ceiling.
        boolean waiting = next > System.currentTimeMillis();
        boolean allowed = can.bool("salesTax") && !waiting;

        String save = Ui.tr("townymenu.settings.save");
        int saveW = Math.max(60, Ui.buttonWidth(save));
        final int fieldW = 44;
        Input salesTax = input("town.salestax", rx + 8 + labelW, y, fieldW, 16, "0", 5);
        salesTax.syncWith(town.str("salesTax"));
        // Commas become dots so "12,5" is read like "12.5". The value is taken at draw time, and
        // applyTax sends exactly this text.
        String value = salesTax.field.func_146179_b().trim().replace(',', '.');
        Runnable applyTax = () -> sendAction(false, "town.set.salestax", value);
        salesTax.draw(allowed, applyTax);
        Ui.text("%", rx + 12 + labelW + fieldW, y + 4, -7630695);

        // Rounds the remaining time up to whole hours, never below 1. With 90 minutes left,
        // (5,400,000 + 3,599,999) / 3,600,000 gives 2.
        long hours = Math.max(1, (next - System.currentTimeMillis()
                + 3_600_000L - 1) / 3_600_000L);
        String hint = waiting ? Ui.tr("townymenu.settings.salestax.next", hours)
                : Ui.tr("townymenu.settings.salestax.hint", town.str("salesTaxMax"));
        int hintX = rx + 24 + labelW + fieldW;
        // The hint gets whatever width is left between the % sign and the Save button.
        ui.fit(hint, hintX, y + 4, rx + rw - 14 - saveW - hintX, -7630695);

        // Save needs permission, a changed field, no pending action, and one or two digits with up
        // to two decimals. "7" and "12.5" pass; "100", "5." and "" do not.
        ui.button(rx + rw - 8 - saveW, y, saveW, 16, save, Ui.Style.GHOST,
                allowed && salesTax.changed() && value.matches("\\d{1,2}(\\.\\d{1,2})?") && idle(),
                applyTax);

        // The tooltip area covers the row up to the Save button. Its wording depends on
        // salesTaxProcurement.
        if (ui.hover(rx + 8, y, rw - 24 - saveW, 16)) {
            hoverLines = Ui.lines(Ui.tr(town.bool("salesTaxProcurement")
                            ? "townymenu.settings.salestax.tip" : "townymenu.settings.salestax.tip.market",
                    town.str("salesTaxMax")), 240);
        }
        if (SELF_TEST)
            selfTestSpots.put("town.salestax", new int[] {rx + 16, y + 8});
        // Every settings row is 20 pixels tall; the caller continues at the returned y.
        return y + 20;
    }

    // One editable text setting; only boards may be saved empty.
    private int settingField(int rx, int y, int rw, String name, String label, String current,
            boolean allowed, String key, int max) {
        int labelW = 64;
        ui.fit(label, rx + 8, y + 4, labelW - 6, -7630695);

        String save = Ui.tr("townymenu.settings.save");
        int saveW = Math.max(60, Ui.buttonWidth(save));
        // The field takes the width left after the label, the Save button and a 6-pixel gap.
        Input setting = input(name, rx + 8 + labelW, y, rw - 16 - labelW - saveW - 6, 16, "", max);
        setting.syncWith(current);
        Runnable commit = () -> sendAction(false, key, setting.field.func_146179_b().trim());
        setting.draw(allowed, commit);
        // Keys ending in "board" may be saved blank to clear them. Every other setting needs
        // non-blank trimmed text.
        boolean needsValue = !key.endsWith("board");
        ui.button(rx + rw - 8 - saveW, y, saveW, 16, save, Ui.Style.GHOST,
                allowed && setting.changed() && idle()
                        && (!needsValue || !setting.field.func_146179_b().trim().isEmpty()),
                commit);
        // Same 20-pixel row height as the sales tax row.
        return y + 20;
    }

    private void drawNationTreasury(MenuState.Obj nation, int y, int h) {
        MenuState.Obj can = nation.obj("can");
        List<String[]> costs = new ArrayList<>(Arrays.asList(
                new String[]{Ui.tr("townymenu.nation.taxes"), nation.str("taxes")},
                new String[]{Ui.tr("townymenu.nation.upkeep"), nation.str("upkeep")}));
        // Program and space costs are listed only when the object exists and its level is not
        // "none".
        MenuState.Obj nuclear = nation.obj("nuclear");
        if (nation.has("nuclear") && !"none".equals(nuclear.str("level")))
            costs.add(new String[]{Ui.tr("townymenu.nation.cost.program"), nuclear.str("upkeep")});
        MenuState.Obj space = nation.obj("space");
        if (nation.has("space") && !"none".equals(space.str("level")))
            costs.add(new String[]{Ui.tr("townymenu.nation.cost.space"), space.str("upkeep")});
        // War cost shows only while the nation is attacking at least one war.
        if (nation.obj("war").num("attacking") > 0)
            costs.add(new String[]{Ui.tr("townymenu.nation.cost.wars"), nation.obj("war").str("dailyTotal")});
        if (nation.has("debt"))
            costs.add(new String[]{Ui.tr("townymenu.nation.debt"), debtText(nation.obj("debt"))});
        costs.add(new String[]{Ui.tr("townymenu.bank.newday"), newDayIn(state.town)});

        List<String[]> extra = new ArrayList<>();
        if (nation.has("debt")) extra.add(new String[]{Ui.tr("townymenu.nation.debt"), debtText(nation.obj("debt"))});
        extra.add(new String[]{Ui.tr("townymenu.bank.newday"), newDayIn(state.town)});

        bankView("nation", y, h, nation.str("bank"), nation.has("debt"),
                can.bool("deposit"), can.bool("withdraw"), Ui.tr("townymenu.nation.withdrawnote"),
                "nation.deposit", "nation.withdraw",
                costs.toArray(new String[0][]),
                nation.has("forecast") ? nation.obj("forecast") : null,
                extra.toArray(new String[0][]), null,
                nation.list("history"));
    }

    private void forecastCard(String scope, MenuState.Obj forecast,
            String[][] extraRows, int bx, int by, int bw, int bh) {
        String title = Ui.tr("townymenu.forecast");
        Ui.card(bx, by, bw, bh, title);

        boolean loses = forecast.bool("loses");
        // A losing forecast gets a true minus sign (U+2212) in the chip and in the net row.
        String net = (loses ? "\u2212" : "+") + forecast.str("net");
        String chip = Ui.tr("townymenu.forecast.chip", net);
        // The net chip is drawn only if it fits beside the title with 22 pixels to spare;
        // otherwise it is left out.
        if (Ui.width(title) + Ui.chipWidth(chip) + 22 <= bw) {
            if (loses) Ui.dangerChip(bx + bw - 5 - Ui.chipWidth(chip), by + 3, chip);
            else Ui.chip(bx + bw - 5 - Ui.chipWidth(chip), by + 3, chip, true);
        }

        List<Object[]> rows = new ArrayList<>();
        // Income counts as earned only if its text has a digit 1 to 9, so "0.00" or "0" takes the
        // second colour.
        boolean hasIncome = !forecast.str("income").replaceAll("[^1-9]", "").isEmpty();
        rows.add(new Object[]{Ui.tr("townymenu.forecast.income." + scope),
                "+" + forecast.str("income"), hasIncome ? -11611286 : -4933183});
        rows.add(new Object[]{Ui.tr("townymenu.forecast.upkeep"), "\u2212" + forecast.str("upkeep"), -1});
        // Optional cost rows, kept in this order. Their translation keys use the lower-cased name,
        // e.g. "balancetax".
        for (String opt : new String[]{"nationTax", "wars", "balanceTax"})
            if (forecast.has(opt))
                rows.add(new Object[]{Ui.tr("townymenu.forecast." + opt.toLowerCase(Locale.ROOT)),
                        "\u2212" + forecast.str(opt), -1});
        rows.add(new Object[]{Ui.tr("townymenu.forecast.net"), net,
                loses ? -30070 : -11611286});
        if (loses) {
            long daysLeft = forecast.num("daysLeft");
            rows.add(new Object[]{Ui.tr("townymenu.forecast.lasts"),
                    daysLeft <= 0 ? Ui.tr("townymenu.forecast.lasts.none")
                            : Ui.tr("townymenu.forecast.lasts.days", daysLeft), -30070});
        }
        if (!forecast.str("hours").isEmpty())
            rows.add(new Object[]{Ui.tr("townymenu.forecast.hours"),
                    Ui.tr("townymenu.forecast.hours.value", forecast.str("hours")), -4933183});
        for (String[] extra : extraRows) rows.add(new Object[]{extra[0], extra[1], -1});

        // Rows are 15 pixels apart when all fit below the 22-pixel header, else 13. For example,
        // bh 100 with 6 rows gives 100 - 22 - 90 < 0, so 13.
        int rowStep = bh - 22 - rows.size() * 15 >= 0 ? 15 : 13;
        int at = by + 22;
        for (int i = 0; i < rows.size(); i++) {
            Object[] row = rows.get(i);
            // Stops before a row whose 12-pixel line would cross the card's bottom edge; the later
            // rows are dropped.
            if (at + 12 > by + bh) break;
            // Only the first row, income, has a tooltip, which breaks it into taxes and plot taxes
            // ("0" if absent).
            if (i == 0 && ui.hover(bx + 8, at, bw - 16, rowStep))
                hoverLines = Ui.lines(Ui.tr("townymenu.forecast.income.tip",
                        forecast.str("taxes"), forecast.has("plotTaxes")
                                ? forecast.str("plotTaxes") : "0"), 240);
            at = keyValue(bx + 8, at, bw - 16, (String) row[0], (String) row[1], rowStep, (Integer) row[2]);
        }
        if (SELF_TEST)
            selfTestSpots.put("forecast.income", new int[] {bx + 20, by + 26});
    }

    private void energyCard(MenuState.Obj energy, boolean allowed, int bx, int by, int bw, int bh) {
        String title = Ui.tr("townymenu.energy");
        Ui.card(bx, by, bw, bh, title);
        String price = Ui.tr("townymenu.energy.price", energy.str("price"));
        // The price is shown only if it fits beside the title with 24 pixels to spare.
        if (Ui.width(title) + Ui.width(price) + 24 <= bw)
            Ui.right(price, bx + bw - 8, Ui.titleY(by), -7630695);

        boolean connected = energy.has("battery");
        String label = Ui.tr(connected ? "townymenu.energy.disconnect" : "townymenu.energy.connect");
        int buttonW = Math.max(76, Ui.buttonWidth(label));
        // The click handler uses connected as captured in this frame.
        ui.button(bx + bw - 8 - buttonW, by + 20, buttonW, 16, label,
                connected ? Ui.Style.GHOST : Ui.Style.PRIMARY, allowed && idle(), () -> {
                    if (connected) sendAction(false, "town.energy.disconnect");
                    else {
                        sendAction(false, "town.energy.connect");
                        // After a connect request, the screen is switched away by passing null;
                        // disconnect keeps the menu open.
                        field_146297_k.func_147108_a(null);
                    }
                });

        String stored = energy.str("stored");
        // A stored value starting with "-" means the amount is unknown. A trailing ".0" is cut, so
        // "5.0" shows as "5".
        String battery = !connected ? Ui.tr("townymenu.energy.none")
                : stored.startsWith("-") ? Ui.tr("townymenu.energy.battery.unknown", energy.str("battery"))
                : Ui.tr("townymenu.energy.battery", energy.str("battery"),
                    stored.endsWith(".0") ? stored.substring(0, stored.length() - 2) : stored);
        ui.fit(battery, bx + 8, by + 24, bw - 24 - buttonW, connected ? -1 : -7630695);
        if (ui.hover(bx + 8, by + 18, bw - 16, bh - 20))
            hoverLines = Ui.lines(Ui.tr("townymenu.energy.tip"), 240);

        // Percent is clamped to 0..100. The bar fill is (bw - 16) * percent / 100 pixels, e.g. 80
        // for bw 216 at 40%.
        long percent = Math.max(0, Math.min(100, (long) energy.num("percent")));
        Ui.rect(bx + 8, by + 41, bx + bw - 8, by + 44, -13684169);
        if (percent > 0)
            Ui.rect(bx + 8, by + 41, bx + 8 + (int) ((bw - 16) * percent / 100),
                    by + 44, -30177);
        ui.fit(Ui.tr("townymenu.energy.today", energy.str("sold"), energy.str("limit")),
                bx + 8, by + 48, bw - 16, -4933183);
    }

    private void drawNationOverview(MenuState.Obj nation, int y, int h) {
        // Four tiles with three gaps: cw 400 gives (400 - 24) / 4 = 94 pixels per tile.
        int gap = 8, tileW = (cw - gap * 3) / 4, tileH = 48;
        List<MenuState.Obj> towns = nation.list("towns");
        statCard(cx, y, tileW, tileH, Ui.tr("townymenu.nation.towns"), String.valueOf(towns.size()),
                Ui.tr("townymenu.nation.capital.short", nation.str("capital")), 0, Icons.TOWER);
        statCard(cx + tileW + gap, y, tileW, tileH, Ui.tr("townymenu.nation.residents"),
                String.valueOf(nation.num("residents")), "", 0, Icons.PERSON);
        // Without an economy, the bank and taxes tiles become allies and enemies counts.
        if (state.economy())
            statCard(cx + (tileW + gap) * 2, y, tileW, tileH, Ui.tr("townymenu.nation.bank"),
                    nation.str("bank"), Ui.tr("townymenu.nation.upkeep.short", nation.str("upkeep")), 0, Icons.COIN);
        else
            statCard(cx + (tileW + gap) * 2, y, tileW, tileH, Ui.tr("townymenu.nation.allies"),
                    String.valueOf(nation.strings("allies").size()), "", 0, Icons.SHIELD);
        statCard(cx + (tileW + gap) * 3, y, tileW, tileH,
                state.economy() ? Ui.tr("townymenu.nation.taxes") : Ui.tr("townymenu.nation.enemies"),
                state.economy() ? nation.str("taxes") : String.valueOf(nation.strings("enemies").size()),
                "", 0, state.economy() ? Icons.CLOCK : Icons.SWORDS);
        y += tileH + 8;
        h -= tileH + 8;

        int half = (cw - gap) / 2;
        Ui.card(cx, y, half, h, Ui.tr("townymenu.nation.info"));
        // infoLimit keeps a row from starting in the card's last 12 pixels.
        int ky = y + 22, rowStep = 15, infoLimit = y + h - 12;
        List<String[]> rows = new ArrayList<>(Arrays.asList(
                new String[]{Ui.tr("townymenu.nation.king"), nation.str("king")},
                new String[]{Ui.tr("townymenu.nation.capital"), nation.str("capital")},
                new String[]{Ui.tr("townymenu.nation.founded"), date(nation.num("founded"))},
                new String[]{Ui.tr("townymenu.nation.allies"), String.valueOf(nation.strings("allies").size())},
                new String[]{Ui.tr("townymenu.nation.enemies"), String.valueOf(nation.strings("enemies").size())},
                new String[]{Ui.tr("townymenu.nation.spawnset"), Ui.tr(nation.bool("hasSpawn") ? "townymenu.yes" : "townymenu.no")}));
        // Program, space and war rows appear only when the nation has a nuclear object. Space is
        // nested under it.
        if (nation.has("nuclear")) {
            rows.add(new String[]{Ui.tr("townymenu.nation.program"),
                    Ui.tr("townymenu.war.level." + nation.obj("nuclear").str("level"))});
            if (nation.has("space"))
                rows.add(new String[]{Ui.tr("townymenu.nation.space"),
                        Ui.tr("townymenu.space.level." + nation.obj("space").str("level"))});
            List<String> wars = new ArrayList<>();
            for (MenuState.Obj war : nation.list("wars")) wars.add(war.str("enemy"));
            rows.add(new String[]{Ui.tr("townymenu.nation.wars"),
                    wars.isEmpty() ? Ui.tr("townymenu.no") : String.join(", ", wars)});
        }
        if (nation.has("debt"))
            rows.add(new String[]{Ui.tr("townymenu.nation.debt"), debtText(nation.obj("debt")), "debt"});
        if (nation.has("neutralFrom"))
            rows.add(new String[]{Ui.tr("townymenu.neutralfrom"),
                    Ui.tr("townymenu.neutralfrom.value", nation.str("neutralFrom"))});
        for (String[] row : rows) {
            // Rows past the limit are skipped rather than squeezed in.
            if (ky <= infoLimit)
                ky = keyValue(cx + 8, ky, half - 16, row[0], row[1], rowStep,
                        row.length > 2 ? -30070 : -1);
        }

        int rx = cx + half + gap;
        MenuState.Obj toggles = nation.obj("toggles");
        String[] toggleKeys = {"public", "open", "neutral"};
        String[] toggleLabels = new String[toggleKeys.length];
        boolean[] toggleOn = new boolean[toggleKeys.length];
        for (int i = 0; i < toggleKeys.length; i++) {
            toggleOn[i] = toggles.bool(toggleKeys[i]);
            toggleLabels[i] = Ui.tr("townymenu.nation.toggle." + toggleKeys[i]) + " "
                    + Ui.tr(toggleOn[i] ? "townymenu.on" : "townymenu.off");
        }
        // The board card fills whatever height the status card leaves.
        int statusH = statusCard(rx, y, half, Ui.tr("townymenu.overview.status"), toggleLabels, toggleOn);

        int boardY = y + statusH + gap, boardH = y + h - boardY;
        Ui.card(rx, boardY, half, boardH, Ui.tr("townymenu.nation.board"));
        String board = nation.str("board");
        // Line count is (boardH - 26) / 10, i.e. ten pixels per wrapped line.
        Ui.wrapped(board.isEmpty() ? Ui.tr("townymenu.nation.noboard") : board,
                rx + 8, boardY + 21, half - 16, (boardH - 26) / 10,
                board.isEmpty() ? -7630695 : -4933183);
    }

    private void drawNationTowns(MenuState.Obj nation, int y, int h) {
        MenuState.Obj can = nation.obj("can");
        if (can.bool("invite")) {
            inviteRow("nation.invite", Ui.tr("townymenu.nation.invite"),
                    Ui.tr("townymenu.nation.invite.placeholder"),
                    Ui.tr("townymenu.nation.invite.button"),
                    cx, y, cw, true, "nation.invite");
            // The invite row takes 24 pixels off the top of the list.
            y += 24;
            h -= 24;
        }

        List<String> pending = nation.strings("sentInvites");
        // A 14-pixel footer is reserved only when sent invites exist to list.
        int footer = pending.isEmpty() ? 0 : 14;
        Ui.card(cx, y, cw, h, Ui.tr("townymenu.nation.towns.title", nation.list("towns").size()));

        final int rowStep = 22;
        List<MenuState.Obj> towns = nation.list("towns");
        // At least one row is drawn. For h 200 with no footer, (200 - 22) / 22 = 8 rows.
        int rows = Math.max(1, (h - 22 - footer) / rowStep);
        int first = scroll("nation.towns", towns.size(), rows, cx, y, cw, h);

        String home = state.town.str("name");
        for (int i = 0; i < rows && first + i < towns.size(); i++) {
            MenuState.Obj town = towns.get(first + i);
            String townName = town.str("name");
            int ry = y + 18 + i * rowStep;
            if (i > 0) Ui.rect(cx + 6, ry, cx + cw - 10, ry + 1, -14407892);
            Ui.rect(cx + 8, ry + 7, cx + 15, ry + 14, colourFor(townName));
            boolean capital = town.bool("capital");
            boolean yours = townName.equals(home);
            String label = Ui.tr("townymenu.nation.kick");
            int reserved = Ui.buttonWidth(label);
            // When kicking is allowed, text stops short of the kick button plus a 6-pixel gap.
            int limit = cx + cw - 16 - (can.bool("kick") ? reserved + 6 : 0);
            int nx = cx + 22;
            // Names are cut to 150 pixels so the chips still have room.
            String shown = Ui.ellipsize(townName, 150);
            Ui.text(shown, nx, ry + 3, -1);
            nx += Ui.width(shown) + 6;
            // Each chip advances x by its drawn width plus 4 so the next chip follows it.
            if (capital) nx += chipIfFits(nx, ry + 1, Ui.tr("townymenu.nation.capital"), true, limit) + 4;
            if (yours) chipIfFits(nx, ry + 1, Ui.tr("townymenu.nation.yourtown"), false, limit);
            ui.fit(Ui.tr("townymenu.nation.town.line", town.str("mayor"), town.num("residents")),
                    cx + 22, ry + 13, limit - (cx + 22), -7630695);
            // The capital's kick button stays disabled. For other towns, kicking only opens a
            // confirmation dialog, and its confirm sends nation.kick.
            if (can.bool("kick"))
                ui.button(cx + cw - 12 - reserved, ry + 3, reserved, 15, label, Ui.Style.DANGER,
                        !capital && idle(), () -> dialog = new Dialog(label,
                                Ui.tr("townymenu.nation.kick.question", townName), label, Ui.Style.DANGER,
                                () -> sendAction(false, "nation.kick", townName), null));
        }

        if (!pending.isEmpty())
            ui.fit(Ui.tr("townymenu.nation.invited", String.join(", ", pending)),
                    cx + 8, y + h - 13, cw - 16, -7630695);
    }

}
