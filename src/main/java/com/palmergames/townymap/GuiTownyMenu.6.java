package com.palmergames.townymap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.gui.GuiScreen;

public class GuiTownyMenu extends GuiScreen implements MapClient.Listener {

    private final Ui ui = new Ui();

    /** The last state received from the server. */
    private MenuState state;

    private int cx, cy, cw, ch;

    /** Key of the text field that should take focus next. */
    private String focusInput;

    /** Tooltip to paint on top of everything this frame, if a widget asked for one. */
    private List<String> hoverLines;

    // ── Selftest mode ────────────────────────────────────────────────────────
    /** Enabled with {@code -Dtownymenu.selftest}; widgets then record where they were drawn. */
    private static final boolean SELF_TEST = Boolean.getBoolean("townymenu.selftest");
    /** Spots to hover-capture once the screen is populated, keyed by widget. */
    private final Map<String, int[]> selfTestSpots = new HashMap<>();

    // ── Diplomacy ───────────────────────────────────────────────────────────

    private void drawNationDiplomacy(MenuState.Obj n, int y, int h) {
        MenuState.Obj can = n.obj("can");
        int leftW = 236, rightW = cw - leftW - 8, rightX = cx + leftW + 8;

        // Left — the relations we have, with the nations we are at war with.
        List<String> wars = new ArrayList<>();
        for (MenuState.Obj war : n.list("wars")) wars.add(war.str("enemy"));

        List<String[]> relations = new ArrayList<>();   // [relation, name]
        for (String name : n.strings("allyRequests")) relations.add(new String[]{"request", name});
        for (String name : n.strings("allies")) relations.add(new String[]{"ally", name});
        for (String name : n.strings("enemies")) relations.add(new String[]{"enemy", name});

        Ui.card(cx, y, leftW, h, Ui.tr("townymenu.nation.relations"));
        // An empty list draws the placeholder but falls through, unlike the right card. The loop
        // below then draws nothing, and the left card must not return early because the right card
        // still has to be drawn.
        if (relations.isEmpty()) {
            emptyState(Ui.tr("townymenu.nation.norelations"), cx, y + 14, leftW, h - 14);
        }
        // Rows are 22 pixels high under a 22-pixel card header, and at least one row is always
        // shown. With h = 200 that gives (200 - 22) / 22 = 8 visible rows.
        int row = 22, visible = Math.max(1, (h - 22) / row);
        int from = scroll("nation.relations", relations.size(), visible, cx, y, leftW, h);
        for (int i = 0; i < visible && from + i < relations.size(); i++) {
            String relation = relations.get(from + i)[0], name = relations.get(from + i)[1];
            int ry = y + 18 + i * row;
            if (i > 0) Ui.rect(cx + 6, ry, cx + leftW - 10, ry + 1, 0xFF24272C);
            // Still fighting beats the standing recorded underneath it.
            boolean atWar = "enemy".equals(relation) && wars.contains(name);
            String tag = atWar ? "war" : relation;
            int chipW = relationChip(cx + 8, ry + 5, tag);
            int right = 0;
            if (atWar) {
                // Fighting this nation is handled in the War section.
                String war = Ui.tr("townymenu.nation.section.war");
                right = Ui.buttonWidth(war);
                ui.button(cx + leftW - 12 - right, ry + 3, right, 15, war, Ui.Style.GHOST,
                        true, () -> selectSection(Section.NATION_WAR));
            } else if ("request".equals(relation)) {
                String accept = Ui.tr("townymenu.nation.accept"), deny = Ui.tr("townymenu.nation.deny");
                // The accept and deny buttons sit side by side with a 4-pixel gap. The total width
                // reserved here is what keeps the name from running under them.
                right = Ui.buttonWidth(accept) + Ui.buttonWidth(deny) + 4;
                // Accepting or denying a request needs the allyAccept right.
                ui.button(cx + leftW - 12 - right, ry + 3, Ui.buttonWidth(accept), 15, accept, Ui.Style.PRIMARY,
                        can.bool("allyAccept") && idle(), () -> sendAction(false, "nation.ally.accept", name));
                ui.button(cx + leftW - 12 - Ui.buttonWidth(deny), ry + 3, Ui.buttonWidth(deny), 15, deny, Ui.Style.GHOST,
                        can.bool("allyAccept") && idle(), () -> sendAction(false, "nation.ally.deny", name));
            } else {
                // Breaking an alliance needs allyRemove; ending an enmity needs enemy.
                boolean ally = "ally".equals(relation);
                String remove = Ui.tr(ally ? "townymenu.nation.breakally" : "townymenu.nation.peace");
                right = Ui.buttonWidth(remove);
                ui.button(cx + leftW - 12 - right, ry + 3, right, 15, remove, Ui.Style.GHOST,
                        (ally ? can.bool("allyRemove") : can.bool("enemy")) && idle(),
                        () -> sendAction(false, ally ? "nation.ally" : "nation.enemy", "remove", name));
            }
            // The name takes the space between the chip and whatever width the buttons reserved in
            // the branch above, so right must be set in every branch before this line.
            ui.fit(name, cx + 14 + chipW, ry + 7, leftW - 30 - chipW - right, -1);
        }

        // Right — every other nation, with buttons to change the relation.
        List<MenuState.Obj> others = n.list("others");
        List<String> sentRequests = n.strings("sentAllyRequests");
        Ui.card(rightX, y, rightW, h, Ui.tr("townymenu.nation.others"));
        if (others.isEmpty()) {
            emptyState(Ui.tr("townymenu.nation.noothers"), rightX, y + 14, rightW, h - 14);
            return;
        }
        int rows = Math.max(1, (h - 22) / row);
        int first = scroll("nation.others", others.size(), rows, rightX, y, rightW, h);
        String ally = Ui.tr("townymenu.nation.ally"), enemy = Ui.tr("townymenu.nation.enemy");
        for (int i = 0; i < rows && first + i < others.size(); i++) {
            MenuState.Obj other = others.get(first + i);
            String name = other.str("name"), relation = other.str("relation");
            String shown = other.bool("war") ? "war" : relation;
            int ry = y + 18 + i * row;
            if (i > 0) Ui.rect(rightX + 6, ry, rightX + rightW - 10, ry + 1, 0xFF24272C);
            Ui.rect(rightX + 8, ry + 7, rightX + 15, ry + 14, colourFor(name));

            // Right-to-left, so the buttons stand up against the card edge.
            int nextRight = rightX + rightW - 12;
            if (!"enemy".equals(relation)) {
                nextRight -= Ui.buttonWidth(enemy);
                ui.button(nextRight, ry + 3, Ui.buttonWidth(enemy), 15, enemy, Ui.Style.DANGER,
                        can.bool("enemy") && idle(), () -> sendAction(false, "nation.enemy", "add", name));
                nextRight -= 4;
            }
            // The ally button is offered only to nations with no relation or an enmity, and never
            // while a war with them is on. The enemy button above is offered to anyone not already
            // an enemy, so an ally row shows only that one button.
            if ((relation.isEmpty() || "enemy".equals(relation)) && !other.bool("war")) {
                boolean requested = sentRequests.contains(name);
                String label = requested ? Ui.tr("townymenu.nation.requested") : ally;
                nextRight -= Ui.buttonWidth(label);
                // A request already sent leaves the button disabled.
                ui.button(nextRight, ry + 3, Ui.buttonWidth(label), 15, label, Ui.Style.PRIMARY,
                        !requested && can.bool("ally") && idle(), () -> sendAction(false, "nation.ally", "add", name));
                nextRight -= 4;
            }
            int labelX = rightX + 22;
            // The name is squeezed so that about 60 pixels stay free for the relation and guard
            // chips. It never drops below 20 pixels, even when the buttons take up the whole row.
            String truncated = Ui.ellipsize(name, Math.max(20, nextRight - labelX - 60));
            Ui.text(truncated, labelX, ry + 3, -1);
            labelX += Ui.width(truncated) + 6;
            // The relation chip is shown only when it fits before the buttons.
            if (!shown.isEmpty()
                    && labelX + Ui.chipWidth(Ui.tr("townymenu.nation.relation." + shown)) <= nextRight - 4) {
                labelX += relationChip(labelX, ry + 1, shown) + 4;
            }
            // Only one guard chip is shown, and a shield takes precedence over a truce.
            String guard = other.has("shield") ? "shield" : other.has("truce") ? "truce" : "";
            if (!guard.isEmpty()) {
                // A shield or truce chip with a tooltip explaining it.
                int guardW = chipIfFits(labelX, ry + 1, Ui.tr("townymenu.nation.other." + guard),
                        false, nextRight - 4);
                // The tooltip is offered only when the chip was actually drawn, which chipIfFits
                // reports with a positive width.
                if (guardW > 0 && ui.hover(labelX, ry + 1, guardW, 12)) {
                    hoverLines = Arrays.asList(
                            Ui.tr("townymenu.nation.other." + guard + ".tip", other.str(guard)));
                }
                // In selftest mode the chip centre is recorded so the tooltip can be
                // hover-captured later.
                if (SELF_TEST && guardW > 0) selfTestSpots.put("nation.other." + guard, new int[]{labelX + guardW / 2, ry + 7});
            }
            // The nuclear program level is added when the nation has one.
            String line = Ui.tr("townymenu.nation.other.line", other.num("towns"), other.num("residents"));
            String program = other.str("nuclear");
            // An empty program value and the value "none" both mean the nation has no program, so
            // nothing is appended.
            if (!program.isEmpty() && !"none".equals(program))
                line += " \u00b7 " + Ui.tr("townymenu.nation.other.program", Ui.tr("townymenu.war.level." + program));
            ui.fit(line, rightX + 22, ry + 13, nextRight - rightX - 26, 0xFF8B9099);
        }
    }

    private void drawNationManage(MenuState.Obj n, int y, int h) {
        MenuState.Obj can = n.obj("can");
        int leftW = 184;

        String[] toggles = {"public", "open", "neutral"};
        MenuState.Obj flags = n.obj("toggles");
        togglesCard(cx, y, leftW, h, Ui.tr("townymenu.nation.settings"), flags, toggles,
                "townymenu.nation.toggle.", can.bool("toggle"), "nation.toggle");

        int rightX = cx + leftW + 8, rightW = cw - leftW - 8;
        // The card grows by one row for the taxes field when the economy is on.
        boolean economy = state.economy();
        // There is one line for the board, plus one for taxes when the economy is on. The height
        // is 22 for the header, 20 per field, then 5 and 20 for the divider and the spawn row,
        // plus 4 of padding: 71 without the economy and 91 with it.
        int lineCount = 1 + (economy ? 1 : 0);
        int setupH = 22 + 20 * lineCount + 5 + 20 + 4;
        Ui.card(rightX, y, rightW, setupH, Ui.tr("townymenu.settings.look"));

        int fy = y + 21;
        fy = settingField(rightX, fy, rightW, "nation.board", Ui.tr("townymenu.settings.board"), n.str("board"), can.bool("board"), "nation.set.board", 256);
        // settingField returns the y for the next row, so the divider and the spawn row follow
        // whichever fields were drawn.
        if (economy) fy = settingField(rightX, fy, rightW, "nation.taxes", Ui.tr("townymenu.nation.taxes.field"), stripMoney(n.str("taxes")), can.bool("taxes"), "nation.set.taxes", 12);
        // The nation spawn point.
        Ui.rect(rightX + 8, fy + 1, rightX + rightW - 8, fy + 2, 0xFF24272C);
        placeRow(rightX, fy + 5, rightW, "townymenu.nation.spawnplace", "townymenu.nation.setspawn", Ui.Style.PRIMARY, can.bool("setSpawn"), "nation.set.spawn");

        // Text describing the nation's rights, when there is room for it.
        int ey = y + setupH + 8, eh = y + h - ey;
        // The rights card is drawn only with at least 40 pixels, which is room for the header and
        // a line or two of text at 10 pixels per line.
        if (eh >= 40) {
            Ui.card(rightX, ey, rightW, eh, Ui.tr("townymenu.nation.rights"));
            int visible = (eh - 26) / 10;
            Ui.wrapped(Ui.tr("townymenu.nation.rights.text"), rightX + 8, ey + 21, rightW - 16, visible, 0xFFB4B9C1);
        }
    }

    // ── Nation ──────────────────────────────────────────────────────────────────

    private void drawNoNation(MenuState.Obj r) {
        MenuState.Obj can = r.obj("can");
        boolean mayor = r.bool("mayor");
        int leftW = 210;
        int y = cy;

        if (mayor) {
            // The economy adds a 20-pixel cost row to the card.
            int h = state.economy() ? 110 : 90;
            Ui.card(cx, y, leftW, h, Ui.tr("townymenu.nation.found"));
            Ui.wrapped(Ui.tr("townymenu.nation.found.text"), cx + 8, y + 22, leftW - 16, 2, 0xFFB4B9C1);
            Input name = input("nation.new", cx + 8, y + 44, leftW - 16, 16, Ui.tr("townymenu.nation.found.placeholder"), 32);
            // The trimmed text is read once per frame. Both the Enter handler and the button use
            // this snapshot, and an empty name sends nothing.
            String entered = name.field.func_146179_b().trim();
            Runnable newNation = () -> { if (!entered.isEmpty()) sendAction(false, "nation.new", entered); };
            name.draw(can.bool("newNation"), newNation);
            if (state.economy()) keyValue(cx + 8, y + 66, leftW - 16, Ui.tr("townymenu.start.cost"), r.str("newNationCost"));
            ui.button(cx + 8, y + h - 24, leftW - 16, 16, Ui.tr("townymenu.nation.found.button"), Ui.Style.PRIMARY,
                    can.bool("newNation") && !entered.isEmpty() && idle(), newNation);
            y += h + 8;
        } else {
            int h = 58;
            Ui.card(cx, y, leftW, h, Ui.tr("townymenu.nation.none.title"));
            Ui.wrapped(Ui.tr("townymenu.nation.none.text"), cx + 8, y + 22, leftW - 16, 3, 0xFFB4B9C1);
            y += h + 8;
        }

        List<MenuState.Obj> invites = r.list("invites");
        int lh = cy + ch - y;
        Ui.card(cx, y, leftW, lh, Ui.tr("townymenu.nation.invites", Integer.valueOf(invites.size())));
        if (invites.isEmpty()) emptyState(Ui.tr("townymenu.nation.noinvites"), cx, y + 14, leftW, lh - 14);
        int iy = y + 23;
        for (MenuState.Obj invite : invites) {
            // Each invite takes 40 pixels. Invites that would overflow the card are dropped
            // without scrolling.
            if (iy + 38 > y + lh) break;
            String nation = invite.str("nation");
            ui.fit(nation, cx + 8, iy, leftW - 16, -1);
            ui.fit(Ui.tr("townymenu.nation.towns.count", invite.num("towns")), cx + 8, iy + 10, leftW - 16, 0xFF8B9099);
            // Two buttons with 8-pixel margins and a 4-pixel gap between them: (leftW - 20) / 2
            // each.
            int halfW = (leftW - 20) / 2;
            ui.button(cx + 8, iy + 21, halfW, 14, Ui.tr("townymenu.start.accept"), Ui.Style.PRIMARY,
                    can.bool("accept") && idle(), () -> sendAction(false, "nation.invite.accept", nation));
            ui.button(cx + leftW - 8 - halfW, iy + 21, halfW, 14, Ui.tr("townymenu.start.deny"), Ui.Style.GHOST,
                    can.bool("accept") && idle(), () -> sendAction(false, "nation.invite.deny", nation));
            iy += 40;
        }

        int rightX = cx + leftW + 8, rightW = cw - leftW - 8;
        List<MenuState.Obj> open = r.list("openNations");
        Ui.card(rightX, cy, rightW, ch, Ui.tr("townymenu.nation.open"));
        if (open.isEmpty()) {
            emptyState(Ui.tr("townymenu.nation.noopen"), rightX, cy + 14, rightW, ch - 14);
            return;
        }
        int row = 24, visible = Math.max(1, (ch - 22) / row);
        int from = scroll("nation.open", open.size(), visible, rightX, cy, rightW, ch);
        int joinW = Ui.buttonWidth(Ui.tr("townymenu.start.join"));
        for (int i = 0; i < visible && from + i < open.size(); i++) {
            MenuState.Obj nation = open.get(from + i);
            String name = nation.str("name");
            int ry = cy + 18 + i * row;
            if (i > 0) Ui.rect(rightX + 6, ry, rightX + rightW - 10, ry + 1, 0xFF24272C);
            Ui.rect(rightX + 8, ry + 8, rightX + 15, ry + 15, colourFor(name));
            ui.fit(name, rightX + 22, ry + 3, rightW - 22 - joinW - 18, -1);
            ui.fit(Ui.tr("townymenu.nation.open.line", nation.str("king"), nation.num("towns"), nation.num("residents")),
                    rightX + 22, ry + 13, rightW - 22 - joinW - 18, 0xFF8B9099);
            ui.button(rightX + rightW - 12 - joinW, ry + 5, joinW, 15, Ui.tr("townymenu.start.join"), Ui.Style.GHOST,
                    can.bool("join") && idle(), () -> sendAction(false, "nation.join", name));
        }
    }

    // ── Central bank ────────────────────────────────────────────────────────────

    private void drawProcurement() {
        MenuState.Obj bank = state.root().obj("centralBank");
        // The left column is half the width minus the gap, capped at 248. The sell card takes 120
        // pixels and the procurement card gets the rest below it.
        int stockW = Math.min(248, (cw - 8) / 2);
        sellCard(bank, cx, cy, stockW, 120);
        procurementCard(bank, cx, cy + 120 + 8, stockW, ch - 120 - 8);
        pricesCard(bank, cx + stockW + 8, cy, cw - stockW - 8, ch);
    }

    private void procurementCard(MenuState.Obj bank, int x, int y, int w, int h) {
        // A card shorter than 40 pixels is skipped entirely.
        if (h < 40) return;
        Ui.card(x, y, w, h, Ui.tr("townymenu.cb.how"));
        // The procurement bonus, highlighted when there is one.
        String bonus = bank.str("bonus"); boolean positive = !bonus.isEmpty() && !"0".equals(bonus);
        int y2 = keyValue(x + 8, y + 22, w - 16, Ui.tr("townymenu.cb.how.bonus"),
                positive ? "+" + bonus + "%" : Ui.tr("townymenu.cb.how.bonus.none"), 15, positive ? 0xFF4ED36A : 0xFFB4B9C1);
        // The sales tax on selling to the bank, when one is set.
        MenuState.Obj cbSales = bank.obj("tax");
        if (cbSales.has("salesTax")) y2 = keyValue(x + 8, y2, w - 16,
                Ui.tr("townymenu.cb.how.salestax"),
                Ui.tr("townymenu.cb.tax.salestax.value", cbSales.str("salesTax"), cbSales.str("salesTaxTown")));
        MenuState.Obj shop = bank.obj("shop");
        String text = shop.bool("open") ? Ui.tr("townymenu.cb.how.text.shop", shop.str("multiplier")) : Ui.tr("townymenu.cb.how.text");
        // The explanatory text fills whatever height is left below the key-value rows, at 10
        // pixels per line, and is skipped when no full line fits.
        int lines = (y + h - 4 - y2) / 10;
        if (lines > 0) Ui.wrapped(text, x + 8, y2 + 2, w - 16, lines, 0xFF8B9099);
    }

    private void drawTaxes() {
        MenuState.Obj bank = state.root().obj("centralBank");
        int leftW = Math.min(260, (cw - 8) / 2);
        taxCard(bank.obj("tax"), cx, cy, leftW, ch);
        int rightX = cx + leftW + 8, rightW = cw - leftW - 8;
        MenuState.Obj trade = trade();
        // The fees card takes a third of the height, at most 96 pixels, and the sales tax card
        // gets the rest minus an 8-pixel gap.
        int feeH = Math.min(96, ch / 3);
        salesTaxCard(trade, rightX, cy, rightW, ch - feeH - 8);
        marketFeesCard(trade, rightX, cy + ch - feeH, rightW, feeH);

    }

    /** The sales tax of the player's town. */
    private void salesTaxCard(MenuState.Obj trade, int x, int y, int w, int h) {
        Ui.card(x, y, w, h, Ui.tr("townymenu.taxes.sales"));
        // Both the trade data and the town state are needed, since the rate comes from one and the
        // maximum and timing come from the other.
        if (!trade.has("town") || state.town == null) {
            emptyState(Ui.tr("townymenu.taxes.sales.notown"), x, y + 18, w, h - 18);
            return;
        }
        MenuState.Obj t = state.town;
        String rate = trade.str("salesTax");
        int y2 = keyValue(x + 8, y + 22, w - 16, Ui.tr("townymenu.taxes.sales.town"), trade.str("town"));
        y2 = keyValue(x + 8, y2, w - 16, Ui.tr("townymenu.taxes.sales.rate"),
                trade.bool("exempt") ? Ui.tr("townymenu.taxes.sales.exempt", rate) : rate + "%", 15,
                trade.bool("exempt") ? 0xFF4ED36A : 0xFFFFFFFF);
        y2 = keyValue(x + 8, y2, w - 16, Ui.tr("townymenu.taxes.sales.max"), t.str("salesTaxMax") + "%");
        long next = t.num("salesTaxNext");
        // Rounds the wait up to whole hours and never shows less than one. With 90 minutes left,
        // (5,400,000 + 3,599,999) / 3,600,000 = 2 hours; with 1 ms left it is still 1. The value
        // is only shown while next lies in the future, otherwise the "now" text is used instead.
        long hours = Math.max(1L, (next - System.currentTimeMillis() + 3_599_999L) / 3_600_000L);
        y2 = keyValue(x + 8, y2, w - 16, Ui.tr("townymenu.taxes.sales.next"),
                next > System.currentTimeMillis()
                        ? Ui.tr("townymenu.taxes.sales.next.hours", Long.valueOf(hours))
                        : Ui.tr("townymenu.taxes.sales.next.now"));
        y2 = keyValue(x + 8, y2, w - 16, Ui.tr("townymenu.taxes.sales.from"),
                Ui.tr(t.bool("salesTaxProcurement") ? "townymenu.taxes.sales.from.both" : "townymenu.taxes.sales.from.market"));
        boolean canChange = t.obj("can").bool("salesTax");
        // When the change button is shown, the text stops 28 pixels above the bottom to leave room
        // for it.
        int textH = (canChange ? y + h - 28 : y + h - 4) - y2 - 2;
        int visible = textH / 10;
        if (visible > 0) Ui.wrapped(Ui.tr("townymenu.taxes.sales.text"), x + 8, y2 + 2, w - 16, visible, 0xFF8B9099);
        if (canChange) {
            // The rate is set in Settings; jump there with its field focused.
            String change = Ui.tr("townymenu.taxes.sales.change");
            // The button is at least 100 pixels wide but never wider than the card's inner width.
            int changeW = Math.min(w - 16, Math.max(100, Ui.buttonWidth(change)));
            ui.button(x + w - 8 - changeW, y + h - 24, changeW, 16, change, Ui.Style.GHOST, true,
                    () -> {
                        selectSection(Section.SETTINGS);
                        // Set after switching sections so the Settings screen focuses its sales
                        // tax field on the next draw.
                        focusInput = "town.salestax";
                    });
        }
    }

    /** The market's commission, order duration and order limit. */
    private void marketFeesCard(MenuState.Obj trade, int x, int y, int w, int h) {
        Ui.card(x, y, w, h, Ui.tr("townymenu.taxes.market"));
        int y2 = keyValue(x + 8, y + 22, w - 16, Ui.tr("townymenu.taxes.market.commission"),
                Ui.tr("townymenu.taxes.market.commission.value", trade.str("commission")));
        y2 = keyValue(x + 8, y2, w - 16, Ui.tr("townymenu.taxes.market.days"),
                Ui.tr("townymenu.taxes.market.days.value", Long.valueOf(trade.num("days"))));
        y2 = keyValue(x + 8, y2, w - 16, Ui.tr("townymenu.taxes.market.orders"), String.valueOf(trade.num("maxOrders")));
        int visible = (y + h - 4 - y2) / 10;
        if (visible > 0) Ui.wrapped(Ui.tr("townymenu.taxes.market.text"), x + 8, y2 + 2, w - 16, visible, 0xFF8B9099);
    }
}
