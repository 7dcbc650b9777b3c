package com.palmergames.townymap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import net.minecraft.client.gui.GuiScreen;

public class GuiTownyMenu extends GuiScreen implements MapClient.Listener {

    private final Ui ui = new Ui();
    private int cx;
    private int cw;
    private Dialog dialog;
    private List<String> hoverLines;
    private static final boolean SELF_TEST = Boolean.getBoolean("townymenu.selftest");
    private final Map<String, int[]> selfTestSpots = new HashMap<>();

    private static final class Dialog {
        final String title, text, confirmLabel;
        final Ui.Style style;
        final Runnable onConfirm, onCancel;
        /** Options for a pick-one dialog; each entry is {id, name, text}. */
        final List<String[]> options;
        int chosen, first, shown;

        Dialog(String title, String text, String confirmLabel, Ui.Style style, Runnable onConfirm, Runnable onCancel) {
            this.title = title;
            this.text = text;
            this.confirmLabel = confirmLabel;
            this.style = style;
            this.onConfirm = onConfirm;
            this.onCancel = onCancel;
            this.options = null;
        }

        Dialog(String title, String text, String confirmLabel, Ui.Style style, List<String[]> options, Consumer<String> onChosen) {
            this.title = title;
            this.text = text;
            this.confirmLabel = confirmLabel;
            this.style = style;
            this.options = options;
            // The chosen index is clamped into the option list, so a stale or out-of-range
            // selection still confirms the first or last option; an empty list would throw here,
            // which is why callers return before building a pick-one dialog with no options.
            this.onConfirm = () -> onChosen.accept(options.get(Math.max(0, Math.min(chosen, options.size() - 1)))[0]);
            this.onCancel = null;
        }
    }

    /**
     * The war window card: the current window and one button per selectable starting hour.
     */
    private void windowCard(MenuState.Obj nation, int x, int y, int w, int h) {
        MenuState.Obj war = nation.obj("war");
        String title = Ui.tr("townymenu.war.window");
        Ui.card(x, y, w, h, title);
        ui.fitRight(allDay(war) ? Ui.tr("townymenu.war.window.allday") : war.str("window"),
                x + w - 8, Ui.titleY(y), w - 24 - Ui.width(title), 0xFFFF9A3D);
        int by = y + 22 + Ui.wrapped(windowText(nation), x + 8, y + 22, w - 16, 3, 0xFF8B9099);
        List<Integer> hours = windowHours(war);
        if (hours.isEmpty() || allDay(war)) {
            return;
        }
        // Moving the window needs the server permission, no ongoing wars, and no action in
        // progress; otherwise buttons are drawn disabled.
        boolean can = war.obj("can").bool("window") && nation.list("wars").isEmpty() && idle();
        int chosen = (int) war.num("windowHour");
        // Up to six hour buttons share a row with 2-pixel gaps, e.g. w = 200 with six hours gives
        // (200 - 16 - 10) / 6 = 29 pixels each; more hours wrap onto 15-pixel rows.
        int across = Math.min(hours.size(), 6);
        int cw = (w - 16 - (across - 1) * 2) / across;
        int top = by + 4;
        for (int i = 0; i < hours.size(); i++) {
            int hour = hours.get(i);
            int cx = x + 8 + (i % across) * (cw + 2);
            int cy = top + (i / across) * 15;
            // The current hour is drawn as a plain highlighted box instead of a button, so it can
            // never be re-picked.
            if (hour == chosen) {
                Ui.bordered(cx, cy, cw, 13, can ? 0xFFBD5901 : 0xFF2F3237, can ? 0xFFFF8A1F : 0xFF3B3F46);
                Ui.centered(String.valueOf(hour), cx + cw / 2, cy + 2, 0xFFFFFFFF);
            } else {
                ui.button(cx, cy, cw, 13, String.valueOf(hour), Ui.Style.GHOST, can, () -> windowDialog(war, hour));
            }
            // In self-test mode the centre of the first hour cell is recorded so an automated
            // click can target it.
            if (SELF_TEST && i == 0) {
                selfTestSpots.put("war.window", new int[]{cx + cw / 2, cy + 6});
            }
        }
    }

    /**
     * Past wars, each with its date, goal and final score.
     */
    private void historyCard(MenuState.Obj war, int x, int y, int w, int h) {
        List<MenuState.Obj> history = war.list("history");
        Ui.card(x, y, w, h, Ui.tr("townymenu.war.history"));
        if (history.isEmpty()) {
            emptyState(Ui.tr("townymenu.war.history.none"), x, y + 14, w, h - 14);
            return;
        }
        int row = 23;
        // At least one row is shown even when the card is too short to hold one.
        int rows = Math.max(1, (h - 21) / row);
        int first = scroll("war.history", history.size(), rows, x, y, w, h);
        for (int i = 0; i < rows && first + i < history.size(); i++) {
            MenuState.Obj entry = history.get(first + i);
            int ry = y + 19 + i * row;
            if (i > 0) {
                Ui.rect(x + 6, ry, x + w - 10, ry + 1, 0xFF24272C);
            }
            String winner = entry.str("winner");
            String attacker = entry.str("attacker");
            String defender = entry.str("defender");
            String ending = entry.str("ending");
            // With a winner the headline names the other side as loser; without one only draw and
            // peace have their own wording and every other ending uses the "gone" text.
            String headline = !winner.isEmpty() ? Ui.tr("townymenu.war.history.won", winner, winner.equals(attacker) ? defender : attacker)
                    : Ui.tr("townymenu.war.history." + ("draw".equals(ending) || "peace".equals(ending) ? ending : "gone"), attacker, defender);
            boolean mine = entry.bool("mine");
            if (mine) {
                Ui.rect(x + 8, ry + 5, x + 12, ry + 9, entry.bool("won") ? 0xFF4ED36A : winner.isEmpty() ? 0xFF8B9099 : 0xFFFF4E4E);
            }
            int left = x + (mine ? 16 : 8);
            int width = x + w - 12 - left;
            ui.fit(headline, left, ry + 3, width, mine ? 0xFFFFFFFF : 0xFFB4B9C1);
            List<String> points = entry.strings("points");
            String score = at(points, 0) + ":" + at(points, 1);
            String goal = goalName(entry.str("goal"));
            // The score is dropped from the subline when the full text does not fit the width.
            ui.fit(Ui.first(width, entry.str("date") + " · " + goal + " · " + score, entry.str("date") + " · " + goal), left, ry + 13, width, 0xFF8B9099);
            if (ui.hover(x + 1, ry + 1, w - 6, 22)) {
                List<String> lines = new ArrayList<>();
                lines.add(headline);
                lines.add(Ui.tr("townymenu.war.history.tip", entry.str("date"), attacker, defender, goal));
                String how = Ui.tr("townymenu.war.ending." + ending);
                // When the ending has no translation, the translator returns the key itself, so
                // the raw ending id is shown instead.
                lines.add(Ui.tr("townymenu.war.history.tip.score", how.equals("townymenu.war.ending." + ending) ? ending : how, at(points, 0), at(points, 1)));
                this.hoverLines = lines;
            }
            if (SELF_TEST && i == 0) {
                selfTestSpots.put("war.history", new int[]{x + w / 2, ry + 10});
            }
        }
    }

    private static String goalName(String goal) {
        // An empty goal is shown as tribute.
        String key = "townymenu.war.goal." + (goal.isEmpty() ? "tribute" : goal);
        String name = Ui.tr(key);
        // Untranslated goals fall back to their raw id, as with space bodies.
        return name.equals(key) ? goal : name;
    }

    /**
     * Text that is not a valid long becomes 0.
     */
    private static long number(String text) {
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    private static String phases(MenuState.Obj war) {
        long prep = war.num("preparationMinutes");
        long siege = war.num("durationMinutes");
        // The key suffixes follow which durations are positive, and the argument count below must
        // match: both phases take two spans, one phase takes one, neither takes none.
        String key = "townymenu.war.phases" + (prep > 0 ? "" : ".noprep") + (siege > 0 ? "" : ".noend");
        return prep > 0
            ? (siege > 0 ? Ui.tr(key, span(prep), span(siege)) : Ui.tr(key, span(prep)))
            : (siege > 0 ? Ui.tr(key, span(siege)) : Ui.tr(key));
    }

    private static String span(long m) {
        // Days are used only from two whole days up, so 1440 minutes reads as "24 hours" and 2880
        // as "2 days"; 90 minutes is neither whole hours nor two hours and falls through to
        // minutes.
        if (m >= 2880 && m % 1440 == 0) {
            return Ui.tr("townymenu.span.days", m / 1440);
        }
        // Hours likewise start at two, so 60 minutes stays "60 m" while 180 becomes "3 hours".
        if (m >= 120 && m % 60 == 0) {
            return Ui.tr("townymenu.span.hours", m / 60);
        }
        return Ui.tr("townymenu.time.m", m);
    }

    /**
     * Laser and precision shots fired, each against its quota.
     */
    private static String orbitalText(MenuState.Obj orbital, String form) {
        List<String> fired = orbital.strings("fired");
        List<String> quota = orbital.strings("quota");
        return Ui.tr("townymenu.space.fired.laser" + form, at(fired, 0), at(quota, 0))
                + " · " + Ui.tr("townymenu.space.fired.precision" + form, at(fired, 1), at(quota, 1));
    }

    /**
     * The nation's space tab: program levels on the left, info and launch fees on the right.
     */
    private void drawNationSpace(MenuState.Obj nation, int y, int h) {
        MenuState.Obj space = nation.obj("space");
        // The program column is half the content width but never wider than 264 pixels.
        int left = Math.min(264, (cw - 8) / 2);
        spaceProgramCard(space, cx, y, left, h);
        int x = cx + left + 8;
        int w = cw - left - 8;
        // The info card is capped at 132 pixels and leaves at least 80 plus an 8-pixel gap for the
        // launch fees card below.
        int info = Math.min(h - 80 - 8, 132);
        spaceInfoCard(space, x, y, w, info);
        launchFeesCard(space, x, y + info + 8, w, h - info - 8);
    }

    /**
     * The space program levels with their upkeep; selectable rows open a confirmation dialog.
     */
    private void spaceProgramCard(MenuState.Obj space, int x, int y, int w, int h) {
        String title = Ui.tr("townymenu.space.program");
        Ui.card(x, y, w, h, title);
        String level = space.str("level");
        String pending = space.str("pending");
        boolean can = space.obj("can").bool("set");
        if (!"none".equals(level)) {
            ui.fitRight(Ui.tr("townymenu.war.upkeep", space.str("upkeep")), x + w - 8, Ui.titleY(y), w - 24 - Ui.width(title), 0xFF8B9099);
        } else if (can) {
            ui.fitRight(Ui.tr("townymenu.war.pick"), x + w - 8, Ui.titleY(y), w - 24 - Ui.width(title), 0xFF8B9099);
        }
        List<MenuState.Obj> levels = space.list("levels");
        int row = 34;
        for (int i = 0; i < levels.size(); i++) {
            MenuState.Obj entry = levels.get(i);
            String byId = entry.str("level");
            int ry = y + 20 + i * row;
            boolean current = byId.equals(level);
            boolean rising = byId.equals(pending);
            // A row is clickable only when the player may set the level, it is not already
            // pending, and it is not the current level unless a raise is pending (then the current
            // row cancels that raise), and nothing else is in progress.
            boolean free = can && !rising && (!current || !pending.isEmpty()) && idle();
            boolean hover = free && ui.hover(x + 1, ry, w - 2, row);
            if (current) {
                Ui.bordered(x + 3, ry, w - 6, row, 0x21FF8A1F, 0x73FF8A1F);
            } else if (hover) {
                Ui.rect(x + 1, ry, x + w - 1, ry + row, 0xFF23262B);
            } else if (i > 0 && !levels.get(i - 1).str("level").equals(level)) {
                Ui.rect(x + 6, ry, x + w - 6, ry + 1, 0xFF24272C);
            }
            if (current) {
                Ui.rect(x + 9, ry + 4, x + 14, ry + 9, 0xFFFF8A1F);
            } else {
                Ui.outline(x + 9, ry + 4, 5, 5, rising ? 0xFFFF8A1F : 0xFF3B3F46);
            }
            String sub = rising ? Ui.tr("townymenu.war.pending", space.str("pendingDate"))
                    : "none".equals(byId) ? "" : Ui.tr("townymenu.war.perday", entry.str("upkeep"));
            Ui.right(sub, x + w - 9, ry + 2, rising ? 0xFFFF9A3D : 0xFF8B9099);
            ui.fit(Ui.tr("townymenu.space.level." + byId), x + 19, ry + 2, w - 34 - Ui.width(sub),
                    current || hover ? 0xFFFFFFFF : 0xFFB4B9C1);
            Ui.wrapped(Ui.tr("townymenu.space.allows." + byId), x + 19, ry + 12, w - 30, 2, 0xFF8B9099);
            if (free) {
                int pick = i;
                ui.area(x + 1, ry, w - 2, row, () -> spaceLevelDialog(space, pick));
            }
        }
        // The blurb starts after the last level row and gets only whatever whole 10-pixel lines
        // remain; with many levels it is skipped entirely.
        int blurb = y + 26 + levels.size() * row;
        int rows = (y + h - 4 - blurb) / 10;
        if (rows > 0) {
            Ui.wrapped(Ui.tr(space.bool("required") ? "townymenu.space.text" : "townymenu.space.text.off"), x + 8, blurb, w - 16, rows, 0xFF8B9099);
        }
    }

    /**
     * Confirms raising, lowering, or cancelling a pending raise of the space program level.
     */
    private void spaceLevelDialog(MenuState.Obj space, int index) {
        List<MenuState.Obj> levels = space.list("levels");
        String pending = space.str("pending");
        MenuState.Obj want = levels.get(index);
        String byId = want.str("level");
        String name = Ui.tr("townymenu.space.level." + byId);
        int index0 = levelIndex(levels, space.str("level"));
        // The level index is compared with the current one, not the pending one: picking the
        // current level while a raise is pending means cancelling that raise, a higher index
        // raises and a lower one lowers.
        String which = index == index0 ? "cancelraise" : index > index0 ? "raise" : "lower";
        String text;
        if ("cancelraise".equals(which)) {
            text = Ui.tr("townymenu.space.cancelraise.question", Ui.tr("townymenu.space.level." + pending), name);
        } else if ("raise".equals(which)) {
            // When a raise is already pending above the picked level, the dialog quotes the
            // pending date instead of a fresh raise date.
            boolean raising = !pending.isEmpty() && index < levelIndex(levels, pending);
            text = space.num("delayDays") <= 0
                    ? Ui.tr("townymenu.space.raise.now", name, want.str("upkeep"))
                    : Ui.tr("townymenu.space.raise.question", name,
                        space.str(raising ? "pendingDate" : "raiseDate"), want.str("upkeep"));
        } else if (index == 0) {
            text = Ui.tr("townymenu.space.lower.none");
        } else {
            text = Ui.tr("townymenu.space.lower.question", name, want.str("upkeep"));
        }
        dialog = new Dialog(Ui.tr("townymenu.space." + which + ".title"), text,
                Ui.tr("townymenu.war." + which),
                "raise".equals(which) ? Ui.Style.PRIMARY : Ui.Style.GHOST,
                () -> sendAction(false, "nation.space.set", byId), null);
    }

    /**
     * Planet claims and the quota and cost of each shot type.
     */
    private void spaceInfoCard(MenuState.Obj space, int x, int y, int w, int h) {
        Ui.card(x, y, w, h, Ui.tr("townymenu.space.info"));
        List<String> quota = space.strings("quota");
        List<String> fee = space.strings("shotCost");
        int y0 = keyValue(x + 8, y + 22, w - 16, Ui.tr("townymenu.space.claims"),
            String.valueOf(space.num("planetClaims")));
        y0 = keyValue(x + 8, y0, w - 16, Ui.tr("townymenu.space.laser"),
            Ui.tr("townymenu.space.shots", at(quota, 0), fee.isEmpty() ? "" : fee.get(0)));
        y0 = keyValue(x + 8, y0, w - 16, Ui.tr("townymenu.space.precision"),
            Ui.tr("townymenu.space.shots", at(quota, 1), fee.size() < 2 ? "" : fee.get(1)));
        int rows = (y + h - 4 - y0) / 10;
        if (rows > 0) {
            Ui.wrapped(Ui.tr("townymenu.space.war.text"), x + 8, y0 + 2, w - 16, rows, 0xFF8B9099);
        }
    }

    /**
     * Launch fees per body, in one or two columns.
     */
    private void launchFeesCard(MenuState.Obj space, int x, int y, int w, int h) {
        Ui.card(x, y, w, h, Ui.tr("townymenu.space.fees"));
        List<MenuState.Obj> fees = space.list("launchFees");
        int rows = Math.max(1, (h - 24) / 12);
        // A second column is used only when the fees overflow one column; anything beyond two full
        // columns is not drawn.
        int cols = fees.size() > rows ? 2 : 1;
        int colW = (w - 16 - (cols - 1) * 12) / cols;
        for (int i = 0; i < fees.size() && i < rows * cols; i++) {
            MenuState.Obj entry = fees.get(i);
            // Fees fill the first column top to bottom before the second, so index rows lands at
            // the top of column two.
            int col = i / rows;
            int rx = x + 8 + col * (colW + 12);
            int ry = y + 22 + (i % rows) * 12;
            String fee = entry.str("fee");
            Ui.right(fee, rx + colW, ry, 0xFFFFFFFF);
            ui.fit(spaceBody(entry.str("body")), rx, ry, colW - 6 - Ui.width(fee), 0xFFB4B9C1);
        }
    }

    private static String spaceBody(String body) {
        String key = "townymenu.space.body." + body;
        String name = Ui.tr(key);
        return name.equals(key) ? body : name;
    }

    /**
     * Confirms offering a nuclear treaty to a partner nation.
     */
    private void treatyDialog(MenuState.Obj nuclear, String partner, Runnable onSent) {
        String cap = treatyCap(nuclear);
        String label = Ui.tr("townymenu.war.treaty.offer");
        dialog = new Dialog(Ui.tr("townymenu.war.treaty.title"),
            Ui.tr("townymenu.war.treaty.question", partner,
                Ui.tr("townymenu.war.level." + cap), nuclear.str("treatyDiscount")),
            label, Ui.Style.PRIMARY,
            () -> { onSent.run(); sendAction(false, "nation.nuclear.treaty", partner, cap); }, null);
    }

    /**
     * Confirms a war declaration; when goals are available the player picks one of them.
     */
    private void declareWarDialog(MenuState.Obj nation, String enemy, Runnable onSent) {
        MenuState.Obj war = nation.obj("war");
        List<String[]> options = new ArrayList<>();
        // Each option is {id, capitalised name, terms}, the layout the pick-one dialog expects.
        for (String goal : war.strings("goals")) {
            options.add(new String[]{goal, capital(goalName(goal)), goalText(war, goal)});
        }
        // With no goals the declaration is sent without a goal argument and a plain dialog is
        // used.
        if (options.isEmpty()) {
            dialog = new Dialog(Ui.tr("townymenu.war.declare.title"),
                    Ui.tr("townymenu.war.declare.plain", enemy, war.str("declareCost"), war.str("dailyCost")),
                    Ui.tr("townymenu.war.declare"), Ui.Style.DANGER,
                    () -> { onSent.run(); sendAction(false, "nation.war.declare", enemy); }, null);
            return;
        }
        dialog = new Dialog(Ui.tr("townymenu.war.declare.title"),
                Ui.tr("townymenu.war.declare.question", enemy, war.str("declareCost"),
                    war.str("dailyCost"), phases(war), war.str("pointsPercent")),
                Ui.tr("townymenu.war.declare"), Ui.Style.DANGER, options,
                goal -> { onSent.run(); sendAction(false, "nation.war.declare", enemy, goal); });
    }

    /**
     * The terms of a war goal, with its numbers filled in.
     */
    private static String goalText(MenuState.Obj war, String goal) {
        List<String> tech = war.strings("techResearch");
        switch (goal) {
            case "tribute": return Ui.tr("townymenu.war.goal.tribute.text", war.str("perChunk"));
            case "occupation": return Ui.tr("townymenu.war.goal.occupation.text",
                    war.str("tributePerChunk"), war.num("occupationDays"));
            case "tech": return Ui.tr("townymenu.war.goal.tech.text", at(tech, 0), at(tech, 1));
            case "disarm": return Ui.tr("townymenu.war.goal.disarm.text",
                    Ui.tr("townymenu.war.level." + war.str("disarmLevel")), war.num("disarmDays"));
            default: return "";
        }
    }

    private static String capital(String text) {
        return text.isEmpty() ? text : text.substring(0, 1).toUpperCase(Locale.ROOT) + text.substring(1);
    }

    private void capitulateDialog(MenuState.Obj war, MenuState.Obj entry) {
        String enemy = entry.str("enemy");
        String text = Ui.tr("townymenu.war.capitulate.question", enemy, entry.str("capitulation"),
            war.str("perChunk"), entry.num("chunks"));
        List<String> tech = war.strings("techResearch");
        switch (entry.str("goal")) {
            case "tech":
                text += " " + Ui.tr("townymenu.war.capitulate.goal.tech", at(tech, 0));
                break;
            case "occupation":
                text += " " + Ui.tr("townymenu.war.capitulate.goal.occupation",
                    war.str("tributePerChunk"), war.num("occupationDays"));
                break;
            case "disarm":
                text += " " + Ui.tr("townymenu.war.capitulate.goal.disarm",
                    Ui.tr("townymenu.war.level." + war.str("disarmLevel")), war.num("disarmDays"));
                break;
            default:
                break;
        }
        dialog = new Dialog(Ui.tr("townymenu.war.capitulate.title"), text,
            Ui.tr("townymenu.war.capitulate.confirm"), Ui.Style.DANGER,
            () -> sendAction(false, "nation.war.capitulate", enemy), null);
    }

    /**
     * Confirms moving the war window to start at the given hour.
     */
    private void windowDialog(MenuState.Obj war, int hour) {
        dialog = new Dialog(Ui.tr("townymenu.war.window.title"),
                Ui.tr("townymenu.war.window.question", WarMath.window(hour, war.num("windowLength"))),
                Ui.tr("townymenu.war.window.move"), Ui.Style.PRIMARY,
                () -> sendAction(false, "nation.war.window", String.valueOf(hour)), null);
    }

    /**
     * Lets the player pick one research to take from a tech claim; nothing opens when there is none.
     */
    private void techDialog(MenuState.Obj nation, MenuState.Obj claim) {
        List<String[]> options = new ArrayList<>();
        for (MenuState.Obj entry : claim.list("research")) {
            options.add(new String[]{entry.str("id"), entry.str("name"), ""});
        }
        // An empty option list would make the pick-one dialog fail on confirm, so no dialog is
        // opened.
        if (options.isEmpty()) {
            return;
        }
        dialog = new Dialog(Ui.tr("townymenu.war.tech.title", claim.str("from")),
                Ui.tr("townymenu.war.tech.question", nation.str("capital"), claim.num("left")),
                Ui.tr("townymenu.war.tech.take"), Ui.Style.PRIMARY, options,
                id -> sendAction(false, "nation.war.tech", id));
    }

    /**
     * The value at an index, or "0" beyond the end of the list.
     */
    private static String at(List<String> values, int index) {
        // Negative indexes are not handled; callers pass only 0 or 1.
        return index < values.size() ? values.get(index) : "0";
    }

    /**
     * A debt's amount and the days left on it.
     */
    private static String debtText(MenuState.Obj debt) {
        return Ui.tr("townymenu.nation.debt.value", debt.str("amount"), debt.num("daysLeft"));
    }

}
