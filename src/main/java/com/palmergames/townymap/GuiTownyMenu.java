package com.palmergames.townymap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.item.ItemStack;

import org.lwjgl.input.Keyboard;
import org.lwjgl.opengl.GL11;

public class GuiTownyMenu extends GuiScreen implements MapClient.Listener {
    private interface ScrollTarget {
        void scroll(int delta);
    }

    private static final class Dialog {
        final String title, text, confirmLabel;

        final Ui.Style style;
        final Runnable onConfirm, onCancel;
        final List<String[]> options;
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

        Dialog(String title, String text, String confirmLabel, Ui.Style style,
               List<String[]> options, java.util.function.Consumer<String> onChosen) {
            this.title = title;
            this.text = text;
            this.confirmLabel = confirmLabel;
            this.style = style;
            this.options = options;
            // The chosen index is clamped, so a stale index still selects an existing option. The
            // first column of the option is passed on.
            this.onConfirm = () -> onChosen.accept(
                    options.get(Math.max(0, Math.min(chosen, options.size() - 1)))[0]);
            this.onCancel = null;
        }
    }

    private static final class PendingError {
        final String text;
        final long until;

        PendingError(String text, long until) {
            this.text = text;
            this.until = until;
        }
    }

    private static final class Toast {
        final java.util.List<String> lines = new java.util.ArrayList<>();
        final long createdAt;
        boolean error;
        long until;

        Toast(String text, boolean error, long now) {
            lines.add(text);
            this.error = error;
            this.createdAt = now;
            this.until = now + TOAST_TIME;
        }
    }

    private static final int BASE_WIDTH  = 580, BASE_HEIGHT = 320,
            MAX_WINDOW_WIDTH = 624, MAX_WINDOW_HEIGHT = 344,
            SIDE_ROW = 20, HEADER = 28, FOOTER = 18, PAD = 12, GAP = 8;
    private static final long STATE_TIMEOUT = 4_000, REFRESH_INTERVAL = 15_000, CAPTURE_AFTER_RESULT = 1_500, TOAST_TIME = 6_000;
    private static final int DIALOG_LINES = 8;
    private static final int WAR_ROW = 98;
    private static final int TROPHY_ROW = 28;
    private static final int HOURS_IN_ROW = 6;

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

    enum Section {
        START(Area.TOWN, "start", Icons.HOME, null),
        OVERVIEW(Area.TOWN, "overview", Icons.HOME, null),
        RESIDENTS(Area.TOWN, "residents", Icons.PERSON, null),
        BANK(Area.TOWN, "bank", Icons.COIN, null),
        SETTINGS(Area.TOWN, "settings", Icons.GEAR, null),

        NO_NATION(Area.NATION, "nation.none", Icons.FLAG, null),
        NATION_OVERVIEW(Area.NATION, "nation.overview", Icons.FLAG, null),
        NATION_TOWNS(Area.NATION, "nation.towns", Icons.TOWER, null),
        NATION_ROLES(Area.NATION, "nation.roles", Icons.PERSON, null),
        NATION_DIPLOMACY(Area.NATION, "nation.diplomacy", Icons.SHIELD, null),
        NATION_TREASURY(Area.NATION, "nation.treasury", Icons.COIN, null),
        NATION_WAR(Area.NATION, "nation.war", Icons.SWORDS, null),
        NATION_NUCLEAR(Area.NATION, "nation.nuclear", Icons.ATOM, null),
        NATION_SPACE(Area.NATION, "nation.space", Icons.ROCKET, null),
        NATION_MANAGE(Area.NATION, "nation.manage", Icons.GEAR, null),

        MARKET(Area.ECONOMY, "market", Icons.BAG, "players"),
        ORDERS(Area.ECONOMY, "orders", Icons.NOTE, "players"),
        STORAGE(Area.ECONOMY, "storage", Icons.CHEST, "players"),
        PROCUREMENT(Area.ECONOMY, "procurement", Icons.BANK, "bank"),
        CONTRACTS(Area.ECONOMY, "contracts", Icons.NOTE, "bank"),
        SHOP(Area.ECONOMY, "shop", Icons.CART, "bank"),
        TAXES(Area.ECONOMY, "taxes", Icons.PERCENT, "bank"),

        MAP(Area.MAP, "map", Icons.GRID, null);


        final Area area;
        final String id;
        final String[] icon;
        final String group;

        Section(Area area, String id, String[] icon, String group) {
            this.area = area;
            this.id = id;
            this.icon = icon;
            this.group = group;
        }

        String label() {
            return Ui.tr(id.startsWith("nation.")
                    ? "townymenu.nation.section." + id.substring(7)
                    : "townymenu.section." + id);
        }
    }

    private final Ui ui = new Ui();
    private final MapView mapView = new MapView();

    private final Map<String, Input> inputs = new HashMap<>();
    private final List<Toast> toasts = new ArrayList<>();
    private MenuState state;
    private long stateAt;
    private int stateRequestId = -1;
    private long openedAt, nextRefreshAt, secondRefreshAt;
    private Section section;
    private String requestedTab;
    private final Map<Area, Section> lastSections = new EnumMap<>(Area.class);
    private int sideW;
    private com.palmergames.townymap.api.MenuTab modTab;
    private java.util.List<com.palmergames.townymap.api.MenuSection> modSections = new java.util.ArrayList<>();
    private final java.util.Set<com.palmergames.townymap.api.MenuTab> failedTabs = new java.util.HashSet<>();
    private final java.util.Set<String> loggedFailures = new java.util.HashSet<>();

    private int scaleFactor = 1, winX, winY, winW, winH, cx, cy, cw, ch;
    private int actionId = -1;
    private final List<Toast> actionToasts = new ArrayList<>();
    private boolean reloadMapOnResult;
    private long captureUntil;
    private final List<PendingError> pendingErrors = new ArrayList<>();
    private Dialog dialog;
    private String selectedResident;
    private int residentFilter;
    private String selectedMember;
    private int memberFilter;
    private String focusInput;
    private final Map<String, Integer> scrolls = new HashMap<>();
    private ScrollTarget scrollTarget;
    private String shownHandKey = "";
    private final Map<String, ItemStack> itemStacks = new HashMap<>();
    private final Map<String, String> itemNames = new HashMap<>();
    private String itemNamesLanguage = "";
    private String tradeItem;
    private String shownTradeHand = "";
    private String shopItem;
    private String shownShopHand = "";
    private String contractTier;
    private java.util.List<String> hoverLines;

    private static final boolean SELF_TEST = Boolean.getBoolean("townymenu.selftest");
    private final Map<String, int[]> selfTestSpots = new HashMap<>();
    private int[] selfTestMouse;
    private static final int QUICK_ACTIONS_HEIGHT = 64;

    public GuiTownyMenu(String tab) {
        requestedTab = tab;
    }

    @Override
    public void func_146280_a(Minecraft mc, int width, int height) {
        // Scale the screen up by whole steps on large displays
        scaleFactor = Math.max(1, Math.min(mc.field_71443_c / 600, mc.field_71440_d / 340));

        super.func_146280_a(mc, mc.field_71443_c / scaleFactor, mc.field_71440_d / scaleFactor);
    }

    @Override
    public void func_73866_w_() {
        Keyboard.enableRepeatEvents(true);

        winW = Math.min(field_146294_l - 16, MAX_WINDOW_WIDTH);
        winH = Math.min(field_146295_m - 16, MAX_WINDOW_HEIGHT);
        winX = (field_146294_l - winW) / 2;
        winY = (field_146295_m - winH) / 2;

        layout();


        // The screen is initialised again on every resize. openedAt ensures the first state
        // request is sent only once per opening.
        if (openedAt == 0) {
            openedAt = System.currentTimeMillis();
            requestState();
        }
    }

    @Override
    public void func_146281_b() {
        Keyboard.enableRepeatEvents(false);
        closeModTab();
    }

    @Override
    public boolean func_73868_f() {
        return false;
    }

    void showTab(String tab) {
        requestedTab = tab;
        pickTab();
    }

    /**
     * Replies that arrive after a newer state request was sent are dropped. A reply to the pending
     * request, or to any later one, is accepted, and stateRequestId is reset to -1 so that later
     * replies are never rejected.
     */
    void onState(int requestId, MenuState state) {
        if (requestId < stateRequestId) {
            return;
        }
        stateRequestId = -1;
        this.state = state;
        stateAt = System.currentTimeMillis();

        pickTab();
    }

    /**
     * Only the result of the action this screen sent last is handled. Chat printed within
     * CAPTURE_AFTER_RESULT after the result still becomes toasts, and a second refresh is
     * scheduled for that same moment so that changes the server applies a little late also get
     * picked up.
     */
    void onResult(int requestId, boolean ok, String message) {
        if (requestId != actionId) {
            return;
        }
        actionId = -1;
        captureUntil = System.currentTimeMillis() + CAPTURE_AFTER_RESULT;
        actionToasts.clear();

        if (!ok && message != null && !message.isEmpty()) {
            toast(message, true);
        }
        requestState();
        secondRefreshAt = System.currentTimeMillis() + CAPTURE_AFTER_RESULT;

        if (reloadMapOnResult) {
            mapView.reload();
        }
    }

    void onConfirm(int requestId, String data) {
        if (requestId != actionId) {
            return;
        }
        actionId = -1;
        // Chat toasts produced while the action was pending are removed, because the confirmation
        // dialog replaces them.
        toasts.removeAll(actionToasts);
        actionToasts.clear();

        // The confirmation data is either "claim" or "unclaim", then a count, then a cost,
        // separated by newlines. A limit of -1 keeps a trailing empty cost, so "claim\n3\n" gives
        // three parts with an empty cost, which shows the free variant of the text. Any other
        // shape is shown as a plain yes/no confirmation.
        String[] parts = data.split("\n", -1);
        if (parts.length == 3 && ("claim".equals(parts[0]) || "unclaim".equals(parts[0]))) {
            boolean claim = "claim".equals(parts[0]);
            String cost = parts[2];
            String text = claim
                    ? (cost.isEmpty() ? Ui.tr("townymenu.confirm.claim.free", parts[1])
                    : Ui.tr("townymenu.confirm.claim", parts[1], cost))
                    : (cost.isEmpty() ? Ui.tr("townymenu.confirm.unclaim.free", parts[1])
                    : Ui.tr("townymenu.confirm.unclaim", parts[1], cost));
            // The chunks are captured now, when the dialog opens, so the request sends exactly
            // what the dialog described even if the map selection changes before the player
            // confirms.
            String[] chunks = claim ? chunks(mapView.attachedWild()) : selectedChunks();
            dialog = new Dialog(
                    Ui.tr(claim ? "townymenu.confirm.claim.title" : "townymenu.confirm.unclaim.title"),
                    text, Ui.tr(claim ? "townymenu.map.claim" : "townymenu.map.unclaim"),
                    claim ? Ui.Style.PRIMARY : Ui.Style.DANGER,
                    () -> {
                        mapView.selection.clear();
                        sendAction(true, claim ? "claim" : "unclaim", chunks);
                    }, null);
            return;
        }
        dialog = new Dialog(
                Ui.tr("townymenu.confirm.title"),
                withItemNames(data), Ui.tr("townymenu.confirm.yes"), Ui.Style.PRIMARY,
                () -> sendAction(false, "confirm"),
                () -> sendAction(false, "cancel"));
    }

    /**
     * Chat is only turned into toasts while an action is pending or just after its result has
     * arrived. All other chat is ignored.
     */
    void onChat(String text) {
        Toast toast;
        if (actionId != -1) {
            toast = toast(withItemNames(text), false);
            actionToasts.add(toast);
        } else if (System.currentTimeMillis() < captureUntil) {
            toast = toast(withItemNames(text), false);
        } else {
            return;
        }
        // An error notice can arrive before the chat line it describes. Notices still waiting here
        // mark the matching toast as an error and are then used up. Removing the notice inside the
        // loop is allowed only because the loop breaks right after.
        long now = System.currentTimeMillis();
        pendingErrors.removeIf(p -> now > p.until);
        String clean = plain(text);
        for (PendingError p : pendingErrors) {
            if (clean.contains(p.text)) {
                toast.error = true;
                pendingErrors.remove(p);
                break;
            }
        }
    }

    /**
     * This is the reverse order: the chat line came first. Toasts are scanned from newest to
     * oldest and the scan stops at the first toast older than 3 seconds. If nothing matches, the
     * notice waits 2 seconds for its chat line.
     */
    void onErrorNotice(String text) {
        if (text.isEmpty()) {
            return;
        }
        long now = System.currentTimeMillis();
        for (int i = toasts.size() - 1; i >= 0; i--) {
            Toast t = toasts.get(i);
            if (now - t.createdAt > 3_000) {
                break;
            }
            for (String line : t.lines) {
                if (plain(line).contains(text)) {
                    t.error = true;
                    return;
                }
            }
        }
        pendingErrors.add(new PendingError(text, now + 2_000));
    }

    /**
     * This removes Minecraft formatting codes, which are a section sign followed by one character,
     * so that text comparisons ignore colours.
     */
    private static String plain(String formatted) {
        return formatted.replaceAll("§.", "");
    }

    /**
     * Raw item keys in a message are replaced by display names, but only for trade items whose
     * name is still the raw key. The lookarounds stop a key from matching inside a longer
     * identifier. For example, "minecraft:stone" is not replaced inside "minecraft:stone_slab".
     */
    private String withItemNames(String message) {
        if (state == null || message == null || !state.root().has("trade")) {
            return message;
        }
        String result = message;
        for (MenuState.Obj it : state.root().obj("trade").list("items")) {
            String key = it.str("key");
            if (key.isEmpty() || !key.equals(it.str("name"))) {
                continue;
            }
            if (!result.contains(key)) {
                continue;
            }
            String display = itemName(it);
            if (display.equals(key)) {
                continue;
            }
            result = result.replaceAll("(?<![A-Za-z0-9_:])" + java.util.regex.Pattern.quote(key)
                    + "(?![A-Za-z0-9_:])", java.util.regex.Matcher.quoteReplacement(display));
        }
        return result;
    }

    @Override
    public void onMap(int requestId, com.palmergames.townymap.MapData map) {
        mapView.onMap(requestId, map);
    }

    @Override
    public void onError(int requestId, String error) {
        mapView.onError(requestId, error);
    }

    private void requestState() {
        stateRequestId = MenuClient.requestState();
        nextRefreshAt = System.currentTimeMillis() + REFRESH_INTERVAL;
    }

    /**
     * Clearing actionToasts before the new id is assigned ensures that chat from an earlier action
     * is not grouped with this one.
     */
    private void sendAction(boolean reloadMap, String action, String... args) {
        reloadMapOnResult = reloadMap;

        actionToasts.clear();
        actionId = MenuClient.action(action, args);
    }

    private boolean idle() {
        return actionId == -1;
    }

    /**
     * A message that arrives within 400 ms of the previous toast is added to it, up to 4 lines per
     * toast, and extends its lifetime. At most 3 toasts are kept, and the oldest is dropped first.
     */
    private Toast toast(String text, boolean error) {
        long now = System.currentTimeMillis();
        if (!toasts.isEmpty()) {
            Toast last = toasts.get(toasts.size() - 1);
            if (now - last.createdAt < 400 && last.lines.size() < 4) {
                last.lines.add(text);
                last.error |= error;
                last.until = now + TOAST_TIME;
                return last;
            }
        }
        Toast t = new Toast(text, error, now);
        toasts.add(t);
        while (toasts.size() > 3) {
            toasts.remove(0);
        }
        return t;
    }

    /**
     * The priority order is: a tab requested by name (a mod tab if one is registered under that
     * name, otherwise a built-in section, which needs state), then the open mod tab while it still
     * reports itself shown, then the current section if it is still available. Otherwise the
     * current area's first section is used, falling back to the town area. A built-in request
     * stays pending until state arrives.
     */
    private void pickTab() {
        if (requestedTab != null) {
            com.palmergames.townymap.api.MenuTab mod = com.palmergames.townymap.api.TownyMenu.tab(requestedTab);
            if (mod != null) {
                requestedTab = null;
                if (shown(mod)) {
                    showModTab(mod);
                    return;
                }
            } else if (state != null) {
                Section wanted = resolve(requestedTab);
                requestedTab = null;
                if (wanted != null) {
                    selectSection(wanted);
                    return;
                }
            }
        }
        if (modTab != null) {
            if (shown(modTab)) {
                return;
            }
            closeModTab();
        }
        if (state == null) {
            return;
        }
        if (section == null || !available(section)) {
            selectSection(sectionOf(section != null && areas().contains(section.area) ? section.area : Area.TOWN));
        }
    }

    /**
     * "trade" and "centralbank" are older tab names for market and procurement. An area id opens
     * the last section used in that area. A section that is not available falls back to its area
     * when that area has any section. Otherwise the result is null.
     */
    private Section resolve(String tab) {
        String id = tab;
        id = switch (id) {
            case "trade" -> "market";
            case "centralbank" -> "procurement";
            default -> id;
        };
        for (Area area : areas()) {
            if (area.id.equals(id)) {
                return sectionOf(area);
            }
        }
        for (Section candidate : Section.values()) {
            if (!candidate.id.equals(id)) {
                continue;
            }
            if (available(candidate)) {
                return candidate;
            }

            if (areas().contains(candidate.area)) {
                return sectionOf(candidate.area);
            }
        }
        return null;
    }

    private List<Area> areas() {
        List<Area> areas = new ArrayList<>();
        for (Area area : Area.values()) {
            if (!sections(area).isEmpty()) {
                areas.add(area);
            }
        }
        return areas;
    }

    /**
     * The visible sections depend entirely on the current state. With no state every list is
     * empty, which also makes areas() empty.
     */
    private List<Section> sections(Area area) {
        List<Section> sections = new ArrayList<>();
        if (state == null) {
            return sections;
        }
        MenuState.Obj root = state.root();
        boolean member = state.town != null;
        switch (area) {
            case TOWN -> {
                if (!member) {
                    sections.add(Section.START);
                } else {
                    sections.add(Section.OVERVIEW);
                    sections.add(Section.RESIDENTS);
                    if (state.economy()) {
                        sections.add(Section.BANK);
                    }
                    sections.add(Section.SETTINGS);
                }
            }
            case NATION -> {
                // Players who are not in a town get no nation sections at all.
                if (member && nation().bool("none")) {
                    sections.add(Section.NO_NATION);
                } else if (member) {
                    sections.addAll(Arrays.asList(Section.NATION_OVERVIEW, Section.NATION_TOWNS));
                    if (nation().has("members")) {
                        sections.add(Section.NATION_ROLES);
                    }
                    sections.add(Section.NATION_DIPLOMACY);
                    if (state.economy()) {
                        sections.add(Section.NATION_TREASURY);
                    }
                    if (nation().has("nuclear")) {
                        sections.add(Section.NATION_WAR);
                        sections.add(Section.NATION_NUCLEAR);
                    }
                    if (nation().has("space")) {
                        sections.add(Section.NATION_SPACE);
                    }
                    sections.add(Section.NATION_MANAGE);
                }
            }
            case ECONOMY -> {
                if (root.has("trade")) {
                    sections.addAll(Arrays.asList(Section.MARKET, Section.ORDERS, Section.STORAGE));
                }
                if (root.has("centralBank")) {
                    sections.add(Section.PROCUREMENT);
                    if (root.obj("centralBank").obj("contracts").bool("on")) {
                        sections.add(Section.CONTRACTS);
                    }
                    if (root.obj("centralBank").obj("shop").bool("open")) {
                        sections.add(Section.SHOP);
                    }
                    sections.add(Section.TAXES);
                }
            }
            case MAP -> sections.add(Section.MAP);
        }
        return sections;
    }

    private boolean available(Section candidate) {
        return sections(candidate.area).contains(candidate);
    }

    /**
     * This returns the remembered section if it is still available, otherwise the area's first
     * section. An empty area falls back to the first town section, which always exists once state
     * is present (START or OVERVIEW).
     */
    private Section sectionOf(Area area) {
        Section last = lastSections.get(area);
        if (last != null && available(last)) {
            return last;
        }
        List<Section> list = sections(area);
        return list.isEmpty() ? sections(Area.TOWN).get(0) : list.get(0);
    }

    /**
     * Focus is taken from every text field so that typing does not go into a field on a section
     * that is no longer shown.
     */
    private void selectSection(Section next) {
        closeModTab();
        section = next;
        lastSections.put(next.area, next);
        for (Input input : inputs.values()) {
            input.field.func_146195_b(false);
        }
    }

    /**
     * Reopening the tab that is already open does nothing, so its "opened" callback runs only once
     * per opening.
     */
    private void showModTab(com.palmergames.townymap.api.MenuTab tab) {
        if (tab == modTab) {
            return;
        }
        closeModTab();
        modTab = tab;
        modSections = sectionsOf(tab);
        for (Input input : inputs.values()) {
            input.field.func_146195_b(false);
        }
        run(tab, "opened", tab::opened);
    }

    /**
     * The field is cleared before the "closed" callback runs, so a callback that leads back here
     * cannot close the tab twice.
     */
    private void closeModTab() {
        com.palmergames.townymap.api.MenuTab tab = modTab;
        if (tab == null) {
            return;
        }
        modTab = null;
        modSections = new java.util.ArrayList<>();
        run(tab, "closed", tab::closed);
    }

    private boolean shown(com.palmergames.townymap.api.MenuTab tab) {
        return call(tab, "shown", tab::shown, false);
    }

    private java.util.List<com.palmergames.townymap.api.MenuSection> sectionsOf(
            com.palmergames.townymap.api.MenuTab tab) {
        java.util.List<com.palmergames.townymap.api.MenuSection> sections = new java.util.ArrayList<>();
        java.util.List<com.palmergames.townymap.api.MenuSection> listed =
                call(tab, "sections", tab::sections, null);
        if (listed != null) {
            for (com.palmergames.townymap.api.MenuSection section : listed) {
                if (section != null && section.id != null) {
                    sections.add(section);
                }
            }
        }
        return sections;
    }

    /**
     * Every call into mod tab code goes through here. A runtime or linkage failure returns the
     * fallback instead of breaking the screen, and each class and method pair is logged only once.
     * A null result also returns the fallback.
     */
    private <T> T call(com.palmergames.townymap.api.MenuTab tab, String method,
                       java.util.function.Supplier<T> call, T fallback) {
        try {
            T value = call.get();
            return value == null ? fallback : value;
        } catch (RuntimeException | LinkageError e) {
            if (loggedFailures.add(tab.getClass().getName() + "#" + method)) {
                com.palmergames.townymap.TownyMapMod.LOG.error(
                        "The menu tab " + tab.getClass().getName() + " failed ("
                                + method + ")", e);
            }
            return fallback;
        }
    }

    private void run(com.palmergames.townymap.api.MenuTab tab, String method, Runnable call) {
        call(tab, method, () -> {
            call.run();
            return true;
        }, false);
    }

    /**
     * A tab whose draw has failed once shows the failure message from then on and is not called
     * again. While a dialog is open, the mouse is passed as -1 so the tab shows no hover effects
     * under the dialog.
     */
    private void drawModTab(int mouseX, int mouseY, float partial) {
        com.palmergames.townymap.api.MenuTab tab = modTab;
        if (failedTabs.contains(tab)) {
            emptyState(Ui.tr("townymenu.tab.failed"), cx, cy, cw, ch);
            return;
        }
        TabView view = new TabView(cx, cy, cw, ch, dialog == null ? mouseX : -1,
                dialog == null ? mouseY : -1, partial, scaleFactor);
        // The matrix push/pop and the state resets afterwards restore GL state that the tab might
        // have changed, even when its draw threw an exception.
        GL11.glPushMatrix();
        boolean ok = call(tab, "draw", () -> {
            tab.draw(view);
            return true;
        }, false);
        GL11.glPopMatrix();
        GL11.glDisable(GL11.GL_SCISSOR_TEST);
        GL11.glDisable(GL11.GL_LIGHTING);
        GL11.glDisable(32826);
        GL11.glEnable(GL11.GL_TEXTURE_2D);
        GL11.glColor4f(1, 1, 1, 1);
        if (!ok) {
            failedTabs.add(tab);
            emptyState(Ui.tr("townymenu.tab.failed"), cx, cy, cw, ch);
        } else if (view.tooltip != null && !view.tooltip.isEmpty()) {
            hoverLines = view.tooltip;
        }
    }

    private static final class TabView implements com.palmergames.townymap.api.MenuView {
        private final int x, y, w, h, mouseX, mouseY, scale;
        private final float partialTicks;
        java.util.List<String> tooltip;

        TabView(int x, int y, int w, int h, int mouseX, int mouseY, float partialTicks, int scale) {
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
            this.mouseX = mouseX;
            this.mouseY = mouseY;
            this.partialTicks = partialTicks;
            this.scale = scale;
        }

        @Override public int x() { return x; }
        @Override public int y() { return y; }
        @Override public int width() { return w; }
        @Override public int height() { return h; }
        @Override public int mouseX() { return mouseX; }
        @Override public int mouseY() { return mouseY; }
        @Override public float partialTicks() { return partialTicks; }
        @Override public int scale() { return scale; }

        @Override
        public void tooltip(java.util.List<String> lines) {
            // The tooltip lines are copied, so later changes the tab makes to its own list have no
            // effect.
            tooltip = lines == null ? null : new java.util.ArrayList<>(lines);
        }
    }

}
