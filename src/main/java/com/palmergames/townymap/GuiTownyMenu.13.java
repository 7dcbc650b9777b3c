package com.palmergames.townymap;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import net.minecraft.client.gui.GuiScreen;

public class GuiTownyMenu extends GuiScreen implements MapClient.Listener {

    private final Ui ui = new Ui();
    private final MapView mapView = new MapView();
    private final List<Toast> toasts = new ArrayList<>();

    private MenuState state;
    private long stateAt; // wall time the snapshot arrived, to count the figures down
    private int cx;
    private int cw;

    private final List<Toast> actionToasts = new ArrayList<>();

    private String selectedMember; // inspector member for role assignment
    private int memberFilter; // 0 everyone, 1 ranked

    // Wheel scroll positions keyed by list id.
    private final Map<String, Integer> scrolls = new HashMap<>();

    // Hand item last shown in the trade and shop tabs.
    private String shownTradeHand = "";
    private String shownShopHand = "";

    // Tooltip lines for the hovered control.
    private List<String> hoverLines;

    // Screen spots of controls a test can hover, keyed by a stable id.
    private final Map<String, int[]> selfTestSpots = new HashMap<>();
    // Where a test is pretending the cursor is resting.
    private int[] selfTestMouse;

    String selfTestOrderOf(String key, boolean buy) {
        for (MenuState.Obj order : state.root().obj("trade").list("orders")) {
            // Only other players' orders match, and the buy flag must agree; the first match wins.
            if (order.str("key").equals(key) && order.bool("buy") == buy && !order.bool("mine")) {
                return order.str("no");
            }
        }
        TownyMapMod.LOG.warn("Towny menu self test: no " + (buy ? "order" : "offer") + " of " + key);
        // "0" is returned when nothing matches, after logging a warning.
        return "0";
    }

    void selfTestTrade(String name, String item) {
        showTab(name);
        if (item == null) {
            return;
        }
        if ("shop".equals(name)) {
            // Assume the live hand is what is held, as a tester would.
            shownShopHand = state == null ? "" : trade().str("hand");
            pickShopItem(item);
        } else {
            shownTradeHand = state == null ? "" : state.root().obj("trade").str("hand");
            pickTradeItem(item);
        }
    }

    void selfTestEconomyDialog(String which, String arg) {
        switch (which) {
            case "sellall" -> sellAllDialog(state.root().obj("centralBank").obj("inventory"));
            case "level" -> levelDialog(nation().obj("nuclear"), Integer.parseInt(arg));
            case "treaty" -> treatyDialog(nation().obj("nuclear"), arg, () -> selfTestType("war.treaty", ""));
            case "spacelevel" -> spaceLevelDialog(nation().obj("space"), Integer.parseInt(arg));
            case "declare" -> declareWarDialog(nation(), arg, () -> selfTestType("war.declare", ""));
            case "capitulate" -> {
                for (MenuState.Obj war : nation().list("wars")) {
                    if (war.str("enemy").equals(arg)) {
                        // Every war against this enemy opens its dialog, not only the first.
                        capitulateDialog(nation().obj("war"), war);
                    }
                }
            }
            case "window" -> windowDialog(nation().obj("war"), Integer.parseInt(arg));
            case "tech" -> {
                for (MenuState.Obj claim : nation().obj("war").list("tech")) {
                    if (claim.str("from").equals(arg)) {
                        techDialog(nation(), claim);
                    }
                }
            }
            default -> TownyMapMod.LOG.warn("Towny menu self test: no economy dialog " + which);
        }
    }

    /** Point at a registered control, the way the cursor settles on it. */
    void selfTestHover(String key) {
        // A key with no registered spot also yields null.
        selfTestMouse = key == null ? null : selfTestSpots.get(key);
    }

    /** Point the pretend cursor at raw screen coordinates. */
    void selfTestPoint(int x, int y) {
        selfTestMouse = new int[] { x, y };
    }

    /** Take every toast off screen and move the pretend cursor away. */
    void selfTestClean() {
        toasts.clear();
        actionToasts.clear();
        // Off screen, so nothing hovers after cleaning up.
        selfTestMouse = new int[] { -1, -1 };
    }

    /** Zoom the map from a self test, as the wheel would. */
    void selfTestZoom(int change) {
        mapView.zoom(change);
    }

    private static void heading(String text, int x, int y) {
        Ui.text(text, x, y, 0xFFFFFFFF);
        Ui.rect(x, y + 10, x + Ui.width(text), y + 11, 0xFFFF8A1F);
    }

    /** A tab with nothing in it gives a quiet message, not a list of zeros. */
    private static void emptyState(String text, int x, int y, int w, int h) {
        List<String> lines = Ui.lines(text, w - 32);
        // At least one line is always shown, even when the area is shorter than one 10 pixel line;
        // the block is then centred vertically.
        int shown = Math.min(lines.size(), Math.max(1, (h - 8) / 10));
        int ly = y + (h - shown * 10) / 2;
        for (int i = 0; i < shown; i++) {
            Ui.centered(lines.get(i), x + w / 2, ly, 0xFF8B9099);
            ly += 10;
        }
    }

    private int keyValue(int x, int y, int w, String key, String value) {
        return keyValue(x, y, w, key, value, 15);
    }

    private int keyValue(int x, int y, int w, String key, String value, int rowH) {
        return keyValue(x, y, w, key, value, rowH, 0xFFFFFFFF);
    }

    private int keyValue(int x, int y, int w, String key, String value, int rowH, int color) {
        // Long names are cut and marked, so they stay inside their card.
        String shownKey = Ui.ellipsize(key, w * 2 / 3);
        ui.fit(key, x, y, w * 2 / 3, 0xFF8B9099);
        ui.fitRight(value, x + w, y, w - Ui.width(shownKey) - 8, color);
        // The divider sits 11 pixels down, or 3 above the row bottom for rows shorter than 14, so
        // it stays inside the row.
        int line = y + Math.min(11, rowH - 3);
        Ui.rect(x, line, x + w, line + 1, 0xFF24272C);
        return y + rowH;
    }

    // ---- People --------------------------------------------------------------

    /** A deterministic initial tile, so each resident keeps a recognisable colour. */
    private static void avatar(int x, int y, int size, String name) {
        Ui.rect(x, y, x + size, y + size, colourFor(name));
        String initial = name.isEmpty() ? "?" : name.substring(0, 1).toUpperCase(Locale.ROOT);
        Ui.centered(initial, x + size / 2 + 1, y + (size - 8) / 2 + 1, 0xFF15181D);
    }

    private static int colourFor(String name) {
        int[] colours = { 0xFFFFBE50, 0xFF8FD16A, 0xFF7AB8E8, 0xFFC9A3FF, 0xFFF2A65E, 0xFF9AA0A8, 0xFFFF8A8A, 0xFF6FD3C4 };
        // floorMod keeps the index non-negative even when hashCode is negative; lowercasing first
        // makes names that differ only in case share a colour.
        return colours[Math.floorMod(name.toLowerCase(Locale.ROOT).hashCode(), colours.length)];
    }

    private String myRole() {
        String me = field_146297_k.field_71439_g.func_70005_c_();
        for (MenuState.Obj resident : state.town.list("residents")) {
            // Names are compared ignoring case, so a resident matches the local player however the
            // server spells the name.
            if (!resident.str("name").equalsIgnoreCase(me)) {
                continue;
            }
            if (resident.bool("mayor")) {
                return Ui.tr("townymenu.role.mayor");
            }
            List<String> ranks = resident.strings("ranks");
            // Only the first rank is shown; a resident with no ranks is shown as a plain resident.
            return ranks.isEmpty() ? Ui.tr("townymenu.role.resident") : rankName(ranks.get(0));
        }
        // Empty when the local player is not among the town's residents.
        return "";
    }

    private void rankTip(String key, int x, int y, int w) {
        String tip = Ui.tr(key + ".tip");
        // Ui.tr returns the key itself when no translation exists, so a tooltip only appears for
        // ranks that have a tip entry.
        if (!tip.equals(key + ".tip") && ui.hover(x, y, w, 13)) {
            hoverLines = Ui.lines(tip, 240);
        }
    }

    /** A nation rank's translated name, falling back to the town rank name. */
    static String nationRankName(String rank) {
        String key = "townymenu.nationrank." + rank.toLowerCase(Locale.ROOT);
        String translated = Ui.tr(key);
        // Same fallback test: an untranslated key comes back unchanged, so the town rank name is
        // used instead.
        return translated.equals(key) ? rankName(rank) : translated;
    }

    /**
     * Nation roles: the members on the left, the chosen member's ranks on the right.
     */
    private void drawNationRoles(MenuState.Obj nation, int y, int h) {
        List<MenuState.Obj> all = nation.list("members");
        List<String> assignable = nation.strings("assignable");

        int detailW = Math.min(196, cw / 2);
        int listW = cw - detailW - 8;
        int top = y;

        List<MenuState.Obj> ranked = new ArrayList<>();
        for (MenuState.Obj member : all) {
            if (!member.strings("ranks").isEmpty()) {
                ranked.add(member);
            }
        }

        String[] filters = { Ui.tr("townymenu.residents.all", all.size()),
                Ui.tr("townymenu.residents.ranked", ranked.size()) };
        int fx = cx;
        for (int i = 0; i < filters.length; i++) {
            int filter = i;
            int w = Ui.chipWidth(filters[i]) + 2;
            boolean on = memberFilter == i;
            boolean hover = !on && ui.hover(fx, top, w, 13);
            Ui.bordered(fx, top, w, 13, on ? 0x21FF8A1F : (hover ? 0xFF2F3238 : 0xFF272A30),
                    on ? 0x73FF8A1F : 0xFF33373D);
            Ui.text(filters[i], fx + 6, top + 3, on ? 0xFFFF9A3D : 0xFFC3C7CE);
            if (!on) {
                // Switching filter resets the member list scroll, since the old offset may be past
                // the end of the shorter list.
                ui.area(fx, top, w, 13, () -> { memberFilter = filter; scrolls.put("members", 0); });
            }
            fx += w + 4;
        }
        top += 19;
        List<MenuState.Obj> shown = memberFilter == 1 ? ranked : all;

        int listH = y + h - top;
        Ui.card(cx, top, listW, listH);
        int rowH = 18;
        // At least one row, so scrolling and drawing still work in a very short card.
        int rows = Math.max(1, (listH - 4) / rowH);
        int first = scroll("members", shown.size(), rows, cx, top, listW, listH);

        MenuState.Obj selected = null;
        // The selection is looked up in all members, not the filtered list, so the inspector keeps
        // showing a member hidden by the ranked filter.
        for (MenuState.Obj member : all) {
            if (member.str("name").equals(selectedMember)) {
                selected = member;
            }
        }

        if (shown.isEmpty()) {
            emptyState(Ui.tr("townymenu.residents.none"), cx, top, listW, listH);
        }
        for (int i = 0; i < rows && first + i < shown.size(); i++) {
            MenuState.Obj member = shown.get(first + i);
            String name = member.str("name");
            int ry = top + 2 + i * rowH;
            int rx = cx + 2;
            int rw = listW - 8;

            if (name.equals(selectedMember)) {
                Ui.bordered(rx, ry, rw, rowH, 0x21FF8A1F, 0x73FF8A1F);
            } else if (ui.hover(rx, ry, rw, rowH)) {
                Ui.rect(rx, ry, rx + rw, ry + rowH, 0xFF272A30);
            } else if (i > 0) {
                Ui.rect(rx + 4, ry, rx + rw - 4, ry + 1, 0xFF24272C);
            }

            avatar(rx + 5, ry + 3, 12, name);
            Ui.rect(rx + 20, ry + 7, rx + 24, ry + 11, member.bool("online") ? 0xFF4ED36A : 0xFF5B6068);
            // Fit the name inside the row, leaving room for the rank chips.
            int nameW = Math.min(96, Math.max(40, rw / 3));
            ui.fit(name, rx + 28, ry + 5, nameW, 0xFFFFFFFF);

            int chipX = rx + 32 + nameW;
            int limit = rx + rw - 6;
            if (member.bool("king")) {
                chipX += chipIfFits(chipX, ry + 3, Ui.tr("townymenu.role.king"), true, limit) + 3;
            }
            List<String> rankNames = new ArrayList<>();
            for (String rank : member.strings("ranks")) {
                rankNames.add(nationRankName(rank));
            }
            roleChips(chipX, ry + 3, rankNames, limit);

            ui.area(rx, ry, rw, rowH, () -> selectedMember = name);
        }

        // The inspector.
        int px = cx + listW + 8;
        Ui.card(px, y, detailW, h, Ui.tr("townymenu.roles.title"));
        if (selected == null) {
            Ui.wrapped(Ui.tr("townymenu.roles.pick"), px + 8, y + 24, detailW - 16, 4, 0xFF8B9099);
            if (assignable.isEmpty()) {
                Ui.wrapped(Ui.tr("townymenu.roles.cant"), px + 8, y + 70, detailW - 16, 3, 0xFFB4B9C1);
            }
            return;
        }
        String name = selected.str("name");
        avatar(px + 8, y + 22, 18, name);
        ui.fit(name, px + 32, y + 22, detailW - 40, 0xFFFFFFFF);
        ui.fit(Ui.tr("townymenu.roles.town", selected.str("town")), px + 32, y + 32, detailW - 40, 0xFF8B9099);

        int ry = y + 48;
        boolean king = selected.bool("king");
        List<String> ranks = selected.strings("ranks");
        int end = y + h - 6;
        for (String rank : nation.strings("ranks")) {
            // Ranks that would overflow the inspector card are not drawn.
            if (ry + 12 > end) {
                break;
            }
            boolean has = ranks.contains(rank);
            // The king's ranks cannot be changed, and only ranks the server lists as assignable
            // get an active box.
            boolean canRank = !king && assignable.contains(rank);
            ui.fit(nationRankName(rank), px + 8, ry + 2, detailW - 36, canRank ? 0xFFFFFFFF : 0xFFB4B9C1);
            // What the rank actually grants, not just its name.
            rankTip("townymenu.nationrank." + rank.toLowerCase(Locale.ROOT), px + 8, ry, detailW - 30);
            ui.check(px + detailW - 20, ry, 11, has, canRank && idle(),
                    () -> sendAction(false, "nation.rank", has ? "remove" : "add", name, rank));
            ry += 15;
        }
        String note = king ? Ui.tr("townymenu.roles.kingnote")
                : (assignable.isEmpty() ? Ui.tr("townymenu.roles.cant") : "");
        // The note is given the lines left above the card bottom, at 10 pixels each.
        if (!note.isEmpty() && ry + 12 <= end) {
            Ui.wrapped(note, px + 8, ry + 4, detailW - 16, (end - ry - 4) / 10, 0xFF8B9099);
        }
    }

    /** A rank's translated name, or the rank itself capitalised. */
    static String rankName(String rank) {
        String key = "townymenu.rank." + rank.toLowerCase(Locale.ROOT);
        String translated = Ui.tr(key);
        if (!translated.equals(key)) {
            return translated;
        }
        // An empty rank is returned as is, since substring(0, 1) would throw on it.
        return rank.isEmpty() ? rank : rank.substring(0, 1).toUpperCase(Locale.ROOT) + rank.substring(1);
    }

    /** Pull the numeric part out of a formatted money string such as "G430". */
    private static String stripMoney(String value) {
        // Keeps digits, dots, commas and the percent sign, then drops the percent too; "G430"
        // gives "430".
        return value.replaceAll("[^0-9.,%]", "").replace("%", "");
    }

    /** A day as dd.MM.yyyy, or none when unset. */
    private static String date(long epochMillis) {
        // Zero or negative means unset.
        if (epochMillis <= 0) {
            return Ui.tr("townymenu.none");
        }
        return new SimpleDateFormat("dd.MM.yyyy").format(new Date(epochMillis));
    }

    /** How long ago, in minutes, hours or days. */
    private static String ago(long epochMillis) {
        if (epochMillis <= 0) {
            return Ui.tr("townymenu.none");
        }
        // Clamped at zero so a timestamp slightly in the future (clock skew) reads as "now" rather
        // than a negative count.
        long minutes = Math.max(0, (System.currentTimeMillis() - epochMillis) / 60000);
        if (minutes < 1) {
            return Ui.tr("townymenu.ago.now");
        }
        if (minutes < 60) {
            return Ui.tr("townymenu.ago.minutes", minutes);
        }
        long hours = minutes / 60;
        if (hours < 24) {
            return Ui.tr("townymenu.ago.hours", hours);
        }
        long days = hours / 24;
        // Exactly one day reads as yesterday; 24 to 47 hours both fall here because of integer
        // division.
        return days == 1 ? Ui.tr("townymenu.ago.yesterday") : Ui.tr("townymenu.ago.days", days);
    }

    private String newDayIn(MenuState.Obj town) {
        // The snapshot's countdown is reduced by the seconds elapsed since it arrived, so the
        // figure keeps ticking between snapshots. Clamped at zero so a late refresh never shows a
        // negative time. For example, 4000 left with 100 seconds elapsed gives 3900, shown as 1h
        // 5m.
        long seconds = Math.max(0, town.num("newDayIn") - (System.currentTimeMillis() - stateAt) / 1000);
        long hours = seconds / 3600;
        // Minutes within the current hour; below one hour only minutes are shown, so 59 seconds
        // shows as 0 minutes.
        long minutes = seconds % 3600 / 60;
        return hours > 0 ? Ui.tr("townymenu.time.hm", hours, minutes) : Ui.tr("townymenu.time.m", minutes);
    }

}
