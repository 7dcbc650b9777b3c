package com.palmergames.townymap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.renderer.RenderHelper;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import org.lwjgl.opengl.GL11;

public class GuiTownyMenu extends GuiScreen implements MapClient.Listener {

    private final Ui ui = new Ui();
    private MenuState state;
    private int cx;
    private int cy;
    private int cw;
    private int ch;
    private Dialog dialog;
    private final Map<String, Integer> scrolls = new HashMap<>();
    private String shownHandKey = "";
    private final Map<String, ItemStack> itemStacks = new HashMap<>();
    private String contractTier;
    private List<String> hoverLines;
    /**
     * This is read once when the class loads, so changing the property later has no effect.
     */
    private static final boolean SELF_TEST = Boolean.getBoolean("townymenu.selftest");
    private final Map<String, int[]> selfTestSpots = new HashMap<>();

    /** What a confirm dialog shows, what it does and what backing out of it does. */
    private static final class Dialog {
        final String title;
        final String text;
        final String confirmLabel;
        final Ui.Style style;
        /** The options to choose from, the first entry of each being its value. Null for a one-button question. */
        final List<String[]> options;
        /** The index of the picked option in {@link #options}. */
        int chosen;
        /** The first row of the visible part of {@link #options}. */
        int first;
        /** How many options are shown. */
        int shown;
        final Runnable onConfirm;
        final Runnable onCancel;

        Dialog(String title, String text, String confirmLabel, Ui.Style style, Runnable onConfirm, Runnable onCancel) {
            this.title = title;
            this.text = text;
            this.confirmLabel = confirmLabel;
            this.style = style;
            this.options = null;
            this.onConfirm = onConfirm;
            this.onCancel = onCancel;
        }

        /**
         * A question with a set of answers to choose from; confirming passes the value of the
         * chosen one to {@code onChosen}.
         */
        Dialog(String title, String text, String confirmLabel, Ui.Style style,
               List<String[]> options, Consumer<String> onChosen) {
            this.title = title;
            this.text = text;
            this.confirmLabel = confirmLabel;
            this.style = style;
            this.options = options;
            // The index is clamped into the list, so a stale choice still confirms something: with
            // 3 options, a chosen value of 7 sends the value of entry 2 and -1 sends entry 0. The
            // value passed on is the first string of the picked entry, not its label.
            this.onConfirm = () -> onChosen.accept(options.get(Math.max(0, Math.min(chosen, options.size() - 1)))[0]);
            this.onCancel = null;
        }
    }

    private void sellCard(MenuState.Obj bank, int x, int y, int w, int h) {
        String head = Ui.tr("townymenu.cb.sell");
        Ui.card(x, y, w, h, head);
        String bonus = bank.str("bonus");
        // The bonus chip is hidden when the bonus is empty or exactly "0". Other spellings of zero
        // would still show it.
        if (!bonus.isEmpty() && !"0".equals(bonus)) {
            String chip = Ui.first(w - Ui.width(head) - 32, Ui.tr("townymenu.cb.bonus", bonus), "+" + bonus + "%");
            // The chip is drawn only if it fits beside the heading with 22 pixels to spare;
            // otherwise it is dropped rather than overlapping the title.
            if (Ui.width(head) + Ui.chipWidth(chip) + 22 <= w) {
                Ui.chip(x + w - 5 - Ui.chipWidth(chip), y + 3, chip, true);
            }
        }

        MenuState.Obj hand = bank.obj("hand");
        MenuState.Obj allady = bank.obj("inventory");
        boolean known = bank.has("hand");
        // The sell-all button and its figure depend on a positive count of sellable items in the
        // inventory.
        boolean locked = allady.num("count") > 0;
        int sy = y + 21;
        slot(x + 8, sy);
        if (known) {
            drawItem(hand, x + 9, sy + 1, hand.num("count"));
            String pay = hand.str("pay");
            Ui.right(pay, x + w - 8, sy + 1, 0xffffffff);
            ui.fit(hand.str("name"), x + 32, sy + 1, w - 48 - Ui.width(pay), 0xffffffff);
            ui.fit(Ui.tr("townymenu.cb.hand.count", hand.num("count")), x + 32, sy + 10, w - 40, 0xff8b9099);
        } else {
            ui.fit(Ui.tr("townymenu.cb.hand.none"), x + 32, sy + 1, w - 40, 0xffb4b9c1);
            ui.fit(Ui.tr("townymenu.cb.hand.hint"), x + 32, sy + 10, w - 40, 0xff8b9099);
        }
        Ui.rect(x + 8, sy + 21, x + w - 8, sy + 22, 0xff24272c);

        int ky = keyValue(x + 8, sy + 25, w - 16, Ui.tr("townymenu.cb.inventory"),
                locked ? Ui.tr("townymenu.cb.count", allady.num("count"), allady.str("pay")) : Ui.tr("townymenu.cb.nothing"),
                15, locked ? 0xffffffff : 0xff8b9099);
        boolean serving = bank.obj("can").bool("sell");
        // Two equal buttons with an 8 pixel margin on each side and 6 pixels between them. For
        // example, w 200 gives half 89, and 8 + 89 + 6 + 89 + 8 = 200.
        int half = (w - 22) / 2;
        ui.button(x + 8, ky + 1, half, 16, Ui.tr("townymenu.cb.sellhand"), Ui.Style.PRIMARY,
                serving && known && idle(), () -> sendAction(false, "cb.sell"));
        ui.button(x + w - 8 - half, ky + 1, half, 16, Ui.tr("townymenu.cb.sellall"), Ui.Style.GHOST,
                serving && locked && idle(), () -> sellAllDialog(allady));
        ky += 21;

        MenuState.Obj week = bank.obj("week");
        if (week.bool("off")) {
            // The number of wrapped lines comes from the height left below ky at 10 pixels per
            // line. When the weekly limit is off, nothing else is drawn.
            Ui.wrapped(Ui.tr("townymenu.cb.week.off"), x + 8, ky + 2, w - 16, (y + h - ky - 4) / 10, 0xff8b9099);
            return;
        }
        ui.fit(Ui.tr("townymenu.cb.week"), x + 8, ky, w - 16, 0xff8b9099);
        Ui.rect(x + 8, ky + 10, x + w - 8, ky + 13, 0xff2f3237);
        // The percent is clamped to 0–100 so the bar never overflows its track. For example, 50 on
        // a w of 200 fills 184 * 50 / 100 = 92 pixels.
        long filled = Math.max(0, Math.min(100, week.num("percent")));
        if (filled > 0) Ui.rect(x + 8, ky + 10, x + 8 + (int) ((w - 16) * filled / 100), ky + 13, 0xffff8a1f);
        ui.fit(Ui.tr("townymenu.cb.week.sold", week.str("sold"), week.str("limit"), week.str("remaining")),
                x + 8, ky + 16, w - 16, 0xffb4b9c1);
        ui.fit(Ui.tr("townymenu.cb.week.over", week.str("overLimitPercent")), x + 8, ky + 26, w - 16, 0xff8b9099);
    }

    private void sellAllDialog(MenuState.Obj allady) {
        String text = Ui.tr("townymenu.cb.sellall.question", allady.num("count"), allady.str("pay"));
        // The over-limit warning takes its percent from the bank's weekly data, not from the
        // inventory object.
        if (allady.bool("overLimit")) {
            text += " " + Ui.tr("townymenu.cb.sellall.overlimit",
                    state.root().obj("centralBank").obj("week").str("overLimitPercent"));
        }
        dialog = new Dialog(Ui.tr("townymenu.cb.sellall.title"), text, Ui.tr("townymenu.cb.sellall"),
                Ui.Style.PRIMARY, () -> sendAction(false, "cb.sell.all"), null);
    }

    private void taxCard(MenuState.Obj tax, int x, int y, int w, int h) {
        String head = Ui.tr("townymenu.cb.tax");
        Ui.card(x, y, w, h, head);
        String trend = tax.str("trend");
        if (!trend.isEmpty()) {
            String chip = Ui.tr("townymenu.cb.trend." + trend);
            if (Ui.width(head) + Ui.chipWidth(chip) + 22 <= w) {
                Ui.chip(x + w - 5 - Ui.chipWidth(chip), y + 3, chip, "up".equals(trend));
            }
        }
        List<String[]> rows = new ArrayList<>();
        rows.add(new String[]{Ui.tr("townymenu.cb.tax.rate"),
                Ui.tr("townymenu.cb.tax.rate.value", tax.str("rate"), tax.str("minRate"), tax.str("maxRate"))});
        if (tax.has("taxFree")) rows.add(new String[]{Ui.tr("townymenu.cb.tax.free"), tax.str("taxFree")});
        rows.add(new String[]{Ui.tr("townymenu.cb.tax.played"),
                Ui.tr("townymenu.cb.tax.played.value", tax.str("played"), tax.str("needed"), tax.num("days"))});
        rows.add(new String[]{Ui.tr("townymenu.cb.tax.money"),
                tax.has("moneyPerPlayer")
                        ? Ui.tr("townymenu.cb.tax.money.value", tax.str("moneyPerPlayer"), tax.str("target"))
                        : Ui.tr("townymenu.cb.tax.money.none", tax.str("target"))});
        String discount = tax.str("discount");
        if (!discount.isEmpty() && !"0".equals(discount)) {
            rows.add(new String[]{Ui.tr("townymenu.cb.tax.discount"), discount + "%"});
        }
        int ky = y + 22;
        for (String[] row : rows) {
            // A row is skipped, along with all rows after it, once it would not fit in 12 pixels
            // above the card's bottom edge.
            if (ky + 12 > y + h) break;
            ky = keyValue(x + 8, ky, w - 16, row[0], row[1]);
        }
        // The explanatory text only appears when at least one 10 pixel line is left under the
        // rows.
        int lines = (y + h - 4 - ky) / 10;
        if (lines > 0) Ui.wrapped(Ui.tr("townymenu.cb.tax.text"), x + 8, ky + 1, w - 16, lines, 0xff8b9099);
    }

    private void pricesCard(MenuState.Obj bank, int x, int y, int w, int h) {
        List<MenuState.Obj> tiers = bank.list("prices");
        String head = Ui.tr("townymenu.cb.prices", tiers.size());
        Ui.card(x, y, w, h, head);
        String each = Ui.tr("townymenu.cb.prices.each");
        if (Ui.width(head) + Ui.width(each) + 24 <= w) {
            Ui.right(each, x + w - 8, Ui.titleY(y), 0xff8b9099);
        }
        if (tiers.isEmpty()) {
            emptyState(Ui.tr("townymenu.cb.prices.none"), x, y + 18, w, h - 18);
            return;
        }
        int rowH = 18;
        // At least one row is always shown, even when the card is shorter than 42 pixels.
        int rows = Math.max(1, (h - 24) / rowH);
        String inHand = bank.obj("hand").str("key");
        int sought = -1;
        // The loop has no break, so if several tiers share the hand's key, the last one is the row
        // marked. An empty hand key marks nothing.
        for (int i = 0; i < tiers.size() && !inHand.isEmpty(); i++) {
            if (tiers.get(i).str("key").equals(inHand)) sought = i;
        }
        // Follow the item in the hand when it changes, and stay put otherwise.
        if (!inHand.equals(shownHandKey)) {
            shownHandKey = inHand;
            int shown = scrolls.getOrDefault("cb.prices", 0);
            // The list is only moved when the matching tier is outside the visible window. The new
            // offset puts it near the middle: sought 10 with 4 rows scrolls to 8, and sought 1
            // clamps to 0.
            if (sought >= 0 && (sought < shown || sought >= shown + rows)) {
                scrolls.put("cb.prices", Math.max(0, sought - rows / 2));
            }
        }
        int first = scroll("cb.prices", tiers.size(), rows, x, y, w, h);
        for (int i = 0; i < rows && first + i < tiers.size(); i++) {
            MenuState.Obj order = tiers.get(first + i);
            int ry = y + 20 + i * rowH;
            boolean here = first + i == sought;
            if (here) {
                Ui.bordered(x + 3, ry, w - 10, rowH, 0x21ff8a1f, 0x73ff8a1f);
            } else if (i > 0 && first + i - 1 != sought) {
                Ui.rect(x + 30, ry, x + w - 10, ry + 1, 0xff24272c);
            }
            slot(x + 7, ry);
            if (!drawItem(order, x + 8, ry + 1, 1)) Ui.centered("?", x + 17, ry + 5, 0xff6f747d);
            String price = order.str("price");
            Ui.right(price, x + w - 12, ry + 5, here ? 0xffff9a3d : 0xffffffff);
            ui.fit(order.str("name"), x + 32, ry + 5, w - 52 - Ui.width(price), here ? 0xffffffff : 0xffb4b9c1);
        }
    }

    private static void slot(int x, int y) {
        Ui.bordered(x, y, 18, 18, 0xff101317, 0xff33373d);
    }

    /**
     * Draws an item icon, with its count when above one, and restores the GL state afterwards.
     * Returns false when the item has no stack to draw.
     */
    private boolean drawItem(MenuState.Obj item, int x, int y, long count) {
        ItemStack stack = stackOf(item);
        if (stack == null) return false;
        RenderHelper.func_74520_c();
        GL11.glEnable(32826);
        GL11.glEnable(2929);
        try {
            field_146296_j.func_82406_b(field_146289_q, field_146297_k.func_110434_K(), stack, x, y);
            if (count > 1) {
                field_146296_j.func_94148_a(field_146289_q, field_146297_k.func_110434_K(), stack, x, y, String.valueOf(count));
            }
        } catch (RuntimeException e) {
            // An item whose renderer throws costs its icon, not the menu; it is not drawn again.
            TownyMapMod.LOG.warn("Could not draw the item " + item.num("id") + ":" + item.num("data"), e);
            // A null is cached under the same key that stackOf uses, so later frames find the key
            // present and get null back. drawItem then returns false and the caller draws "?"
            // instead of retrying the failing renderer every frame.
            itemStacks.put(item.num("id") + ":" + item.num("data"), null);
        }
        // The exception is caught and not rethrown, so the state restore below always runs, even
        // after a failed draw. Without it, one bad item would leave the GL state changed for the
        // rest of the screen. This call still returns true after a failure; only later calls
        // return false.
        GL11.glClear(256);
        GL11.glDisable(2929);
        GL11.glDisable(32826);
        RenderHelper.func_74518_a();
        GL11.glDisable(2896);
        GL11.glColor4f(1, 1, 1, 1);
        return true;
    }

    private ItemStack stackOf(MenuState.Obj item) {
        long id = item.num("id");
        // Ids of zero or below never reach Item lookup or the cache, so they always come back as
        // no stack.
        if (id <= 0) return null;
        String key = id + ":" + item.num("data");
        // This checks containsKey rather than testing get for null, so ids with no Item are looked
        // up only once. Their cached null is returned directly on later calls.
        if (!itemStacks.containsKey(key)) {
            Item found = Item.func_150899_d((int) id);
            itemStacks.put(key, found == null ? null : new ItemStack(found, 1, (int) item.num("data")));
        }
        return itemStacks.get(key);
    }

    private void drawContracts() {
        MenuState.Obj bank = state.root().obj("centralBank");
        MenuState.Obj contracts = bank.obj("contracts");
        List<MenuState.Obj> list = contracts.list("list");
        // Keep a selection that still exists; otherwise pick the first open contract, or failing
        // that the first one.
        if (contractTier == null || contractOf(list, contractTier) == null) {
            if (!list.isEmpty()) {
                contractTier = list.get(0).str("tier");
                for (MenuState.Obj contract : list) {
                    if ("none".equals(contract.str("problem"))) {
                        contractTier = contract.str("tier");
                        break;
                    }
                }
            }
        }
        // The left column takes two fifths of the width after the gap, capped at 224. For example,
        // cw 500 gives 492 * 2 / 5 = 196.
        int leftW = Math.min(224, (cw - 8) * 2 / 5);
        contractsCard(contracts, list, cx, cy, leftW, ch);
        contractCard(contracts, contractTier == null ? null : contractOf(list, contractTier),
                cx + leftW + 8, cy, cw - leftW - 8, ch);
    }

    private static MenuState.Obj contractOf(List<MenuState.Obj> list, String tier) {
        for (MenuState.Obj contract : list) {
            if (contract.str("tier").equals(tier)) return contract;
        }
        return null;
    }

    private void contractsCard(MenuState.Obj contracts, List<MenuState.Obj> list, int x, int y, int w, int h) {
        String head = Ui.tr("townymenu.contracts.title");
        Ui.card(x, y, w, h, head);
        long left = contracts.num("ends") - System.currentTimeMillis();
        // Whole days are rounded up. For example, 90,000,000 ms left shows 2 days. Anything at or
        // under one day, including a time already past, shows the "today" text.
        String ends = left > 86_400_000
                ? Ui.tr("townymenu.contracts.ends.days", (left + 86_399_999) / 86_400_000)
                : Ui.tr("townymenu.contracts.ends.today");
        if (Ui.width(head) + Ui.width(ends) + 24 <= w) {
            Ui.right(ends, x + w - 8, Ui.titleY(y), 0xff8b9099);
        }
        if (list.isEmpty()) {
            emptyState(Ui.tr("townymenu.contracts.none"), x, y + 18, w, h - 18);
            return;
        }
        int rowH = 44;
        int ry = y + 20;
        for (MenuState.Obj contract : list) {
            if (ry + rowH > y + h) break;
            String tier = contract.str("tier");
            boolean open = tier.equals(contractTier);
            // Hover shading is only computed for rows that are not open, so the selected row keeps
            // its orange border.
            boolean hover = !open && ui.hover(x + 3, ry, w - 6, rowH - 2);
            if (open) Ui.bordered(x + 3, ry, w - 6, rowH - 2, 0x21ff8a1f, 0x73ff8a1f);
            else if (hover) Ui.rect(x + 3, ry, x + w - 3, ry + rowH - 2, 0xff23262b);
            // Only rows that are not open are clickable. A click stores the tier, and the
            // selection takes effect on the next frame.
            if (!open) ui.area(x + 3, ry, w - 6, rowH - 2, () -> contractTier = tier);
            String premium = contract.str("premium");
            Ui.right(premium, x + w - 10, ry + 4, open ? 0xffff9a3d : 0xff4ed36a);
            ui.fit(Ui.tr("townymenu.contracts.tier." + tier), x + 10, ry + 4, w - 30 - Ui.width(premium), 0xffffffff);
            // The contract's standing: won (by this town or another), open, or closed.
            String problem = contract.str("problem");
            String holder;
            int holderColor;
            if (contract.has("winner")) {
                holder = contract.bool("mineWon")
                        ? Ui.tr("townymenu.contracts.status.mine")
                        : Ui.tr("townymenu.contracts.status.won", contract.str("winner"));
                holderColor = contract.bool("mineWon") ? 0xff4ed36a : 0xff8b9099;
            } else if ("none".equals(problem)) {
                holder = Ui.tr("townymenu.contracts.status.open", contract.num("share"));
                holderColor = 0xffb4b9c1;
            } else {
                holder = Ui.tr("townymenu.contracts.status.closed");
                holderColor = 0xff8b9099;
            }
            String worth = Ui.tr("townymenu.contracts.worth", contract.str("value"));
            ui.fit(worth, x + 10, ry + 14, w - 20, 0xff8b9099);
            // A bar for the share, in percent.
            long share = Math.max(0, Math.min(100, contract.num("share")));
            Ui.rect(x + 10, ry + 25, x + w - 10, ry + 28, 0xff2f3237);
            if (share > 0) Ui.rect(x + 10, ry + 25, x + 10 + (int) ((w - 20) * share / 100), ry + 28,
                    contract.bool("mineWon") ? 0xff4ed36a : 0xffff8a1f);
            ui.fit(holder, x + 10, ry + 31, w - 20, holderColor);
            ry += rowH;
        }
        // The rules text only appears when at least one line fits below the last drawn row.
        int lines = (y + h - 4 - ry - 2) / 10;
        if (lines > 0) {
            Ui.rect(x + 8, ry + 1, x + w - 8, ry + 2, 0xff24272c);
            Ui.wrapped(Ui.tr("townymenu.contracts.rules"), x + 8, ry + 6, w - 16, lines, 0xff8b9099);
        }
    }

    private void contractCard(MenuState.Obj contracts, MenuState.Obj contract, int x, int y, int w, int h) {
        if (contract == null) {
            Ui.card(x, y, w, h, Ui.tr("townymenu.section.contracts"));
            emptyState(Ui.tr("townymenu.contracts.pick"), x, y + 18, w, h - 18);
            return;
        }
        String tier = contract.str("tier");
        String head = Ui.tr("townymenu.contracts.tier." + tier);
        Ui.card(x, y, w, h, head);
        String premium = Ui.tr("townymenu.contracts.premium", contract.str("premium"));
        if (Ui.width(head) + Ui.chipWidth(premium) + 22 <= w) {
            Ui.chip(x + w - 5 - Ui.chipWidth(premium), y + 3, premium, true);
        }
        // A line on the contract's standing, or on why nothing can be delivered to it.
        String problem = contract.str("problem");
        String note;
        int noteColor = 0xffb4b9c1;
        // A contract this town has won is checked first, so a town that is also listed as winner
        // still sees its own message.
        if (contract.bool("mineWon")) {
            note = Ui.tr("townymenu.contracts.problem.mine", contract.str("premium"));
            noteColor = 0xff4ed36a;
        } else if (contract.has("winner")) {
            note = Ui.tr("townymenu.contracts.problem.closed", contract.str("winner"));
        } else if ("none".equals(problem)) {
            note = Ui.tr("townymenu.contracts.state", contracts.str("state"), contract.num("share"));
        } else {
            note = Ui.tr("townymenu.contracts.problem." + problem);
            noteColor = 0xffff8a8a;
        }
        ui.fit(note, x + 8, y + 22, w - 16, noteColor);
        List<MenuState.Obj> items = contract.list("items");
        int ry = y + 36;
        boolean owned = false;
        for (MenuState.Obj order : items) {
            if (ry + 22 > y + h) break;
            slot(x + 8, ry);
            if (!drawItem(order, x + 9, ry + 1, 1)) Ui.centered("?", x + 17, ry + 5, 0xff6f747d);
            long amount = order.num("amount");
            // Delivered is capped at the amount, so an over-delivery shows as amount / amount and
            // counts as done.
            long given = Math.min(amount, order.num("delivered"));
            long have = order.num("have");
            String status = given + " / " + amount;
            boolean done = given >= amount;
            Ui.right(status, x + w - 8, ry + 1, done ? 0xff4ed36a : 0xffffffff);
            ui.fit(itemName(order), x + 32, ry + 1, w - 48 - Ui.width(status), 0xffffffff);
            ui.fit(Ui.tr("townymenu.contracts.item.each", order.str("price"), have), x + 32, ry + 10, w - 40,
                    have > 0 && !done ? 0xffb4b9c1 : 0xff8b9099);
            // Delivery is offered only if some unfinished item is actually held; a finished item
            // with stock does not count.
            owned |= have > 0 && !done;
            ry += 22;
        }
        // Delivery needs the bank's permission, no problem, and no winner yet. All three must hold
        // before "owned" matters.
        boolean delivers = state.root().obj("centralBank").obj("can").bool("deliver") && "none".equals(problem)
                && !contract.has("winner");
        ry += 2;
        ui.button(x + 8, ry, w - 16, 16, Ui.tr("townymenu.contracts.deliver"), Ui.Style.PRIMARY,
                delivers && owned && idle(), () -> sendAction(false, "cb.contract.deliver", tier));
        // When delivery is allowed but nothing held is still wanted, say so on hover.
        if (delivers && !owned && ui.hover(x + 8, ry, w - 16, 16)) {
            hoverLines = Ui.lines(Ui.tr("townymenu.contracts.deliver.nothing"), 240);
        }
        if (SELF_TEST) {
            // The spot recorded is the centre of the deliver button. It is only stored when the
            // townymenu.selftest property was set at class load.
            selfTestSpots.put("contract.deliver", new int[]{x + w / 2, ry + 8});
        }
        ry += 24;

        List<MenuState.Obj> leaders = contract.list("leaders");
        // The leaders section is skipped entirely unless its heading and one row fit.
        if (ry + 24 > y + h) return;
        Ui.rect(x + 8, ry - 3, x + w - 8, ry - 2, 0xff24272c);
        ui.fit(Ui.tr("townymenu.contracts.leaders"), x + 8, ry + 2, w - 16, 0xff8b9099);
        ry += 14;
        if (leaders.isEmpty()) {
            ui.fit(Ui.tr("townymenu.contracts.leaders.none"), x + 8, ry, w - 16, 0xffb4b9c1);
            ry += 12;
        }
        // Rows stop 4 pixels above the card's bottom. Numbering starts at 1 whatever the list
        // holds.
        for (int i = 0; i < leaders.size() && ry + 12 <= y + h - 4; i++, ry += 12) {
            MenuState.Obj town = leaders.get(i);
            String share = town.num("percent") + "%";
            boolean mine = town.bool("mine");
            Ui.right(share, x + w - 8, ry, mine ? 0xffff9a3d : 0xffb4b9c1);
            ui.fit((i + 1) + ". " + town.str("name"), x + 8, ry, w - 24 - Ui.width(share),
                    mine ? 0xffffffff : 0xffb4b9c1);
        }
    }

}
