package com.palmergames.townymap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.item.ItemStack;

public class GuiTownyMenu extends GuiScreen implements MapClient.Listener {

    private final Ui ui = new Ui();
    private MenuState state;
    private int cx;
    private int cy;
    private int cw;
    private int ch;
    private Dialog dialog;
    private static final boolean SELF_TEST = Boolean.getBoolean("townymenu.selftest");
    private final Map<String, int[]> selfTestSpots = new HashMap<>();

    /**
     * A confirmation, or a choice among options, shown over the menu.
     */
    private static final class Dialog {
        final String title;
        final String text;
        final String confirmLabel;
        final Ui.Style style;
        final Runnable onConfirm;
        final Runnable onCancel;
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
            // A plain confirmation has no options; the option constructor is the one that sets
            // them.
            this.options = null;
        }

        Dialog(String title, String text, String confirmLabel, Ui.Style style,
                List<String[]> options, Consumer<String> onChosen) {
            this.title = title;
            this.text = text;
            this.confirmLabel = confirmLabel;
            this.style = style;
            this.options = options;
            // The choice is clamped into the option list when confirmed, so a stale index still
            // sends a real key. The list must not be empty.
            this.onConfirm = () -> onChosen.accept(options.get(Math.max(0, Math.min(chosen, options.size() - 1)))[0]);
            this.onCancel = null;
        }
    }

    private interface ItemRight {
        /** The right hand value of one row, or empty. */
        String text(MenuState.Obj item);
        int colour(MenuState.Obj item, boolean held);
    }

    /* =========================== Shop =========================== */

    private String shopItem;
    /** What the cursor held last frame, so changing it follows it. */
    private String shownShopHand = "";

    private void drawShop() {
        MenuState.Obj shop = state.root().obj("centralBank").obj("shop");
        List<MenuState.Obj> items = shop.list("items");
        String hand = trade().str("hand");
        // The selection follows the held item only when the hand changes, so a row picked by hand
        // is kept while the same item stays in the cursor.
        if (!hand.equals(shownShopHand)) {
            shownShopHand = hand;
            if (!hand.isEmpty() && shopItemOf(shop, hand) != null) pickShopItem(hand);
        }
        // A selection that has left the list, or none at all, falls back to the first row; an
        // empty list leaves the card showing its pick prompt.
        if (shopItem == null || shopItemOf(shop, shopItem) == null) {
            if (!items.isEmpty()) pickShopItem(items.get(0).str("key"));
        }

        int listW = Math.min(210, (cw - 8) * 2 / 5);
        itemsCard("shop", Ui.tr("townymenu.shop.items", items.size()), Ui.tr("townymenu.trade.items.none"),
                items, shopItem, this::pickShopItem, new ItemRight() {
                    public String text(MenuState.Obj o) { return o.str("price"); }
                    public int colour(MenuState.Obj o, boolean held) {
                        return held ? 0xFFFF9A3D : 0xFFFFFFFF;
                    }
                }, cx, cy, listW, ch);

        shopItemCard(shop, shopItem == null ? null : shopItemOf(shop, shopItem),
                cx + listW + 8, cy, cw - listW - 8, ch);
    }

    private void pickShopItem(String key) {
        // Picking the row already picked keeps the typed amount; only a new item clears it.
        if (key.equals(shopItem)) return;
        shopItem = key;
        setInputText("shop.amount", "");
    }

    private static MenuState.Obj shopItemOf(MenuState.Obj shop, String key) {
        for (MenuState.Obj i : shop.list("items")) if (i.str("key").equals(key)) return i;
        return null;
    }

    private void shopItemCard(MenuState.Obj shop, MenuState.Obj item, int x, int y, int w, int h) {
        if (item == null) {
            Ui.card(x, y, w, h, Ui.tr("townymenu.trade.item"));
            emptyState(Ui.tr("townymenu.shop.pick"), x, y + 18, w, h - 18);
            return;
        }
        String key = item.str("key");
        Ui.card(x, y, w, h, itemName(item));

        long have = item.num("have");
        slot(x + 8, y + 22);
        if (!drawItem(item, x + 9, y + 23, have)) Ui.centered("?", x + 18, y + 27, 0xFF6F747D);
        ui.fit(have > 0 ? Ui.tr("townymenu.shop.have", have) : Ui.tr("townymenu.shop.have.none"),
                x + 32, y + 23, w - 40, have > 0 ? 0xFFFFFFFF : 0xFF8B9099);
        ui.fit(Ui.tr("townymenu.shop.each", item.str("price")), x + 32, y + 32, w - 40, 0xFFFF9A3D);

        int ty = y + 48;
        ty = keyValue(x + 8, ty, w - 16, Ui.tr("townymenu.shop.cb"),
                item.has("cb") ? item.str("cb") : "\u2014");
        MenuState.Obj market = tradeItemOf(trade(), key);
        ty = keyValue(x + 8, ty, w - 16, Ui.tr("townymenu.shop.market"),
                market != null && market.has("ask")
                        ? Ui.tr("townymenu.shop.market.from", market.str("ask"))
                        : Ui.tr("townymenu.shop.market.none"));

        // At least one cent, so that "cap" never divides by zero.
        long each = Math.max(1, item.num("cents"));
        long money = shop.num("balance");
        // The Max button offers what the balance can pay, no more than the per-buy limit and never
        // below zero; prices of zero cents are treated as one so the division cannot fail.
        long cap = Math.max(0, Math.min(shop.num("max"), money / each));

        int ay = ty + 8;
        String label = Ui.tr("townymenu.shop.amount");
        Ui.text(label, x + 8, ay + 4, 0xFF8B9099);
        int fx = x + 14 + Ui.width(label), fw = x + w - 8
                - (4 + Ui.buttonWidth("1") + 4 + Ui.buttonWidth("16") + 4 + Ui.buttonWidth("64") + 4 + Ui.buttonWidth(Ui.tr("townymenu.shop.max")))
                - fx - 2;
        Input amount = input("shop.amount", fx, ay, Math.max(40, Math.min(70, fw)), 16, "1", 6);
        boolean can = state.root().obj("centralBank").obj("can").bool("buy");
        amount.draw(can, null);

        int bx = fx + Math.max(40, Math.min(70, fw)) + 6;
        String[] quick = {"1", "16", "64", Ui.tr("townymenu.shop.max")};
        for (int i = 0; i < quick.length; i++) {
            // The Max button copies the cap as it was when this frame was drawn.
            String set = i < 3 ? quick[i] : String.valueOf(cap);
            int bw = Ui.buttonWidth(quick[i]);
            // Quick buttons that would run past the card edge are dropped, from the last one back.
            if (bx + bw > x + w - 8) break;
            ui.button(bx, ay, bw, 16, quick[i], Ui.Style.GHOST, can && (i < 3 || cap > 0),
                    () -> setInputText("shop.amount", set));
            bx += bw + 4;
        }
        String raw = amount.field.func_146179_b().trim();
        // An empty field counts as one item; anything but one to six digits counts as zero, which
        // the range check below turns into the hint instead of a total.
        long bought = raw.isEmpty() ? 1 : raw.matches("\\d{1,6}") ? Long.parseLong(raw) : 0;
        String per = item.str("price");
        int py = ay + 24;
        // The server limit is checked here as well as in the field, so the buy button stays off
        // for an amount it would refuse.
        boolean bad = bought < 1 || bought > shop.num("max");
        long total = bad ? 0 : each * bought;
        boolean afford = total <= money;
        if (!bad) {
            py = keyValue(x + 8, py, w - 16, Ui.tr("townymenu.shop.total"), moneyLike(per, total), 15,
                    afford ? 0xFFFFFFFF : 0xFFFF8A8A);
            py = keyValue(x + 8, py, w - 16,
                    Ui.tr(afford ? "townymenu.shop.after" : "townymenu.shop.short"),
                    moneyLike(per, Math.abs(money - total)), 15,
                    afford ? 0xFFB4B9C1 : 0xFFFF8A8A);
            if (bought > item.num("room")) {
                ui.fit(Ui.tr("townymenu.shop.fits", item.num("room")), x + 8, py + 1, w - 16, 0xFF8B9099);
            }
        } else {
            ui.fit(Ui.tr("townymenu.shop.amount.hint", shop.num("max")), x + 8, py + 1, w - 16, 0xFFFF8A8A);
        }
        /* The button keeps a fixed place below the amount, whatever lines were drawn above. */
        ty = ay + 24 + 30 + 12;

        ui.button(x + 8, ty + 2, w - 16, 16,
                bad ? Ui.tr("townymenu.shop.buy") : Ui.tr("townymenu.shop.buy.for", moneyLike(per, total)),
                Ui.Style.PRIMARY, can && !bad && afford && idle(),
                () -> sendAction(false, "cb.buy", key, String.valueOf(bought)));
        // Records the buy button's centre only when the self test system property is set.
        if (SELF_TEST) selfTestSpots.put("shop.buy", new int[]{x + w / 2, ty + 10});
        int ny = ty + 26;
        int lines = (y + h - 4 - ny) / 10;
        if (lines > 0) {
            Ui.rect(x + 8, ny - 4, x + w - 8, ny - 3, 0xFF24272C);
            Ui.wrapped(Ui.tr("townymenu.shop.note", shop.str("multiplier")), x + 8, ny, w - 16, lines, 0xFF8B9099);
        }
    }

    /**
     * A price in the shape of the given figure: same currency text around
     * it, the grouping separator it uses and its decimal separator.
     */
    static String moneyLike(String figure, long cents) {
        int first = -1, last = -1;
        for (int i = 0; i < figure.length(); i++) {
            if (Character.isDigit(figure.charAt(i))) {
                if (first < 0) first = i;
                last = i;
            }
        }
        long whole = cents / 100, part = cents % 100;
        // With no digit in the figure there is nothing to copy, so the amount is plain: 150 cents
        // gives "1.50" and 200 cents gives "2".
        if (first < 0) return whole + (part == 0 ? "" : String.format(Locale.ROOT, ".%02d", part));
        String numeric = figure.substring(first, last + 1);
        // A tail like ",50" counts as the figure's decimal part only when the third character from
        // the end is a separator and a digit follows it. "1.234,50" gives ',' for cents and '.'
        // for grouping; a plain "1234" is not tailed.
        boolean tailed = numeric.length() > 3
                && !Character.isDigit(numeric.charAt(numeric.length() - 3))
                && Character.isDigit(numeric.charAt(numeric.length() - 2));
        char cents2 = tailed ? numeric.charAt(numeric.length() - 3) : '.';
        String body = tailed ? numeric.substring(0, numeric.length() - 3) : numeric;
        char group = 0;
        // The last non-digit left in the whole part is the grouping separator; when there is none,
        // no grouping is added.
        for (char c : body.toCharArray()) if (!Character.isDigit(c)) group = c;
        String digits = String.valueOf(whole);
        StringBuilder grouped = new StringBuilder();
        for (int i = 0; i < digits.length(); i++) {
            // Inserts a separator before every run of three digits counted from the right, so
            // 1234567 with ',' becomes "1,234,567".
            if (group != 0 && i > 0 && (digits.length() - i) % 3 == 0) grouped.append(group);
            grouped.append(digits.charAt(i));
        }
        // Cents are shown when they are nonzero, or when the figure itself was written with a "00"
        // tail, so "$1,000.00" and 250000 cents give "$2,500.00".
        if (part != 0 || tailed && numeric.endsWith("00")) {
            grouped.append(cents2).append(String.format(Locale.ROOT, "%02d", part));
        }
        // Currency text before the first digit and after the last one is kept as it stands,
        // whatever its length.
        return figure.substring(0, first) + grouped + figure.substring(last + 1);
    }

    private static MenuState.Obj tradeItemOf(MenuState.Obj trade, String key) {
        for (MenuState.Obj i : trade.list("items")) if (i.str("key").equals(key)) return i;
        return null;
    }

    /* ======================== Item names ======================== */

    private final Map<String, String> itemNames = new HashMap<String, String>();
    private String itemNamesLanguage = "";

    /**
     * The item's name as the client shows it. An item that is not on this
     * client falls back to what the plugin named it.
     */
    private String itemName(MenuState.Obj item) {
        ItemStack stack = stackOf(item);
        if (stack == null) return item.str("name");
        /* A different language needs different strings: never show one
         that was looked up in another. */
        String language = field_146297_k.field_71474_y.field_74363_ab;
        // The cache is cleared whenever the client language changes, so a name looked up in one
        // language is never shown in another.
        if (!language.equals(itemNamesLanguage)) {
            itemNames.clear();
            itemNamesLanguage = language;
        }
        // Names are cached per id and data value, not per item key.
        String key = item.num("id") + ":" + item.num("data");
        String name = itemNames.get(key);
        if (name == null) {
            // A failed or empty client lookup falls back to the plugin's name, which is then
            // cached like any other.
            try { name = stack.func_82833_r(); } catch (RuntimeException ignored) { name = null; }
            if (name == null || name.isEmpty()) name = item.str("name");
            itemNames.put(key, name);
        }
        return name;
    }

    /** The days an open offer has left, for the row it belongs to. */
    private static String daysLeft(long expires) {
        long left = expires - System.currentTimeMillis();
        // Whole days are rounded up, so 1.2 days left reads as two; anything under a full day
        // reads as today, even when already past.
        return left >= 86_400_000L
                ? Ui.tr("townymenu.trade.expires", (left + 86_399_999L) / 86_400_000L)
                : Ui.tr("townymenu.trade.expires.today");
    }

    /* ====================== War / nuclear ======================= */

    private void drawNationNuclear(MenuState.Obj nation, int y, int h) {
        MenuState.Obj war = nation.obj("war");
        int left = Math.min(264, (cw - 8) / 2);
        /* Program and treaties share the left column; the wars use the right. */
        int programH = 126;
        nuclearCard(nation.obj("nuclear"),
                war.has("disarmed") ? war.str("disarmLevel") : "", war.str("disarmed"),
                cx, y, left, programH);
        int treatiesY = y + programH + 8;
        treatiesCard(nation.obj("nuclear"), cx, treatiesY, left, h - programH - 8);
        arsenalCard(nation, cx + left + 8, y, cw - left - 8, h);
    }

    /* ====================== Arsenal and wars ======================= */

    private void arsenalCard(MenuState.Obj nation, int x, int y, int w, int h) {
        MenuState.Obj war = nation.obj("war");
        Ui.card(x, y, w, h, Ui.tr("townymenu.nuclear.inwar"));
        int ty = y + 23;

        if (war.has("disarmed")) {
            Ui.dangerChip(x + 8, ty - 1, Ui.tr("townymenu.nuclear.disarmed.chip"));
            ty += 15;
            ty += Ui.wrapped(Ui.tr("townymenu.nuclear.disarmed", war.str("disarmed"),
                    Ui.tr("townymenu.war.level." + war.str("disarmLevel"))), x + 8, ty, w - 16, 3, 0xFFB4B9C1) + 5;
        }

        ty += Ui.wrapped(Ui.tr("townymenu.nuclear.inwar.text"), x + 8, ty, w - 16,
                Math.max(1, (y + h - ty - 4) / 10), 0xFF8B9099) + 5;

        List<String> tests = nation.obj("nuclear").strings("testCost");
        if (tests.size() == 3 && ty + 14 < y + h) {
            ty += Ui.wrapped(Ui.tr("townymenu.nuclear.tests.text", tests.get(0), tests.get(1), tests.get(2)),
                    x + 8, ty, w - 16, Math.max(1, (y + h - ty - 4) / 10), 0xFF8B9099) + 5;
        }

        List<MenuState.Obj> wars = nation.list("wars");
        for (MenuState.Obj at : wars) {
            // Each war row needs 38 pixels; rows that would not fit are left out rather than
            // clipped.
            if (ty + 36 > y + h - 2) break;
            Ui.rect(x + 6, ty, x + w - 10, ty + 1, 0xFF24272C);
            /* Spending is drawn first so the enemy's name is fitted around
             it; it is left out when nothing was spent. */
            String spent = spentNothing(at) ? "" : Ui.tr("townymenu.war.spent", at.str("spent"));
            Ui.right(spent, x + w - 12, ty + 5, 0xFF8B9099);
            ui.fit(at.str("enemy"), x + 8, ty + 5, w - 8 - 18 - Ui.width(spent), 0xFFFFFFFF);
            ui.fit(Ui.tr("townymenu.war.inwar", Ui.tr("townymenu.war.level." + at.str("level"))), x + 8, ty + 16, w - 20, 0xFFB4B9C1);

            /* Weapons used against what the quota allows. */
            List<String> used = at.strings("used"), quota = at.strings("quota");
            String waybill = weaponsText(used, quota, w - 20);
            if (at.has("orbital")) {
                /* The orbital weapon follows the quota text. */
                MenuState.Obj orbital = at.obj("orbital");
                String full = weaponsText(used, quota, "") + " \u00b7 " + orbitalText(orbital, "");
                String boil = weaponsText(used, quota, ".short") + " \u00b7 " + orbitalText(orbital, ".short");
                // The longest of the full text, the short text and the quota alone that fits the
                // width is used.
                waybill = Ui.first(w - 20, full, boil, waybill);
            }
            ui.fit(waybill, x + 8, ty + 26, w - 20, 0xFFB4B9C1);
            ty += 38;
        }

    }

    /**
     * True when the spent figure has no nonzero digit, so there is nothing
     * to show.
     */
    private static boolean spentNothing(MenuState.Obj entry) {
        // Removes every character but 1-9, so "$0.00" and "0" count as nothing spent while "$0.50"
        // does not.
        return entry.str("spent").replaceAll("[^1-9]", "").isEmpty();
    }

    private void nuclearCard(MenuState.Obj nuclear, String disarmedMax, String disarmedUntil,
            int x, int y, int w, int h) {
        String title = Ui.tr("townymenu.war.program");
        Ui.card(x, y, w, h, title);
        String level = nuclear.str("level"), pending = nuclear.str("pending");
        boolean can = nuclear.obj("can").bool("set");

        if (!"none".equals(level)) {
            String upkeep = nuclear.bool("treaty")
                    ? Ui.tr("townymenu.war.upkeep.treaty", nuclear.str("upkeep"), nuclear.str("treatyDiscount"))
                    : Ui.tr("townymenu.war.upkeep", nuclear.str("upkeep"));
            ui.fitRight(upkeep, x + w - 8, Ui.titleY(y),
                    w - 24 - Ui.width(title), 0xFF8B9099);
        } else if (can) {
            ui.fitRight(Ui.tr("townymenu.war.pick"), x + w - 8, Ui.titleY(y),
                    w - 24 - Ui.width(title), 0xFF8B9099);
        }

        List<MenuState.Obj> levels = nuclear.list("levels");
        /* Levels above the disarmament cap are closed. */
        int ceiling = disarmedMax.isEmpty() ? levels.size() : levelIndex(levels, disarmedMax);
        /* Every rung gets a row; they shrink so the column never outgrows
         the card. */
        int rowH = Math.min(20, (h - 22) / Math.max(1, levels.size()));

        for (int i = 0; i < levels.size(); i++) {
            MenuState.Obj entry = levels.get(i);
            String key = entry.str("level");
            int oy = y + 20 + i * rowH;
            boolean selected = key.equals(level);
            boolean aiming = key.equals(pending);
            // The current level is never shown as closed, even when it sits above the cap.
            boolean forbidden = i > ceiling && !selected;
            /* The current level is only clickable while a change is pending. */
            boolean clickable = can && !aiming && !forbidden && (!selected || !pending.isEmpty()) && idle();
            boolean hover = clickable && ui.hover(x + 1, oy, w - 2, rowH);

            if (selected) {
                Ui.bordered(x + 3, oy, w - 6, rowH, 0x21FF8A1F, 0x73FF8A1F);
            } else if (hover) {
                Ui.rect(x + 1, oy, x + w - 1, oy + rowH, 0xFF23262B);
            } else if (i > 0 && !levels.get(i - 1).str("level").equals(level)) {
                Ui.rect(x + 6, oy, x + w - 6, oy + 1, 0xFF24272C);
            }
            if (selected) Ui.rect(x + 9, oy + 4, x + 14, oy + 9, 0xFFFF8A1F);
            else {
                int badge = aiming ? 0xFFFF8A1F : 0xFF3B3F46;
                Ui.outline(x + 9, oy + 4, 5, 5, badge);
            }

            String note = forbidden
                    ? Ui.tr("townymenu.nuclear.closed", disarmedUntil)
                    : aiming ? Ui.tr("townymenu.war.pending", nuclear.str("pendingDate"))
                    : "none".equals(key) ? "" : Ui.tr("townymenu.war.perday", entry.str("upkeep"));
            Ui.right(note, x + w - 9, oy + 2, forbidden ? 0xFFFF8A8A : aiming ? 0xFFFF9A3D : 0xFF8B9099);
            ui.fit(Ui.tr("townymenu.war.level." + key), x + 19, oy + 2, w - 34 - Ui.width(note),
                    forbidden ? 0xFF6F747D : selected || hover ? 0xFFFFFFFF : 0xFFB4B9C1);

            /* The quota this level allows. */
            ui.fit(quotaText(entry.strings("quota"), w - 30), x + 19, oy + 11, w - 30,
                    forbidden ? 0xFF6F747D : 0xFF8B9099);

            if (clickable) {
                int index = i;
                ui.area(x + 1, oy, w - 2, rowH, () -> levelDialog(nuclear, index));
            }
        }
    }

    /**
     * Asks to confirm raising, lowering or cancelling a raise of the
     * nuclear level.
     */
    private void levelDialog(MenuState.Obj nuclear, int index) {
        List<MenuState.Obj> levels = nuclear.list("levels");
        String requested = nuclear.str("pending");
        MenuState.Obj entry = levels.get(index);
        String key = entry.str("level");
        String name = Ui.tr("townymenu.war.level." + key);
        int current = levelIndex(levels, nuclear.str("level"));
        /* Picking the current level while a raise is pending cancels that raise. */
        String kind = index == current ? "cancelraise" : index > current ? "raise" : "lower";
        String text;
        if ("cancelraise".equals(kind)) {
            text = Ui.tr("townymenu.war.cancelraise.question",
                    Ui.tr("townymenu.war.level." + requested), name);
        } else if ("raise".equals(kind)) {
            /* Below a pending raise, the pending date still applies. */
            boolean instant = !requested.isEmpty() && index < levelIndex(levels, requested);
            text = nuclear.num("delayDays") <= 0
                    ? Ui.tr("townymenu.war.raise.now", name, entry.str("upkeep"))
                    : Ui.tr("townymenu.war.raise.question", name,
                            nuclear.str(instant ? "pendingDate" : "raiseDate"), entry.str("upkeep"));
            /* Warn when a treaty holds the program below this level. */
            for (MenuState.Obj treaty : nuclear.list("treaties")) {
                // One warning is enough however many treaties hold the level lower.
                if (levelIndex(levels, treaty.str("level")) < index) {
                    text += " " + Ui.tr("townymenu.war.raise.treaty");
                    break;
                }
            }
        } else if (index == 0) {
            text = Ui.tr("townymenu.war.lower.none");
        } else {
            text = Ui.tr("townymenu.war.lower.question", name, entry.str("upkeep"));
        }
        dialog = new Dialog(Ui.tr("townymenu.war." + kind + ".title"), text,
                Ui.tr("townymenu.war." + kind), "raise".equals(kind) ? Ui.Style.PRIMARY : Ui.Style.GHOST,
                () -> sendAction(false, "nation.nuclear.set", key), null);
    }

    private static int levelIndex(List<MenuState.Obj> levels, String level) {
        for (int i = 0; i < levels.size(); i++) {
            if (levels.get(i).str("level").equals(level)) return i;
        }
        // An unknown or empty level counts as the first one; callers depend on this for an empty
        // pending level.
        return 0;
    }

    /** The quota of one level, in the short form when the long one does not fit. */
    private static String quotaText(List<String> quota, int width) {
        return Ui.first(width, quotaText(quota, ""), quotaText(quota, ".short"));
    }

    private static String quotaText(List<String> quota, String form) {
        String[] keys = {"mini", "strike", "super"};
        List<String> parts = new ArrayList<String>();
        for (int i = 0; i < keys.length; i++) {
            // Weapon kinds with a zero quota are left out; missing entries come through "at".
            if (!"0".equals(at(quota, i))) {
                parts.add(Ui.tr("townymenu.war.quota." + keys[i] + form, at(quota, i)));
            }
        }
        return parts.isEmpty() ? Ui.tr("townymenu.war.quota.none") : String.join(" · ", parts);
    }

    /**
     * Used and allowed together: one entry per weapon kind, the allowance
     * next to what was used.
     */
    private static String weaponsText(List<String> used, List<String> quota, int width) {
        return Ui.first(width, weaponsText(used, quota, ""), weaponsText(used, quota, ".short"));
    }

    private static String weaponsText(List<String> used, List<String> quota, String form) {
        String[] keys = {"mini", "strike", "super"};
        List<String> parts = new ArrayList<String>();
        for (int i = 0; i < keys.length; i++) {
            // A kind is listed when either its quota or its use is nonzero, so weapons used beyond
            // a zero quota still show.
            if (!"0".equals(at(quota, i)) || !"0".equals(at(used, i))) {
                parts.add(Ui.tr("townymenu.war.weapon." + keys[i] + form, at(used, i), at(quota, i)));
            }
        }
        return parts.isEmpty() ? Ui.tr("townymenu.war.weapons.none") : String.join(" · ", parts);
    }

    /** The higher of the current and the pending level, but at least the second level. */
    private static String treatyCap(MenuState.Obj nuclear) {
        List<MenuState.Obj> levels = nuclear.list("levels");
        // With fewer than two levels the index below would not exist, so a fixed level name is
        // returned instead.
        if (levels.size() < 2) return "tactical";
        int reached = Math.max(levelIndex(levels, nuclear.str("level")),
                levelIndex(levels, nuclear.str("pending")));
        // Never below index one, so a treaty cap is always at least the second rung.
        return levels.get(Math.max(1, reached)).str("level");
    }

}
