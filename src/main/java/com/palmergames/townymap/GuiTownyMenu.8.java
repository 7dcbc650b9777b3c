package com.palmergames.townymap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import net.minecraft.client.gui.GuiScreen;

public class GuiTownyMenu extends GuiScreen implements MapClient.Listener {
    private final Ui ui = new Ui();
    private final Map<String, Input> inputs = new HashMap<>();
    /** The content column's left edge and width. */
    private int cx, cw;
    /** The confirmation window in front of everything, or null. */
    private Dialog dialog;
    /** Scroll offsets, keyed by list name: a list keeps its place while it is drawn afresh. */
    private final Map<String, Integer> scrolls = new HashMap<>();
    /** The key of the item the market shows, or null before one is picked. */
    private String tradeItem;
    /**
     * The hand item the trade state last carried. It is compared with what
     * arrives, so a new hand item is picked once and the player can then pick
     * another.
     */
    private String shownTradeHand = "";
    /** Tooltip lines for what is under the cursor on the current page. */
    private List<String> hoverLines;
    /**
     * Whether the client runs the self-test ({@code -Dtownymenu.selftest}),
     * decided once. When it does, click targets are recorded in
     * {@link #selfTestSpots}.
     */
    private static final boolean SELF_TEST = Boolean.getBoolean("townymenu.selftest");
    /** Self-test click targets, keyed by name: the point to click. */
    private final Map<String, int[]> selfTestSpots = new HashMap<>();

    /** The text and colour shown on the right of an item row. */
    private interface ItemRight {
        String text(MenuState.Obj item);

        int colour(MenuState.Obj item, boolean selected);
    }

    /** A simple confirmation window in front of a tile. */
    private static final class Dialog {
        final String title;
        final String text;
        final String confirmLabel;
        final Ui.Style style;
        final Runnable onConfirm;
        final Runnable onCancel;
        final java.util.List<String[]> options;
        /** The option highlighted in a choosing dialog. */
        int chosen;
        /** The first visible option of a choosing dialog, kept across the frames of one open. */
        int first;
        /** The number of rows the dialog fit, measured while it was drawn. */
        int shown;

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

        /**
         * A dialog that asks for a choice instead of just for confirmation.
         */
        Dialog(String title, String text, String confirmLabel, Ui.Style style,
               java.util.List<String[]> options, Consumer<String> onChosen) {
            this.title = title;
            this.text = text;
            this.confirmLabel = confirmLabel;
            this.style = style;
            this.options = options;
            // The chosen index is clamped into the options on confirm, so a stale or out-of-range
            // highlight still returns a real option; an empty option list would fail here.
            this.onConfirm = () -> onChosen.accept(options.get(
                    Math.max(0, Math.min(chosen, options.size() - 1)))[0]);
            this.onCancel = null;
        }
    }

    /**
     * The market: the list of tradable items on the left, the picked item's
     * prices, order book and order form on the right.
     */
    private void drawTradeMarket(MenuState.Obj trade, int y, int h) {
        java.util.List<MenuState.Obj> items = trade.list("items");
        // A new item in hand is picked, once: compared with the last one seen,
        // so the player can pick another afterwards.
        String hand = trade.str("hand");
        // The hand value is compared with the last one received rather than with the picked item,
        // so holding the same item does not keep forcing the selection back after the player
        // chooses another.
        if (!hand.equals(shownTradeHand)) {
            shownTradeHand = hand;
            if (!hand.isEmpty()) pickTradeItem(hand);
        }
        // With nothing picked yet, the first listed item is shown; an empty list leaves the
        // selection null and the right card shows its prompt.
        if (tradeItem == null && !items.isEmpty()) pickTradeItem(items.get(0).str("key"));

        // The item column takes about a third of the content width plus ten, capped at 196; with
        // cw 500 that is min(196, 164 + 10) = 174.
        int leftW = Math.min(196, (cw - 8) / 3 + 10);
        itemsCard("trade", Ui.tr("townymenu.trade.items"), Ui.tr("townymenu.trade.items.none"),
                items, tradeItem, this::pickTradeItem,
                // The right text is the best known price: the lowest ask, else
                // the highest bid, else the wholesale price.
                new ItemRight() {
                    public String text(MenuState.Obj m) {
                        return m.has("ask") ? Ui.tr("townymenu.trade.from", m.str("ask"))
                                : m.has("bid") ? Ui.tr("townymenu.trade.upto", m.str("bid"))
                                : m.has("cb") ? Ui.tr("townymenu.trade.cb", m.str("cb")) : "";
                    }

                    public int colour(MenuState.Obj m, boolean selected) {
                        return m.has("ask")
                                ? (selected ? 0xFFFF9A3D : 0xFFFFFFFF)
                                : m.has("bid") ? 0xFFB4B9C1 : 0xFF8B9099;
                    }
                }, cx, y, leftW, h);

        MenuState.Obj selected = null;
        for (MenuState.Obj a : items) if (a.str("key").equals(tradeItem)) selected = a;
        int fx = cx + leftW + 8;
        tradeItemCard(trade, selected, fx, y, cw - leftW - 8, h);
    }

    /**
     * Choose the item the market shows. The order form is cleared with the
     * selection, so a half-typed order for one item does not carry over to
     * another, and the book's scroll positions are reset.
     */
    private void pickTradeItem(String key) {
        // Picking the item already shown returns early, so a repeated pick, including the one from
        // the hand each time the state changes, does not wipe a half-typed order.
        if (key.equals(tradeItem)) return;
        tradeItem = key;
        setInputText("trade.price", "");
        setInputText("trade.amount", "");
        // The book's scroll offsets are dropped so the new item's book starts at its top instead
        // of at an offset that may be past its end.
        scrolls.remove("trade.offers");
        scrolls.remove("trade.bids");
    }

    /**
     * The left column of the market: the items with a search box that filters
     * them by name or key. The right text of each row comes from {@code right}.
     */
    private void itemsCard(String scr, String title, String noneText,
                           java.util.List<MenuState.Obj> items, String picked,
                           Consumer<String> onpick, ItemRight right,
                           int x, int y, int w, int h) {
        Ui.card(x, y, w, h, title);
        int searchH = 15;
        Input search = input(scr + ".search", x + 6, y + 15 + 7, w - 12, searchH,
                Ui.tr("townymenu.trade.search"), 32);
        search.draw(true, null);
        String q = search.field.func_146179_b().trim().toLowerCase(Locale.ROOT);

        java.util.List<MenuState.Obj> shown = new ArrayList<>();
        for (MenuState.Obj a : items) {
            // An empty query keeps every item; otherwise an item stays when its shown name or its
            // key contains the query, both compared in lower case with the root locale so the
            // match does not depend on the player's language.
            if (!q.isEmpty() && !itemName(a).toLowerCase(Locale.ROOT).contains(q)
                    && !a.str("key").toLowerCase(Locale.ROOT).contains(q)) continue;
            shown.add(a);
        }

        int rowH = 18;
        int top = y + 15 + searchH + 11;
        // With nothing to list, neither a scroll nor any rows are set up.
        if (shown.isEmpty()) {
            emptyState(noneText, x, top, w, y + h - top);
            return;
        }
        int listTop = top;
        // At least one row is drawn even when the card is shorter than a row.
        int rows = Math.max(1, (y + h - listTop - 3) / rowH);
        // The scroll area starts one row above the list, so the wheel also works over the search
        // box.
        int scroll = scroll(scr + ".items", shown.size(), rows, x, top - rowH, w,
                y + h - top + rowH);
        for (int i = 0; i < rows && scroll + i < shown.size(); i++) {
            MenuState.Obj a = shown.get(scroll + i);
            String key = a.str("key");
            int ry = listTop + i * rowH;
            boolean chose = key.equals(picked);
            boolean hover = !chose && ui.hover(x + 1, ry, w - 6, rowH);
            if (chose) {
                Ui.bordered(x + 3, ry, w - 10, rowH, 0x21FF8A1F, 0x73FF8A1F);
            } else if (hover) Ui.rect(x + 1, ry, x + w - 6, ry + rowH, 0xFF23262B);
            slot(x + 6, ry);
            if (!drawItem(a, x + 7, ry + 1, 1))
                Ui.centered("?", x + 16, ry + 5, 0xFF6F747D);
            String rightText = right.text(a);
            int rightW = Ui.width(rightText);
            Ui.right(rightText, x + w - 11, ry + 5, right.colour(a, chose));
            ui.fit(itemName(a), x + 28, ry + 5, w - 44 - rightW,
                    !chose && !hover ? 0xFFB4B9C1 : -1);
            // The picked row takes no click, so clicking it again does nothing.
            if (!chose) ui.area(x + 1, ry, w - 6, rowH, () -> onpick.accept(key));
            if (SELF_TEST) selfTestSpots.put(scr + ".item." + key, new int[]{x + 16, ry + 9});
        }
    }

    private void tradeItemCard(MenuState.Obj trade, MenuState.Obj item, int x, int y, int w, int h) {
        if (item == null) {
            Ui.card(x, y, w, h, Ui.tr("townymenu.trade.item"));
            emptyState(Ui.tr("townymenu.trade.pick"), x, y + 15 + 3, w, h - 15 - 3);
            return;
        }
        String key = item.str("key");
        String name = itemName(item);
        Ui.card(x, y, w, h, name);

        // The item's header: how many the player has and its known prices.
        int iy = y + 15 + 7;
        long have = item.num("have");
        slot(x + 8, iy);
        if (!drawItem(item, x + 9, iy + 1, have))
            Ui.centered("?", x + 18, iy + 5, 0xFF6F747D);
        ui.fit(have > 0 ? Ui.tr("townymenu.trade.have", have) : Ui.tr("townymenu.trade.have.none"),
                x + 32, iy + 1, w - 40, have > 0 ? -1 : 0xFF8B9099);
        java.util.List<String> prices = new ArrayList<>();
        if (item.has("last")) prices.add(Ui.tr("townymenu.trade.last", item.str("last")));
        if (item.has("cb")) prices.add(Ui.tr("townymenu.trade.cbprice", item.str("cb")));
        if (item.has("shop")) prices.add(Ui.tr("townymenu.trade.shopprice", item.str("shop")));
        ui.fit(prices.isEmpty() ? Ui.tr("townymenu.trade.noprice")
                : String.join(" \u00b7 ", prices), x + 32, iy + 10, w - 40, 0xFF8B9099);

        // The book: offers cheapest first, bids dearest first, ties by order number.
        java.util.List<MenuState.Obj> offers = new ArrayList<>();
        java.util.List<MenuState.Obj> bids = new ArrayList<>();
        for (MenuState.Obj o : trade.list("orders")) {
            if (!o.str("key").equals(key)) continue;
            (o.bool("buy") ? bids : offers).add(o);
        }
        // Equal prices fall back to the order number, so the earlier order ranks first on both
        // sides and rows keep a stable place between frames.
        offers.sort((a, b) -> a.num("cents") != b.num("cents")
                ? Long.compare(a.num("cents"), b.num("cents"))
                : Long.compare(a.num("no"), b.num("no")));
        bids.sort((a, b) -> a.num("cents") != b.num("cents")
                ? Long.compare(b.num("cents"), a.num("cents"))
                : Long.compare(a.num("no"), b.num("no")));

        int frameY = y + h - 48;
        int bookY = y + 24 + 24;
        // The two book columns split the width left after the margins and the gap between them.
        int half = (w - 22) / 2;
        MenuState.Obj may = trade.obj("can");
        // The typed amount, if it is a positive count of at most six digits;
        // otherwise empty.
        String typed = inputs.containsKey("trade.amount")
                ? inputs.get("trade.amount").field.func_146179_b().trim() : "";
        // The amount counts only when it is one to six digits and not all zeros; "007" passes and
        // "0" or "1234567" leave it empty, so an unusable typed amount disables buying rather than
        // sending a bad number.
        String amount = typed.matches("\\d{1,6}") && !typed.matches("0+") ? typed : "";
        ordersColumn("trade.offers", Ui.tr("townymenu.trade.offers", offers.size()),
                Ui.tr("townymenu.trade.offers.none"), offers, false,
                x + 8, bookY, half, frameY - 6 - bookY,
                may.bool("buy"), have, amount);
        ordersColumn("trade.bids", Ui.tr("townymenu.trade.bids", bids.size()),
                Ui.tr("townymenu.trade.bids.none"), bids, true,
                x + w - 8 - half, bookY, half, frameY - 6 - bookY,
                may.bool("sell"), have, amount);

        // The order form: a price, an amount, and a sell and a buy button.
        int fy = frameY;
        Ui.rect(x + 8, fy - 4, x + w - 8, fy - 3, 0xFF24272C);
        String priceWord = Ui.tr("townymenu.trade.price"), qtyWord = Ui.tr("townymenu.trade.amount");
        // Both input fields share one width, never less than 46, from what the two labels and the
        // gaps leave over.
        int under = Math.max(46, (w - 32 - Ui.width(priceWord) - Ui.width(qtyWord) - 16) / 2);
        int fx = x + 8;
        Ui.text(priceWord, fx, fy + 4, 0xFF8B9099);
        fx += Ui.width(priceWord) + 6;
        // The price hint shows the best known price, digits only.
        String first = item.has("ask") ? item.str("ask")
                : item.has("bid") ? item.str("bid")
                : item.has("cb") ? item.str("cb") : "";
        Input price = input("trade.price", fx, fy, under, 16,
                first.isEmpty() ? Ui.tr("townymenu.trade.price.hint")
                        : Ui.tr("townymenu.trade.price.example",
                        first.replaceAll("[^0-9.,]", "")), 12);
        price.draw(may.bool("sell") || may.bool("buy"), null);
        fx += under + 10;
        Ui.text(qtyWord, fx, fy + 4, 0xFF8B9099);
        fx += Ui.width(qtyWord) + 6;
        Input count = input("trade.amount", fx, fy, x + w - 8 - fx, 16,
                have > 0 ? Ui.tr("townymenu.trade.amount.all", have)
                        : Ui.tr("townymenu.trade.amount.hint"), 6);
        count.draw(may.bool("sell") || may.bool("buy"), null);
        String priceText = price.field.func_146179_b().trim().replace(',', '.');
        // A price is up to nine whole digits with at most two decimals, after a comma has become a
        // point: "12,5" reads as "12.5" and passes, while "0", "0.00" and "1.234" are refused.
        boolean priceOk = priceText.matches("\\d{1,9}(\\.\\d{1,2})?")
                && !priceText.matches("0+(\\.0+)?");
        // When the amount field is empty the order means everything, which is only allowed if
        // nothing was typed; text that failed the check above, such as "0" or "abc", makes the
        // form invalid instead of falling back to all.
        boolean amountOk = amount.isEmpty()
                ? typed.isEmpty() : Long.parseLong(amount) >= 1;
        String sellLabel = Ui.tr("townymenu.trade.place.sell"), buyLabel = Ui.tr("townymenu.trade.place.buy");
        int pw = (w - 22) / 2;
        // Selling needs the item on hand, and an explicit amount may not exceed what the player
        // has; with no amount the whole holding is offered.
        boolean canSell = may.bool("sell") && have > 0 && priceOk && amountOk
                && (amount.isEmpty() || Long.parseLong(amount) <= have);
        // Buying, unlike selling, always needs an explicit amount, since there is no holding to
        // default to.
        boolean canBuy = may.bool("buy") && priceOk && !amount.isEmpty();
        ui.button(x + 8, fy + 21, pw, 16, sellLabel, Ui.Style.PRIMARY, canSell && idle(),
                () -> sendAction(false, "trade.sell", key, priceText, amount));
        ui.button(x + w - 8 - pw, fy + 21, pw, 16, buyLabel, Ui.Style.GHOST, canBuy && idle(),
                () -> sendAction(false, "trade.buy", key, priceText, amount));
        // The tip shows only when both buttons are disabled, to explain why the form does nothing.
        if (ui.hover(x + 8, fy + 21, w - 16, 16) && !canSell && !canBuy)
            hoverLines = Ui.lines(Ui.tr("townymenu.trade.form.tip"), 240);
    }

    /**
     * One side of the book: a list of rows separated by rules, each with the
     * one action it offers. The player's own rows have no action and are drawn
     * in the accent colour.
     */
    private void ordersColumn(String scr, String title, String noneText,
                              java.util.List<MenuState.Obj> orders, boolean buy,
                              int x, int y, int w, int h, boolean mayDeal, long have, String amount) {
        ui.fit(title, x, y, w, 0xFF8B9099);
        int rowH = 22;
        int bodyH = 12;
        int top = y + bodyH;
        if (orders.isEmpty()) {
            // The empty text gets as many ten-pixel lines as the column has room for, and at least
            // one.
            Ui.wrapped(noneText, x, top + 2, w, Math.max(1, (y + h - top) / 10), 0xFF6F747D);
            return;
        }
        int rows = Math.max(1, (y + h - top) / rowH);
        int scroll = scroll(scr, orders.size(), rows, x,
                top - 18, w + 6, y + h - top + 18);
        String label = Ui.tr(buy ? "townymenu.trade.sellto" : "townymenu.trade.buy");
        int bw = Ui.buttonWidth(label);
        for (int i = 0; i < rows && scroll + i < orders.size(); i++) {
            MenuState.Obj order = orders.get(scroll + i);
            int ry = top + i * rowH;
            if (i > 0) Ui.rect(x, ry, x + w, ry + 1, 0xFF24272C);
            String no = order.str("no");
            boolean mine = order.bool("mine");
            // The player's own rows have no button, so their text takes the full width.
            int textW = mine ? w : w - bw - 6;
            ui.fit(Ui.tr("townymenu.trade.row", order.str("price"), order.num("amount")),
                    x, ry + 3, textW, mine ? 0xFFFF9A3D : -1);
            ui.fit(mine ? Ui.tr(buy ? "townymenu.trade.yours.buy" : "townymenu.trade.yours.sell", no)
                            : Ui.tr("townymenu.trade.by", order.str("owner"), no),
                    x, ry + 12, textW, 0xFF8B9099);
            if (!mine) {
                // Delivering to a bid needs the item in hand or inventory.
                boolean can = mayDeal && (!buy || have > 0) && idle();
                ui.button(x + w - bw, ry + 4, bw, 14, label,
                        buy ? Ui.Style.GHOST : Ui.Style.PRIMARY, can,
                        () -> sendAction(false, buy ? "trade.deliver" : "trade.take", no, amount));
                if (SELF_TEST) selfTestSpots.put(scr + "." + no,
                        new int[]{x + w - bw / 2, ry + 10});
            }
        }
    }

    /**
     * The player's trading: their open orders, each with a cancel button, on
     * the left; their recent deals on the right.
     */
    private void drawTradeOrders(MenuState.Obj trade, int y, int h) {
        java.util.List<MenuState.Obj> mine = new ArrayList<>();
        for (MenuState.Obj o : trade.list("orders")) if (o.bool("mine")) mine.add(o);

        // Each half is capped at 320 wide, and the right card gets what remains of the content
        // width.
        int half = Math.min(320, (cw - 8) / 2 + 10);

        int lx = cx;
        Ui.card(lx, y, half, h, Ui.tr("townymenu.trade.myorders", mine.size(), trade.num("maxOrders")));
        if (mine.isEmpty()) emptyState(Ui.tr("townymenu.trade.myorders.none"), lx, y + 15 + 3, half, h - 15 - 3);
        else {
            int ry = y + 15 + 5, rh = 26, rows = Math.max(1, (h - 15 - 7) / rh);
            int scroll = scroll("trade.mine", mine.size(), rows, lx, y, half, h);
            String cancel = Ui.tr("townymenu.trade.cancel");
            int cw2 = Ui.buttonWidth(cancel);
            for (int i = 0; i < rows && scroll + i < mine.size(); i++) {
                MenuState.Obj o = mine.get(scroll + i);
                MenuState.Obj item = tradeItemOf(trade, o.str("key"));
                int iy = ry + i * rh;
                if (i > 0) Ui.rect(lx + 6, iy - 1, lx + half - 10, iy, 0xFF24272C);
                slot(lx + 7, iy + 3);
                if (item == null || !drawItem(item, lx + 8, iy + 4, o.num("amount")))
                    Ui.centered("?", lx + 17, iy + 8, 0xFF6F747D);
                // One chip carries the side, next to the item the row is about.
                boolean buy = o.bool("buy");
                // This local shadows the content column's left edge; it is the text start of this
                // row only.
                int cx = lx + 30;
                int chipW = Ui.chip(cx, iy + 2,
                        Ui.tr(buy ? "townymenu.trade.kind.buy" : "townymenu.trade.kind.sell"), !buy);
                int right = lx + half - 12 - cw2;
                String each = Ui.tr("townymenu.trade.each", o.str("price"));
                Ui.right(each, right - 6, iy + 4, -1);
                ui.fit(item == null ? o.str("key") : itemName(item), cx + chipW + 6, iy + 4,
                        right - cx - 18 - chipW - Ui.width(each), -1);
                // What is done is the original total less what is still open; a buy order of 64
                // with 40 open reads 24 of 64.
                long done = o.num("total") - o.num("amount");
                String progress = Ui.tr(buy ? "townymenu.trade.progress.buy"
                                : "townymenu.trade.progress.sell", done, o.num("total"));
                ui.fit(progress + " \u00b7 " + daysLeft(o.num("expires")) + " \u00b7 \u2116" + o.str("no"),
                        cx, iy + 15, right - cx - 6, 0xFF8B9099);
                String no = o.str("no");
                // Cancelling first asks for confirmation in a dialog; the action is sent only when
                // the player confirms it.
                ui.button(right, iy + 5, cw2, 15, cancel, Ui.Style.GHOST, idle(),
                        () -> dialog = new Dialog(Ui.tr("townymenu.trade.cancel.title"),
                        buy ? Ui.tr("townymenu.trade.cancel.buy", no, o.num("amount"))
                                : Ui.tr("townymenu.trade.cancel.sell", no, o.num("amount")),
                        cancel, Ui.Style.DANGER,
                        () -> sendAction(false, "trade.cancel", no), null));
                if (SELF_TEST) selfTestSpots.put("trade.cancel." + no, new int[]{right + cw2 / 2, iy + 12});
            }
        }

        int rx = lx + half + 8, rw = cw - half - 8;
        java.util.List<MenuState.Obj> deals = trade.list("deals");
        Ui.card(rx, y, rw, h, Ui.tr("townymenu.trade.deals"));
        if (deals.isEmpty()) emptyState(Ui.tr("townymenu.trade.deals.none"), rx, y + 15 + 3, rw, h - 15 - 3);
        else {
            int ry = y + 15 + 5, rh = 24, rows = Math.max(1, (h - 15 - 7) / rh);
            int scroll = scroll("trade.deals", deals.size(), rows, rx, y, rw, h);
            for (int i = 0; i < rows && scroll + i < deals.size(); i++) {
                MenuState.Obj d = deals.get(scroll + i);
                MenuState.Obj item = tradeItemOf(trade, d.str("key"));
                int iy = ry + i * rh;
                if (i > 0) Ui.rect(rx + 6, iy - 1, rx + rw - 10, iy, 0xFF24272C);
                slot(rx + 7, iy + 2);
                if (item == null || !drawItem(item, rx + 8, iy + 3, d.num("amount")))
                    Ui.centered("?", rx + 17, iy + 7, 0xFF6F747D);
                boolean sold = d.bool("sold");
                String each = Ui.tr("townymenu.trade.each", d.str("price"));
                Ui.right(each, rx + rw - 12, iy + 3, sold ? 0xFF4ED36A : 0xFFB4B9C1);
                ui.fit(item == null ? d.str("key") : itemName(item), rx + 30, iy + 3,
                        rw - 48 - Ui.width(each), -1);
                String when = ago(d.num("time"));
                Ui.right(when, rx + rw - 12, iy + 13, 0xFF8B9099);
                ui.fit(Ui.tr(sold ? "townymenu.trade.deal.sold" : "townymenu.trade.deal.bought",
                        d.num("amount"), d.str("other")), rx + 30, iy + 13, rw - 48 - Ui.width(when), 0xFF8B9099);
            }
        }
    }

    /**
     * The player's stored trade items, with a button to collect them, on the
     * left; how the market works, and the town's sales tax if there is a town,
     * on the right.
     */
    private void drawTradeStorage(MenuState.Obj trade, java.util.List<MenuState.Obj> storage, int y, int h) {
        int half = Math.min(320, (cw - 8) / 2 + 10);
        int lx = cx;
        String title = Ui.tr("townymenu.trade.storage");
        Ui.card(lx, y, half, h, title);

        if (storage.isEmpty()) emptyState(Ui.tr("townymenu.trade.storage.none"), lx, y + 15 + 3, half, h - 15 - 3);
        else {
            String collect = Ui.tr("townymenu.trade.collect");
            int bw = Math.max(80, Ui.buttonWidth(collect));
            int bx = lx + half - 8 - bw, by = y + 15 + 7;
            ui.button(bx, by, bw, 16, collect, Ui.Style.PRIMARY, idle(),
                    () -> sendAction(false, "trade.collect"));
            ui.fit(Ui.tr("townymenu.trade.storage.hint"), lx + 8, by + 4, half - 24 - bw, 0xFF8B9099);

            int cols = Math.max(1, (half - 16) / 20);
            int sx = lx + 8, sy = y + 15 + 31;
            int rows = Math.max(1, (y + h - sy - 4) / 20);
            // Only as many stored items are drawn as fit in the grid of twenty-pixel cells; the
            // rest are not shown, and there is no scrolling.
            for (int i = 0; i < storage.size() && i < cols * rows; i++) {
                MenuState.Obj s = storage.get(i);
                int ix = sx + (i % cols) * 20, iy = sy + (i / cols) * 20;
                slot(ix, iy);
                if (!drawItem(s, ix + 1, iy + 1, s.num("count")))
                    Ui.centered("?", ix + 9, iy + 5, 0xFF6F747D);
                if (ui.hover(ix, iy, 18, 18))
                    hoverLines = Arrays.asList(itemName(s), Ui.tr("townymenu.trade.stored", s.num("count")));
            }
        }

        int rx = lx + half + 8, rw = cw - half - 8;
        Ui.card(rx, y, rw, h, Ui.tr("townymenu.trade.how"));
        String comm = trade.str("commission");
        String how = Ui.tr("townymenu.trade.how.text", comm, trade.num("days"), trade.num("maxOrders"));
        int hy = y + 10 + 12;
        // The explanation may take the card's height less thirty pixels, which keeps room for the
        // sales tax line below it.
        hy += Ui.wrapped(how, rx + 8, hy, rw - 16, Math.max(1, (y + h - hy - 30) / 10), 0xFFB4B9C1);
        // The sales tax line shows only when the player has a town; an exempt player still sees
        // the rate, shown as exempt.
        if (trade.has("town")) {
            String tax = trade.str("salesTax");
            hy += 6;
            keyValue(rx + 8, hy, rw - 16, Ui.tr("townymenu.trade.salestax", trade.str("town")),
                    trade.bool("exempt") ? Ui.tr("townymenu.trade.salestax.exempt", tax) : tax + "%");
        }
    }

}
