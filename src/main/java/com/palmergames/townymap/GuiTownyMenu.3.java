package com.palmergames.townymap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import net.minecraft.client.gui.GuiScreen;
import org.lwjgl.opengl.GL11;

public class GuiTownyMenu extends GuiScreen implements MapClient.Listener {

    /** The four sidebar areas. */
    enum Area {
        TOWN("town", Icons.HOME),
        NATION("nation", Icons.FLAG),
        ECONOMY("economy", Icons.COIN),
        MAP("map", Icons.GRID);

        final String id;
        final String[] icon;

        Area(String id, String[] icon) {
            this.id = id;
            this.icon = icon;
        }
    }

    /** An action button in the sidebar of an area. */
    private static final class SideAction {

        final String label;
        final boolean enabled;
        final Runnable action;

        SideAction(String label, boolean enabled, Runnable action) {
            this.label = label;
            this.enabled = enabled;
            this.action = action;
        }
    }

    private final Ui ui = new Ui();
    private final MapView mapView = new MapView();
    private MenuState state;
    private int scaleFactor = 1;
    private int winX;
    private int winY;
    private int winW;
    private int winH;
    private int cx;
    private int cy;
    private int cw;
    private int ch;
    private Dialog dialog;
    private String focusInput;
    private List<String> hoverLines;

    /** Side actions for an area. */
    private List<SideAction> sideActions(Area area) {
        List<SideAction> out = new ArrayList<SideAction>();
        // Without a state or a town no area has side actions, and the list stays empty.
        if (state == null || state.town == null) {
            return out;
        }
        if (area == Area.TOWN) {
            final MenuState.Obj town = state.town;
            out.add(new SideAction(Ui.tr("townymenu.side.spawn"), town.has("spawn"), new Runnable() {
                public void run() {
                    sendAction(false, "town.spawn");
                    // Spawning closes the menu; leaving keeps it open.
                    field_146297_k.func_147108_a(null);
                }
            }));
            if (town.obj("can").bool("leave")) {
                out.add(new SideAction(Ui.tr("townymenu.side.leave"), true, new Runnable() {
                    public void run() {
                        sendAction(false, "town.leave");
                    }
                }));
            }
        } else if (area == Area.NATION && !nation().bool("none")) {
            final MenuState.Obj nation = nation();
            out.add(new SideAction(Ui.tr("townymenu.side.nation.spawn"), nation.bool("hasSpawn"), new Runnable() {
                public void run() {
                    sendAction(false, "nation.spawn");
                    field_146297_k.func_147108_a(null);
                }
            }));
            if (nation.obj("can").bool("leave")) {
                out.add(new SideAction(Ui.tr("townymenu.side.nation.leave"), true, new Runnable() {
                    public void run() {
                        sendAction(false, "nation.leave");
                    }
                }));
            }
        }
        return out;
    }

    /** Counts the central bank's open contracts: no problem and no winner yet. */
    private int openContracts() {
        int open = 0;
        for (MenuState.Obj con : state.root().obj("centralBank").obj("contracts").list("list")) {
            // A contract is open only when its problem is exactly "none" and it has no winner.
            if ("none".equals(con.str("problem")) && !con.has("winner")) {
                open++;
            }
        }
        return open;
    }

    private void drawFooter() {
        int y = winY + winH - 18;
        Ui.rect(winX + 1, y, winX + winW - 1, y + 1, -14013135);
        Ui.rect(winX + 1, y + 1, winX + winW - 1, winY + winH - 1, -15723753);
        String left = Ui.tr("townymenu.footer");
        Ui.text(left, winX + 10, y + 6, -7630695);
        String right = Ui.tr("townymenu.hint.close");
        Ui.right(right, winX + winW - 10, y + 6, -7630695);

        // Balance in the centre, fitted into the room left between the footer text and the close hint.
        if (state != null && state.economy() && state.root().has("balance")) {
            String bal = Ui.tr("townymenu.footer.balance", state.root().str("balance"));
            // The 40 covers the 10 pixel margins at both sides and the gaps next to the two texts.
            int room = winW - 40 - Ui.width(left) - Ui.width(right);
            ui.fitCentered(bal, winX + winW / 2, y + 6, room, -4933183);
        }
    }

    /**
     * Overview: stat cards, town info, quick actions, status chips and the public board.
     */
    private void drawOverview() {
        MenuState.Obj town = state.town;
        MenuState.Obj can = town.obj("can");
        int y = cy;
        int gap = 8;

        // ---- stat cards ------------------------------------------------
        int cardW = (cw - gap * 3) / 4;
        int cardH = 48;

        // Residents, with the online count.
        List<MenuState.Obj> residents = town.list("residents");
        int online = 0;
        for (MenuState.Obj resident : residents) {
            if (resident.bool("online")) {
                online++;
            }
        }
        statCard(cx, y, cardW, cardH, Ui.tr("townymenu.overview.residents"), String.valueOf(residents.size()),
            Ui.tr("townymenu.overview.online", online), online > 0 ? -11611286 : -10788760, Icons.PERSON);

        // Claims: read against the town's allowance.
        long claims = town.num("claims");
        long maxClaims = town.num("maxClaims");
        // A negative maxClaims means no allowance, so no "/ max" is shown and the bar below gives
        // way to the unlimited text.
        String claimsSub = maxClaims >= 0 ? " \u00a78/ " + maxClaims : "";
        statCard(cx + cardW + gap, y, cardW, cardH, Ui.tr("townymenu.overview.claims"), claims + claimsSub, "", 0,
            Icons.GRID);
        if (maxClaims > 0) {
            // Bar showing how much of the claim allowance is used.
            int bx = cx + cardW + gap + 8;
            int bw = cardW - 16;
            int by = y + cardH - 10;
            Ui.rect(bx, by, bx + bw, by + 3, -13684169);
            // The fill stops at the full bar width even when claims exceed the allowance: 30 of 20
            // fills bw, 5 of 20 a quarter.
            int fill = (int) (bw * Math.min(1.0, (double) claims / maxClaims));
            Ui.rect(bx, by, bx + fill, by + 3, -30177);
        } else {
            ui.fit(Ui.tr("townymenu.overview.unlimited"), cx + cardW + gap + 8, y + cardH - 12, cardW - 16, -4933183);
        }

        // Bank and upkeep on an economy server, outposts and the new day otherwise.
        if (state.economy()) {
            statCard(cx + (cardW + gap) * 2, y, cardW, cardH, Ui.tr("townymenu.overview.bank"), town.str("bank"),
                town.bool("bankrupt") ? Ui.tr("townymenu.overview.bankrupt") : "",
                town.bool("bankrupt") ? -45490 : 0, Icons.COIN);
            String when = newDayIn(town);
            statCard(cx + (cardW + gap) * 3, y, cardW, cardH, Ui.tr("townymenu.overview.upkeep"), town.str("upkeep"),
                Ui.tr("townymenu.overview.newday", when) + "\n" + Ui.tr("townymenu.overview.newday.short", when)
                    + "\n" + when, 0, Icons.CLOCK);
        } else {
            statCard(cx + (cardW + gap) * 2, y, cardW, cardH, Ui.tr("townymenu.overview.outposts"),
                String.valueOf(town.num("outposts")), "", 0, Icons.PIN);
            statCard(cx + (cardW + gap) * 3, y, cardW, cardH, Ui.tr("townymenu.overview.newdaytitle"), newDayIn(town), "",
                0, Icons.CLOCK);
        }
        y += cardH + gap;

        // ---- two columns -----------------------------------------------
        int columns = 2;
        int colW = (cw - gap * (columns - 1)) / columns;
        int rowBottom = cy + ch;
        int restH = rowBottom - y;

        // Town info rows; a null value hides the row. The row height shrinks down to 12 to leave
        // room for the quick actions below.
        String[][] rows = new String[][] {
            { Ui.tr("townymenu.overview.mayor"), town.str("mayor") },
            { Ui.tr("townymenu.overview.nation"),
                town.has("nation") ? town.str("nation") : Ui.tr("townymenu.none") },
            { Ui.tr("townymenu.overview.founded"), date(town.num("founded")) },
            { Ui.tr("townymenu.overview.taxes"), state.economy() ? town.str("taxes") : null },
            { Ui.tr("townymenu.overview.spawnpos"), town.has("spawn") ? town.str("spawn") : Ui.tr("townymenu.none") },
            { Ui.tr("townymenu.overview.outposts"), String.valueOf(town.num("outposts")) },
            { Ui.tr("townymenu.neutralfrom"),
                town.has("neutralFrom") ? Ui.tr("townymenu.neutralfrom.value", town.str("neutralFrom")) : null }, };
        int visible = 0;
        for (String[] kv : rows) {
            if (kv[1] != null) {
                visible++;
            }
        }
        int lineH = 15;
        // The line height drops from 15 toward 12 while the quick actions would get less than 64
        // pixels below the info card; with 7 rows at 15 the card needs 22 + 105 + 2 = 129.
        while (lineH > 12 && restH - (22 + visible * lineH + 2) - gap < 64) {
            lineH--;
        }
        // The info card never grows past the column height, even at the smallest line height.
        int infoH = Math.min(restH, 22 + visible * lineH + 2);
        Ui.card(cx, y, colW, infoH, Ui.tr("townymenu.overview.info"));
        int ky = y + 22;
        int kw = colW - 16;
        int kvBottom = y + infoH - 12;
        for (String[] kv : rows) {
            if (kv[1] == null) {
                continue;
            }
            // Rows that would start below the card's last line are dropped rather than drawn
            // outside it.
            if (ky > kvBottom) {
                break;
            }
            ky = keyValue(cx + 8, ky, kw, kv[0], kv[1], lineH);
        }
        // The quick actions take whatever height is left; quickActions draws nothing below 44.
        quickActions(cx, y + infoH + gap, colW, restH - infoH - gap, can);

        // Status chips from the town toggles, then the board.
        int rx = cx + colW + gap;
        MenuState.Obj toggles = town.obj("toggles");
        String[] flags = { "pvp", "explosion", "fire", "mobs", "open", "public" };
        String[] labels = new String[flags.length];
        boolean[] states = new boolean[flags.length];
        for (int i = 0; i < flags.length; i++) {
            states[i] = toggles.bool(flags[i]);
            labels[i] = Ui.tr("townymenu.toggle." + flags[i]) + " " + Ui.tr(states[i] ? "townymenu.on" : "townymenu.off");
        }
        int statusBottom = statusCard(rx, y, colW, Ui.tr("townymenu.overview.status"), labels, states);

        int boardY = y + statusBottom + gap;
        int boardRoom = rowBottom - boardY;
        Ui.card(rx, boardY, colW, boardRoom, Ui.tr("townymenu.overview.board"));
        String board = town.str("board");
        Ui.wrapped(board.isEmpty() ? Ui.tr("townymenu.overview.noboard") : board, rx + 8, boardY + 21, colW - 16,
            (boardRoom - 26) / 10, board.isEmpty() ? -7630695 : -4933183);
    }

    /** Status chips card: returns card height; chips wrap to further lines when the width does not fit. */
    private int statusCard(int x, int y, int w, String title, String[] labels, boolean[] states) {
        int rows = 1;
        int px = x + 8;
        for (String label : labels) {
            int cw = Ui.statusChipWidth(label);
            // A chip wraps only when it overflows and is not already first on its line, so one
            // chip wider than the card still takes a row instead of adding empty rows.
            if (px + cw > x + w - 8 && px > x + 8) {
                rows++;
                px = x + 8;
            }
            px += cw + 4;
        }
        // Each chip row is 16 high under a 22 pixel header: two rows give 22 + 32 + 2 = 56.
        int h = 22 + rows * 16 + 2;
        Ui.card(x, y, w, h, title);
        px = x + 8;
        int pyy = y + 21;
        // This pass repeats the wrapping of the measuring loop, so the drawn rows match the height
        // computed above.
        for (int i = 0; i < labels.length; i++) {
            int cw = Ui.statusChipWidth(labels[i]);
            if (px + cw > x + w - 8 && px > x + 8) {
                px = x + 8;
                pyy += 16;
            }
            // The chip text is cut to the card width less padding, so an oversized label stays
            // inside the card.
            Ui.statusChip(px, pyy, Ui.ellipsize(labels[i], w - 33), states[i]);
            px += cw + 4;
        }
        return h;
    }

    /**
     * Quick actions: invite goes to the residents section, claim to the map in select mode, board to
     * the settings, and the last button to the bank or, without economy, the nation.
     */
    private void quickActions(int x, int y, int w, int h, MenuState.Obj can) {
        if (h < 44) {
            return; // too little room for the card
        }
        Ui.card(x, y, w, h, Ui.tr("townymenu.quick.title"));
        boolean money = state.economy();
        String[] label = {
            Ui.tr("townymenu.quick.invite"), Ui.tr("townymenu.quick.claim"),
            Ui.tr("townymenu.quick.board"), Ui.tr(money ? "townymenu.quick.bank" : "townymenu.quick.nation") };
        String[][] icons = { Icons.PERSON, Icons.GRID, Icons.NOTE, money ? Icons.COIN : Icons.FLAG };
        boolean[] enabled = { can.bool("invite"), can.bool("claim"), can.bool("board"), true };
        Runnable[] action = {
            new Runnable() {
                public void run() {
                    selectSection(Section.RESIDENTS);
                    focusInput = "invite";
                }
            },
            new Runnable() {
                public void run() {
                    selectSection(Section.MAP);
                    mapView.selecting = true; // open the map in select mode
                }
            },
            new Runnable() {
                public void run() {
                    selectSection(Section.SETTINGS);
                    focusInput = "town.board";
                }
            },
            new Runnable() {
                public void run() {
                    // money is read when the card is drawn, so the button goes to the section its
                    // label shows.
                    selectSection(money ? Section.BANK : sectionOf(Area.NATION));
                }
            },
        };
        int gap = 6;
        // Two buttons per row: with w = 200, bw = (200 - 8 - 6 - 8) / 2 = 89.
        int bw = (w - 8 - gap * 1 - 8) / 2;
        for (int i = 0; i < label.length; i++) {
            int bx = x + 8 + (i % 2) * (bw + gap);
            int by = y + 22 + (i / 2) * 20;
            // Buttons that would cross the card's bottom padding are dropped, and so are all after
            // them, since rows only move down.
            if (by + 16 > y + h - 6) {
                break;
            }
            ui.button(bx, by, bw, 16, label[i], icons[i], Ui.Style.GHOST, enabled[i] && idle(), action[i]);
        }
    }

    private void statCard(int x, int y, int w, int h, String label, String value, String sub, int dot,
        String[] icon) {
        Ui.card(x, y, w, h);
        Icons.draw(icon, x + w - 8 - 9, y + 6, 1946126879);
        ui.fit(label, x + 8, y + 7, w - 20 - 9, -7630695);
        // The value is drawn at double scale only when its doubled width fits inside the 8 pixel
        // padding on each side.
        if (Ui.width(value) * 2 <= w - 8 * 2) {
            // The push and pop keep the translate and scale from reaching later drawing.
            GL11.glPushMatrix();
            GL11.glTranslatef(x + 8, y + 19, 0);
            GL11.glScalef(2f, 2f, 1f);
            Ui.text(value, 0, 0, -1);
            GL11.glPopMatrix();
        } else {
            // Too wide for double size: fitted at normal size.
            ui.fit(value, x + 8, y + 23, w - 16, -1);
        }
        if (!sub.isEmpty()) {
            int ty = y + h - 12;
            int tx = x + 8;
            if (dot != 0) {
                Ui.rect(tx, ty + 2, tx + 4, ty + 6, dot);
                tx += 7;
            }
            // Alternatives separated by newlines, longest first; the first that fits is shown and a
            // cut one shows the full text on hover.
            String[] alts = sub.split("\n");
            // Alternatives are tried in order and the first that fits is kept; alts[0] is the full
            // text shown on hover when a shorter one was chosen.
            String shown = Ui.first(x + w - 8 - tx, alts);
            ui.fit(shown, tx, ty, x + w - 8 - tx, -4933183);
            if (!shown.equals(alts[0]) && ui.hover(tx, ty - 1, x + w - 8 - tx, 10)) {
                ui.cut = alts[0];
            }
        }
    }

    /**
     * Claim map. Town members get a side panel: view/select toggle, selection stats with claim,
     * unclaim and clear buttons, then the plots card or the legend.
     */
    private void drawMap() {
        boolean own = state.town != null;
        int panelW = own ? 150 : 0;
        int right = cx + cw - (own ? panelW + 8 : 0);
        int bottom = cy + ch - 12;

        Ui.outline(cx - 1, cy - 1, right - cx + 2, bottom - cy + 2, -13420739);
        mapView.setBounds(cx, cy, right, bottom, scaleFactor);
        // Selecting needs a town.
        mapView.selecting = own && mapView.selecting;
        mapView.ownTown = own ? state.town.str("name") : null;

        // While a dialog is open the mouse x is passed as -1, so the map shows no hover under the
        // dialog.
        String hover = mapView.draw(dialog == null ? ui.mouseX : -1, ui.mouseY);
        if (hover != null) {
            hoverLines = Arrays.asList(hover.split("\n"));
        }

        // Selected wild chunks that are not attached to the town.
        Set<Long> wild = mapView.attachedWild();
        int detached = 0;
        // A selected chunk counts as detached when no town holds it and it is not among the wild
        // chunks attached to the town; only those can stop a claim.
        for (Long key : mapView.selection) {
            if (mapView.townAt(key) == null && !wild.contains(key)) {
                detached++;
            }
        }

        if (detached > 0) {
            ui.fit(Ui.tr("townymenu.map.hint.detached"), cx, bottom + 4, right - cx, -30070);
        } else {
            ui.fit(Ui.tr(mapView.selecting ? "townymenu.map.hint.select" : "townymenu.map.hint"), cx, bottom + 4,
                right - cx, -7630695);
        }

        if (!own) {
            return; // the side panel is only for town members
        }

        MenuState.Obj can = state.town.obj("can");
        String myTown = state.town.str("name");

        int px = right + 8;
        int py = cy;
        ui.segmented(px, py, panelW, 18, new String[] { Ui.tr("townymenu.map.view"), Ui.tr("townymenu.map.select") },
            mapView.selecting ? 1 : 0,
            new boolean[] { true,
                can.bool("claim") || can.bool("unclaim") || can.bool("plotSell") || can.bool("plotBuy") },
            index -> {
                mapView.selecting = index == 1;
                // Going back to view mode drops the selection, so nothing stays selected out of
                // sight.
                if (!mapView.selecting) {
                    mapView.selection.clear();
                }
            });
        py += 26;

        // Claimable counts only the attached wild chunks, which is also the set the claim button
        // sends.
        int claimable = wild.size();
        int mine = 0;
        for (Long key : mapView.selection) {
            if (myTown.equals(mapView.townAt(key))) {
                mine++;
            }
        }

        // Stats card: chunk count drawn large, separated from its label.
        int statsRows = detached > 0 ? 4 : 3;
        // Card height has a fourth row for detached chunks: 3 rows give 40 + 45 + 60 + 4 = 149.
        int cardH = 40 + statsRows * 15 + 60 + 4;
        Ui.card(px, py, panelW, cardH, Ui.tr("townymenu.map.selected"));
        String count = String.valueOf(mapView.selection.size());
        GL11.glPushMatrix();
        GL11.glTranslatef(px + 8, py + 20, 0);
        GL11.glScalef(2f, 2f, 1f);
        Ui.text(count, 0, 0, -1);
        GL11.glPopMatrix();
        Ui.text(Ui.tr("townymenu.map.chunks"), px + 8 + 6 + Ui.width(count) * 2, py + 28, -4933183);

        int ky = py + 22 + 16 + 2;
        long used = state.town.num("claims");
        long cap = state.town.num("maxClaims");
        ky = keyValue(px + 8, ky, panelW - 16, Ui.tr("townymenu.map.wild"), String.valueOf(claimable));
        if (detached > 0) {
            ui.fit(Ui.tr("townymenu.map.detached"), px + 8, ky, panelW - 40, -30070);
            Ui.right(String.valueOf(detached), px + panelW - 8, ky, -30070);
            ky += 15;
        }
        ky = keyValue(px + 8, ky, panelW - 16, Ui.tr("townymenu.map.own"), String.valueOf(mine));
        ky = keyValue(px + 8, ky, panelW - 16, Ui.tr("townymenu.map.after"),
            used + claimable + (cap >= 0 ? " / " + cap : ""));
        py += cardH + 8;

        int btnY = ky + 1;
        // Claim sends the wild chunks attached to the town, unclaim the whole selection.
        String[] unclaim = selectedChunks();
        String[] claim = chunks(wild);
        ui.button(px + 8, btnY, panelW - 16, 16, Ui.tr("townymenu.map.claim"), Ui.Style.PRIMARY,
            claimable > 0 && can.bool("claim") && idle(), new Runnable() {
                public void run() {
                    sendAction(false, "claim.preview", claim);
                }
            });
        ui.button(px + 8, btnY + 20, panelW - 16, 16, Ui.tr("townymenu.map.unclaim"), Ui.Style.GHOST,
            mine > 0 && can.bool("unclaim") && idle(), new Runnable() {
                public void run() {
                    sendAction(false, "unclaim.preview", unclaim);
                }
            });
        ui.button(px + 8, btnY + 40, panelW - 16, 16, Ui.tr("townymenu.map.clear"), Ui.Style.GHOST,
            !mapView.selection.isEmpty(), mapView.selection::clear);

        // -- legend, or the plots card below it -------------------------
        int leftTop = cy + ch - py;
        // Below 40 pixels neither the legend nor the plots card fits.
        if (leftTop < 40) {
            return;
        }

        // The plots card needs at least 84 pixels and some of your own chunks selected; otherwise
        // the legend is shown.
        if (mine > 0 && (can.bool("plotSell") || can.bool("plotBuy")) && leftTop >= 84) {
            plotsCard(can, myTown, px, py, panelW, leftTop);
            return;
        }

        Ui.card(px, py, panelW, leftTop, Ui.tr("townymenu.map.legend"));
        int y2 = py + 21;
        Ui.bordered(px + 8, y2, 9, 9, 1040187391, -1);
        ui.fit(Ui.tr("townymenu.map.legend.selection"), px + 22, y2 + 1, panelW - 30, -4933183);
        y2 += 13;
        Ui.bordered(px + 8, y2, 9, 9, -14802650, -16816);
        ui.fit(Ui.tr("townymenu.map.legend.you"), px + 22, y2 + 1, panelW - 30, -4933183);
        y2 += 14;
        // Lines of 10 pixels fill what is left of the card above a 4 pixel bottom margin.
        Ui.wrapped(Ui.tr("townymenu.map.legend.colours"), px + 8, y2, panelW - 16, (py + leftTop - y2 - 4) / 10, -7630695);
    }

    /** The selection as "x,z" chunk strings. */
    private String[] selectedChunks() {
        return chunks(mapView.selection);
    }

    /**
     * Your plots in the selection: sell price field, "put up for sale", "take off the market" and buy.
     */
    private void plotsCard(MenuState.Obj can, String myTown, int px, int py, int panelW, int leftTop) {
        // Your own plots in the selection, and which of them are actually up for sale, by x,z.
        List<String> mineChunks = new ArrayList<String>();
        for (Long key : mapView.selection) {
            if (myTown.equals(mapView.townAt(key))) {
                mineChunks.add(MapView.keyX(key) + "," + MapView.keyZ(key));
            }
        }
        List<String> onSale = new ArrayList<String>();
        long cents = 0;
        String price = "";
        for (MenuState.Obj plot : state.town.list("plotsForSale")) {
            // Plots are matched by "x,z" strings built the same way as in mineChunks, so only your
            // own selected chunks that are listed for sale count.
            String xz = plot.num("x") + "," + plot.num("z");
            if (mineChunks.contains(xz)) {
                onSale.add(xz);
                // Cents add up across all matched plots, but price keeps only the last plot's
                // text; moneyLike gets both.
                cents += plot.num("cents");
                price = plot.str("price");
            }
        }

        String title = Ui.tr("townymenu.map.plots");
        Ui.card(px, py, panelW, leftTop, title);
        // The for-sale count chip only when it fits beside the title.
        if (!onSale.isEmpty()) {
            String forSale = Ui.tr("townymenu.map.plots.forsale", onSale.size());
            int badge = Ui.chipWidth(forSale);
            // The 22 pixels leave room for the card's padding and a gap between title and chip.
            if (Ui.width(title) + badge + 22 <= panelW) {
                Ui.chip(px + panelW - 5 - badge, py + 3, forSale, true);
            }
        }

        boolean money = state.economy();
        int ry = py + 20;
        String[] forSaleCmd = mineChunks.toArray(new String[0]);
        final String[] unsellCmd = onSale.toArray(new String[0]);

        boolean sell = can.bool("plotSell");
        if (sell) {
            // The price field only exists on an economy server.
            String salePrice = Ui.tr("townymenu.map.plots.price");
            int lw = Ui.width(salePrice) + 6;
            if (money) {
                Ui.text(salePrice, px + 8, ry + 4, -7630695);
            }
            int fx = px + 8 + lw;
            Input pi = money ? input("map.plots.price", fx, ry, panelW - 16 - lw, 16, "0", 9) : null;
            if (pi != null) {
                pi.draw(idle(), null);
            }
            // Typed price with a comma read as decimal point; an empty field is sent as 0.
            final String salePriceValue = pi == null ? "0" : pi.field.func_146179_b().trim().replace(',', '.');
            // An empty field passes and is sent as 0; otherwise up to nine whole digits and at
            // most two decimals, so "12.5" and "3" pass while "1.234" or "-1" keep the sell button
            // disabled.
            boolean priceOk = salePriceValue.isEmpty() || salePriceValue.matches("\\d{1,9}(\\.\\d{1,2})?");
            if (money) {
                ry += 20;
            }

            int bw = (panelW - 8 * 2 - 4) / 2;
            ui.button(px + 8, ry, bw, 16, Ui.tr("townymenu.map.plots.sell"), Ui.Style.PRIMARY,
                priceOk && idle(), new Runnable() {
                    public void run() {
                        // The price goes first and the chunks follow, so selling plots 3,4 and 5,6
                        // at 10 sends ["10", "3,4", "5,6"].
                        String[] args = new String[forSaleCmd.length + 1];
                        args[0] = salePriceValue.isEmpty() ? "0" : salePriceValue;
                        System.arraycopy(forSaleCmd, 0, args, 1, forSaleCmd.length);
                        sendAction(true, "plot.forsale", args);
                    }
                });
            ui.button(px + panelW - 8 - bw, ry, bw, 16, Ui.tr("townymenu.map.plots.unsell"), Ui.Style.GHOST,
                unsellCmd.length > 0 && idle(), new Runnable() {
                    public void run() {
                        sendAction(true, "plot.notforsale", unsellCmd);
                    }
                });
            ry += 20;
        }

        if (can.bool("plotBuy") && ry + 16 <= py + leftTop - 4) {
            int n = unsellCmd.length;
            // The label follows the number of selected plots for sale: none, a priced buy when
            // economy is on and the total is above zero, or a free buy otherwise.
            String buy = n == 0
                ? Ui.tr("townymenu.map.plots.buy.none")
                : money && cents > 0
                    ? Ui.tr("townymenu.map.plots.buy", n, moneyLike(price, cents))
                    : Ui.tr("townymenu.map.plots.buy.free", n);
            ui.button(px + 8, ry, panelW - 16, 16, buy, Ui.Style.GHOST, n > 0 && idle(), new Runnable() {
                public void run() {
                    sendAction(true, "plot.buy", unsellCmd);
                }
            });
            ry += 20;
        }

        // Hint text in whatever room is left.
        if ((py + leftTop - 4 - ry) / 10 > 0) {
            Ui.wrapped(Ui.tr("townymenu.map.plots.hint"), px + 8, ry + 1, panelW - 16, (py + leftTop - 4 - ry) / 10, -7630695);
        }
    }

    private static String[] chunks(Set<Long> selection) {
        List<String> out = new ArrayList<String>();
        for (Long key : selection) {
            out.add(MapView.keyX(key) + "," + MapView.keyZ(key));
        }
        return out.toArray(new String[0]);
    }
}
