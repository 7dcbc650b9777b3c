/*
 * Draws a client-side menu for the player's town, nation, economy and claim map from a MenuState
 * snapshot, and sends the player's choices back as named actions. Each frame, func_73863_a
 * refreshes the snapshot on timers, lays out the window, and draws the header, footer, sidebar and
 * the chosen Section or mod tab. It then draws toasts and either a modal Dialog or a tooltip.
 * Controls register their click areas with Ui while they are drawn, so layout and hit-testing come
 * from the same code. Actions leave through sendAction, which records actionId; most buttons stay
 * disabled until onResult clears it, and onState, onResult, onConfirm, onChat and onErrorNotice
 * take the server's replies. Tabs registered through TownyMenu replace the built-in sections while
 * shown, and every call into them passes through call(), so a failing tab is logged once and falls
 * back.
 */
package com.palmergames.townymap;

import com.palmergames.townymap.api.MenuSection;
import com.palmergames.townymap.api.MenuTab;
import com.palmergames.townymap.api.TownyMenu;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.GuiTextField;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.renderer.RenderHelper;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.GL11;

/**
 * Map tiles and map errors arrive through the MapClient.Listener methods and go straight to
 * mapView; state, results, confirmations and chat arrive through the package-private on* methods
 * below.
 */
public class GuiTownyMenu extends GuiScreen implements MapClient.Listener {
    /**
     * The list under the mouse in the current frame. scroll() and drawModSections set it while
     * drawing, the frame start clears it, and the wheel handler calls it with -1 for wheel up and
     * 1 for wheel down, one row per notch.
     */
    private interface ScrollTarget {
        void scroll(int delta);
    }

    /**
     * A modal question drawn over the menu. While dialog holds one, everything drawn before it is
     * disabled; confirming or cancelling first clears dialog and then runs the matching callback.
     */
    private static final class Dialog {
        final String title, text, confirmLabel;

        final Ui.Style style;
        final Runnable onConfirm, onCancel;
        final List<String[]> options;
        /**
         * Used only by the option form: chosen is the picked option's index, first is the top
         * option after scrolling, and shown is the number of option rows drawDialog fitted last
         * frame, which the wheel handler uses to clamp first.
         */
        int chosen, first, shown;

        /**
         * The plain form, a yes/no question. A null onCancel makes Cancel and the keyboard
         * dismissal just close the dialog.
         */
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
         * The option form, where each option is {id, label, detail}. Confirm sends the chosen
         * option's id with chosen clamped into range, so three options and a chosen of 5 still
         * send the third id. techDialog and declareWarDialog build it only with a non-empty list;
         * Cancel only closes.
         */
        Dialog(String title, String text, String confirmLabel, Ui.Style style,
               List<String[]> options, java.util.function.Consumer<String> onChosen) {
            this.title = title;
            this.text = text;
            this.confirmLabel = confirmLabel;
            this.style = style;
            this.options = options;
            this.onConfirm = () -> onChosen.accept(
                    options.get(Math.max(0, Math.min(chosen, options.size() - 1)))[0]);
            this.onCancel = null;
        }
    }

    /**
     * An error text from onErrorNotice whose chat line had not arrived yet. It waits until
     * `until`, two seconds after the notice, for onChat to find a line containing it and turn that
     * toast red.
     */
    private static final class PendingError {
        final String text;
        final long until;

        PendingError(String text, long until) {
            this.text = text;
            this.until = until;
        }
    }

    /**
     * One toast box holding up to four chat lines that arrived within 400 ms of its creation.
     * Merging a line extends until but leaves createdAt, so both the merge window and
     * onErrorNotice's three-second look-back count from the first line.
     */
    private static final class Toast {
        final java.util.List<String> lines = new java.util.ArrayList<>();
        final long createdAt;
        boolean error;
        long until;

        /**
         * A new toast holds one line and expires TOAST_TIME after now unless a merged line pushes
         * that further.
         */
        Toast(String text, boolean error, long now) {
            lines.add(text);
            this.error = error;
            this.createdAt = now;
            this.until = now + TOAST_TIME;
        }
    }

    /**
     * Window layout in screen pixels. The window is the screen less 16, capped at MAX_WINDOW_WIDTH
     * by MAX_WINDOW_HEIGHT. HEADER and FOOTER are the strips above and below the content, SIDE_ROW
     * is the pitch of a sidebar row, and PAD is the content inset when there is no sidebar.
     */
    private static final int BASE_WIDTH  = 580, BASE_HEIGHT = 320,
            MAX_WINDOW_WIDTH = 624, MAX_WINDOW_HEIGHT = 344,
            SIDE_ROW = 20, HEADER = 28, FOOTER = 18, PAD = 12, GAP = 8;
    /**
     * Times in milliseconds. STATE_TIMEOUT is the wait before the loading text becomes the
     * no-answer text, and REFRESH_INTERVAL the gap between automatic state requests.
     * CAPTURE_AFTER_RESULT is both how long chat keeps becoming toasts after a result and the
     * delay before the second refresh. TOAST_TIME is a toast's lifetime.
     */
    private static final long STATE_TIMEOUT = 4_000, REFRESH_INTERVAL = 15_000, CAPTURE_AFTER_RESULT = 1_500, TOAST_TIME = 6_000;
    /**
     * The most body lines a dialog shows; drawDialog sizes the box for at most this many, and
     * Ui.wrapped cuts longer text.
     */
    private static final int DIALOG_LINES = 8;
    /**
     * Height of one war entry in warsCard; warRow places its last control, the 13-pixel peace and
     * capitulate buttons, 80 pixels below the entry's top, so the entry ends 93 pixels down.
     */
    private static final int WAR_ROW = 98;
    /**
     * Height of one tech claim row in trophiesCard; drawNationWar sizes that card for at most two
     * such rows and lets it scroll for more.
     */
    private static final int TROPHY_ROW = 28;
    /**
     * Hour cells per row in the war window card, shared by windowCardHeight and windowCard so the
     * card's computed height matches what is drawn.
     */
    private static final int HOURS_IN_ROW = 6;

    /**
     * The header's core tabs. The id forms the translation keys townymenu.area.<id> and its .short
     * variant, and resolve() matches area requests against it.
     */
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

    /**
     * The built-in pages. Each belongs to one Area, and its id is both what resolve() matches and
     * the base of its label key. group is used only in the economy area and names the sidebar
     * heading the section sits under. The sidebar order is the order in which sections() adds
     * them, not this declaration order.
     */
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

        /**
         * Nation ids drop their seven-character "nation." prefix into a separate key space, so
         * "nation.war" reads townymenu.nation.section.war, while "bank" reads
         * townymenu.section.bank.
         */
        String label() {
            return Ui.tr(id.startsWith("nation.")
                    ? "townymenu.nation.section." + id.substring(7)
                    : "townymenu.section." + id);
        }
    }

    /**
     * ui collects the click areas, hover tests and cut text registered during each frame's
     * drawing. mapView owns the claim map's tiles, zoom and chunk selection.
     */
    private final Ui ui = new Ui();
    private final MapView mapView = new MapView();

    /**
     * Text fields by key, kept across frames so typed text survives redraws. input() creates or
     * moves them and replaces one whose width changed, carrying its text over.
     */
    private final Map<String, Input> inputs = new HashMap<>();
    /**
     * The toasts on screen, oldest first; toast() keeps at most three, and drawToasts drops
     * expired ones each frame.
     */
    private final List<Toast> toasts = new ArrayList<>();
    /**
     * The last snapshot received, null until the first answer; every drawing method below the
     * loading check reads it.
     */
    private MenuState state;
    /**
     * When the current snapshot arrived; newDayIn counts the server's new-day countdown down from
     * this moment.
     */
    private long stateAt;
    /**
     * The id of the state request still awaited, or -1 when none is. onState drops answers with a
     * smaller id, and the frame loop refreshes automatically only while it is -1.
     */
    private int stateRequestId = -1;
    /**
     * openedAt stays 0 until the first init, which then requests state. nextRefreshAt is the time
     * of the next automatic refresh. secondRefreshAt is 0 when unset; otherwise it is the
     * follow-up refresh scheduled by onResult.
     */
    private long openedAt, nextRefreshAt, secondRefreshAt;
    /**
     * The built-in section shown while modTab is null; null until pickTab first chooses one after
     * state arrives.
     */
    private Section section;
    /**
     * A tab name still to be opened, from the constructor or showTab. pickTab clears it once it
     * resolves, but keeps a built-in name until a snapshot exists to resolve it against.
     */
    private String requestedTab;
    /**
     * The section last picked in each area, so returning to an area through the header reopens the
     * same page while it is still offered.
     */
    private final Map<Area, Section> lastSections = new EnumMap<>(Area.class);
    /**
     * Sidebar width computed by layout(); 0 means no sidebar, and the content then starts at the
     * window's padding.
     */
    private int sideW;
    /**
     * The mod tab replacing the built-in sections, or null. modSections is its section list; it is
     * re-read every frame and emptied when the tab closes.
     */
    private com.palmergames.townymap.api.MenuTab modTab;
    private java.util.List<com.palmergames.townymap.api.MenuSection> modSections = new java.util.ArrayList<>();
    /**
     * Tabs whose draw threw; from then on they show the failure text instead of being drawn, for
     * the life of this screen.
     */
    private final java.util.Set<com.palmergames.townymap.api.MenuTab> failedTabs = new java.util.HashSet<>();
    /**
     * Keys of the form <tab class>#<method> already logged by call(), so a callback that fails
     * every frame is logged only once.
     */
    private final java.util.Set<String> loggedFailures = new java.util.HashSet<>();

    /**
     * scaleFactor comes from func_146280_a, the window rectangle winX..winH from func_73866_w_,
     * and the content rectangle cx..ch from layout(), which runs every frame.
     */
    private int scaleFactor = 1, winX, winY, winW, winH, cx, cy, cw, ch;
    /**
     * The id of the action awaiting its result, or -1 when none is. idle() tests it, and most
     * buttons are disabled while it is set.
     */
    private int actionId = -1;
    /**
     * Toasts created from chat while an action was pending. onConfirm takes them off screen
     * because its dialog replaces them; onResult only forgets them and leaves them shown.
     */
    private final List<Toast> actionToasts = new ArrayList<>();
    /**
     * Set by sendAction. When true, the map reloads when the result arrives and again at the
     * second refresh, which then clears it.
     */
    private boolean reloadMapOnResult;
    /**
     * Until this time, chat lines still become toasts even though no action is pending.
     */
    private long captureUntil;
    private final List<PendingError> pendingErrors = new ArrayList<>();
    /**
     * The open modal dialog, or null. While it is set, the controls behind it are disabled, and
     * clicks and keys go to it first.
     */
    private Dialog dialog;
    /**
     * Residents and nation members are remembered by name, so the selection survives a refresh
     * that rebuilds the lists. residentFilter is 0 for all, 1 for online and 2 for ranked;
     * memberFilter is 0 for all and 1 for ranked.
     */
    private String selectedResident;
    private int residentFilter;
    private String selectedMember;
    private int memberFilter;
    /**
     * Key of an input to focus the next time it is drawn. Input.draw takes the focus from all
     * other fields and clears this, so a section switch can land the cursor in the right field.
     */
    private String focusInput;
    /**
     * First visible row for each list, by key. scroll() clamps the value and writes it back every
     * frame, so a list that shrank never keeps an offset past its end.
     */
    private final Map<String, Integer> scrolls = new HashMap<>();
    private ScrollTarget scrollTarget;
    /**
     * The held item key pricesCard last reacted to. The price list scrolls to the held item only
     * when this changes, so the player can scroll away from it afterwards.
     */
    private String shownHandKey = "";
    /**
     * Item stacks by "id:data". A null value is stored both for ids with no item and for items
     * whose drawing threw, and containsKey keeps those entries, so neither lookup is retried.
     */
    private final Map<String, ItemStack> itemStacks = new HashMap<>();
    /**
     * Display names by "id:data", valid only for the language in itemNamesLanguage; itemName
     * empties the map when the client's language value changes.
     */
    private final Map<String, String> itemNames = new HashMap<>();
    private String itemNamesLanguage = "";
    /**
     * The market's picked item key. shownTradeHand is the held item last acted on, so the held
     * item is picked only when it changes, and the player can pick something else afterwards.
     */
    private String tradeItem;
    private String shownTradeHand = "";
    /**
     * The shop's picked item key and the held item it last reacted to, with the same pick-once
     * rule as the market.
     */
    private String shopItem;
    private String shownShopHand = "";
    /**
     * The selected contract's tier; drawContracts replaces it when the current list has no
     * contract with that tier.
     */
    private String contractTier;
    /**
     * Tooltip lines collected while drawing the current frame. They are reset at the start of each
     * frame and drawn last, unless a dialog is open.
     */
    private java.util.List<String> hoverLines;

    /**
     * Read from the system property townymenu.selftest. When true, draw code records the centre of
     * named controls in selfTestSpots so the selfTest hooks can point selfTestMouse at them.
     */
    private static final boolean SELF_TEST = Boolean.getBoolean("townymenu.selftest");
    private final Map<String, int[]> selfTestSpots = new HashMap<>();
    /**
     * When non-null, used instead of the real mouse position for the whole frame.
     */
    private int[] selfTestMouse;
    /**
     * The room the overview tries to keep free under the town info card for the quick actions
     * card; it shrinks info row heights down to 12 to make it.
     */
    private static final int QUICK_ACTIONS_HEIGHT = 64;

    /**
     * The tab name may be null. pickTab resolves it once a snapshot, or a registered mod tab of
     * that name, is there.
     */
    public GuiTownyMenu(String tab) {
        requestedTab = tab;
    }

    @Override
    public void func_146280_a(Minecraft mc, int width, int height) {
        // Scale the screen up by whole steps on large displays
        scaleFactor = Math.max(1, Math.min(mc.field_71443_c / 600, mc.field_71440_d / 340));

        // For example, 1920 by 1080 gives min(1920 / 600, 1080 / 340) = min(3, 3) = 3, so super
        // receives 640 by 360. Anything narrower than 1200 or shorter than 680 stays at factor 1.
        super.func_146280_a(mc, mc.field_71443_c / scaleFactor, mc.field_71440_d / scaleFactor);
    }

    /**
     * Runs on every init, resizes included: the window is recentred and the layout redone, but
     * state is requested only the first time.
     */
    @Override
    public void func_73866_w_() {
        Keyboard.enableRepeatEvents(true);

        // The window keeps at least an 8-pixel margin and grows to 624 by 344 at most; a 640-wide
        // screen gives winW 624 and winX 8, and a 500-wide one gives winW 484.
        winW = Math.min(field_146294_l - 16, MAX_WINDOW_WIDTH);
        winH = Math.min(field_146295_m - 16, MAX_WINDOW_HEIGHT);
        winX = (field_146294_l - winW) / 2;
        winY = (field_146295_m - winH) / 2;

        layout();


        // openedAt serves both as the first-init flag and as the start of the STATE_TIMEOUT wait
        // shown while loading.
        if (openedAt == 0) {
            openedAt = System.currentTimeMillis();
            requestState();
        }
    }

    /**
     * Turns off the key repeat enabled in func_73866_w_, and closes any mod tab so that it
     * receives its closed callback.
     */
    @Override
    public void func_146281_b() {
        Keyboard.enableRepeatEvents(false);
        closeModTab();
    }

    @Override
    public boolean func_73868_f() {
        return false;
    }

    /**
     * Switches tab while the menu is open, for example from the selfTest hooks; pickTab decides
     * whether the name is a mod tab or a built-in section.
     */
    void showTab(String tab) {
        requestedTab = tab;
        pickTab();
    }

    /**
     * Answers older than the request still awaited are dropped: with request 5 outstanding, a late
     * answer to request 4 is ignored. With none outstanding (-1), every answer is taken.
     */
    void onState(int requestId, MenuState state) {
        if (requestId < stateRequestId) {
            return;
        }
        // Clearing the id lets the frame loop schedule the next refresh. pickTab then opens a
        // pending tab or leaves a section the new snapshot no longer offers.
        stateRequestId = -1;
        this.state = state;
        stateAt = System.currentTimeMillis();

        pickTab();
    }

    /**
     * Only the result of the action currently in flight counts; an action replaced by a later
     * sendAction has its result ignored.
     */
    void onResult(int requestId, boolean ok, String message) {
        if (requestId != actionId) {
            return;
        }
        actionId = -1;
        // The capture window keeps turning chat into toasts for another 1.5 s. actionToasts is
        // only forgotten here, so the toasts already shown stay up.
        captureUntil = System.currentTimeMillis() + CAPTURE_AFTER_RESULT;
        actionToasts.clear();

        if (!ok && message != null && !message.isEmpty()) {
            toast(message, true);
        }
        // State is requested immediately, and the frame loop requests it once more when
        // secondRefreshAt passes.
        requestState();
        secondRefreshAt = System.currentTimeMillis() + CAPTURE_AFTER_RESULT;

        // A map-changing action reloads the map now. reloadMapOnResult stays set, so the second
        // refresh reloads it again and then clears it.
        if (reloadMapOnResult) {
            mapView.reload();
        }
    }

    /**
     * The server asks before continuing with the pending action. Toasts this action produced are
     * taken down, since the dialog now carries the message.
     */
    void onConfirm(int requestId, String data) {
        if (requestId != actionId) {
            return;
        }
        actionId = -1;
        toasts.removeAll(actionToasts);
        actionToasts.clear();

        // A claim or unclaim preview arrives as three lines: the kind, a value placed in the
        // question, and the cost, which is empty when free. Anything else is shown as a general
        // question.
        String[] parts = data.split("\n", -1);
        if (parts.length == 3 && ("claim".equals(parts[0]) || "unclaim".equals(parts[0]))) {
            boolean claim = "claim".equals(parts[0]);
            String cost = parts[2];
            String text = claim
                    ? (cost.isEmpty() ? Ui.tr("townymenu.confirm.claim.free", parts[1])
                    : Ui.tr("townymenu.confirm.claim", parts[1], cost))
                    : (cost.isEmpty() ? Ui.tr("townymenu.confirm.unclaim.free", parts[1])
                    : Ui.tr("townymenu.confirm.unclaim", parts[1], cost));
            // The chunk list is built here and captured by the confirm callback: a claim sends the
            // wild chunks attached to the town, an unclaim the whole selection. Confirming empties
            // the selection and sends the action with a map reload.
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
        // Any other question shows the server's text with raw item keys turned into names. Yes
        // sends confirm; Cancel, or dismissing the dialog from the keyboard, sends cancel.
        dialog = new Dialog(
                Ui.tr("townymenu.confirm.title"),
                withItemNames(data), Ui.tr("townymenu.confirm.yes"), Ui.Style.PRIMARY,
                () -> sendAction(false, "confirm"),
                () -> sendAction(false, "cancel"));
    }

    /**
     * Chat becomes a toast only while an action is awaited or inside the capture window after its
     * result; at other times the line is left alone and nothing is checked.
     */
    void onChat(String text) {
        Toast toast;
        if (actionId != -1) {
            // Lines that arrive during an action are remembered in actionToasts, so a following
            // onConfirm can remove them.
            toast = toast(withItemNames(text), false);
            actionToasts.add(toast);
        } else if (System.currentTimeMillis() < captureUntil) {
            toast = toast(withItemNames(text), false);
        } else {
            return;
        }
        long now = System.currentTimeMillis();
        // Expired pending errors are dropped first. The first remaining one whose text appears in
        // the line, with formatting codes removed, marks the toast red and is used up, so one
        // notice colours one line.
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
     * Marks red the toast whose line holds this error text. It looks only at toasts created in the
     * last three seconds, newest first, and stops at the first older one because toasts are kept
     * in creation order.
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
        // A notice that matched nothing waits in pendingErrors: one arriving at time t stays until
        // t + 2000, and a chat line containing it at t + 500 turns red in onChat.
        pendingErrors.add(new PendingError(text, now + 2_000));
    }

    /**
     * Removes every "§" together with the character after it, so comparisons against server text
     * see only the plain words.
     */
    private static String plain(String formatted) {
        return formatted.replaceAll("§.", "");
    }

    /**
     * Only trade items whose snapshot name equals their key are rewritten, to the name the client
     * shows. Items missing from the message, or whose client name is the key itself, are skipped.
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
            // The look-arounds stop a key from matching inside a longer identifier, so
            // "minecraft:stone" is not replaced within "minecraft:stone_bricks". quote and
            // quoteReplacement keep the key and name literal, so a "$" in a name is not read as a
            // group reference.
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

    /**
     * Records the request id so late answers can be told apart, and pushes the next automatic
     * refresh 15 s into the future.
     */
    private void requestState() {
        stateRequestId = MenuClient.requestState();
        nextRefreshAt = System.currentTimeMillis() + REFRESH_INTERVAL;
    }

    /**
     * Starts an action and records its id; a result or confirmation for any other id is ignored
     * afterwards. Toasts from an earlier action are no longer tied to the new one.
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
     * A line arriving within 400 ms of the last toast's creation joins that toast while it has
     * fewer than four lines, ORs in the error flag and restarts its six seconds. Otherwise a new
     * toast is added, and the oldest is dropped beyond three.
     */
    private Toast toast(String text, boolean error) {
        long now = System.currentTimeMillis();
        if (!toasts.isEmpty()) {
            Toast last = toasts.get(toasts.size() - 1);
            // Example: lines at 0, 150 and 300 ms share one box, but a fourth at 450 ms starts a
            // new one, because the window counts from the box's first line.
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
     * Resolution order: a requested mod tab that is shown, then a requested built-in section, then
     * the current mod tab while it is still shown, and last a check that the current section still
     * exists.
     */
    private void pickTab() {
        if (requestedTab != null) {
            com.palmergames.townymap.api.MenuTab mod = com.palmergames.townymap.api.TownyMenu.tab(requestedTab);
            // A requested mod tab is consumed even when it is not shown; the menu then falls
            // through to its usual choice.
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
        // A mod tab that is no longer shown is closed, so its closed callback runs and the
        // built-in sections take over.
        if (modTab != null) {
            if (shown(modTab)) {
                return;
            }
            closeModTab();
        }
        if (state == null) {
            return;
        }
        // A missing or withdrawn section falls back to its own area while that area still has
        // sections, otherwise to the town area; sectionOf prefers the page last used there.
        if (section == null || !available(section)) {
            selectSection(sectionOf(section != null && areas().contains(section.area) ? section.area : Area.TOWN));
        }
    }

    /**
     * Maps a tab name to a section. "trade" and "centralbank" are first aliased to market and
     * procurement. An area id gives that area's last or first section. A section id gives that
     * section when it is offered, else its area's section when the area has any, so "nation.war"
     * without nuclear data lands on the nation's usual page. Unknown names return null.
     */
    private Section resolve(String tab) {
        String id = switch (tab) {
            case "trade" -> "market";
            case "centralbank" -> "procurement";
            default -> tab;
        };
        // Area ids are tried before section ids, so "map" opens the MAP area rather than searching
        // the sections.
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

    /**
     * The areas with at least one section, in declaration order. With a snapshot, the town and map
     * areas are always present, and the nation and economy areas come and go with the data.
     */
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
     * Builds an area's sections from the snapshot in sidebar order, and returns an empty list
     * without state. Membership means state.town is set; economy-only pages also need
     * state.economy(), and the rest depend on which objects the server sent.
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
                // A town member whose nation object says none gets the no-nation page. Without a
                // town the nation area is empty and drops out of the header.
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
                    // The war and nuclear pages appear together, both keyed on the nuclear object;
                    // the space page needs its own object.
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
            // The three trade pages appear as a block when root has trade. Contracts and shop
            // appear only while the central bank reports them on and open; procurement and taxes
            // belong to the bank block.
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

    /**
     * Recomputes the area's list on each call, so the answer reflects the current snapshot.
     */
    private boolean available(Section candidate) {
        return sections(candidate.area).contains(candidate);
    }

    /**
     * Called only once state is set, when the town area always has a section, so an empty area
     * falls back to the town's first page.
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
     * Closing the mod tab first lets a built-in choice replace it. All inputs lose focus, so
     * typing does not go into a field that is no longer drawn.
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
     * Opening the tab already shown does nothing, so opened is not called twice in a row for the
     * same tab.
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
     * modTab is cleared before the callback, so anything the tab does from closed sees no open tab
     * and cannot trigger a second close.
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

    /**
     * A tab whose shown() throws or returns null counts as not shown.
     */
    private boolean shown(com.palmergames.townymap.api.MenuTab tab) {
        return call(tab, "shown", tab::shown, false);
    }

    /**
     * Null sections and sections with a null id are dropped, since the sidebar and select() work
     * by id; a failing sections() gives an empty list.
     */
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
     * Runs one mod tab callback. A null result becomes the fallback. A RuntimeException or
     * LinkageError is logged the first time for that tab class and method, and also yields the
     * fallback; other Errors propagate.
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

    /**
     * For callbacks without a result; the true returned inside is discarded.
     */
    private void run(com.palmergames.townymap.api.MenuTab tab, String method, Runnable call) {
        call(tab, method, () -> {
            call.run();
            return true;
        }, false);
    }

    /**
     * Draws the shown mod tab inside the content rectangle. While a dialog is open the mouse is
     * passed as -1, so the tab shows no hover under it.
     */
    private void drawModTab(int mouseX, int mouseY, float partial) {
        com.palmergames.townymap.api.MenuTab tab = modTab;
        if (failedTabs.contains(tab)) {
            emptyState(Ui.tr("townymenu.tab.failed"), cx, cy, cw, ch);
            return;
        }
        TabView view = new TabView(cx, cy, cw, ch, dialog == null ? mouseX : -1,
                dialog == null ? mouseY : -1, partial, scaleFactor);
        // The matrix push and pop, plus the GL resets after the call, keep whatever state the tab
        // left behind, scissoring included, away from the toasts, dialog and tooltip drawn later.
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
        // A throw during draw marks the tab failed: the failure text replaces it at once, and draw
        // is not called again.
        if (!ok) {
            failedTabs.add(tab);
            emptyState(Ui.tr("townymenu.tab.failed"), cx, cy, cw, ch);
        } else if (view.tooltip != null && !view.tooltip.isEmpty()) {
            hoverLines = view.tooltip;
        }
    }

    /**
     * The MenuView handed to a mod tab: fixed geometry, mouse and timing values for one frame,
     * plus the tooltip the tab asks for.
     */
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
            // The list is copied, so a tab that reuses and changes its own list later does not
            // alter what is shown; null clears the tooltip.
            tooltip = lines == null ? null : new java.util.ArrayList<>(lines);
        }
    }

	/** Places the content area beside the sidebar, if there is one. */
	private void layout() {
		// The area's sections, or a mod tab's, shown to its left when there are enough.
		List<Section> items;
		// Exactly one of items and mods is used: mods while a mod tab is shown, items otherwise.
		List<MenuSection> mods;
		if (modTab != null) {
			items = null;
			mods = modSections;
		} else {
			// Before a snapshot or a section exists, the list is empty and no sidebar is drawn.
			items = state == null || section == null
					? new ArrayList<>() : sections(section.area);
			mods = null;
		}
		int needed = mods != null ? mods.size() : items.size();
		// A sidebar appears only for more than one entry, so the map area, with its single
		// section, uses the full width.
		sideW = needed > 1
				? (mods != null
						? sidebarWidth(mods)
						: sidebarWidth(section.area, items))
				: 0;
		// Example: with a 110-pixel sidebar the content starts 120 pixels in; without one, 12
		// pixels in.
		cx = sideW > 0 ? winX + sideW + 10 : winX + PAD;
		cy = winY + HEADER + 10;
		cw = winX + winW - PAD - cx;
		// The height is the window less header, footer and 20 pixels of margin, so a 344-pixel
		// window gives 278.
		ch = winH - HEADER - FOOTER - 20;
	}

	/** Sized to the longest sidebar label. */
	private int sidebarWidth(Area area, List<Section> items) {
		// Measures every label the sidebar will draw: section labels, group headings counted 12
		// pixels narrower than their width, and side action labels counted 22 narrower.
		int widest = 0;
		for (Section other : items) {
			widest = Math.max(widest, Ui.width(other.label()));
			if (other.group != null) {
				widest = Math.max(widest, Ui.width(Ui.tr("townymenu.side." + other.group)) - 12);
			}
		}
		for (SideAction action : sideActions(area)) widest = Math.max(widest, Ui.width(action.label) - 22);
		// Width is the widest label plus 40 for icon and margins, clamped to 96..124; for a 70-pixel
		// label that is 110.
		return Math.max(96, Math.min(124, widest + 40));
	}

	/**
	 * A mod section's width includes its waiting count, or its count text when nothing waits, plus
	 * an 8-pixel gap, and is clamped to the same 96 to 124 as the built-in sidebar.
	 */
	private static int sidebarWidth(List<MenuSection> items) {
		int widest = 0;
		for (MenuSection other : items) {
			String shown = other.waiting > 0 ? String.valueOf(other.waiting) : other.count;
			widest = Math.max(widest, Ui.width(other.label) + (shown != null && !shown.isEmpty() ? Ui.width(shown) + 8 : 0));
		}
		return Math.max(96, Math.min(124, widest + 40));
	}

	/**
	 * Shortcuts into the snapshot; valid only while state is set, which holds for every draw
	 * method that calls them.
	 */
	private MenuState.Obj trade() { return state.root().obj("trade"); }
	private MenuState.Obj nation() { return state.root().obj("nation"); }

	/** A button at the bottom of the sidebar. */
	private static final class SideAction {
		/**
		 * enabled is fixed when the list is built; drawSidebar additionally disables every action
		 * while another action awaits its result.
		 */
		final String label;
		final boolean enabled;
		final Runnable action;
		SideAction(String label, boolean enabled, Runnable action) {
			this.label = label;
			this.enabled = enabled;
			this.action = action;
		}
	}

	// ==================================================================
	// frame
	// ==================================================================

	@Override
	public void func_73863_a(int ignoreMouseX, int ignoreMouseY, float partialTicks) {
		// Automatic refreshes wait until no state request and no action are outstanding; then
		// either the 15-second interval or the follow-up after a result starts one.
		long now = System.currentTimeMillis();
		if (stateRequestId == -1 && idle() && (now > nextRefreshAt
				|| (secondRefreshAt != 0 && now > secondRefreshAt))) {
			// The follow-up refresh fires once, and it also performs the second map reload for a
			// map-changing action.
			if (secondRefreshAt != 0 && now > secondRefreshAt) {
				secondRefreshAt = 0;
				if (reloadMapOnResult) {
					reloadMapOnResult = false;
					mapView.reload();
				}
			}
			requestState();
		}

		int mouseX, mouseY;
		// The self-test cursor, when set, stands in for the mouse for everything drawn this frame.
		if (selfTestMouse != null) {
			mouseX = selfTestMouse[0];
			mouseY = selfTestMouse[1];
		} else {
			// The mouse position is scaled from the mc dimensions down to this screen's, and the
			// vertical coordinate is flipped because LWJGL's Mouse counts from the bottom edge.
			mouseX = Mouse.getX() * field_146294_l / field_146297_k.field_71443_c;
			mouseY = field_146295_m - Mouse.getY() * field_146295_m / field_146297_k.field_71440_d - 1;
		}

		ScaledResolution res = new ScaledResolution(field_146297_k, field_146297_k.field_71443_c, field_146297_k.field_71440_d);
		// The whole frame is drawn under one scaled matrix, using the ratio of the
		// ScaledResolution values to field_146294_l and field_146295_m; it is popped after the
		// dialog or tooltip.
		GL11.glPushMatrix();
		GL11.glScaled(res.func_78327_c() / field_146294_l, res.func_78324_d() / field_146295_m, 1);

		// Per-frame state starts empty, and the drawing below sets it again: hover text, the wheel
		// target and input visibility. An input that is not drawn this frame therefore ignores
		// keys and clicks.
		hoverLines = null;
		scrollTarget = null;
		for (Input slot : inputs.values()) slot.visible = false;
		ui.begin(mouseX, mouseY);
		// With a dialog open, every control drawn before it is disabled; the ui.setDisabled(false)
		// before drawDialog re-enables only the dialog's own buttons.
		ui.setDisabled(dialog != null);
		Ui.rect(0, 0, field_146294_l, field_146295_m, 0xD2080A0D);

		Ui.shadow(winX, winY, winW, winH);
		Ui.bordered(winX, winY, winW, winH, 0xFF15181D, 0xFF33373D);

		// Pick a tab when one is requested or the current one can no longer be shown.
		if (requestedTab != null || (modTab != null ? !shown(modTab)
				: state != null && (section == null || !available(section)))) pickTab();
		// Re-reading the tab's sections every frame keeps badges and the sidebar current, and
		// layout() then sizes the sidebar from them.
		if (modTab != null) modSections = sectionsOf(modTab);
		layout();

		drawHeader();
		drawFooter();
		if (modTab != null) {
			if (sideW > 0) drawSidebar();
			drawModTab(mouseX, mouseY, partialTicks);
		} else {
			// Until the first snapshot, the content shows a loading message, which becomes the
			// no-answer message once STATE_TIMEOUT has passed since opening.
			if (state == null || section == null) emptyState(now - openedAt > STATE_TIMEOUT
					? Ui.tr("townymenu.noanswer") : Ui.tr("townymenu.loading"),
					cx, cy, cw, ch);
			else {
				if (sideW > 0) drawSidebar();
				// Each section draws into the content rectangle cx, cy, cw, ch. The nation and
				// market pages receive their snapshot object and the content's top and height as
				// arguments.
				switch (section) {
					case START: drawStart(); break;
					case OVERVIEW: drawOverview(); break;
					case RESIDENTS: drawResidents(); break;
					case BANK: drawBank(); break;
					case SETTINGS: drawSettings(); break;
					case NO_NATION: drawNoNation(nation()); break;
					case NATION_OVERVIEW: drawNationOverview(nation(), cy, ch); break;
					case NATION_TOWNS: drawNationTowns(nation(), cy, ch); break;
					case NATION_ROLES: drawNationRoles(nation(), cy, ch); break;
					case NATION_DIPLOMACY: drawNationDiplomacy(nation(), cy, ch); break;
					case NATION_TREASURY: drawNationTreasury(nation(), cy, ch); break;
					case NATION_WAR: drawNationWar(nation(), cy, ch); break;
					case NATION_NUCLEAR: drawNationNuclear(nation(), cy, ch); break;
					case NATION_SPACE: drawNationSpace(nation(), cy, ch); break;
					case NATION_MANAGE: drawNationManage(nation(), cy, ch); break;
					case MARKET: drawTradeMarket(trade(), cy, ch); break;
					case ORDERS: drawTradeOrders(trade(), cy, ch); break;
					case STORAGE: drawTradeStorage(trade(), trade().list("storage"), cy, ch); break;
					case PROCUREMENT: drawProcurement(); break;
					case CONTRACTS: drawContracts(); break;
					case SHOP: drawShop(); break;
					case TAXES: drawTaxes(); break;
					case MAP: drawMap(); break;
				}
			}
		}
		// Toasts are drawn over the content but under a dialog or tooltip.
		drawToasts(now);

		// Only one overlay is drawn: an open dialog hides tooltips, and a hover tooltip wins over
		// the full text of a cut row.
		if (dialog != null) {
			ui.setDisabled(false);
			ui.modal();
			drawDialog();
		} else if (hoverLines != null) {
			Ui.tooltip(hoverLines, mouseX, mouseY,
					winX + 2, winY + 2, winX + winW - 2, winY + winH - 2);
		} else if (ui.cut != null) {
			// The full text of a row that was cut short.
			Ui.tooltip(Ui.lines(ui.cut, 240), mouseX, mouseY,
					winX + 2, winY + 2, winX + winW - 2, winY + winH - 2);
		}

		// Ends the scaled matrix opened at the start of the frame.
		GL11.glPopMatrix();
	}

	// ==================================================================
	// header
	// ==================================================================

	/** Everything the header wants to say about one tab. */
	private static final class HeaderTab {
		/**
		 * One header tab: label is the full text, shortLabel the fallback when space runs out,
		 * badge the count drawn in its corner, and select what a click runs.
		 */
		final String id, label, shortLabel;
		final String[] icon;
		final boolean active;
		final int badge;
		final Runnable select;
		HeaderTab(String id, String label, String shortLabel, String[] icon,
				boolean active, int badge, Runnable select) {
			this.id = id;
			this.label = label;
			this.shortLabel = shortLabel;
			this.icon = icon;
			this.active = active;
			this.badge = badge;
			this.select = select;
		}
	}

	/** The tabs the header lays out, core sections first and mod tabs after. */
	private List<HeaderTab> headerTabs() {
		// Core areas come from the snapshot. When Ui.tr returns the .short key unchanged, the code
		// treats it as untranslated and uses the full label instead.
		List<HeaderTab> tabs = new ArrayList<>();
		if (state != null) for (Area area : areas()) tabs.add(new HeaderTab(area.id,
				Ui.tr("townymenu.area." + area.id),
				Ui.tr("townymenu.area." + area.id + ".short").equals(
						"townymenu.area." + area.id + ".short") ? Ui.tr("townymenu.area." + area.id)
						: Ui.tr("townymenu.area." + area.id + ".short"),
				area.icon, modTab == null && section != null && section.area == area,
				badgeFor(area), () -> selectSection(sectionOf(area))));
		// Mod tabs follow the core tabs in TownyMenu's order, and only while shown. label falls
		// back to the tab id, an empty short label falls back to the label, and each call goes
		// through call(), so one failing method degrades only that tab's entry.
		for (MenuTab tab : TownyMenu.tabs()) {
			if (!shown(tab)) continue;
			String label = call(tab, "label", tab::label, tab.id());
			String shortLabel = call(tab, "shortLabel", tab::shortLabel, "");
			// Waiting sections announced by the tab add up to its badge.
			int badge = 0;
			// The open tab reuses the sections already read this frame; other tabs are asked
			// again. Negative waiting values count as 0 in the badge.
			for (MenuSection s : tab == modTab ? modSections : sectionsOf(tab))
				badge += Math.max(0, s.waiting);
			tabs.add(new HeaderTab(tab.id(),
					label, shortLabel.isEmpty() ? label : shortLabel,
					call(tab, "icon", tab::icon, null), tab == modTab, badge,
					() -> showModTab(tab)));
		}
		return tabs;
	}

	/** The width the tab row needs. */
	private static int tabsWidth(int labelsWidth, int count, int padding, boolean withIcons) {
		// Example: labels totalling 200 pixels, four tabs and padding 16 with icons give 200 + (16
		// + 13) * 4 = 316 pixels.
		return labelsWidth + (padding + (withIcons ? 13 : 0)) * count;
	}

	private void drawHeader() {
		int y = winY + 1;
		final int h = 27;
		Ui.rect(winX + 1, y, winX + winW - 1, y + h, 0xFF101317);
		Ui.rect(winX + 1, winY + HEADER - 1, winX + winW - 1, winY + HEADER, 0xFF2A2D31);

		// Logo mark.
		int x = winX + 10;
		// A small bordered square with a white dot serves as the logo at the left of the header.
		Ui.bordered(x, y + 8, 11, 11, 0xFF101317, 0xFFFF8A1F);
		Ui.rect(x + 4, y + 12, x + 7, y + 15, 0xFFFFFFFF);

		// Everything is laid out first and only then drawn: how many tabs fit
		// depends on the room left after the title and the role chip.
		int closeX = winX + winW - 22;
		// The close button is registered at the right edge before the tabs, and closes the menu
		// the same way the keyboard handler does.
		ui.button(closeX, y + 6, 14, 14, "x", Ui.Style.GHOST, true, () -> field_146297_k.func_147108_a(null));
		List<HeaderTab> allTabs = headerTabs();
		String[] longLabels = new String[allTabs.size()], shortLabels = new String[allTabs.size()];
		int longW = 0, shortW = 0;
		for (int i = 0; i < allTabs.size(); i++) {
			longLabels[i] = allTabs.get(i).label;
			shortLabels[i] = allTabs.get(i).shortLabel;
			longW += Ui.width(longLabels[i]);
			shortW += Ui.width(shortLabels[i]);
		}
		// The title is the town's name, a no-town title for players without a town, or the menu's
		// key name before any state; the role chip is shown only to town members.
		String name = state == null ? Ui.tr("key.townymenu.open")
				: state.town == null ? Ui.tr("townymenu.title.notown")
				: state.town.str("name");
		String role = state == null || state.town == null ? "" : myRole();
		int nameX = x + 17;
		int ex = closeX - 10;
		int nameW = Ui.width(name);
		// The name is budgeted at 80 pixels at most, and at 56 in a later fallback step.
		int shownNameW = Math.min(nameW, 80), padding = 16;
		boolean icons = true, useShort = false;
		int chipW = role.isEmpty() ? 0 : Ui.chipWidth(role) + 6;
		// Narrow the padding, drop the role, shorten the labels, then drop the icons.
		int tabsW = tabsWidth(longW, allTabs.size(), padding, icons);
		// Example: 400 pixels from nameX to ex, an 80-pixel name and a 40-pixel chip leave 262 for
		// tabs. Long labels of 200 over four tabs need 316 at padding 16 and 292 at padding 10, so
		// the role chip is dropped next, leaving 302, and the tabs fit.
		if (nameX + shownNameW + chipW + 18 + tabsW > ex) {
			padding = 10;
			tabsW = tabsWidth(longW, allTabs.size(), padding, icons);
		}
		if (nameX + shownNameW + chipW + 18 + tabsW > ex) { role = ""; chipW = 0; }
		if (nameX + shownNameW + 18 + tabsW > ex) {
			useShort = true;
			tabsW = tabsWidth(shortW, allTabs.size(), padding, icons);
		}
		if (nameX + shownNameW + 18 + tabsW > ex) {
			padding = 8;
			tabsW = tabsWidth(shortW, allTabs.size(), padding, icons);
		}
		if (nameX + shownNameW + 18 + tabsW > ex) shownNameW = Math.min(nameW, 56);
		// The last step gives up icons, restores padding 10 and the 80-pixel name, and keeps the
		// long labels only if they now fit without icons.
		if (nameX + shownNameW + 18 + tabsW > ex) {
			icons = false;
			padding = 10;
			shownNameW = Math.min(nameW, 80);
			useShort = nameX + shownNameW + 18 + tabsWidth(longW, allTabs.size(), padding, false) > ex;
			tabsW = tabsWidth(useShort ? shortW : longW, allTabs.size(), padding, false);
		}
		String[] tabLabels = useShort ? shortLabels : longLabels;
		// The name gets whatever the tabs and chip leave, but never more than its own width.
		name = Ui.ellipsize(name, Math.min(nameW, ex - tabsW - 18 - chipW - nameX));
		Ui.text(name, nameX, y + 10, 0xFFFFFFFF);
		if (!role.isEmpty()) Ui.chip(nameX + Ui.width(name) + 6, y + 8, role, true);

		// Tabs start 12 pixels after the drawn name and chip, behind a one-pixel divider; each tab
		// is its label plus padding plus the icon allowance.
		int tx = nameX + Ui.width(name) + chipW + 12;
		Ui.rect(tx, y + 7, tx + 1, y + h - 7, 0xFF2A2D31);
		tx += 6;
		int iconsW = icons ? 13 : 0;
		for (int i = 0; i < allTabs.size(); i++) {
			HeaderTab tab = allTabs.get(i);
			int w = Ui.width(tabLabels[i]) + padding + iconsW;
			// The active tab is highlighted but neither hovered nor clickable, so clicking it does
			// nothing.
			boolean active = tab.active, hover = !active && ui.hover(tx, y, w, h);
			if (active || hover)
				Ui.rect(tx, y + 5, tx + w, y + h - 5, active ? 0xFFBD5901 : 0xFF272A30);
			if (icons && tab.icon != null)
				Icons.draw(tab.icon, tx + padding / 2, y + 9, active || hover ? 0xFFFFFFFF : 0xFF8B9099);
			Ui.text(tabLabels[i], tx + padding / 2 + iconsW, y + 10, active || hover ? 0xFFFFFFFF : 0xFFB4B9C1);
			// A shortened label shows the full one on hover.
			if (!tabLabels[i].equals(longLabels[i]) && ui.hover(tx, y, w, h))
				hoverLines = Arrays.asList(longLabels[i]);
			if (tab.badge > 0) {
				String count = String.valueOf(tab.badge);
				int bw = Ui.width(count) + 4;
				// The badge sits in the tab's top-right corner and is four pixels wider than its
				// digits.
				Ui.rect(tx + w - bw - 1, y + 4, tx + w - 1, y + 13, 0xFFFF8A1F);
				Ui.text(count, tx + w - bw + 1, y + 5, 0xFF15181D);
			}
			if (!active) ui.area(tx, y, w, h, tab.select);
			// Self-test spots are keyed area.<id>, for core and mod tabs alike.
			if (SELF_TEST) selfTestSpots.put("area." + tab.id, new int[] {tx + w / 2, y + 13});
			tx += w;
		}
	}

	/** The numbers the header shows for an area: what the player has yet to answer. */
	private int badgeFor(Area area) {
		// Sums over the sections the area currently offers, so a page the snapshot hides adds
		// nothing.
		int total = 0;
		for (Section candidate : sections(area)) total += badgeFor(candidate);
		return total;
	}

	/**
	 * Counts what waits on the player: town invites for START, nation invites for NO_NATION,
	 * incoming alliance requests for diplomacy, received peace offers plus tech claims with
	 * research left for war, incoming nuclear treaty offers, and stored trade items. Every other
	 * section counts 0.
	 */
	private int badgeFor(Section candidate) {
		if (state == null) return 0;
		switch (candidate) {
			case START: return state.root().list("invites").size();
			case NO_NATION: return nation().list("invites").size();
			case NATION_DIPLOMACY:
				return nation().strings("allyRequests").size();
			case NATION_WAR: {
				int total = 0;
				for (MenuState.Obj offer : nation().list("wars"))
					if ("received".equals(offer.str("peace"))) total++;
				// Tech claims with research waiting.
				for (MenuState.Obj resource : nation().obj("war").list("tech"))
					if (!resource.list("research").isEmpty()) total++;
				return total;
			}
			case NATION_NUCLEAR:
				return nation().obj("nuclear").list("offersIn").size();
			case STORAGE:
				return trade().list("storage").size();
			default:
				return 0;
		}
	}

	// ==================================================================
	// sidebar
	// ==================================================================

	/** The right-hand text and colour of a list item. */
	private interface ItemRight {
		/**
		 * How itemsCard gets a row's right-hand text and its colour, which may depend on whether
		 * the row is picked.
		 */
		String text(MenuState.Obj item);
		int colour(MenuState.Obj item, boolean active);
	}

	/**
	 * The sidebar spans from under the header to above the footer, with a one-pixel divider at
	 * sideW; a mod tab draws its own section list instead.
	 */
	private void drawSidebar() {
		int top = winY + HEADER;
		int bottom = winY + winH - FOOTER;
		Ui.rect(winX + 1, top, winX + sideW, bottom, 0xFF101317);
		Ui.rect(winX + sideW, top, winX + sideW + 1, bottom, 0xFF2A2D31);

		int x = winX + 5;
		int w = sideW - 10;
		int y = top + 8;
		if (modTab != null) {
			drawModSections(x, y, w, bottom - 8);
			return;
		}
		String group = null;
		// A group heading is drawn whenever the group changes, with a rule before every heading
		// except the first: the economy area shows the players heading and its three pages, a
		// rule, then the bank heading and its pages.
		for (Section candidate : sections(section.area)) {
			if (candidate.group != null && !candidate.group.equals(group)) {
				if (group != null) {
					Ui.rect(x + 4, y + 1, x + w - 4, y + 2, 0xFF2A2D31);
					y += 6;
				}
				// Headings are fitted into the row width, so a long translation is cut rather than
				// overflowing into the content.
				ui.fit(Ui.tr("townymenu.side." + candidate.group), x + 6, y + 2, w - 8, 0xFF8B9099);
				y += 14;
				group = candidate.group;
			}
			sideItem(candidate, x, y, w);
			y += SIDE_ROW;
		}
		// Actions sit at the bottom, as many as fit below the sections.
		int by = bottom - 8;
		List<SideAction> actions = sideActions(section.area);
		// Actions are stacked upward from the bottom edge, the last action lowest, 16 pixels each
		// with 4 between. Stacking stops before reaching 4 pixels below the last section row, so a
		// crowded sidebar drops the first actions.
		for (int i = actions.size() - 1; i >= 0 && by - 16 > y + 4; i--) {
			SideAction action = actions.get(i);
			by -= 16;
			ui.button(x, by, w, 16, action.label, Ui.Style.GHOST, action.enabled && idle(), action.action);
			by -= 4;
		}
		// In the economy area, the trade rules are listed above the actions.
		if (section.area == Area.ECONOMY && state.root().has("trade")) {
			MenuState.Obj trade = trade();
			List<String> rules = new ArrayList<>();
			rules.add(Ui.tr("townymenu.side.commission", trade.str("commission")));
			String salesTax = trade.str("salesTax");
			// Sales tax only when the trade has a town, is not exempt and the tax is set.
			if (trade.has("town") && !trade.bool("exempt") && !salesTax.isEmpty() && !"0".equals(salesTax))
				rules.add(Ui.tr("townymenu.side.salestax", salesTax));
			rules.add(Ui.tr("townymenu.side.days", trade.num("days")));
			// The rules, ten pixels per line, go directly above the actions and are left out as a
			// block when they would reach the section rows.
			int ry = by - rules.size() * 10;
			if (ry - 6 > y + 4) {
				Ui.rect(x + 4, ry - 6, x + w - 4, ry - 5, 0xFF2A2D31);
				for (String rule : rules) {
					ui.fit(rule, x + 6, ry, w - 8, 0xFF8B9099);
					ry += 10;
				}
			}
		}
	}

	private void sideItem(Section candidate, int x, int y, int w) {
		// The badge comes from badgeFor. With no badge, contracts show their open count when it
		// fits beside the label, and orders show open over maximum, such as 3/10.
		int badge = badgeFor(candidate);
		String count = null;
		// A count only when there is no badge.
		if (badge == 0 && candidate == Section.CONTRACTS && openContracts() > 0
				&& Ui.width(candidate.label()) + Ui.width(String.valueOf(openContracts())) + 4 <= w - 25)
			count = String.valueOf(openContracts());
		else if (badge == 0 && candidate == Section.ORDERS && trade().num("open") > 0)
			// Open orders against the limit.
			count = trade().num("open") + "/" + trade().num("maxOrders");
		sideItem(candidate.label(), candidate.icon, candidate == section,
				badge, count, 0xFF8B9099, () -> selectSection(candidate), "side." + candidate.id, x, y, w);
	}

	/** One sidebar row: icon, label, and a badge or count on the right. */
	private void sideItem(String label, String[] icon, boolean active, int badge, String count, int countColor,
			Runnable select, String spot, int x, int y, int w) {
		// A badge claims the right edge before a count does, and the label is fitted into what is
		// left; only an inactive row is clickable, and its self-test spot is its centre.
		final int h = 18;
		boolean hover = !active && ui.hover(x, y, w, h);
		if (active) {
			Ui.rect(x, y, x + w, y + h, 0xFF272A30);
			Ui.rect(x, y, x + 2, y + h, 0xFFFF8A1F);
		} else if (hover) {
			Ui.rect(x, y, x + w, y + h, 0xFF23262B);
		}
		if (icon != null)
			Icons.draw(icon, x + 7, y + 4, active ? 0xFFFF8A1F : hover ? 0xFFB4B9C1 : 0xFF8B9099);
		// end moves leftward as the badge or count claims space, and the label's fit width follows
		// it.
		int end = x + w - 5;
		if (badge > 0) {
			String text = String.valueOf(badge);
			int bw = Ui.width(text) + 4;
			Ui.rect(end - bw, y + 4, end, y + 13, 0xFFFF8A1F);
			Ui.text(text, end - bw + 2, y + 5, 0xFF15181D);
			end -= bw + 4;
		} else if (count != null && !count.isEmpty()) {
			Ui.right(count, end, y + 5, countColor);
			end -= Ui.width(count) + 4;
		}
		ui.fit(label, x + 20, y + 5, end - x - 20, active || hover ? 0xFFFFFFFF : 0xFFB4B9C1);
		if (!active) ui.area(x, y, w, h, select);
		if (SELF_TEST) selfTestSpots.put(spot, new int[] {x + w / 2, y + 9});
	}

	/** A mod tab's section list, scrolled when it does not fit. */
	private void drawModSections(int x, int top, int w, int bottom) {
		// The tab reports its current section through section(), which is compared by id to mark
		// the active row.
		MenuTab tab = modTab;
		String current = call(tab, "section", tab::section, "");
		// Example: 230 pixels of height give (230 + 2) / 20 = 11 rows; with 15 sections, the first
		// visible row is clamped to 0..4 and stored back.
		int visible = Math.max(1, (bottom - top + 2) / SIDE_ROW);
		int total = modSections.size(), maxFrom = Math.max(0, total - visible);
		String key = "side:" + tab.id();
		int from = Math.max(0, Math.min(scrolls.getOrDefault(key, 0), maxFrom));
		scrolls.put(key, from);
		// The wheel scrolls this list only while it overflows and the mouse is over the sidebar;
		// otherwise the wheel goes to the tab.
		if (maxFrom > 0 && ui.hover(winX + 1, winY + HEADER, sideW - 1,
				winH - HEADER - FOOTER))
			scrollTarget = rows -> scrolls.put(key, Math.max(0,
					Math.min(scrolls.getOrDefault(key, 0) + rows, maxFrom)));
		int y = top;
		for (int i = from; i < total && i < from + visible; i++) {
			MenuSection item = modSections.get(i);
			String id = item.id;
			// A section without a label shows its id, and a done section colours its count green;
			// a click asks the tab to select that id.
			sideItem(item.label == null ? id : item.label, item.icon, id.equals(current),
					Math.max(0, item.waiting), item.count,
					item.done ? 0xFF4ED36A : 0xFF8B9099,
					() -> run(tab, "select", () -> tab.select(id)),
					"side." + tab.id() + "." + id, x, y, w);
			y += SIDE_ROW;
		}
		// The scrollbar sits just right of the rows and is as tall as the visible rows.
		if (maxFrom > 0) Ui.scrollbar(x + w + 1, top, visible * SIDE_ROW - 2, from, visible,
				total);
	}

    /** Side actions for an area. */
    private List<SideAction> sideActions(Area area) {
        // No town means no actions. The town area gets spawn, enabled only when a spawn is set,
        // and leave when allowed; the nation area gets the nation's spawn and leave on the same
        // terms while the town has a nation.
        List<SideAction> out = new ArrayList<SideAction>();
        if (state == null || state.town == null) {
            return out;
        }
        if (area == Area.TOWN) {
            final MenuState.Obj town = state.town;
            out.add(new SideAction(Ui.tr("townymenu.side.spawn"), town.has("spawn"), new Runnable() {
                public void run() {
                    sendAction(false, "town.spawn");
                    // Spawning closes the menu right after the action is sent.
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
        // A contract counts as open when its problem is "none" and no winner is set; drawContracts
        // uses the same test to pick its default.
        int open = 0;
        for (MenuState.Obj con : state.root().obj("centralBank").obj("contracts").list("list")) {
            if ("none".equals(con.str("problem")) && !con.has("winner")) {
                open++;
            }
        }
        return open;
    }

    private void drawFooter() {
        // The footer is a one-pixel rule over a dark strip, with the footer text on the left and
        // the close hint on the right.
        int y = winY + winH - FOOTER;
        Ui.rect(winX + 1, y, winX + winW - 1, y + 1, 0xFF2A2D31);
        Ui.rect(winX + 1, y + 1, winX + winW - 1, winY + winH - 1, 0xFF101317);
        String left = Ui.tr("townymenu.footer");
        Ui.text(left, winX + 10, y + 6, 0xFF8B9099);
        String right = Ui.tr("townymenu.hint.close");
        Ui.right(right, winX + winW - 10, y + 6, 0xFF8B9099);

        // Balance in the centre, fitted into the room left between the footer text and the close hint.
        if (state != null && state.economy() && state.root().has("balance")) {
            String bal = Ui.tr("townymenu.footer.balance", state.root().str("balance"));
            // room is what the two texts and 40 pixels of margin leave, so the balance is fitted
            // into the middle rather than drawn over them.
            int room = winW - 40 - Ui.width(left) - Ui.width(right);
            ui.fitCentered(bal, winX + winW / 2, y + 6, room, 0xFFB4B9C1);
        }
    }

    /**
     * Overview: stat cards, town info, quick actions, status chips and the public board.
     */
    private void drawOverview() {
        // Reads the town object only; this page exists only for members, since sections() adds it
        // only when state.town is set.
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
        // The residents card's subtitle counts those online, with a green dot when any is online
        // and a grey one otherwise.
        for (MenuState.Obj resident : residents) {
            if (resident.bool("online")) {
                online++;
            }
        }
        statCard(cx, y, cardW, cardH, Ui.tr("townymenu.overview.residents"), String.valueOf(residents.size()),
            Ui.tr("townymenu.overview.online", online), online > 0 ? 0xFF4ED36A : 0xFF5B6068, Icons.PERSON);

        // Claims: read against the town's allowance.
        long claims = town.num("claims");
        long maxClaims = town.num("maxClaims");
        // A negative maximum gives no "/ max" suffix, and below the card shows the unlimited text
        // instead of a bar.
        String claimsSub = maxClaims >= 0 ? " \u00a78/ " + maxClaims : "";
        statCard(cx + cardW + gap, y, cardW, cardH, Ui.tr("townymenu.overview.claims"), claims + claimsSub, "", 0,
            Icons.GRID);
        if (maxClaims >= 0) {
            // Bar showing how much of the claim allowance is used.
            int bx = cx + cardW + gap + 8;
            int bw = cardW - 16;
            int by = y + cardH - 10;
            Ui.rect(bx, by, bx + bw, by + 3, 0xFF2F3237);
            // The bar is capped at full: 30 of 60 claims on a 128-pixel bar fills 64, and 70 of 60
            // fills all 128.
            int fill = (int) (bw * Math.min(1.0, (double) claims / maxClaims));
            Ui.rect(bx, by, bx + fill, by + 3, 0xFFFF8A1F);
        } else {
            ui.fit(Ui.tr("townymenu.overview.unlimited"), cx + cardW + gap + 8, y + cardH - 12, cardW - 16, 0xFFB4B9C1);
        }

        // Bank and upkeep on an economy server, outposts and the new day otherwise.
        if (state.economy()) {
            statCard(cx + (cardW + gap) * 2, y, cardW, cardH, Ui.tr("townymenu.overview.bank"), town.str("bank"),
                town.bool("bankrupt") ? Ui.tr("townymenu.overview.bankrupt") : "",
                town.bool("bankrupt") ? 0xFFFF4E4E : 0, Icons.COIN);
            String when = newDayIn(town);
            statCard(cx + (cardW + gap) * 3, y, cardW, cardH, Ui.tr("townymenu.overview.upkeep"), town.str("upkeep"),
                Ui.tr("townymenu.overview.newday", when) + "\n" + Ui.tr("townymenu.overview.newday.short", when)
                    + "\n" + when, 0, Icons.CLOCK);
        } else {
            // Without an economy, the last two cards show outposts and the new-day countdown
            // instead of bank and upkeep.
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
        // Example: with 180 pixels below the cards and seven visible rows, 15-pixel rows leave 180
        // - 129 - 8 = 43 for the quick actions, under 64, so the row height drops to 14, 13 and
        // stops at 12.
        while (lineH > 12 && restH - (22 + visible * lineH + 2) - gap < QUICK_ACTIONS_HEIGHT) {
            lineH--;
        }
        // The info card never exceeds the room; rows that would start past kvBottom, 12 pixels
        // above its end, are skipped by the loop below.
        int infoH = Math.min(restH, 22 + visible * lineH + 2);
        Ui.card(cx, y, colW, infoH, Ui.tr("townymenu.overview.info"));
        int ky = y + 22;
        int kw = colW - 16;
        int kvBottom = y + infoH - 12;
        for (String[] kv : rows) {
            if (kv[1] == null) {
                continue;
            }
            if (ky > kvBottom) {
                break;
            }
            ky = keyValue(cx + 8, ky, kw, kv[0], kv[1], lineH);
        }
        // The quick actions card gets whatever is left under the info card, and draws nothing when
        // that is under 44 pixels.
        quickActions(cx, y + infoH + gap, colW, restH - infoH - gap, can);

        // Status chips from the town toggles, then the board.
        int rx = cx + colW + gap;
        MenuState.Obj toggles = town.obj("toggles");
        String[] flags = { "pvp", "explosion", "fire", "mobs", "open", "public" };
        String[] labels = new String[flags.length];
        boolean[] states = new boolean[flags.length];
        for (int i = 0; i < flags.length; i++) {
            states[i] = toggles.bool(flags[i]);
            // Each chip reads its label followed by on or off, and its state picks the chip's
            // look.
            labels[i] = Ui.tr("townymenu.toggle." + flags[i]) + " " + Ui.tr(states[i] ? "townymenu.on" : "townymenu.off");
        }
        int statusH = statusCard(rx, y, colW, Ui.tr("townymenu.overview.status"), labels, states);

        // The board card takes the rest of the right column and shows as many ten-pixel lines as
        // fit.
        int boardY = y + statusH + gap;
        int boardRoom = rowBottom - boardY;
        Ui.card(rx, boardY, colW, boardRoom, Ui.tr("townymenu.overview.board"));
        String board = town.str("board");
        Ui.wrapped(board.isEmpty() ? Ui.tr("townymenu.overview.noboard") : board, rx + 8, boardY + 21, colW - 16,
            (boardRoom - 26) / 10, board.isEmpty() ? 0xFF8B9099 : 0xFFB4B9C1);
    }

    /** Status chips card: returns card height; chips wrap to further lines when the width does not fit. */
    private int statusCard(int x, int y, int w, String title, String[] labels, boolean[] states) {
        // Two passes over the same wrapping rule: the first counts rows to size the card, the
        // second draws. A chip wraps only when it would cross the edge and is not already first on
        // its line, so one over-wide chip still gets a line of its own.
        int rows = 1;
        int px = x + 8;
        for (String label : labels) {
            int chipW = Ui.statusChipWidth(label);
            if (px + chipW > x + w - 8 && px > x + 8) {
                rows++;
                px = x + 8;
            }
            px += chipW + 4;
        }
        // Example: on a 280-pixel card with 60-pixel chips, four fit on the first line and the
        // fifth wraps, giving 22 + 2 * 16 + 2 = 56 pixels.
        int h = 22 + rows * 16 + 2;
        Ui.card(x, y, w, h, title);
        px = x + 8;
        int chipY = y + 21;
        for (int i = 0; i < labels.length; i++) {
            int chipW = Ui.statusChipWidth(labels[i]);
            if (px + chipW > x + w - 8 && px > x + 8) {
                px = x + 8;
                chipY += 16;
            }
            Ui.statusChip(px, chipY, Ui.ellipsize(labels[i], w - 33), states[i]);
            px += chipW + 4;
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
        // The fourth button goes to the bank on economy servers and to the nation area otherwise;
        // sectionOf chooses the nation page when it is clicked.
        boolean money = state.economy();
        String[] label = {
            Ui.tr("townymenu.quick.invite"), Ui.tr("townymenu.quick.claim"),
            Ui.tr("townymenu.quick.board"), Ui.tr(money ? "townymenu.quick.bank" : "townymenu.quick.nation") };
        String[][] icons = { Icons.PERSON, Icons.GRID, Icons.NOTE, money ? Icons.COIN : Icons.FLAG };
        boolean[] enabled = { can.bool("invite"), can.bool("claim"), can.bool("board"), true };
        // Invite and board set focusInput, which the residents invite field or the settings board
        // field picks up the next time it is drawn; claim switches the map into select mode.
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
                    selectSection(money ? Section.BANK : sectionOf(Area.NATION));
                }
            },
        };
        int gap = 6;
        // Two columns with a 6-pixel gap inside 8-pixel margins, 20 pixels per row. The first
        // button that would end within 6 pixels of the card bottom ends the loop, so later buttons
        // are not drawn either.
        int bw = (w - 8 - gap * 1 - 8) / 2;
        for (int i = 0; i < label.length; i++) {
            int bx = x + 8 + (i % 2) * (bw + gap);
            int by = y + 22 + (i / 2) * 20;
            if (by + 16 > y + h - 6) {
                break;
            }
            ui.button(bx, by, bw, 16, label[i], icons[i], Ui.Style.GHOST, enabled[i] && idle(), action[i]);
        }
    }

    /**
     * A stat card: label and faded icon on top, the value in the middle, and an optional subtitle,
     * preceded by a coloured dot when dot is non-zero.
     */
    private void statCard(int x, int y, int w, int h, String label, String value, String sub, int dot,
        String[] icon) {
        Ui.card(x, y, w, h);
        Icons.draw(icon, x + w - 8 - 9, y + 6, 0x73FF8A1F);
        ui.fit(label, x + 8, y + 7, w - 20 - 9, 0xFF8B9099);
        // The value is drawn at double size when twice its width fits inside the 8-pixel margins:
        // a 28-pixel figure on a 144-pixel card needs 56 of 128.
        if (Ui.width(value) * 2 <= w - 8 * 2) {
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
            String shown = Ui.first(x + w - 8 - tx, alts);
            ui.fit(shown, tx, ty, x + w - 8 - tx, 0xFFB4B9C1);
            // Only a subtitle that had to fall back to a shorter form offers its full first form
            // on hover, through ui.cut.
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
        // Members get a 150-pixel panel to the right of the map; everyone else sees only the map
        // and its hint line.
        boolean own = state.town != null;
        int panelW = own ? 150 : 0;
        int right = cx + cw - (own ? panelW + 8 : 0);
        int bottom = cy + ch - 12;

        Ui.outline(cx - 1, cy - 1, right - cx + 2, bottom - cy + 2, 0xFF33373D);
        // The map's bounds are set every frame, so it follows resizes and scale changes.
        mapView.setBounds(cx, cy, right, bottom, scaleFactor);
        // Selecting needs a town.
        mapView.selecting = own && mapView.selecting;
        mapView.ownTown = own ? state.town.str("name") : null;

        // A dialog hides the mouse from the map. The hover text comes back as newline-separated
        // lines for the tooltip.
        String hover = mapView.draw(dialog == null ? ui.mouseX : -1, ui.mouseY);
        if (hover != null) {
            hoverLines = Arrays.asList(hover.split("\n"));
        }

        // Selected wild chunks that are not attached to the town.
        Set<Long> wild = mapView.attachedWild();
        int detached = 0;
        // A selected chunk is detached when no town owns it and it is not among the wild chunks
        // attached to the town. A claim leaves such chunks out, and their presence switches the
        // hint to a red warning.
        for (Long key : mapView.selection) {
            if (mapView.townAt(key) == null && !wild.contains(key)) {
                detached++;
            }
        }

        if (detached > 0) {
            ui.fit(Ui.tr("townymenu.map.hint.detached"), cx, bottom + 4, right - cx, 0xFFFF8A8A);
        } else {
            ui.fit(Ui.tr(mapView.selecting ? "townymenu.map.hint.select" : "townymenu.map.hint"), cx, bottom + 4,
                right - cx, 0xFF8B9099);
        }

        if (!own) {
            return; // the side panel is only for town members
        }

        MenuState.Obj can = state.town.obj("can");
        String myTown = state.town.str("name");

        int px = right + 8;
        int py = cy;
        // Select mode is offered only when the town may claim, unclaim, sell or buy plots; going
        // back to view mode empties the selection.
        ui.segmented(px, py, panelW, 18, new String[] { Ui.tr("townymenu.map.view"), Ui.tr("townymenu.map.select") },
            mapView.selecting ? 1 : 0,
            new boolean[] { true,
                can.bool("claim") || can.bool("unclaim") || can.bool("plotSell") || can.bool("plotBuy") },
            index -> {
                mapView.selecting = index == 1;
                if (!mapView.selecting) {
                    mapView.selection.clear();
                }
            });
        py += 26;

        // claimable counts the attached wild chunks a claim would send; mine counts the selected
        // chunks already owned by this town.
        int claimable = wild.size();
        int mine = 0;
        for (Long key : mapView.selection) {
            if (myTown.equals(mapView.townAt(key))) {
                mine++;
            }
        }

        // Stats card: chunk count drawn large, separated from its label.
        int statsRows = detached > 0 ? 4 : 3;
        // The card holds the large count, three or four key-value rows and three buttons: 40 + 3 *
        // 15 + 60 + 4 = 149 pixels when no chunk is detached.
        int cardH = 40 + statsRows * 15 + 60 + 4;
        Ui.card(px, py, panelW, cardH, Ui.tr("townymenu.map.selected"));
        String count = String.valueOf(mapView.selection.size());
        GL11.glPushMatrix();
        GL11.glTranslatef(px + 8, py + 20, 0);
        GL11.glScalef(2f, 2f, 1f);
        Ui.text(count, 0, 0, -1);
        GL11.glPopMatrix();
        // The label starts after the double-size count, which takes twice its normal width.
        Ui.text(Ui.tr("townymenu.map.chunks"), px + 8 + 6 + Ui.width(count) * 2, py + 28, 0xFFB4B9C1);

        int ky = py + 22 + 16 + 2;
        long used = state.town.num("claims");
        long cap = state.town.num("maxClaims");
        ky = keyValue(px + 8, ky, panelW - 16, Ui.tr("townymenu.map.wild"), String.valueOf(claimable));
        if (detached > 0) {
            ui.fit(Ui.tr("townymenu.map.detached"), px + 8, ky, panelW - 40, 0xFFFF8A8A);
            Ui.right(String.valueOf(detached), px + panelW - 8, ky, 0xFFFF8A8A);
            ky += 15;
        }
        ky = keyValue(px + 8, ky, panelW - 16, Ui.tr("townymenu.map.own"), String.valueOf(mine));
        ky = keyValue(px + 8, ky, panelW - 16, Ui.tr("townymenu.map.after"),
            used + claimable + (cap >= 0 ? " / " + cap : ""));
        py += cardH + 8;

        // Claim and unclaim send only a preview; the server's answer reaches onConfirm, whose
        // dialog sends the real action. Both chunk lists are built each frame and captured by
        // their buttons.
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
        // Clear empties the selection locally and sends nothing, so it is not gated by idle().
        ui.button(px + 8, btnY + 40, panelW - 16, 16, Ui.tr("townymenu.map.clear"), Ui.Style.GHOST,
            !mapView.selection.isEmpty(), mapView.selection::clear);

        // -- legend, or the plots card below it -------------------------
        int restH = cy + ch - py;
        if (restH < 40) {
            return;
        }

        if (mine > 0 && (can.bool("plotSell") || can.bool("plotBuy")) && restH >= 84) {
            plotsCard(can, myTown, px, py, panelW, restH);
            return;
        }

        Ui.card(px, py, panelW, restH, Ui.tr("townymenu.map.legend"));
        int legendY = py + 21;
        Ui.bordered(px + 8, legendY, 9, 9, MapView.SELECTION_FILL, MapView.HOVER_OUTLINE);
        ui.fit(Ui.tr("townymenu.map.legend.selection"), px + 22, legendY + 1, panelW - 30, 0xFFB4B9C1);
        legendY += 13;
        Ui.bordered(px + 8, legendY, 9, 9, 0xFF1E2126, MapView.PLAYER_OUTLINE);
        ui.fit(Ui.tr("townymenu.map.legend.you"), px + 22, legendY + 1, panelW - 30, 0xFFB4B9C1);
        legendY += 14;
        Ui.wrapped(Ui.tr("townymenu.map.legend.colours"), px + 8, legendY, panelW - 16, (py + restH - legendY - 4) / 10, 0xFF8B9099);
    }

    /** The selection as "x,z" chunk strings. */
    private String[] selectedChunks() {
        return chunks(mapView.selection);
    }

    /**
     * Your plots in the selection: sell price field, "put up for sale", "take off the market" and buy.
     */
    private void plotsCard(MenuState.Obj can, String myTown, int px, int py, int panelW, int restH) {
        // Your own plots in the selection, and which of them are actually up for sale, by x,z.
        List<String> mineChunks = new ArrayList<String>();
        // Own plots in the selection are written as "x,z", the same form built from the plot list
        // below, so the two can be matched as strings.
        for (Long key : mapView.selection) {
            if (myTown.equals(mapView.townAt(key))) {
                mineChunks.add(MapView.keyX(key) + "," + MapView.keyZ(key));
            }
        }
        List<String> onSale = new ArrayList<String>();
        long cents = 0;
        String price = "";
        // Selected plots already for sale add their cents to the buy total, and the last one's
        // formatted price becomes the template that moneyLike shapes that total after.
        for (MenuState.Obj plot : state.town.list("plotsForSale")) {
            String xz = plot.num("x") + "," + plot.num("z");
            if (mineChunks.contains(xz)) {
                onSale.add(xz);
                cents += plot.num("cents");
                price = plot.str("price");
            }
        }

        String title = Ui.tr("townymenu.map.plots");
        Ui.card(px, py, panelW, restH, title);
        // The for-sale count chip only when it fits beside the title.
        if (!onSale.isEmpty()) {
            String forSale = Ui.tr("townymenu.map.plots.forsale", onSale.size());
            int chipW = Ui.chipWidth(forSale);
            // The for-sale chip is drawn only when title, chip and 22 pixels fit in the panel.
            if (Ui.width(title) + chipW + 22 <= panelW) {
                Ui.chip(px + panelW - 5 - chipW, py + 3, forSale, true);
            }
        }

        boolean money = state.economy();
        int ry = py + 20;
        String[] forSaleCmd = mineChunks.toArray(new String[0]);
        // Both arrays are fixed now and captured by the buttons, so a click sends what was on
        // screen.
        final String[] unsellCmd = onSale.toArray(new String[0]);

        boolean sell = can.bool("plotSell");
        if (sell) {
            // The price field only exists on an economy server.
            String priceLabel = Ui.tr("townymenu.map.plots.price");
            int lw = Ui.width(priceLabel) + 6;
            if (money) {
                Ui.text(priceLabel, px + 8, ry + 4, 0xFF8B9099);
            }
            int fx = px + 8 + lw;
            // Without an economy there is no price field, and the price sent is 0.
            Input priceInput = money ? input("map.plots.price", fx, ry, panelW - 16 - lw, 16, "0", 9) : null;
            if (priceInput != null) {
                priceInput.draw(idle(), null);
            }
            // Typed price with a comma read as decimal point; an empty field is sent as 0.
            final String salePriceValue = priceInput == null ? "0" : priceInput.field.func_146179_b().trim().replace(',', '.');
            // Empty, or up to nine digits with up to two decimals: "12,5" becomes "12.5" and
            // passes, while "1.234" and "5." do not.
            boolean priceOk = salePriceValue.isEmpty() || salePriceValue.matches("\\d{1,9}(\\.\\d{1,2})?");
            if (money) {
                ry += 20;
            }

            int bw = (panelW - 8 * 2 - 4) / 2;
            ui.button(px + 8, ry, bw, 16, Ui.tr("townymenu.map.plots.sell"), Ui.Style.PRIMARY,
                priceOk && idle(), new Runnable() {
                    public void run() {
                        // The action's arguments are the price followed by every selected own
                        // plot.
                        String[] args = new String[forSaleCmd.length + 1];
                        args[0] = salePriceValue.isEmpty() ? "0" : salePriceValue;
                        System.arraycopy(forSaleCmd, 0, args, 1, forSaleCmd.length);
                        sendAction(true, "plot.forsale", args);
                    }
                });
            // Taking plots off the market sends only the selected plots that are actually for
            // sale, and is disabled when there are none.
            ui.button(px + panelW - 8 - bw, ry, bw, 16, Ui.tr("townymenu.map.plots.unsell"), Ui.Style.GHOST,
                unsellCmd.length > 0 && idle(), new Runnable() {
                    public void run() {
                        sendAction(true, "plot.notforsale", unsellCmd);
                    }
                });
            ry += 20;
        }

        if (can.bool("plotBuy") && ry + 16 <= py + restH - 4) {
            // The buy button covers the selected plots for sale. Its label names a total only with
            // an economy and a non-zero sum, and the button is drawn only when it fits above the
            // card's bottom.
            int n = unsellCmd.length;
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
        if ((py + restH - 4 - ry) / 10 > 0) {
            Ui.wrapped(Ui.tr("townymenu.map.plots.hint"), px + 8, ry + 1, panelW - 16, (py + restH - 4 - ry) / 10, 0xFF8B9099);
        }
    }

    /**
     * Turns packed chunk keys into "x,z" strings using MapView's key decoding; the order follows
     * the set's iteration.
     */
    private static String[] chunks(Set<Long> selection) {
        List<String> out = new ArrayList<String>();
        for (Long key : selection) {
            out.add(MapView.keyX(key) + "," + MapView.keyZ(key));
        }
        return out.toArray(new String[0]);
    }

    /**
     * Invite row on top, filter chips below it, the resident list on the left, and the picked
     * resident's ranks and kick button on the right.
     */
    private void drawResidents() {
        MenuState.Obj town = state.town;
        MenuState.Obj can = town.obj("can");
        List<MenuState.Obj> all = town.list("residents");

        int detailW = 176;
        int listW = cw - detailW - 8;

        int y = cy;
        inviteRow("invite", Ui.tr("townymenu.residents.invite"),
                Ui.tr("townymenu.residents.invite.placeholder"),
                Ui.tr("townymenu.residents.invite.button"),
                cx, y, cw, can.bool("invite"), "town.invite");
        y += 24;

        List<MenuState.Obj> online = new ArrayList<>();
        List<MenuState.Obj> ranked = new ArrayList<>();
        // One pass fills the online and ranked lists that back the filter chips and their counts.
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
            // Switching filters resets the list to its top row.
            if (!on) ui.area(fx, y, w, 13, () -> {
                residentFilter = filter;
                scrolls.put("residents", 0);
            });
            fx += w + 4;
        }
        // Right aligned on the filter row, drawn only when it fits after the filters.
        String lastSeen = Ui.tr("townymenu.residents.lastseen");
        if (fx + 8 + Ui.width(lastSeen) < cx + listW - 8) {
            Ui.right(lastSeen, cx + listW - 8, y + 3, 0xFF8B9099);
        }
        y += 19;

        List<MenuState.Obj> shown = residentFilter == 1 ? online : residentFilter == 2 ? ranked : all;
        int listH = cy + ch - y;
        Ui.card(cx, y, listW, listH);
        int rowH = 18;
        // 18-pixel rows fill the card less 4 pixels, with at least one row; scroll() clamps the
        // start to what this filter shows.
        int rows = Math.max(1, (listH - 4) / rowH);
        int first = scroll("residents", shown.size(), rows, cx, y, listW, listH);

        // The picked resident is looked up in the full list, so switching filters keeps the detail
        // panel.
        MenuState.Obj selected = null;
        for (MenuState.Obj resident : all) {
            if (resident.str("name").equals(selectedResident)) selected = resident;
        }

        // An empty filtered list shows a message, and the loop below then draws nothing.
        if (shown.isEmpty()) {
            emptyState(Ui.tr("townymenu.residents.none"), cx, y, listW, listH);
        }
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
            // Online residents read "in game"; others show how long ago they were seen, next to a
            // grey dot instead of a green one.
            String seen = isOnline
                    ? Ui.tr("townymenu.residents.ingame")
                    : ago(resident.num("lastOnline"));
            int seenX = rx + rw - 6 - Ui.width(seen);
            Ui.rect(seenX - 8, ry + 7, seenX - 4, ry + 11, isOnline ? 0xFF4ED36A : 0xFF5B6068);
            Ui.text(seen, seenX, ry + 5, 0xFF8B9099);

            // Role chips start 128 pixels into the row and must end 14 pixels before the last-seen
            // text.
            int chipX = rx + 128;
            if (resident.bool("mayor")) {
                chipX += chipIfFits(chipX, ry + 3, Ui.tr("townymenu.role.mayor"), true, seenX - 14) + 3;
            }
            // A resident with many ranks would run these chips straight across the panel and
            // over the status dot, so extra ranks collapse to a count that explains itself on
            // hover rather than being painted on top of each other.
            List<String> rankNames = new ArrayList<>();
            for (String rank : resident.strings("ranks")) rankNames.add(rankName(rank));
            roleChips(chipX, ry + 3, rankNames, seenX - 14);

            // Every row, the picked one included, is clickable and selects by name.
            ui.area(rx, ry, rw, rowH, () -> selectedResident = name);
        }

        int px = cx + listW + 8;
        // The detail card starts 24 pixels down, level with the filter row rather than the invite
        // row.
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
        // Every rank the town defines is listed, with a checkbox ticked for those the resident
        // holds; the list stops where the kick button's space begins.
        for (String rank : town.strings("ranks")) {
            if (ry + 12 > ranksEnd) break;
            boolean has = ranks.contains(rank);
            // The mayor's ranks cannot be changed; a town may also limit which ranks are
            // assignable, served as its own list.
            boolean canRank = !mayor && (town.has("assignable")
                    ? town.strings("assignable").contains(rank) : can.bool("rank"));
            ui.fit(rankName(rank), px + 8, ry + 2, 140, canRank ? 0xFFFFFFFF : 0xFFB4B9C1);
            rankTip("townymenu.rank." + rank.toLowerCase(Locale.ROOT), px + 8, ry, 146);
            // Ticking sends add and unticking sends remove, decided from the state shown when the
            // checkbox was drawn.
            ui.check(px + detailW - 20, ry, 11, has, canRank && idle(),
                    () -> sendAction(false, "town.rank", has ? "remove" : "add", name, rank));
            ry += 15;
        }
        // For the mayor, an explanatory note fills what remains above the kick button.
        if (mayor && ry + 10 <= ranksEnd) {
            Ui.wrapped(Ui.tr("townymenu.residents.mayornote"), px + 8, ry + 2, detailW - 16,
                    (ranksEnd - ry) / 10, 0xFF8B9099);
        }

        // Residents cannot kick themselves: the name is compared, ignoring case, with the name
        // from field_71439_g, as myRole also does.
        boolean self = name.equalsIgnoreCase(field_146297_k.field_71439_g.func_70005_c_());
        // Kicking always asks first; confirming clears the selection before sending, since the
        // resident will drop out of the list.
        ui.button(px + 8, py + ph - 24, detailW - 16, 16,
                Ui.tr("townymenu.residents.kick"), Ui.Style.DANGER,
                can.bool("kick") && !mayor && !self && idle(),
                () -> dialog = new Dialog(Ui.tr("townymenu.residents.kick"),
                        Ui.tr("townymenu.residents.kick.question", name),
                        Ui.tr("townymenu.residents.kick"), Ui.Style.DANGER,
                        () -> {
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
        // The button is at least 80 pixels wide, and the field takes what the label and button
        // leave, less a 6-pixel gap.
        int buttonW = Math.max(80, Ui.buttonWidth(buttonLabel));
        Input input = input(key, x + labelW, y, w - labelW - buttonW - 6, 16, placeholder, 32);
        // The value is read when drawn and captured by send, so Enter and the button send the same
        // trimmed text. An empty field sends nothing, and a send empties the field.
        String value = input.field.func_146179_b().trim();
        Runnable send = () -> {
            if (!value.isEmpty()) {
                sendAction(false, action, value);
                input.field.func_146180_a("");
            }
        };
        input.draw(allowed, send);
        ui.button(x + w - buttonW, y, buttonW, 16, buttonLabel, Ui.Style.PRIMARY,
                allowed && !value.isEmpty() && idle(), send);
    }

    /** A relation chip, drawn as a danger chip for enemies and wars and accented for allies. */
    private static int relationChip(int x, int y, String relation) {
        // Enemy and war relations get the danger chip, allies the accent chip, anything else a
        // plain one; the chip's width is returned for the caller's layout.
        String label = Ui.tr("townymenu.nation.relation." + relation);
        if ("enemy".equals(relation) || "war".equals(relation)) return Ui.dangerChip(x, y, label);
        return Ui.chip(x, y, label, "ally".equals(relation));
    }

    /** A chip that only paints when it fits before the limit; returns its width, or 0 when skipped. */
    private static int chipIfFits(int x, int y, String label, boolean accent, int limit) {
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
            // Example: with three ranks, the first is drawn only if it fits together with room for
            // a "+2" chip after it; if it does not, all three collapse into "+3", which is itself
            // drawn only when it fits.
            int room = after > 0 ? Ui.chipWidth("+" + after) + 3 : 0;
            if (x + Ui.chipWidth(labels.get(i)) + room > limit) {
                List<String> hidden = labels.subList(i, labels.size());
                String more = "+" + hidden.size();
                if (x + Ui.chipWidth(more) <= limit) {
                    int w = Ui.chip(x, y, more, false);
                    if (ui.hover(x, y, w, 12)) hoverLines = new ArrayList<>(hidden);
                }
                return;
            }
            x += Ui.chip(x, y, labels.get(i), false) + 3;
        }
    }

    /**
     * The town bank passes the town's balance and rights, its taxes, plot tax, upkeep and new-day
     * countdown as costs, a forecast and an energy card when the server sends them, and its
     * ledger.
     */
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
        // The left column is 204 pixels: the 118-pixel treasury card, then the forecast or costs
        // card in what remains below it.
        int leftW = 204;
        treasuryCard(key, cx, y, leftW, balance, debt, canDeposit, canWithdraw, withdrawNote,
                depositAction, withdrawAction);

        int costsY = y + 118 + 8;
        int costsH = y + h - costsY;
        if (costsH < 36) {
            // No room for the projection - the card is dropped rather than drawn across the
            // ledger beside it.
        } else if (forecast != null) {
            forecastCard(key, forecast, extra, cx, costsY, leftW, costsH);
        } else {
            Ui.card(cx, costsY, leftW, costsH, Ui.tr("townymenu.bank.costs"));
            int ky = costsY + 22;
            // Cost rows stop when the next one would pass the card's bottom.
            for (String[] row : costs) {
                if (ky + 12 > costsY + costsH) break;
                ky = keyValue(cx + 8, ky, leftW - 16, row[0], row[1]);
            }
        }

        int hx = cx + leftW + 8;
        int hw = cw - leftW - 8;

        // The energy card claims a strip at the top of the column beside the balance, so the
        // ledger only gives up the height it actually uses.
        if (energy != null) {
            int energyH = 62;
            // The energy card checks the town's energy right whichever bank this is; the nation
            // bank passes no energy object, so it never draws one.
            energyCard(energy, state.town.obj("can").bool("energy"), hx, y, hw, energyH);
            y += energyH + 8;
            h -= energyH + 8;
        }
        Ui.card(hx, y, hw, h, Ui.tr("townymenu.bank.history"));

        if (history.isEmpty()) {
            emptyState(Ui.tr("townymenu.bank.nohistory"), hx, y + 14, hw, h - 14);
            return;
        }
        int rowH = 16;
        // Ledger rows are 16 pixels under a 20-pixel title band: a 278-pixel card lists (278 - 26)
        // / 16 = 15 entries.
        int rows = (h - 26) / rowH;
        int first = scroll("history." + key, history.size(), rows, hx, y, hw, h);
        for (int i = 0; i < rows && first + i < history.size(); i++) {
            MenuState.Obj entry = history.get(first + i);
            int ry = y + 20 + i * rowH;
            if (i > 0) Ui.rect(hx + 6, ry, hx + hw - 8, ry + 1, 0xFF24272C);
            boolean income = entry.bool("in");
            // The amount is right-aligned to end 80 pixels in, green for income and red for
            // outgoings; the reason starts 8 pixels later and ends before the time.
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
        // The balance is drawn at double size when that fits, in red while in debt.
        if (Ui.width(balance) * 2 <= w - 16) {
            GL11.glPushMatrix();
            GL11.glTranslatef(x + 8, y + 20, 0.0f);
            GL11.glScalef(2.0f, 2.0f, 1.0f);
            Ui.text(balance, 0, 0, debt ? 0xFFFF8A8A : 0xFFFFFFFF);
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
        // The key prefix keeps the town's and the nation's amount fields apart, so text typed in
        // one does not appear in the other.
        Input amount = input(key + ".amount", x + 8 + labelW, y + 54, w - 16 - labelW, 16, "0", 9);
        String value = amount.field.func_146179_b().trim();
        // Whole amounts only: "007" passes, while "0", "1.5" and an empty field do not. The field
        // holds at most nine characters.
        boolean valid = value.matches("\\d{1,9}") && !value.matches("0+");
        // The field is enabled when either direction is allowed; each button then checks its own
        // right.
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
        // Seven town toggles, each sending town.toggle with its name and the opposite of its
        // current state.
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
        // A 4 by 4 grid: four permission types as columns after a 76-pixel label column, and four
        // groups as 15-pixel rows.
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
                // Each checkbox sends town.perm with its group, its type, and the opposite of its
                // current state.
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
        // Example: with sales tax on an economy server there are four field rows, needing 21 + 80
        // + 47 = 148 pixels; a shorter card pulls each row up by 3 pixels.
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
        // The place rows sit 46 pixels above the card's end, unless the fields already run past
        // that point.
        row = Math.max(row + 1, fy + fh - 46);
        Ui.rect(rx + 8, row, rx + rw - 8, row + 1, 0xFF24272C);

        row = placeRow(rx, row + 4, rw, "townymenu.settings.spawn", "townymenu.settings.setspawn",
                Ui.Style.PRIMARY, can.bool("setSpawn"), "town.set.spawn");
        placeRow(rx, row, rw, "townymenu.settings.home", "townymenu.settings.homeblock", Ui.Style.GHOST,
                can.bool("homeblock"), "town.set.homeblock");
    }

    /**
     * One row: a 64-pixel label, the long or short hint (whichever fits), and a button at least 60
     * pixels wide; hovering the row shows the .tip text. Returns the next row's y.
     */
    private int placeRow(int rx, int y, int rw, String key, String buttonKey, Ui.Style style,
                          boolean allowed, String action) {
        int labelW = 64;
        ui.fit(Ui.tr(key), rx + 8, y + 4, labelW - 6, 0xFF8B9099);
        String button = Ui.tr(buttonKey);
        int buttonW = Math.max(60, Ui.buttonWidth(button));
        int hintW = rw - 16 - labelW - buttonW - 6;
        ui.fit(Ui.first(hintW, Ui.tr(key + ".hint"), Ui.tr(key + ".hint.short")),
                rx + 8 + labelW, y + 4, hintW, 0xFFB4B9C1);
        ui.button(rx + rw - 8 - buttonW, y, buttonW, 16, button, style,
                allowed && idle(), () -> sendAction(false, action));
        if (ui.hover(rx + 8, y, rw - 16, 16)) hoverLines = Ui.lines(Ui.tr(key + ".tip"), 240);
        if (SELF_TEST) selfTestSpots.put(key, new int[] {rx + 16, y + 8});
        return y + 20;
    }

    /** A column of boolean toggles as label plus sentence plus switch, one per row. */
    private void togglesCard(int x, int y, int w, int h, String title, MenuState.Obj values,
                             String[] names, String keyPrefix, boolean allowed, String action) {
        Ui.card(x, y, w, h, title);
        // Text gets the card width less the switch and 24 pixels of margins.
        int textW = w - 24 - Ui.TOGGLE_WIDTH;
        int ry = y + 20;
        for (String name : names) {
            // Rows are 22 pixels high; a row that would not fit ends the list.
            if (ry + 22 > y + h) break;
            boolean on = values.bool(name);
            String hintKey = keyPrefix + name + ".hint";
            String hint = Ui.tr(hintKey);
            // A hint counts as present only when its translation differs from its key.
            boolean hasHint = !hint.equals(hintKey);
            boolean enabled = allowed && idle();
            // The flip sends the opposite of the state shown when drawn, and both the row area and
            // the switch use it.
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
                String shown = shortHint.equals(hintKey + ".short") ? hint
                        : Ui.first(textW, hint, shortHint);
                ui.fit(shown, x + 8, ry + 11, textW, 0xFF8B9099);
                if (!shown.equals(hint) && ui.hover(x + 8, ry + 10, textW, 10)) ui.cut = hint;
                if (SELF_TEST) selfTestSpots.put(hintKey, new int[] {x + 20, ry + 15});
            }
            ui.toggle(x + w - 8 - Ui.TOGGLE_WIDTH, ry + 4, on, enabled, rowHover, flip);
            ry += 22;
            // The divider is drawn only when another row fits below it.
            if (ry + 22 <= y + h) Ui.rect(x + 6, ry - 1, x + w - 6, ry, 0xFF24272C);
        }
    }

    // The sales tax field, with the rate's ceiling or when it may next change.
    private int salesTaxRow(int rx, int y, int rw, MenuState.Obj town, MenuState.Obj can) {
        String label = Ui.tr("townymenu.settings.salestax");
        int labelW = Math.min(Ui.width(label) + 8, 110);
        ui.fit(label, rx + 8, y + 4, labelW - 6, 0xFF8B9099);

        // While the next permitted change lies in the future, the field is disabled and the hint
        // says how long remains.
        long next = town.num("salesTaxNext");
        boolean waiting = next > System.currentTimeMillis();
        boolean allowed = can.bool("salesTax") && !waiting;

        String save = Ui.tr("townymenu.settings.save");
        int saveW = Math.max(60, Ui.buttonWidth(save));
        final int fieldW = 44;
        Input salesTax = input("town.salestax", rx + 8 + labelW, y, fieldW, 16, "0", 5);
        // syncWith keeps the server's rate in the field unless the player is editing it or has
        // unsaved changes.
        salesTax.syncWith(town.str("salesTax"));
        String value = salesTax.field.func_146179_b().trim().replace(',', '.');
        // Save needs permission, a changed field, no pending action, and one or two digits with up
        // to two decimals. "7" and "12.5" pass; "100", "5." and "" do not. Enter shares the checks.
        boolean ready = allowed && salesTax.changed() && value.matches("\\d{1,2}(\\.\\d{1,2})?") && idle();
        // applyTax checks ready again, so Enter obeys the same rule as the Save button.
        Runnable applyTax = () -> {
            if (ready) sendAction(false, "town.set.salestax", value);
        };
        salesTax.draw(allowed, applyTax);
        Ui.text("%", rx + 12 + labelW + fieldW, y + 4, 0xFF8B9099);

        // Hours are rounded up and are at least 1: a change allowed in 90 minutes shows 2, and one
        // in 10 minutes shows 1.
        long hours = Math.max(1, (next - System.currentTimeMillis()
                + 3_600_000L - 1) / 3_600_000L);
        String hint = waiting ? Ui.tr("townymenu.settings.salestax.next", hours)
                : Ui.tr("townymenu.settings.salestax.hint", town.str("salesTaxMax"));
        int hintX = rx + 24 + labelW + fieldW;
        ui.fit(hint, hintX, y + 4, rx + rw - 14 - saveW - hintX, 0xFF8B9099);

        ui.button(rx + rw - 8 - saveW, y, saveW, 16, save, Ui.Style.GHOST, ready, applyTax);

        // The tooltip depends on salesTaxProcurement, the same flag salesTaxCard shows as
        // market-only or both.
        if (ui.hover(rx + 8, y, rw - 24 - saveW, 16)) {
            hoverLines = Ui.lines(Ui.tr(town.bool("salesTaxProcurement")
                            ? "townymenu.settings.salestax.tip" : "townymenu.settings.salestax.tip.market",
                    town.str("salesTaxMax")), 240);
        }
        if (SELF_TEST)
            selfTestSpots.put("town.salestax", new int[] {rx + 16, y + 8});
        return y + 20;
    }

    // One editable text setting; only boards may be saved empty.
    private int settingField(int rx, int y, int rw, String name, String label, String current,
            boolean allowed, String key, int max) {
        // Labels are 64 pixels and the Save button is at least 60 wide; the field's maximum length
        // comes from max.
        int labelW = 64;
        ui.fit(label, rx + 8, y + 4, labelW - 6, 0xFF8B9099);

        String save = Ui.tr("townymenu.settings.save");
        int saveW = Math.max(60, Ui.buttonWidth(save));
        Input setting = input(name, rx + 8 + labelW, y, rw - 16 - labelW - saveW - 6, 16, "", max);
        // The field takes the server value unless edited, and Save lights up only for a changed
        // value.
        setting.syncWith(current);
        // Only keys ending in "board" accept an empty value; the other settings need text.
        boolean needsValue = !key.endsWith("board");
        // Read at draw time and shared by Enter and Save, so Enter sends only what Save would.
        String value = setting.field.func_146179_b().trim();
        boolean ready = allowed && setting.changed() && idle() && (!needsValue || !value.isEmpty());
        Runnable commit = () -> {
            if (ready) sendAction(false, key, value);
        };
        setting.draw(allowed, commit);
        ui.button(rx + rw - 8 - saveW, y, saveW, 16, save, Ui.Style.GHOST, ready, commit);
        return y + 20;
    }

    /**
     * The nation's treasury reuses bankView. Its costs grow with what the nation has: taxes and
     * upkeep, program upkeep when a nuclear or space level is set, war costs while attacking, any
     * debt, and the time to the new day.
     */
    private void drawNationTreasury(MenuState.Obj nation, int y, int h) {
        MenuState.Obj can = nation.obj("can");
        List<String[]> costs = new ArrayList<>(Arrays.asList(
                new String[]{Ui.tr("townymenu.nation.taxes"), nation.str("taxes")},
                new String[]{Ui.tr("townymenu.nation.upkeep"), nation.str("upkeep")}));
        MenuState.Obj nuclear = nation.obj("nuclear");
        if (nation.has("nuclear") && !"none".equals(nuclear.str("level")))
            costs.add(new String[]{Ui.tr("townymenu.nation.cost.program"), nuclear.str("upkeep")});
        MenuState.Obj space = nation.obj("space");
        if (nation.has("space") && !"none".equals(space.str("level")))
            costs.add(new String[]{Ui.tr("townymenu.nation.cost.space"), space.str("upkeep")});
        if (nation.obj("war").num("attacking") > 0)
            costs.add(new String[]{Ui.tr("townymenu.nation.cost.wars"), nation.obj("war").str("dailyTotal")});
        if (nation.has("debt"))
            costs.add(new String[]{Ui.tr("townymenu.nation.debt"), debtText(nation.obj("debt"))});
        // The new-day countdown comes from the player's own town.
        costs.add(new String[]{Ui.tr("townymenu.bank.newday"), newDayIn(state.town)});

        // The extra rows are appended under a forecast, so debt and the new day still show when a
        // forecast replaces the costs card.
        List<String[]> extra = new ArrayList<>();
        if (nation.has("debt")) extra.add(new String[]{Ui.tr("townymenu.nation.debt"), debtText(nation.obj("debt"))});
        extra.add(new String[]{Ui.tr("townymenu.bank.newday"), newDayIn(state.town)});

        // The balance turns red whenever the nation has a debt object.
        bankView("nation", y, h, nation.str("bank"), nation.has("debt"),
                can.bool("deposit"), can.bool("withdraw"), Ui.tr("townymenu.nation.withdrawnote"),
                "nation.deposit", "nation.withdraw",
                costs.toArray(new String[0][]),
                nation.has("forecast") ? nation.obj("forecast") : null,
                extra.toArray(new String[0][]), null,
                nation.list("history"));
    }

    /**
     * The projected day's money: income, upkeep and optional charges, the net, how long the
     * balance lasts when losing, any hours figure, then the caller's extra rows.
     */
    private void forecastCard(String scope, MenuState.Obj forecast,
            String[][] extraRows, int bx, int by, int bw, int bh) {
        String title = Ui.tr("townymenu.forecast");
        Ui.card(bx, by, bw, bh, title);

        boolean loses = forecast.bool("loses");
        // Net gets a real minus sign or a plus, according to the loses flag.
        String net = (loses ? "\u2212" : "+") + forecast.str("net");
        String chip = Ui.tr("townymenu.forecast.chip", net);
        if (Ui.width(title) + Ui.chipWidth(chip) + 22 <= bw) {
            if (loses) Ui.dangerChip(bx + bw - 5 - Ui.chipWidth(chip), by + 3, chip);
            else Ui.chip(bx + bw - 5 - Ui.chipWidth(chip), by + 3, chip, true);
        }

        List<Object[]> rows = new ArrayList<>();
        // Income counts only when it has a non-zero digit, so a figure such as "0.00" with any
        // symbols stays grey.
        boolean hasIncome = !forecast.str("income").replaceAll("[^1-9]", "").isEmpty();
        rows.add(new Object[]{Ui.tr("townymenu.forecast.income." + scope),
                "+" + forecast.str("income"), hasIncome ? 0xFF4ED36A : 0xFFB4B9C1});
        // Rows carry {label, value, colour}; -1 as an int colour equals 0xFFFFFFFF, plain white.
        rows.add(new Object[]{Ui.tr("townymenu.forecast.upkeep"), "\u2212" + forecast.str("upkeep"), -1});
        for (String opt : new String[]{"nationTax", "wars", "balanceTax"})
            if (forecast.has(opt))
                rows.add(new Object[]{Ui.tr("townymenu.forecast." + opt.toLowerCase(Locale.ROOT)),
                        "\u2212" + forecast.str(opt), -1});
        rows.add(new Object[]{Ui.tr("townymenu.forecast.net"), net,
                loses ? 0xFFFF8A8A : 0xFF4ED36A});
        if (loses) {
            long daysLeft = forecast.num("daysLeft");
            // A zero or negative number of days left has its own wording instead of a count.
            rows.add(new Object[]{Ui.tr("townymenu.forecast.lasts"),
                    daysLeft <= 0 ? Ui.tr("townymenu.forecast.lasts.none")
                            : Ui.tr("townymenu.forecast.lasts.days", daysLeft), 0xFFFF8A8A});
        }
        if (!forecast.str("hours").isEmpty())
            rows.add(new Object[]{Ui.tr("townymenu.forecast.hours"),
                    Ui.tr("townymenu.forecast.hours.value", forecast.str("hours")), 0xFFB4B9C1});
        for (String[] extra : extraRows) rows.add(new Object[]{extra[0], extra[1], -1});

        // Rows are 15 pixels when all fit, otherwise 13: eight rows on a 120-pixel card would need
        // 142 and get 13.
        int rowStep = bh - 22 - rows.size() * 15 >= 0 ? 15 : 13;
        int at = by + 22;
        for (int i = 0; i < rows.size(); i++) {
            Object[] row = rows.get(i);
            if (at + 12 > by + bh) break;
            // Hovering the income row explains it with the taxes and plot taxes, the latter 0 when
            // not reported.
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
        // The price sits beside the title when both fit with 24 pixels to spare.
        String price = Ui.tr("townymenu.energy.price", energy.str("price"));
        if (Ui.width(title) + Ui.width(price) + 24 <= bw)
            Ui.right(price, bx + bw - 8, Ui.titleY(by), 0xFF8B9099);

        // A battery object means connected. Disconnecting keeps the menu open; connecting closes
        // it right after sending.
        boolean connected = energy.has("battery");
        String label = Ui.tr(connected ? "townymenu.energy.disconnect" : "townymenu.energy.connect");
        int buttonW = Math.max(76, Ui.buttonWidth(label));
        ui.button(bx + bw - 8 - buttonW, by + 20, buttonW, 16, label,
                connected ? Ui.Style.GHOST : Ui.Style.PRIMARY, allowed && idle(), () -> {
                    if (connected) sendAction(false, "town.energy.disconnect");
                    else {
                        sendAction(false, "town.energy.connect");
                        field_146297_k.func_147108_a(null);
                    }
                });

        String stored = energy.str("stored");
        // A stored figure starting with "-" shows the unknown-amount text; a trailing ".0" is
        // dropped, so "250.0" reads 250.
        String battery = !connected ? Ui.tr("townymenu.energy.none")
                : stored.startsWith("-") ? Ui.tr("townymenu.energy.battery.unknown", energy.str("battery"))
                : Ui.tr("townymenu.energy.battery", energy.str("battery"),
                    stored.endsWith(".0") ? stored.substring(0, stored.length() - 2) : stored);
        ui.fit(battery, bx + 8, by + 24, bw - 24 - buttonW, connected ? -1 : 0xFF8B9099);
        if (ui.hover(bx + 8, by + 18, bw - 16, bh - 20))
            hoverLines = Ui.lines(Ui.tr("townymenu.energy.tip"), 240);

        // The percent is clamped to 0..100 before it fills the bar.
        long percent = Math.max(0, Math.min(100, energy.num("percent")));
        Ui.rect(bx + 8, by + 41, bx + bw - 8, by + 44, 0xFF2F3237);
        if (percent > 0)
            Ui.rect(bx + 8, by + 41, bx + 8 + (int) ((bw - 16) * percent / 100),
                    by + 44, 0xFFFF8A1F);
        ui.fit(Ui.tr("townymenu.energy.today", energy.str("sold"), energy.str("limit")),
                bx + 8, by + 48, bw - 16, 0xFFB4B9C1);
    }

    /**
     * Four stat tiles, then info on the left, and status plus board on the right. Without an
     * economy, the bank and taxes tiles become counts of allies and enemies.
     */
    private void drawNationOverview(MenuState.Obj nation, int y, int h) {
        int gap = 8, tileW = (cw - gap * 3) / 4, tileH = 48;
        List<MenuState.Obj> towns = nation.list("towns");
        statCard(cx, y, tileW, tileH, Ui.tr("townymenu.nation.towns"), String.valueOf(towns.size()),
                Ui.tr("townymenu.nation.capital.short", nation.str("capital")), 0, Icons.TOWER);
        statCard(cx + tileW + gap, y, tileW, tileH, Ui.tr("townymenu.nation.residents"),
                String.valueOf(nation.num("residents")), "", 0, Icons.PERSON);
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
        int ky = y + 22, rowStep = 15, infoLimit = y + h - 12;
        List<String[]> rows = new ArrayList<>(Arrays.asList(
                new String[]{Ui.tr("townymenu.nation.king"), nation.str("king")},
                new String[]{Ui.tr("townymenu.nation.capital"), nation.str("capital")},
                new String[]{Ui.tr("townymenu.nation.founded"), date(nation.num("founded"))},
                new String[]{Ui.tr("townymenu.nation.allies"), String.valueOf(nation.strings("allies").size())},
                new String[]{Ui.tr("townymenu.nation.enemies"), String.valueOf(nation.strings("enemies").size())},
                new String[]{Ui.tr("townymenu.nation.spawnset"), Ui.tr(nation.bool("hasSpawn") ? "townymenu.yes" : "townymenu.no")}));
        // Program, space and war rows appear only when the nuclear object is present; the space
        // row also needs its own object.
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
        // The debt row carries a third element, which the loop below turns into red text.
        if (nation.has("debt"))
            rows.add(new String[]{Ui.tr("townymenu.nation.debt"), debtText(nation.obj("debt")), "debt"});
        if (nation.has("neutralFrom"))
            rows.add(new String[]{Ui.tr("townymenu.neutralfrom"),
                    Ui.tr("townymenu.neutralfrom.value", nation.str("neutralFrom"))});
        // Rows are drawn until the next would start past infoLimit, 12 pixels above the card's
        // end.
        for (String[] row : rows) {
            if (ky <= infoLimit)
                ky = keyValue(cx + 8, ky, half - 16, row[0], row[1], rowStep,
                        row.length > 2 ? 0xFFFF8A8A : -1);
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
        int statusH = statusCard(rx, y, half, Ui.tr("townymenu.overview.status"), toggleLabels, toggleOn);

        int boardY = y + statusH + gap, boardH = y + h - boardY;
        Ui.card(rx, boardY, half, boardH, Ui.tr("townymenu.nation.board"));
        String board = nation.str("board");
        Ui.wrapped(board.isEmpty() ? Ui.tr("townymenu.nation.noboard") : board,
                rx + 8, boardY + 21, half - 16, (boardH - 26) / 10,
                board.isEmpty() ? 0xFF8B9099 : 0xFFB4B9C1);
    }

    private void drawNationTowns(MenuState.Obj nation, int y, int h) {
        // Only a nation that may invite sees the invite row, which shifts the list down 24 pixels.
        MenuState.Obj can = nation.obj("can");
        if (can.bool("invite")) {
            inviteRow("nation.invite", Ui.tr("townymenu.nation.invite"),
                    Ui.tr("townymenu.nation.invite.placeholder"),
                    Ui.tr("townymenu.nation.invite.button"),
                    cx, y, cw, true, "nation.invite");
            y += 24;
            h -= 24;
        }

        List<String> pending = nation.strings("sentInvites");
        // Pending invites take a 14-pixel footer line under the list.
        int footer = pending.isEmpty() ? 0 : 14;
        Ui.card(cx, y, cw, h, Ui.tr("townymenu.nation.towns.title", nation.list("towns").size()));

        final int rowStep = 22;
        List<MenuState.Obj> towns = nation.list("towns");
        // 22-pixel rows below the 22-pixel title, at least one.
        int rows = Math.max(1, (h - 22 - footer) / rowStep);
        int first = scroll("nation.towns", towns.size(), rows, cx, y, cw, h);

        String home = state.town.str("name");
        for (int i = 0; i < rows && first + i < towns.size(); i++) {
            MenuState.Obj town = towns.get(first + i);
            String townName = town.str("name");
            int ry = y + 18 + i * rowStep;
            if (i > 0) Ui.rect(cx + 6, ry, cx + cw - 10, ry + 1, 0xFF24272C);
            Ui.rect(cx + 8, ry + 7, cx + 15, ry + 14, colourFor(townName));
            boolean capital = town.bool("capital");
            boolean yours = townName.equals(home);
            String label = Ui.tr("townymenu.nation.kick");
            int reserved = Ui.buttonWidth(label);
            // Text stops before the kick button when kicking is allowed; the town name itself is
            // cut at 150 pixels first.
            int limit = cx + cw - 16 - (can.bool("kick") ? reserved + 6 : 0);
            int nx = cx + 22;
            String shown = Ui.ellipsize(townName, 150);
            Ui.text(shown, nx, ry + 3, -1);
            nx += Ui.width(shown) + 6;
            if (capital) nx += chipIfFits(nx, ry + 1, Ui.tr("townymenu.nation.capital"), true, limit) + 4;
            if (yours) chipIfFits(nx, ry + 1, Ui.tr("townymenu.nation.yourtown"), false, limit);
            ui.fit(Ui.tr("townymenu.nation.town.line", town.str("mayor"), town.num("residents")),
                    cx + 22, ry + 13, limit - (cx + 22), 0xFF8B9099);
            // The capital cannot be kicked; kicking any other town asks first.
            if (can.bool("kick"))
                ui.button(cx + cw - 12 - reserved, ry + 3, reserved, 15, label, Ui.Style.DANGER,
                        !capital && idle(), () -> dialog = new Dialog(label,
                                Ui.tr("townymenu.nation.kick.question", townName), label, Ui.Style.DANGER,
                                () -> sendAction(false, "nation.kick", townName), null));
        }

        if (!pending.isEmpty())
            ui.fit(Ui.tr("townymenu.nation.invited", String.join(", ", pending)),
                    cx + 8, y + h - 13, cw - 16, 0xFF8B9099);
    }

    // ── Diplomacy ───────────────────────────────────────────────────────────

    private void drawNationDiplomacy(MenuState.Obj n, int y, int h) {
        // Relations on the left; every other nation on the right, with buttons to change the
        // relation.
        MenuState.Obj can = n.obj("can");
        int leftW = 236, rightW = cw - leftW - 8, rightX = cx + leftW + 8;

        // Left — the relations we have, with the nations we are at war with.
        List<String> wars = new ArrayList<>();
        for (MenuState.Obj war : n.list("wars")) wars.add(war.str("enemy"));

        // The order is requests first, then allies, then enemies.
        List<String[]> relations = new ArrayList<>();   // [relation, name]
        for (String name : n.strings("allyRequests")) relations.add(new String[]{"request", name});
        for (String name : n.strings("allies")) relations.add(new String[]{"ally", name});
        for (String name : n.strings("enemies")) relations.add(new String[]{"enemy", name});

        Ui.card(cx, y, leftW, h, Ui.tr("townymenu.nation.relations"));
        if (relations.isEmpty()) {
            emptyState(Ui.tr("townymenu.nation.norelations"), cx, y + 14, leftW, h - 14);
        }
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
                // This button only switches to the war section and sends nothing, so it is always
                // enabled.
                ui.button(cx + leftW - 12 - right, ry + 3, right, 15, war, Ui.Style.GHOST,
                        true, () -> selectSection(Section.NATION_WAR));
            } else if ("request".equals(relation)) {
                String accept = Ui.tr("townymenu.nation.accept"), deny = Ui.tr("townymenu.nation.deny");
                // Accept and deny sit side by side at the right edge, accept on the left, and both
                // need the allyAccept right.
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
                // Removing sends nation.ally or nation.enemy with remove and the name, according
                // to the relation.
                ui.button(cx + leftW - 12 - right, ry + 3, right, 15, remove, Ui.Style.GHOST,
                        (ally ? can.bool("allyRemove") : can.bool("enemy")) && idle(),
                        () -> sendAction(false, ally ? "nation.ally" : "nation.enemy", "remove", name));
            }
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
            // An active war overrides whatever relation the other nation has.
            String shown = other.bool("war") ? "war" : relation;
            int ry = y + 18 + i * row;
            if (i > 0) Ui.rect(rightX + 6, ry, rightX + rightW - 10, ry + 1, 0xFF24272C);
            Ui.rect(rightX + 8, ry + 7, rightX + 15, ry + 14, colourFor(name));

            // Right-to-left, so the buttons stand up against the card edge.
            int nextRight = rightX + rightW - 12;
            // Buttons are laid out from the right edge: enemy, unless already an enemy; then ally,
            // for nations with no relation or enemies not at war.
            if (!"enemy".equals(relation)) {
                nextRight -= Ui.buttonWidth(enemy);
                ui.button(nextRight, ry + 3, Ui.buttonWidth(enemy), 15, enemy, Ui.Style.DANGER,
                        can.bool("enemy") && idle(), () -> sendAction(false, "nation.enemy", "add", name));
                nextRight -= 4;
            }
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
            // The name keeps at least 20 pixels and leaves 60 pixels for chips before the buttons.
            String truncated = Ui.ellipsize(name, Math.max(20, nextRight - labelX - 60));
            Ui.text(truncated, labelX, ry + 3, -1);
            labelX += Ui.width(truncated) + 6;
            // The relation chip is shown only when it fits before the buttons.
            if (!shown.isEmpty()
                    && labelX + Ui.chipWidth(Ui.tr("townymenu.nation.relation." + shown)) <= nextRight - 4) {
                labelX += relationChip(labelX, ry + 1, shown) + 4;
            }
            // Shield is shown instead of truce when both are present.
            String guard = other.has("shield") ? "shield" : other.has("truce") ? "truce" : "";
            if (!guard.isEmpty()) {
                // A shield or truce chip with a tooltip explaining it.
                int guardW = chipIfFits(labelX, ry + 1, Ui.tr("townymenu.nation.other." + guard),
                        false, nextRight - 4);
                if (guardW > 0 && ui.hover(labelX, ry + 1, guardW, 12)) {
                    hoverLines = Arrays.asList(
                            Ui.tr("townymenu.nation.other." + guard + ".tip", other.str(guard)));
                }
                if (SELF_TEST && guardW > 0) selfTestSpots.put("nation.other." + guard, new int[]{labelX + guardW / 2, ry + 7});
            }
            // The nuclear program level is added when the nation has one.
            String line = Ui.tr("townymenu.nation.other.line", other.num("towns"), other.num("residents"));
            // An empty or "none" program adds nothing to the line.
            String program = other.str("nuclear");
            if (!program.isEmpty() && !"none".equals(program))
                line += " \u00b7 " + Ui.tr("townymenu.nation.other.program", Ui.tr("townymenu.war.level." + program));
            ui.fit(line, rightX + 22, ry + 13, nextRight - rightX - 26, 0xFF8B9099);
        }
    }

    /**
     * Nation toggles on the left; the right holds the board and taxes fields, the spawn row and
     * the rights text.
     */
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
        int lineCount = 1 + (economy ? 1 : 0);
        // The card height: 22 for the title, 20 per field, 5 for the rule and 24 for the spawn
        // row, giving 91 pixels with an economy and 71 without.
        int setupH = 22 + 20 * lineCount + 5 + 20 + 4;
        Ui.card(rightX, y, rightW, setupH, Ui.tr("townymenu.settings.look"));

        int fy = y + 21;
        fy = settingField(rightX, fy, rightW, "nation.board", Ui.tr("townymenu.settings.board"), n.str("board"), can.bool("board"), "nation.set.board", 256);
        if (economy) fy = settingField(rightX, fy, rightW, "nation.taxes", Ui.tr("townymenu.nation.taxes.field"), stripMoney(n.str("taxes")), can.bool("taxes"), "nation.set.taxes", 12);
        // The nation spawn point.
        Ui.rect(rightX + 8, fy + 1, rightX + rightW - 8, fy + 2, 0xFF24272C);
        placeRow(rightX, fy + 5, rightW, "townymenu.nation.spawnplace", "townymenu.nation.setspawn", Ui.Style.PRIMARY, can.bool("setSpawn"), "nation.set.spawn");

        // Text describing the nation's rights, when there is room for it.
        int ey = y + setupH + 8, eh = y + h - ey;
        if (eh >= 40) {
            Ui.card(rightX, ey, rightW, eh, Ui.tr("townymenu.nation.rights"));
            // Ten-pixel lines fill the card below its 21-pixel title band.
            int visible = (eh - 26) / 10;
            Ui.wrapped(Ui.tr("townymenu.nation.rights.text"), rightX + 8, ey + 21, rightW - 16, visible, 0xFFB4B9C1);
        }
    }

    // ── Nation ──────────────────────────────────────────────────────────────────

    private void drawNoNation(MenuState.Obj r) {
        // r is the nation object. Mayors get a found-a-nation card and other players an
        // explanation; invites follow below, and open nations fill the right column.
        MenuState.Obj can = r.obj("can");
        boolean mayor = r.bool("mayor");
        int leftW = 210;
        int y = cy;

        if (mayor) {
            int h = state.economy() ? 110 : 90;
            Ui.card(cx, y, leftW, h, Ui.tr("townymenu.nation.found"));
            Ui.wrapped(Ui.tr("townymenu.nation.found.text"), cx + 8, y + 22, leftW - 16, 2, 0xFFB4B9C1);
            Input name = input("nation.new", cx + 8, y + 44, leftW - 16, 16, Ui.tr("townymenu.nation.found.placeholder"), 32);
            String entered = name.field.func_146179_b().trim();
            // The name is read when drawn; an empty name sends nothing, for Enter and for the
            // button.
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
            // Invites take 40 pixels each, and the list stops when the next would not fit; there
            // is no scrolling.
            if (iy + 38 > y + lh) break;
            String nation = invite.str("nation");
            ui.fit(nation, cx + 8, iy, leftW - 16, -1);
            ui.fit(Ui.tr("townymenu.nation.towns.count", invite.num("towns")), cx + 8, iy + 10, leftW - 16, 0xFF8B9099);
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
        // Open nations scroll, 24 pixels per row.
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
        // The left column is at most 248 pixels: the 120-pixel sell card, then the procurement
        // card in the rest; prices fill the right.
        int stockW = Math.min(248, (cw - 8) / 2);
        sellCard(bank, cx, cy, stockW, 120);
        procurementCard(bank, cx, cy + 120 + 8, stockW, ch - 120 - 8);
        pricesCard(bank, cx + stockW + 8, cy, cw - stockW - 8, ch);
    }

    private void procurementCard(MenuState.Obj bank, int x, int y, int w, int h) {
        // Under 40 pixels the card is not drawn at all.
        if (h < 40) return;
        Ui.card(x, y, w, h, Ui.tr("townymenu.cb.how"));
        // The procurement bonus, highlighted when there is one.
        String bonus = bank.str("bonus"); boolean positive = !bonus.isEmpty() && !"0".equals(bonus);
        int ky = keyValue(x + 8, y + 22, w - 16, Ui.tr("townymenu.cb.how.bonus"),
                positive ? "+" + bonus + "%" : Ui.tr("townymenu.cb.how.bonus.none"), 15, positive ? 0xFF4ED36A : 0xFFB4B9C1);
        // The sales tax on selling to the bank, when one is set.
        MenuState.Obj tax = bank.obj("tax");
        if (tax.has("salesTax")) ky = keyValue(x + 8, ky, w - 16,
                Ui.tr("townymenu.cb.how.salestax"),
                Ui.tr("townymenu.cb.tax.salestax.value", tax.str("salesTax"), tax.str("salesTaxTown")));
        MenuState.Obj shop = bank.obj("shop");
        // The explanation changes when the shop is open, naming its multiplier.
        String text = shop.bool("open") ? Ui.tr("townymenu.cb.how.text.shop", shop.str("multiplier")) : Ui.tr("townymenu.cb.how.text");
        int lines = (y + h - 4 - ky) / 10;
        if (lines > 0) Ui.wrapped(text, x + 8, ky + 2, w - 16, lines, 0xFF8B9099);
    }

    private void drawTaxes() {
        MenuState.Obj bank = state.root().obj("centralBank");
        int leftW = Math.min(260, (cw - 8) / 2);
        taxCard(bank.obj("tax"), cx, cy, leftW, ch);
        int rightX = cx + leftW + 8, rightW = cw - leftW - 8;
        MenuState.Obj trade = trade();
        // Market fees get a third of the height, at most 96 pixels: 278 pixels give 92. Sales tax
        // takes the rest less the 8-pixel gap.
        int feeH = Math.min(96, ch / 3);
        salesTaxCard(trade, rightX, cy, rightW, ch - feeH - 8);
        marketFeesCard(trade, rightX, cy + ch - feeH, rightW, feeH);

    }

    /** The sales tax of the player's town. */
    private void salesTaxCard(MenuState.Obj trade, int x, int y, int w, int h) {
        Ui.card(x, y, w, h, Ui.tr("townymenu.taxes.sales"));
        // Without a town in both the trade object and the snapshot there is no rate to show.
        if (!trade.has("town") || state.town == null) {
            emptyState(Ui.tr("townymenu.taxes.sales.notown"), x, y + 18, w, h - 18);
            return;
        }
        MenuState.Obj t = state.town;
        String rate = trade.str("salesTax");
        int ky = keyValue(x + 8, y + 22, w - 16, Ui.tr("townymenu.taxes.sales.town"), trade.str("town"));
        ky = keyValue(x + 8, ky, w - 16, Ui.tr("townymenu.taxes.sales.rate"),
                trade.bool("exempt") ? Ui.tr("townymenu.taxes.sales.exempt", rate) : rate + "%", 15,
                trade.bool("exempt") ? 0xFF4ED36A : 0xFFFFFFFF);
        ky = keyValue(x + 8, ky, w - 16, Ui.tr("townymenu.taxes.sales.max"), t.str("salesTaxMax") + "%");
        long next = t.num("salesTaxNext");
        // Hours are rounded up and are at least one, as in the settings row.
        long hours = Math.max(1L, (next - System.currentTimeMillis() + 3_599_999L) / 3_600_000L);
        ky = keyValue(x + 8, ky, w - 16, Ui.tr("townymenu.taxes.sales.next"),
                next > System.currentTimeMillis()
                        ? Ui.tr("townymenu.taxes.sales.next.hours", Long.valueOf(hours))
                        : Ui.tr("townymenu.taxes.sales.next.now"));
        ky = keyValue(x + 8, ky, w - 16, Ui.tr("townymenu.taxes.sales.from"),
                Ui.tr(t.bool("salesTaxProcurement") ? "townymenu.taxes.sales.from.both" : "townymenu.taxes.sales.from.market"));
        // Players who may change the rate get a button, and the text stops 28 pixels above the
        // bottom to leave room for it.
        boolean canChange = t.obj("can").bool("salesTax");
        int textH = (canChange ? y + h - 28 : y + h - 4) - ky - 2;
        int visible = textH / 10;
        if (visible > 0) Ui.wrapped(Ui.tr("townymenu.taxes.sales.text"), x + 8, ky + 2, w - 16, visible, 0xFF8B9099);
        if (canChange) {
            // The rate is set in Settings; jump there with its field focused.
            String change = Ui.tr("townymenu.taxes.sales.change");
            int changeW = Math.min(w - 16, Math.max(100, Ui.buttonWidth(change)));
            ui.button(x + w - 8 - changeW, y + h - 24, changeW, 16, change, Ui.Style.GHOST, true,
                    () -> {
                        selectSection(Section.SETTINGS);
                        focusInput = "town.salestax";
                    });
        }
    }

    /** The market's commission, order duration and order limit. */
    private void marketFeesCard(MenuState.Obj trade, int x, int y, int w, int h) {
        Ui.card(x, y, w, h, Ui.tr("townymenu.taxes.market"));
        // Three figures, then as much explanation as fits below them.
        int ky = keyValue(x + 8, y + 22, w - 16, Ui.tr("townymenu.taxes.market.commission"),
                Ui.tr("townymenu.taxes.market.commission.value", trade.str("commission")));
        ky = keyValue(x + 8, ky, w - 16, Ui.tr("townymenu.taxes.market.days"),
                Ui.tr("townymenu.taxes.market.days.value", Long.valueOf(trade.num("days"))));
        ky = keyValue(x + 8, ky, w - 16, Ui.tr("townymenu.taxes.market.orders"), String.valueOf(trade.num("maxOrders")));
        int visible = (y + h - 4 - ky) / 10;
        if (visible > 0) Ui.wrapped(Ui.tr("townymenu.taxes.market.text"), x + 8, ky + 2, w - 16, visible, 0xFF8B9099);
    }

    private void sellCard(MenuState.Obj bank, int x, int y, int w, int h) {
        String head = Ui.tr("townymenu.cb.sell");
        Ui.card(x, y, w, h, head);
        String bonus = bank.str("bonus");
        if (!bonus.isEmpty() && !"0".equals(bonus)) {
            // The bonus chip uses the full text or, when that does not fit, "+N%"; it is drawn
            // only when it fits beside the title.
            String chip = Ui.first(w - Ui.width(head) - 32, Ui.tr("townymenu.cb.bonus", bonus), "+" + bonus + "%");
            if (Ui.width(head) + Ui.chipWidth(chip) + 22 <= w) {
                Ui.chip(x + w - 5 - Ui.chipWidth(chip), y + 3, chip, true);
            }
        }

        MenuState.Obj hand = bank.obj("hand");
        MenuState.Obj inventory = bank.obj("inventory");
        // The hand is known only when the bank sent one. Selling the hand needs it; selling
        // everything needs a positive inventory count.
        boolean known = bank.has("hand");
        boolean sellable = inventory.num("count") > 0;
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
                sellable ? Ui.tr("townymenu.cb.count", inventory.num("count"), inventory.str("pay")) : Ui.tr("townymenu.cb.nothing"),
                15, sellable ? 0xffffffff : 0xff8b9099);
        boolean canSell = bank.obj("can").bool("sell");
        int half = (w - 22) / 2;
        ui.button(x + 8, ky + 1, half, 16, Ui.tr("townymenu.cb.sellhand"), Ui.Style.PRIMARY,
                canSell && known && idle(), () -> sendAction(false, "cb.sell"));
        ui.button(x + w - 8 - half, ky + 1, half, 16, Ui.tr("townymenu.cb.sellall"), Ui.Style.GHOST,
                canSell && sellable && idle(), () -> sellAllDialog(inventory));
        ky += 21;

        MenuState.Obj week = bank.obj("week");
        // With the weekly limit off, the rest of the card is an explanation.
        if (week.bool("off")) {
            Ui.wrapped(Ui.tr("townymenu.cb.week.off"), x + 8, ky + 2, w - 16, (y + h - ky - 4) / 10, 0xff8b9099);
            return;
        }
        ui.fit(Ui.tr("townymenu.cb.week"), x + 8, ky, w - 16, 0xff8b9099);
        Ui.rect(x + 8, ky + 10, x + w - 8, ky + 13, 0xff2f3237);
        // Week progress is clamped to 0..100 percent before it fills the bar.
        long filled = Math.max(0, Math.min(100, week.num("percent")));
        if (filled > 0) Ui.rect(x + 8, ky + 10, x + 8 + (int) ((w - 16) * filled / 100), ky + 13, 0xffff8a1f);
        ui.fit(Ui.tr("townymenu.cb.week.sold", week.str("sold"), week.str("limit"), week.str("remaining")),
                x + 8, ky + 16, w - 16, 0xffb4b9c1);
        ui.fit(Ui.tr("townymenu.cb.week.over", week.str("overLimitPercent")), x + 8, ky + 26, w - 16, 0xff8b9099);
    }

    private void sellAllDialog(MenuState.Obj inventory) {
        // Over the weekly limit, the question adds the over-limit note with the week's
        // overLimitPercent.
        String text = Ui.tr("townymenu.cb.sellall.question", inventory.num("count"), inventory.str("pay"));
        if (inventory.bool("overLimit")) {
            text += " " + Ui.tr("townymenu.cb.sellall.overlimit",
                    state.root().obj("centralBank").obj("week").str("overLimitPercent"));
        }
        dialog = new Dialog(Ui.tr("townymenu.cb.sellall.title"), text, Ui.tr("townymenu.cb.sellall"),
                Ui.Style.PRIMARY, () -> sendAction(false, "cb.sell.all"), null);
    }

    private void taxCard(MenuState.Obj tax, int x, int y, int w, int h) {
        String head = Ui.tr("townymenu.cb.tax");
        Ui.card(x, y, w, h, head);
        // The trend chip is accented for "up" and plain for any other trend.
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
            if (ky + 12 > y + h) break;
            ky = keyValue(x + 8, ky, w - 16, row[0], row[1]);
        }
        // Whatever room the rows leave goes to the explanation text.
        int lines = (y + h - 4 - ky) / 10;
        if (lines > 0) Ui.wrapped(Ui.tr("townymenu.cb.tax.text"), x + 8, ky + 1, w - 16, lines, 0xff8b9099);
    }

    private void pricesCard(MenuState.Obj bank, int x, int y, int w, int h) {
        List<MenuState.Obj> tiers = bank.list("prices");
        String head = Ui.tr("townymenu.cb.prices", tiers.size());
        Ui.card(x, y, w, h, head);
        String each = Ui.tr("townymenu.cb.prices.each");
        // The each label sits beside the title only when both fit with 24 pixels to spare.
        if (Ui.width(head) + Ui.width(each) + 24 <= w) {
            Ui.right(each, x + w - 8, Ui.titleY(y), 0xff8b9099);
        }
        if (tiers.isEmpty()) {
            emptyState(Ui.tr("townymenu.cb.prices.none"), x, y + 18, w, h - 18);
            return;
        }
        int rowH = 18;
        int rows = Math.max(1, (h - 24) / rowH);
        // sought is the held item's index in the price list, or -1 when nothing is held or it is
        // not listed; a key listed twice resolves to the last.
        String inHand = bank.obj("hand").str("key");
        int sought = -1;
        for (int i = 0; i < tiers.size() && !inHand.isEmpty(); i++) {
            if (tiers.get(i).str("key").equals(inHand)) sought = i;
        }
        // Follow the item in the hand when it changes, and stay put otherwise.
        if (!inHand.equals(shownHandKey)) {
            shownHandKey = inHand;
            int shown = scrolls.getOrDefault("cb.prices", 0);
            // Example: with 12 visible rows, the held item at index 30 and the list at the top,
            // the list jumps to start at 24, putting the item mid-list.
            if (sought >= 0 && (sought < shown || sought >= shown + rows)) {
                scrolls.put("cb.prices", Math.max(0, sought - rows / 2));
            }
        }
        int first = scroll("cb.prices", tiers.size(), rows, x, y, w, h);
        for (int i = 0; i < rows && first + i < tiers.size(); i++) {
            MenuState.Obj tier = tiers.get(first + i);
            int ry = y + 20 + i * rowH;
            boolean here = first + i == sought;
            if (here) {
                Ui.bordered(x + 3, ry, w - 10, rowH, 0x21ff8a1f, 0x73ff8a1f);
            } else if (i > 0 && first + i - 1 != sought) {
                Ui.rect(x + 30, ry, x + w - 10, ry + 1, 0xff24272c);
            }
            slot(x + 7, ry);
            // Tiers whose item cannot be drawn show a "?" in the slot.
            if (!drawItem(tier, x + 8, ry + 1, 1)) Ui.centered("?", x + 17, ry + 5, 0xff6f747d);
            String price = tier.str("price");
            Ui.right(price, x + w - 12, ry + 5, here ? 0xffff9a3d : 0xffffffff);
            ui.fit(tier.str("name"), x + 32, ry + 5, w - 52 - Ui.width(price), here ? 0xffffffff : 0xffb4b9c1);
        }
    }

    /**
     * An 18 by 18 item frame; items are drawn one pixel inside it.
     */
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
            // The failed stack is replaced by null in the cache, so stackOf returns null from then
            // on and the slot shows "?"; this frame still returns true.
            itemStacks.put(item.num("id") + ":" + item.num("data"), null);
        }
        // The GL switches enabled for item drawing are turned off again and the colour reset, so
        // later text and rectangles draw as before.
        GL11.glClear(256);
        GL11.glDisable(2929);
        GL11.glDisable(32826);
        RenderHelper.func_74518_a();
        GL11.glDisable(2896);
        GL11.glColor4f(1, 1, 1, 1);
        return true;
    }

    /**
     * Ids of 0 or below have no stack. Each lookup result, including null for an id with no item,
     * is cached under "id:data", so the item registry is asked once per key.
     */
    private ItemStack stackOf(MenuState.Obj item) {
        long id = item.num("id");
        if (id <= 0) return null;
        String key = id + ":" + item.num("data");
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
            // Example: for tiers A (closed), B (open) and C (open) the default is B; when all are
            // closed it is A.
            if (!list.isEmpty()) {
                contractTier = list.get(0).str("tier");
                for (MenuState.Obj contract : list) {
                    if ("none".equals(contract.str("problem")) && !contract.has("winner")) {
                        contractTier = contract.str("tier");
                        break;
                    }
                }
            }
        }
        // The contract list takes two fifths of the width, at most 224 pixels; the selected
        // contract fills the rest.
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
        // More than a day left is rounded up to whole days, so 36 hours show 2 days; up to one day
        // reads today.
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
            // Rows are 44 pixels with no scrolling; contracts that would not fit are not listed,
            // and the rules text takes the space after the last row.
            if (ry + rowH > y + h) break;
            String tier = contract.str("tier");
            boolean selected = tier.equals(contractTier);
            // Hover shading is only computed for rows that are not selected, so the selected row keeps
            // its orange border.
            boolean hover = !selected && ui.hover(x + 3, ry, w - 6, rowH - 2);
            if (selected) Ui.bordered(x + 3, ry, w - 6, rowH - 2, 0x21ff8a1f, 0x73ff8a1f);
            else if (hover) Ui.rect(x + 3, ry, x + w - 3, ry + rowH - 2, 0xff23262b);
            // Only rows that are not selected are clickable. A click stores the tier, and the
            // selection takes effect on the next frame.
            if (!selected) ui.area(x + 3, ry, w - 6, rowH - 2, () -> contractTier = tier);
            String premium = contract.str("premium");
            Ui.right(premium, x + w - 10, ry + 4, selected ? 0xffff9a3d : 0xff4ed36a);
            ui.fit(Ui.tr("townymenu.contracts.tier." + tier), x + 10, ry + 4, w - 30 - Ui.width(premium), 0xffffffff);
            // The contract's standing: won (by this town or another), open, or closed.
            String problem = contract.str("problem");
            String holder;
            int holderColor;
            // Status text: won by this town, won by another town (named), open with this town's
            // share, or closed.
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
        // The rules text takes what is left below the last row.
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
        // The premium chip is drawn only when it fits beside the title.
        if (Ui.width(head) + Ui.chipWidth(premium) + 22 <= w) {
            Ui.chip(x + w - 5 - Ui.chipWidth(premium), y + 3, premium, true);
        }
        // A line on the contract's standing, or on why nothing can be delivered to it.
        String problem = contract.str("problem");
        String note;
        int noteColor = 0xffb4b9c1;
        // The note follows a precedence: won by this town, won by another, open with the state and
        // share, or otherwise, in red, the reason nothing can be delivered.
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
        for (MenuState.Obj item : items) {
            // Items take 22 pixels each and stop at the card's bottom.
            if (ry + 22 > y + h) break;
            slot(x + 8, ry);
            if (!drawItem(item, x + 9, ry + 1, 1)) Ui.centered("?", x + 17, ry + 5, 0xff6f747d);
            long amount = item.num("amount");
            // Delivered is capped at the amount wanted, so over-delivery still reads n / n.
            long given = Math.min(amount, item.num("delivered"));
            long have = item.num("have");
            String status = given + " / " + amount;
            boolean done = given >= amount;
            Ui.right(status, x + w - 8, ry + 1, done ? 0xff4ed36a : 0xffffffff);
            ui.fit(itemName(item), x + 32, ry + 1, w - 48 - Ui.width(status), 0xffffffff);
            ui.fit(Ui.tr("townymenu.contracts.item.each", item.str("price"), have), x + 32, ry + 10, w - 40,
                    have > 0 && !done ? 0xffb4b9c1 : 0xff8b9099);
            // owned becomes true when the town holds some of an item that is still wanted, and
            // Deliver needs it.
            owned |= have > 0 && !done;
            ry += 22;
        }
        // Delivering needs the deliver right and an open contract with no problem and no winner.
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
            selfTestSpots.put("contract.deliver", new int[]{x + w / 2, ry + 8});
        }
        ry += 24;

        List<MenuState.Obj> leaders = contract.list("leaders");
        // The leader list is left out when fewer than 24 pixels remain.
        if (ry + 24 > y + h) return;
        Ui.rect(x + 8, ry - 3, x + w - 8, ry - 2, 0xff24272c);
        ui.fit(Ui.tr("townymenu.contracts.leaders"), x + 8, ry + 2, w - 16, 0xff8b9099);
        ry += 14;
        if (leaders.isEmpty()) {
            ui.fit(Ui.tr("townymenu.contracts.leaders.none"), x + 8, ry, w - 16, 0xffb4b9c1);
            ry += 12;
        }
        for (int i = 0; i < leaders.size() && ry + 12 <= y + h - 4; i++, ry += 12) {
            MenuState.Obj town = leaders.get(i);
            String share = town.num("percent") + "%";
            boolean mine = town.bool("mine");
            Ui.right(share, x + w - 8, ry, mine ? 0xffff9a3d : 0xffb4b9c1);
            ui.fit((i + 1) + ". " + town.str("name"), x + 8, ry, w - 24 - Ui.width(share),
                    mine ? 0xffffffff : 0xffb4b9c1);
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
        if (!hand.equals(shownTradeHand)) {
            shownTradeHand = hand;
            if (!hand.isEmpty()) pickTradeItem(hand);
        }
        // Without a pick, the first item is chosen, which also clears the order form.
        if (tradeItem == null && !items.isEmpty()) pickTradeItem(items.get(0).str("key"));

        // The item list takes a third of the width plus 10, at most 196 pixels.
        int leftW = Math.min(196, (cw - 8) / 3 + 10);
        itemsCard("trade", Ui.tr("townymenu.trade.items"), Ui.tr("townymenu.trade.items.none"),
                items, tradeItem, this::pickTradeItem,
                // The right text is the best known price: the lowest ask, else
                // the highest bid, else the wholesale price.
                new ItemRight() {
                    public String text(MenuState.Obj m) {
                        // The right text tries the lowest ask, then the highest bid, then the
                        // central bank price; the colour follows the same order and brightens the
                        // ask on the picked row.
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

        // The picked item is looked up again in the current list; if it is gone, the right card
        // asks for a pick.
        MenuState.Obj selected = null;
        for (MenuState.Obj a : items) if (a.str("key").equals(tradeItem)) selected = a;
        tradeItemCard(trade, selected, cx + leftW + 8, y, cw - leftW - 8, h);
    }

    /**
     * Choose the item the market shows. The order form is cleared with the
     * selection, so a half-typed order for one item does not carry over to
     * another, and the book's scroll positions are reset.
     */
    private void pickTradeItem(String key) {
        if (key.equals(tradeItem)) return;
        tradeItem = key;
        setInputText("trade.price", "");
        setInputText("trade.amount", "");
        // Both book columns start again at their top rows for the new item.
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
        // The query is matched, ignoring case, against the display name and against the key.
        String q = search.field.func_146179_b().trim().toLowerCase(Locale.ROOT);

        java.util.List<MenuState.Obj> shown = new ArrayList<>();
        for (MenuState.Obj a : items) {
            if (!q.isEmpty() && !itemName(a).toLowerCase(Locale.ROOT).contains(q)
                    && !a.str("key").toLowerCase(Locale.ROOT).contains(q)) continue;
            shown.add(a);
        }

        int rowH = 18;
        // Rows start below the title and the search box.
        int top = y + 15 + searchH + 11;
        if (shown.isEmpty()) {
            emptyState(noneText, x, top, w, y + h - top);
            return;
        }
        int rows = Math.max(1, (y + h - top - 3) / rowH);
        // The scroll area starts one row higher than the list because scroll() draws its bar 18
        // pixels below the given top, which puts the bar level with the first row.
        int scroll = scroll(scr + ".items", shown.size(), rows, x, top - rowH, w,
                y + h - top + rowH);
        for (int i = 0; i < rows && scroll + i < shown.size(); i++) {
            MenuState.Obj a = shown.get(scroll + i);
            String key = a.str("key");
            int ry = top + i * rowH;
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
            // The picked row is not clickable; every other row calls onpick with its key.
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
        // have drives the icon's count, the header line, the sell button and the amount
        // placeholder.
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
        // Only orders for this item go into the book: into bids when buy is set, into offers
        // otherwise.
        for (MenuState.Obj o : trade.list("orders")) {
            if (!o.str("key").equals(key)) continue;
            (o.bool("buy") ? bids : offers).add(o);
        }
        // Offers are sorted cheapest first and bids dearest first, with equal prices in
        // order-number order; both compare cents, not the formatted price.
        offers.sort((a, b) -> a.num("cents") != b.num("cents")
                ? Long.compare(a.num("cents"), b.num("cents"))
                : Long.compare(a.num("no"), b.num("no")));
        bids.sort((a, b) -> a.num("cents") != b.num("cents")
                ? Long.compare(b.num("cents"), a.num("cents"))
                : Long.compare(a.num("no"), b.num("no")));

        // The order form takes the last 48 pixels of the card, and the book fills the space
        // between the header and the form.
        int frameY = y + h - 48;
        int bookY = y + 24 + 24;
        int half = (w - 22) / 2;
        MenuState.Obj can = trade.obj("can");
        // The typed amount, if it is a positive count of at most six digits;
        // otherwise empty.
        String typed = inputs.containsKey("trade.amount")
                ? inputs.get("trade.amount").field.func_146179_b().trim() : "";
        // A typed amount counts only as 1 to 6 digits that are not all zeros; otherwise amount is
        // empty, while typed keeps the raw text.
        String amount = typed.matches("\\d{1,6}") && !typed.matches("0+") ? typed : "";
        ordersColumn("trade.offers", Ui.tr("townymenu.trade.offers", offers.size()),
                Ui.tr("townymenu.trade.offers.none"), offers, false,
                x + 8, bookY, half, frameY - 6 - bookY,
                can.bool("buy"), have, amount);
        ordersColumn("trade.bids", Ui.tr("townymenu.trade.bids", bids.size()),
                Ui.tr("townymenu.trade.bids.none"), bids, true,
                x + w - 8 - half, bookY, half, frameY - 6 - bookY,
                can.bool("sell"), have, amount);

        // The order form: a price, an amount, and a sell and a buy button.
        int fy = frameY;
        Ui.rect(x + 8, fy - 4, x + w - 8, fy - 3, 0xFF24272C);
        String priceWord = Ui.tr("townymenu.trade.price"), qtyWord = Ui.tr("townymenu.trade.amount");
        // Two fields share the width left after both labels, at least 46 pixels each; the amount
        // field takes whatever is left of the row.
        int fieldW = Math.max(46, (w - 32 - Ui.width(priceWord) - Ui.width(qtyWord) - 16) / 2);
        int fx = x + 8;
        Ui.text(priceWord, fx, fy + 4, 0xFF8B9099);
        fx += Ui.width(priceWord) + 6;
        // The price hint shows the best known price, digits only.
        String bestPrice = item.has("ask") ? item.str("ask")
                : item.has("bid") ? item.str("bid")
                : item.has("cb") ? item.str("cb") : "";
        Input price = input("trade.price", fx, fy, fieldW, 16,
                bestPrice.isEmpty() ? Ui.tr("townymenu.trade.price.hint")
                        : Ui.tr("townymenu.trade.price.example",
                        bestPrice.replaceAll("[^0-9.,]", "")), 12);
        price.draw(can.bool("sell") || can.bool("buy"), null);
        fx += fieldW + 10;
        Ui.text(qtyWord, fx, fy + 4, 0xFF8B9099);
        fx += Ui.width(qtyWord) + 6;
        // With the item held, the amount placeholder names how many are held; otherwise it gives a
        // general hint.
        Input count = input("trade.amount", fx, fy, x + w - 8 - fx, 16,
                have > 0 ? Ui.tr("townymenu.trade.amount.all", have)
                        : Ui.tr("townymenu.trade.amount.hint"), 6);
        count.draw(can.bool("sell") || can.bool("buy"), null);
        String priceText = price.field.func_146179_b().trim().replace(',', '.');
        // Up to nine digits with up to two decimals, and not zero: "0.5" passes, while "0.00" and
        // "1.234" do not; a comma counts as the decimal point.
        boolean priceOk = priceText.matches("\\d{1,9}(\\.\\d{1,2})?")
                && !priceText.matches("0+(\\.0+)?");
        // An empty amount is acceptable only when nothing was typed, so typed text that is not a
        // valid count blocks both buttons.
        boolean amountOk = amount.isEmpty()
                ? typed.isEmpty() : Long.parseLong(amount) >= 1;
        String sellLabel = Ui.tr("townymenu.trade.place.sell"), buyLabel = Ui.tr("townymenu.trade.place.buy");
        int pw = (w - 22) / 2;
        // Selling needs the item held and an amount no larger than held, or no amount at all;
        // buying needs an explicit amount.
        boolean canSell = can.bool("sell") && have > 0 && priceOk && amountOk
                && (amount.isEmpty() || Long.parseLong(amount) <= have);
        boolean canBuy = can.bool("buy") && priceOk && !amount.isEmpty();
        ui.button(x + 8, fy + 21, pw, 16, sellLabel, Ui.Style.PRIMARY, canSell && idle(),
                () -> sendAction(false, "trade.sell", key, priceText, amount));
        ui.button(x + w - 8 - pw, fy + 21, pw, 16, buyLabel, Ui.Style.GHOST, canBuy && idle(),
                () -> sendAction(false, "trade.buy", key, priceText, amount));
        // When both buttons are disabled, hovering them explains what the form needs.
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
        // The title takes the first 12 pixels, and 22-pixel rows follow.
        int top = y + bodyH;
        if (orders.isEmpty()) {
            Ui.wrapped(noneText, x, top + 2, w, Math.max(1, (y + h - top) / 10), 0xFF6F747D);
            return;
        }
        int rows = Math.max(1, (y + h - top) / rowH);
        // The scroll area is raised 18 pixels and widened by 6, so the bar drawn 18 pixels below
        // its top starts level with the first row and sits just outside the column.
        int scroll = scroll(scr, orders.size(), rows, x,
                top - 18, w + 6, y + h - top + 18);
        // Bids offer a sell-to button and offers a buy button; both send the order number and the
        // typed amount, which may be empty.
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
            // The player's own rows use the accent colour and full width, since they have no
            // button.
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
        // The player's orders are the book's orders marked mine, in the snapshot's order.
        java.util.List<MenuState.Obj> mine = new ArrayList<>();
        for (MenuState.Obj o : trade.list("orders")) if (o.bool("mine")) mine.add(o);

        // The left column is half the width plus 10, at most 320 pixels; deals take the rest.
        int half = Math.min(320, (cw - 8) / 2 + 10);

        int lx = cx;
        Ui.card(lx, y, half, h, Ui.tr("townymenu.trade.myorders", mine.size(), trade.num("maxOrders")));
        if (mine.isEmpty()) emptyState(Ui.tr("townymenu.trade.myorders.none"), lx, y + 15 + 3, half, h - 15 - 3);
        else {
            // Rows are 26 pixels below the title; the list scrolls when more orders exist than
            // fit.
            int ry = y + 15 + 5, rh = 26, rows = Math.max(1, (h - 15 - 7) / rh);
            int scroll = scroll("trade.mine", mine.size(), rows, lx, y, half, h);
            String cancel = Ui.tr("townymenu.trade.cancel");
            int cancelW = Ui.buttonWidth(cancel);
            for (int i = 0; i < rows && scroll + i < mine.size(); i++) {
                MenuState.Obj o = mine.get(scroll + i);
                MenuState.Obj item = tradeItemOf(trade, o.str("key"));
                int iy = ry + i * rh;
                if (i > 0) Ui.rect(lx + 6, iy - 1, lx + half - 10, iy, 0xFF24272C);
                slot(lx + 7, iy + 3);
                // The icon shows the amount still open; an unknown or undrawable item shows "?".
                if (item == null || !drawItem(item, lx + 8, iy + 4, o.num("amount")))
                    Ui.centered("?", lx + 17, iy + 8, 0xFF6F747D);
                // One chip carries the side, next to the item the row is about.
                boolean buy = o.bool("buy");
                int textX = lx + 30;
                int chipW = Ui.chip(textX, iy + 2,
                        Ui.tr(buy ? "townymenu.trade.kind.buy" : "townymenu.trade.kind.sell"), !buy);
                int right = lx + half - 12 - cancelW;
                String each = Ui.tr("townymenu.trade.each", o.str("price"));
                Ui.right(each, right - 6, iy + 4, -1);
                ui.fit(item == null ? o.str("key") : itemName(item), textX + chipW + 6, iy + 4,
                        right - textX - 18 - chipW - Ui.width(each), -1);
                // Progress is the total less what remains open: an order of 64 with 16 remaining
                // shows 48 of 64.
                long done = o.num("total") - o.num("amount");
                String progress = Ui.tr(buy ? "townymenu.trade.progress.buy"
                                : "townymenu.trade.progress.sell", done, o.num("total"));
                ui.fit(progress + " \u00b7 " + daysLeft(o.num("expires")) + " \u00b7 \u2116" + o.str("no"),
                        textX, iy + 15, right - textX - 6, 0xFF8B9099);
                String no = o.str("no");
                // Cancelling asks first, naming the order number and remaining amount.
                ui.button(right, iy + 5, cancelW, 15, cancel, Ui.Style.GHOST, idle(),
                        () -> dialog = new Dialog(Ui.tr("townymenu.trade.cancel.title"),
                        buy ? Ui.tr("townymenu.trade.cancel.buy", no, o.num("amount"))
                                : Ui.tr("townymenu.trade.cancel.sell", no, o.num("amount")),
                        cancel, Ui.Style.DANGER,
                        () -> sendAction(false, "trade.cancel", no), null));
                if (SELF_TEST) selfTestSpots.put("trade.cancel." + no, new int[]{right + cancelW / 2, iy + 12});
            }
        }

        int rx = lx + half + 8, rw = cw - half - 8;
        java.util.List<MenuState.Obj> deals = trade.list("deals");
        Ui.card(rx, y, rw, h, Ui.tr("townymenu.trade.deals"));
        if (deals.isEmpty()) emptyState(Ui.tr("townymenu.trade.deals.none"), rx, y + 15 + 3, rw, h - 15 - 3);
        else {
            // Deals use 24-pixel rows and scroll like the orders.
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
                // The price is green for sales and grey for purchases.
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
            // Collect sits at the top right of the card; a hint fills the space to its left.
            int bx = lx + half - 8 - bw, by = y + 15 + 7;
            ui.button(bx, by, bw, 16, collect, Ui.Style.PRIMARY, idle(),
                    () -> sendAction(false, "trade.collect"));
            ui.fit(Ui.tr("townymenu.trade.storage.hint"), lx + 8, by + 4, half - 24 - bw, 0xFF8B9099);

            // Stored items fill a grid of 20-pixel cells, as many columns as fit; items beyond the
            // visible rows are not shown, and there is no scrolling.
            int cols = Math.max(1, (half - 16) / 20);
            int sx = lx + 8, sy = y + 15 + 31;
            int rows = Math.max(1, (y + h - sy - 4) / 20);
            for (int i = 0; i < storage.size() && i < cols * rows; i++) {
                MenuState.Obj s = storage.get(i);
                int ix = sx + (i % cols) * 20, iy = sy + (i / cols) * 20;
                slot(ix, iy);
                if (!drawItem(s, ix + 1, iy + 1, s.num("count")))
                    Ui.centered("?", ix + 9, iy + 5, 0xFF6F747D);
                // Hovering a cell shows the item's name and stored count.
                if (ui.hover(ix, iy, 18, 18))
                    hoverLines = Arrays.asList(itemName(s), Ui.tr("townymenu.trade.stored", s.num("count")));
            }
        }

        int rx = lx + half + 8, rw = cw - half - 8;
        Ui.card(rx, y, rw, h, Ui.tr("townymenu.trade.how"));
        String comm = trade.str("commission");
        String how = Ui.tr("townymenu.trade.how.text", comm, trade.num("days"), trade.num("maxOrders"));
        int hy = y + 10 + 12;
        // The explanation leaves 30 pixels for the sales tax row, and Ui.wrapped's return moves hy
        // below the text.
        hy += Ui.wrapped(how, rx + 8, hy, rw - 16, Math.max(1, (y + h - hy - 30) / 10), 0xFFB4B9C1);
        if (trade.has("town")) {
            String tax = trade.str("salesTax");
            hy += 6;
            keyValue(rx + 8, hy, rw - 16, Ui.tr("townymenu.trade.salestax", trade.str("town")),
                    trade.bool("exempt") ? Ui.tr("townymenu.trade.salestax.exempt", tax) : tax + "%");
        }
    }

    /* =========================== Shop =========================== */

    private void drawShop() {
        MenuState.Obj shop = state.root().obj("centralBank").obj("shop");
        List<MenuState.Obj> items = shop.list("items");
        String hand = trade().str("hand");
        // A newly held item is picked only if the shop sells it, and only once per change of hand.
        if (!hand.equals(shownShopHand)) {
            shownShopHand = hand;
            if (!hand.isEmpty() && shopItemOf(shop, hand) != null) pickShopItem(hand);
        }
        // A pick the shop no longer sells falls back to the first item.
        if (shopItem == null || shopItemOf(shop, shopItem) == null) {
            if (!items.isEmpty()) pickShopItem(items.get(0).str("key"));
        }

        // The list takes two fifths of the width, at most 210 pixels.
        int listW = Math.min(210, (cw - 8) * 2 / 5);
        itemsCard("shop", Ui.tr("townymenu.shop.items", items.size()), Ui.tr("townymenu.trade.items.none"),
                items, shopItem, this::pickShopItem, new ItemRight() {
                    public String text(MenuState.Obj o) { return o.str("price"); }
                    public int colour(MenuState.Obj o, boolean selected) {
                        return selected ? 0xFFFF9A3D : 0xFFFFFFFF;
                    }
                }, cx, cy, listW, ch);

        shopItemCard(shop, shopItem == null ? null : shopItemOf(shop, shopItem),
                cx + listW + 8, cy, cw - listW - 8, ch);
    }

    private void pickShopItem(String key) {
        // Picking a different item empties the amount field.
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
        // Reference prices: the central bank price, or a dash, and the market's lowest ask for the
        // same key, when there is one.
        ty = keyValue(x + 8, ty, w - 16, Ui.tr("townymenu.shop.cb"),
                item.has("cb") ? item.str("cb") : "\u2014");
        MenuState.Obj market = tradeItemOf(trade(), key);
        ty = keyValue(x + 8, ty, w - 16, Ui.tr("townymenu.shop.market"),
                market != null && market.has("ask")
                        ? Ui.tr("townymenu.shop.market.from", market.str("ask"))
                        : Ui.tr("townymenu.shop.market.none"));

        // The price in cents is at least 1, so the division below is never by zero.
        long each = Math.max(1, item.num("cents"));
        long money = shop.num("balance");
        // The most the player can buy: the shop's max, or fewer when the balance runs out. 1,000
        // cents at 150 each with a max of 64 gives 6.
        long cap = Math.max(0, Math.min(shop.num("max"), money / each));

        int ay = ty + 8;
        String label = Ui.tr("townymenu.shop.amount");
        Ui.text(label, x + 8, ay + 4, 0xFF8B9099);
        // The field gets the row less the four quick buttons, clamped between 40 and 70 pixels.
        int fx = x + 14 + Ui.width(label), fw = x + w - 8
                - (4 + Ui.buttonWidth("1") + 4 + Ui.buttonWidth("16") + 4 + Ui.buttonWidth("64") + 4 + Ui.buttonWidth(Ui.tr("townymenu.shop.max")))
                - fx - 2;
        Input amount = input("shop.amount", fx, ay, Math.max(40, Math.min(70, fw)), 16, "1", 6);
        boolean can = state.root().obj("centralBank").obj("can").bool("buy");
        amount.draw(can, null);

        int bx = fx + Math.max(40, Math.min(70, fw)) + 6;
        String[] quick = {"1", "16", "64", Ui.tr("townymenu.shop.max")};
        for (int i = 0; i < quick.length; i++) {
            // The first three buttons set their own number; max sets cap and is disabled when cap
            // is 0.
            String set = i < 3 ? quick[i] : String.valueOf(cap);
            int bw = Ui.buttonWidth(quick[i]);
            // Quick buttons stop at the card's edge, so a narrow card drops the last ones.
            if (bx + bw > x + w - 8) break;
            ui.button(bx, ay, bw, 16, quick[i], Ui.Style.GHOST, can && (i < 3 || cap > 0),
                    () -> setInputText("shop.amount", set));
            bx += bw + 4;
        }
        String raw = amount.field.func_146179_b().trim();
        // An empty field means 1, matching the placeholder; anything other than 1 to 6 digits
        // becomes 0 and fails the range check.
        long bought = raw.isEmpty() ? 1 : raw.matches("\\d{1,6}") ? Long.parseLong(raw) : 0;
        String per = item.str("price");
        int py = ay + 24;
        // An amount under 1 or above the shop's max is out of range; the price lines then give way
        // to a hint naming the max.
        boolean bad = bought < 1 || bought > shop.num("max");
        long total = bad ? 0 : each * bought;
        boolean afford = total <= money;
        if (!bad) {
            py = keyValue(x + 8, py, w - 16, Ui.tr("townymenu.shop.total"), moneyLike(per, total), 15,
                    afford ? 0xFFFFFFFF : 0xFFFF8A8A);
            // The second line is what remains after paying or, when the total exceeds the balance,
            // the shortfall.
            py = keyValue(x + 8, py, w - 16,
                    Ui.tr(afford ? "townymenu.shop.after" : "townymenu.shop.short"),
                    moneyLike(per, Math.abs(money - total)), 15,
                    afford ? 0xFFB4B9C1 : 0xFFFF8A8A);
            // When the amount exceeds the item's room value, a note shows that value.
            if (bought > item.num("room")) {
                ui.fit(Ui.tr("townymenu.shop.fits", item.num("room")), x + 8, py + 1, w - 16, 0xFF8B9099);
            }
        } else {
            ui.fit(Ui.tr("townymenu.shop.amount.hint", shop.num("max")), x + 8, py + 1, w - 16, 0xFFFF8A8A);
        }
        /* The button keeps a fixed place below the amount, whatever lines were drawn above. */
        ty = ay + 24 + 30 + 12;

        // The button label names the total only for a valid amount; buying needs the right, a
        // valid and affordable amount, and no action in flight.
        ui.button(x + 8, ty + 2, w - 16, 16,
                bad ? Ui.tr("townymenu.shop.buy") : Ui.tr("townymenu.shop.buy.for", moneyLike(per, total)),
                Ui.Style.PRIMARY, can && !bad && afford && idle(),
                () -> sendAction(false, "cb.buy", key, String.valueOf(bought)));
        if (SELF_TEST) selfTestSpots.put("shop.buy", new int[]{x + w / 2, ty + 10});
        int ny = ty + 26;
        // The shop note fills what remains below the button.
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
        // The template's digit span is found first, from its first digit to its last.
        int first = -1, last = -1;
        for (int i = 0; i < figure.length(); i++) {
            if (Character.isDigit(figure.charAt(i))) {
                if (first < 0) first = i;
                last = i;
            }
        }
        long whole = cents / 100, part = cents % 100;
        // A template without digits gives a plain figure: 12345 cents reads "123.45", and 12300
        // reads "123".
        if (first < 0) return whole + (part == 0 ? "" : String.format(Locale.ROOT, ".%02d", part));
        String numeric = figure.substring(first, last + 1);
        // A tail counts as decimals when the third character from the end is not a digit and the
        // second from the end is: "1,234.50" has a "." tail, and "1.000" has none.
        boolean tailed = numeric.length() > 3
                && !Character.isDigit(numeric.charAt(numeric.length() - 3))
                && Character.isDigit(numeric.charAt(numeric.length() - 2));
        char decimalMark = tailed ? numeric.charAt(numeric.length() - 3) : '.';
        String body = tailed ? numeric.substring(0, numeric.length() - 3) : numeric;
        char group = 0;
        // The grouping mark is the last non-digit left in the body, if there is one.
        for (char c : body.toCharArray()) if (!Character.isDigit(c)) group = c;
        String digits = String.valueOf(whole);
        StringBuilder grouped = new StringBuilder();
        for (int i = 0; i < digits.length(); i++) {
            // A mark goes before each group of three digits counted from the right: 1234567 with
            // "," reads 1,234,567.
            if (group != 0 && i > 0 && (digits.length() - i) % 3 == 0) grouped.append(group);
            grouped.append(digits.charAt(i));
        }
        // Decimals are added for a non-zero remainder, or when the template's tail is "00":
        // "G1,234.50" with 98765 cents gives "G987.65", and "G5.00" with 700 cents gives "G7.00".
        if (part != 0 || tailed && numeric.endsWith("00")) {
            grouped.append(decimalMark).append(String.format(Locale.ROOT, "%02d", part));
        }
        // Text before and after the digit span is kept, so currency symbols and words stay where
        // the template had them.
        return figure.substring(0, first) + grouped + figure.substring(last + 1);
    }

    private static MenuState.Obj tradeItemOf(MenuState.Obj trade, String key) {
        for (MenuState.Obj i : trade.list("items")) if (i.str("key").equals(key)) return i;
        return null;
    }

    /* ======================== Item names ======================== */

    /**
     * The item's name as the client shows it. An item that is not on this
     * client falls back to what the plugin named it.
     */
    private String itemName(MenuState.Obj item) {
        // Items with no stack on this client use the snapshot name.
        ItemStack stack = stackOf(item);
        if (stack == null) return item.str("name");
        /* A different language needs different strings: never show one
         that was looked up in another. */
        String language = field_146297_k.field_71474_y.field_74363_ab;
        if (!language.equals(itemNamesLanguage)) {
            itemNames.clear();
            itemNamesLanguage = language;
        }
        // A name that throws or comes back empty is replaced by the snapshot name, and whichever
        // name is chosen is cached.
        String key = item.num("id") + ":" + item.num("data");
        String name = itemNames.get(key);
        if (name == null) {
            try { name = stack.func_82833_r(); } catch (RuntimeException ignored) { name = null; }
            if (name == null || name.isEmpty()) name = item.str("name");
            itemNames.put(key, name);
        }
        return name;
    }

    /** The days an open offer has left, for the row it belongs to. */
    private static String daysLeft(long expires) {
        // Rounded up: 1.2 days left shows 2, and under one day shows today.
        long left = expires - System.currentTimeMillis();
        return left >= 86_400_000L
                ? Ui.tr("townymenu.trade.expires", (left + 86_399_999L) / 86_400_000L)
                : Ui.tr("townymenu.trade.expires.today");
    }

    /* ====================== War / nuclear ======================= */

    private void drawNationNuclear(MenuState.Obj nation, int y, int h) {
        MenuState.Obj war = nation.obj("war");
        // The left column is at most 264 pixels: the 126-pixel program card with treaties below;
        // the war column fills the right.
        int left = Math.min(264, (cw - 8) / 2);
        /* Program and treaties share the left column; the wars use the right. */
        int programH = 126;
        // A disarmament cap is passed only while the nation is disarmed.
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

        // A disarmed nation gets a chip and up to three lines on the cap and when it ends.
        if (war.has("disarmed")) {
            Ui.dangerChip(x + 8, ty - 1, Ui.tr("townymenu.nuclear.disarmed.chip"));
            ty += 15;
            ty += Ui.wrapped(Ui.tr("townymenu.nuclear.disarmed", war.str("disarmed"),
                    Ui.tr("townymenu.war.level." + war.str("disarmLevel"))), x + 8, ty, w - 16, 3, 0xFFB4B9C1) + 5;
        }

        ty += Ui.wrapped(Ui.tr("townymenu.nuclear.inwar.text"), x + 8, ty, w - 16,
                Math.max(1, (y + h - ty - 4) / 10), 0xFF8B9099) + 5;

        List<String> tests = nation.obj("nuclear").strings("testCost");
        // Test costs appear only when exactly three figures are sent.
        if (tests.size() == 3 && ty + 14 < y + h) {
            ty += Ui.wrapped(Ui.tr("townymenu.nuclear.tests.text", tests.get(0), tests.get(1), tests.get(2)),
                    x + 8, ty, w - 16, Math.max(1, (y + h - ty - 4) / 10), 0xFF8B9099) + 5;
        }

        for (MenuState.Obj entry : nation.list("wars")) {
            // Each war takes 38 pixels; wars that do not fit are not listed.
            if (ty + 36 > y + h - 2) break;
            Ui.rect(x + 6, ty, x + w - 10, ty + 1, 0xFF24272C);
            /* Spending is drawn first so the enemy's name is fitted around
             it; it is left out when nothing was spent. */
            String spent = spentNothing(entry) ? "" : Ui.tr("townymenu.war.spent", entry.str("spent"));
            Ui.right(spent, x + w - 12, ty + 5, 0xFF8B9099);
            ui.fit(entry.str("enemy"), x + 8, ty + 5, w - 8 - 18 - Ui.width(spent), 0xFFFFFFFF);
            ui.fit(Ui.tr("townymenu.war.inwar", Ui.tr("townymenu.war.level." + entry.str("level"))), x + 8, ty + 16, w - 20, 0xFFB4B9C1);

            /* Weapons used against what the quota allows. */
            List<String> used = entry.strings("used"), quota = entry.strings("quota");
            String weapons = weaponsText(used, quota, w - 20);
            if (entry.has("orbital")) {
                /* The orbital weapon follows the quota text. */
                MenuState.Obj orbital = entry.obj("orbital");
                String full = weaponsText(used, quota, "") + " \u00b7 " + orbitalText(orbital, "");
                String brief = weaponsText(used, quota, ".short") + " \u00b7 " + orbitalText(orbital, ".short");
                // Ui.first takes the first that fits of: the full form with the orbital part, the
                // brief form, and the weapons text without the orbital part.
                weapons = Ui.first(w - 20, full, brief, weapons);
            }
            ui.fit(weapons, x + 8, ty + 26, w - 20, 0xFFB4B9C1);
            ty += 38;
        }

    }

    /**
     * True when the spent figure has no nonzero digit, so there is nothing
     * to show.
     */
    private static boolean spentNothing(MenuState.Obj entry) {
        return entry.str("spent").replaceAll("[^1-9]", "").isEmpty();
    }

    private void nuclearCard(MenuState.Obj nuclear, String disarmedMax, String disarmedUntil,
            int x, int y, int w, int h) {
        String title = Ui.tr("townymenu.war.program");
        Ui.card(x, y, w, h, title);
        String level = nuclear.str("level"), pending = nuclear.str("pending");
        // can is the right to change the level. The title line shows the upkeep while a level is
        // set, or a prompt to pick one.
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

        // Example: 126 pixels with five levels give rows of min(20, 104 / 5) = 20, and six levels
        // give 17.
        for (int i = 0; i < levels.size(); i++) {
            MenuState.Obj entry = levels.get(i);
            String key = entry.str("level");
            int oy = y + 20 + i * rowH;
            boolean selected = key.equals(level);
            boolean aiming = key.equals(pending);
            // A level above the cap is closed unless it is the current one; levelIndex returns 0
            // for an unknown cap name, which leaves only the first level open.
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
                Ui.outline(x + 9, oy + 4, 5, 5, aiming ? 0xFFFF8A1F : 0xFF3B3F46);
            }

            // The right-hand note is the closed reason, the pending date, or the daily upkeep; the
            // none level shows nothing.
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
        // kind compares the picked index with the current one: the same index, clickable only
        // while a raise is pending, cancels it; a higher index raises and a lower one lowers.
        int current = levelIndex(levels, nuclear.str("level"));
        /* Picking the current level while a raise is pending cancels that raise. */
        String kind = index == current ? "cancelraise" : index > current ? "raise" : "lower";
        String text;
        if ("cancelraise".equals(kind)) {
            text = Ui.tr("townymenu.war.cancelraise.question",
                    Ui.tr("townymenu.war.level." + requested), name);
        } else if ("raise".equals(kind)) {
            /* Below a pending raise, the pending date still applies. */
            boolean belowPending = !requested.isEmpty() && index < levelIndex(levels, requested);
            // With no delay the raise is immediate. Otherwise the date is the pending one when
            // picking below a pending raise, else raiseDate.
            text = nuclear.num("delayDays") <= 0
                    ? Ui.tr("townymenu.war.raise.now", name, entry.str("upkeep"))
                    : Ui.tr("townymenu.war.raise.question", name,
                            nuclear.str(belowPending ? "pendingDate" : "raiseDate"), entry.str("upkeep"));
            /* Warn when a treaty holds the program below this level. */
            for (MenuState.Obj treaty : nuclear.list("treaties")) {
                // Any treaty whose level sits below the pick adds one warning sentence.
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

    /**
     * Unknown names give 0, so they count as the lowest level.
     */
    private static int levelIndex(List<MenuState.Obj> levels, String level) {
        for (int i = 0; i < levels.size(); i++) {
            if (levels.get(i).str("level").equals(level)) return i;
        }
        return 0;
    }

    /** The quota of one level, in the short form when the long one does not fit. */
    private static String quotaText(List<String> quota, int width) {
        return Ui.first(width, quotaText(quota, ""), quotaText(quota, ".short"));
    }

    private static String quotaText(List<String> quota, String form) {
        // Kinds whose quota is "0" are left out; missing entries read "0" through at().
        String[] keys = {"mini", "strike", "super"};
        List<String> parts = new ArrayList<String>();
        for (int i = 0; i < keys.length; i++) {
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
            // A kind appears when either its quota or its usage is non-zero.
            if (!"0".equals(at(quota, i)) || !"0".equals(at(used, i))) {
                parts.add(Ui.tr("townymenu.war.weapon." + keys[i] + form, at(used, i), at(quota, i)));
            }
        }
        return parts.isEmpty() ? Ui.tr("townymenu.war.weapons.none") : String.join(" · ", parts);
    }

    /** The higher of the current and the pending level, but at least the second level. */
    private static String treatyCap(MenuState.Obj nuclear) {
        List<MenuState.Obj> levels = nuclear.list("levels");
        // Example: current at index 0 and nothing pending give index 1, the second level; a
        // pending raise to index 3 gives 3. With fewer than two levels, the name "tactical" is
        // used.
        if (levels.size() < 2) return "tactical";
        int reached = Math.max(levelIndex(levels, nuclear.str("level")),
                levelIndex(levels, nuclear.str("pending")));
        return levels.get(Math.max(1, reached)).str("level");
    }

	/** Treaty offer field, then incoming offers, treaties in force and outgoing offers. */
	private void treatiesCard(MenuState.Obj nuclear, int x, int y, int w, int h) {
		Ui.card(x, y, w, h, Ui.tr("townymenu.war.treaties"));
		boolean canTreaty = nuclear.obj("can").bool("treaty");
		String offer = Ui.tr("townymenu.war.treaty.offer");
		int offerW = Math.max(70, Ui.buttonWidth(offer));
		Input input = input("war.treaty", x + 8, y + 22, w - 22 - offerW, 16,
				Ui.tr("townymenu.war.treaty.placeholder"), 32);
		// The partner name is read when drawn; Enter and the Offer button open treatyDialog, which
		// empties the field only after the offer is confirmed.
		String partner = input.field.func_146179_b().trim();
		Runnable send = () -> {
			if (!partner.isEmpty()) {
				treatyDialog(nuclear, partner, () -> input.field.func_146180_a(""));
			}
		};
		input.draw(canTreaty, send);
		ui.button(x + w - 8 - offerW, y + 22, offerW, 16, offer, Ui.Style.GHOST,
				canTreaty && !partner.isEmpty() && idle(), send);

		// One list: offers sent to us, agreements in force, and offers we've sent.
		// Each row carries its own controls for its kind.
		List<String[]> rows = new ArrayList<>(); // {kind, nation, level}
		for (MenuState.Obj treaty : nuclear.list("offersIn")) {
			rows.add(new String[]{"in", treaty.str("nation"), treaty.str("level")});
		}
		for (MenuState.Obj treaty : nuclear.list("treaties")) {
			rows.add(new String[]{"treaty", treaty.str("nation"), treaty.str("level")});
		}
		for (MenuState.Obj treaty : nuclear.list("offersOut")) {
			rows.add(new String[]{"out", treaty.str("nation"), treaty.str("level")});
		}

		int top = y + 42;
		if (rows.isEmpty()) {
			Ui.wrapped(Ui.tr("townymenu.war.treaties.none", nuclear.str("treatyDiscount")),
					x + 8, top + 1, w - 16, (y + h - top - 3) / 10, 0xFF8B9099);
			return;
		}

		int rowH = 24;
		// 24-pixel rows in one scrolled list; the scroll area is raised 18 pixels so its bar
		// starts level with the first row.
		int count = Math.max(1, (y + h - top - 2) / rowH);
		int first = scroll("war.treaties", rows.size(), count, x, top - 18, w, y + h - top + 18);
		for (int i = 0; i < count && first + i < rows.size(); i++) {
			String[] row = rows.get(first + i);
			String nation = row[1];
			int ry = top + i * rowH;
			Ui.rect(x + 6, ry, x + w - 10, ry + 1, 0xFF24272C);

			// Buttons first, from the right, so the name and terms reserve exactly
			// the room they end up taking rather than a guessed fixed width.
			int bx = x + w - 10;
			if ("in".equals(row[0])) {
				String no = Ui.tr("townymenu.war.treaty.decline");
				String yes = Ui.tr("townymenu.war.treaty.accept");
				bx -= Ui.buttonWidth(no);
				// Declining an incoming offer sends the same cancel action that withdrawing our
				// own offer or ending a treaty sends.
				ui.button(bx, ry + 3, Ui.buttonWidth(no), 12, no, Ui.Style.GHOST,
						canTreaty && idle(), () -> sendAction(false, "nation.nuclear.treaty.cancel", nation));
				bx -= Ui.buttonWidth(yes) + 4;
				ui.button(bx, ry + 3, Ui.buttonWidth(yes), 12, yes, Ui.Style.PRIMARY,
						canTreaty && idle(), () -> sendAction(false, "nation.nuclear.treaty.accept", nation));
			} else if ("treaty".equals(row[0])) {
				// Ending a treaty tears up an agreement in force, so it asks first
				// rather than sending on the first click.
				String end = Ui.tr("townymenu.war.treaty.end");
				bx -= Ui.buttonWidth(end);
				ui.button(bx, ry + 3, Ui.buttonWidth(end), 12, end, Ui.Style.GHOST,
						canTreaty && idle(),
						() -> dialog = new Dialog(Ui.tr("townymenu.war.treaty.end.title"),
								Ui.tr("townymenu.war.treaty.end.question", nation), end, Ui.Style.DANGER,
								() -> sendAction(false, "nation.nuclear.treaty.cancel", nation), null));
			} else {
				String withdraw = Ui.tr("townymenu.war.treaty.withdraw");
				bx -= Ui.buttonWidth(withdraw);
				ui.button(bx, ry + 3, Ui.buttonWidth(withdraw), 12, withdraw, Ui.Style.GHOST,
						canTreaty && idle(), () -> sendAction(false, "nation.nuclear.treaty.cancel", nation));
			}

			// The nation name gets the width left of the buttons, and the terms line below spans
			// the full width.
			ui.fit(nation, x + 8, ry + 5, bx - x - 14, -1);
			String levelName = Ui.tr("townymenu.war.level." + row[2]);
			ui.fit(Ui.first(w - 20, Ui.tr("townymenu.war.treaty." + row[0], levelName),
					Ui.tr("townymenu.war.treaty." + row[0] + ".short", levelName)),
					x + 8, ry + 15, w - 20, 0xFF8B9099);
		}
	}

	private void drawNationWar(MenuState.Obj nation, int y, int h) {
		MenuState.Obj war = nation.obj("war");
		// Without trophies, a window or history, the wars take the whole width.
		if (!war.has("history") && war.list("tech").isEmpty() && war.str("window").isEmpty()) {
			warsCard(nation, cx, y, cw, h);
			return;
		}
		// Wars on the left; trophies, window and history stacked in a right column.
		int rightW = Math.max(150, Math.min(190, cw - 8 - 304));
		int leftW = cw - rightW - 8;
		warsCard(nation, cx, y, leftW, h);
		int rx = cx + leftW + 8;
		int ry = y;
		List<MenuState.Obj> claims = war.list("tech");
		if (!claims.isEmpty()) {
			// The trophies card is sized for at most two claims and scrolls for more.
			int claimsH = 21 + Math.min(claims.size(), 2) * TROPHY_ROW;
			trophiesCard(nation, claims, rx, ry, rightW, claimsH);
			ry += claimsH + 8;
		}
		if (!war.str("window").isEmpty()) {
			int windowH = windowCardHeight(nation, rightW);
			windowCard(nation, rx, ry, rightW, windowH);
			ry += windowH + 8;
		}
		// History needs at least 44 pixels of the remaining height.
		if (war.has("history") && (y + h - ry) >= 44) {
			historyCard(war, rx, ry, rightW, y + h - ry);
		}
	}

	private void warsCard(MenuState.Obj nation, int x, int y, int w, int h) {
		MenuState.Obj war = nation.obj("war");
		List<MenuState.Obj> wars = nation.list("wars");
		Ui.card(x, y, w, h, Ui.tr("townymenu.war.wars", wars.size()));

		// Declaring needs the right, and no shield of our own.
		boolean mayDeclare = war.obj("can").bool("declare") && !war.has("shield");
		String declare = Ui.tr("townymenu.war.declare");
		int declareW = Math.max(80, Ui.buttonWidth(declare));
		Input input = input("war.declare", x + 8, y + 22, w - 22 - declareW, 16,
				Ui.tr("townymenu.war.declare.placeholder"), 32);
		// Enter and Declare open a dialog; the field is emptied only after the declaration is
		// confirmed.
		String enemyName = input.field.func_146179_b().trim();
		Runnable send = () -> {
			if (!enemyName.isEmpty()) {
				declareWarDialog(nation, enemyName, () -> input.field.func_146180_a(""));
			}
		};
		input.draw(mayDeclare, send);
		ui.button(x + w - 8 - declareW, y + 22, declareW, 16, declare, Ui.Style.DANGER,
				mayDeclare && !enemyName.isEmpty() && idle(), send);

		int top = y + 44;
		// Shield and truce notes come first, one row each.
		if (war.has("shield")) {
			top = warNote(Icons.SHIELD, Ui.tr("townymenu.war.shield", war.str("shield")), x, top, w);
		}
		List<MenuState.Obj> truces = war.list("truces");
		if (!truces.isEmpty()) {
			List<String> parts = new ArrayList<>();
			for (MenuState.Obj truce : truces) {
				parts.add(Ui.tr("townymenu.war.truce.with",
						truce.str("nation"), truce.str("until")));
			}
			top = warNote(Icons.CLOCK, Ui.tr("townymenu.war.truces", String.join(", ", parts)), x, top, w);
		}
		// When notes are present, they get a 2-pixel gap before the list.
		if (top > y + 44) {
			top = top + 2;
		}

		boolean hasGoals = war.has("goals");
		if (wars.isEmpty()) {
			// With no wars, the empty state explains the costs, and also the war phases when goals
			// exist.
			emptyState(hasGoals
					? Ui.tr("townymenu.war.none", war.str("declareCost"), war.str("dailyCost"),
					phases(war))
					: Ui.tr("townymenu.war.none.plain", war.str("declareCost"), war.str("dailyCost")),
					x, top, w, y + h - top);
			return;
		}

		// Rows are WAR_ROW tall, so 240 pixels hold two wars, and the list scrolls for more.
		int rows = Math.max(1, (y + h - top - 2) / WAR_ROW);
		int first = scroll("war.list", wars.size(), rows, x, top - 18, w, y + h - top + 18);
		int shown = Math.min(rows, wars.size() - first);
		for (int i = 0; i < shown; i++) {
			warRow(war, wars.get(first + i), x, top + i * WAR_ROW, w);
		}
		// The scoring rules under the rows, wrapped, when the server has war goals
		// and they fit; the capture time leads when one is configured.
		long capture = war.num("capture");
		String points = Ui.tr("townymenu.war.rules.points",
				war.num("pointsDeath"), war.num("pointsMinute"));
		// A capture time in whole minutes reads as minutes, so 300 seconds shows 5; other values
		// go through WarMath.clock.
		String rules = capture <= 0 ? points
				: Ui.tr("townymenu.war.rules.capture",
				capture % 60 == 0 ? Ui.tr("townymenu.time.m", capture / 60) : WarMath.clock(capture))
				+ " " + points;
		int rulesY = top + shown * WAR_ROW + 2;
		int lines = Ui.lines(rules, w - 20).size();
		// The rules appear only on servers with goals, and only when all their lines fit.
		if (hasGoals && rulesY + 6 + lines * 10 <= y + h - 4) {
			Ui.rect(x + 6, rulesY, x + w - 10, rulesY + 1, 0xFF24272C);
			Ui.wrapped(rules, x + 8, rulesY + 6, w - 20, lines, 0xFF8B9099);
		}
	}

	/** One alert line on its own row, truncated rather than clipped against the card edge. */
	private int warNote(String[] icon, String text, int x, int y, int w) {
		Icons.draw(icon, x + 8, y, 0xFF8B9099);
		ui.fit(text, x + 21, y + 1, w - 33, 0xFFB4B9C1);
		return y + 12;
	}

	private void warRow(MenuState.Obj war, MenuState.Obj entry, int x, int ry, int w) {
		MenuState.Obj can = war.obj("can");
		String enemy = entry.str("enemy");
		// A war without a fighting flag counts as fighting; false means the preparation phase.
		boolean fighting = !entry.has("fighting") || entry.bool("fighting");
		int left = x + 8;
		int textW = w - 20;
		Ui.rect(x + 6, ry, x + w - 10, ry + 1, 0xFF24272C);

		// Header line: the day counter sits pinned to the right edge, and the name
		// fits in whatever is left of it instead of overlapping it. A preparation
		// phase gets its own chip.
		String day = Ui.tr("townymenu.war.day", entry.num("day"));
		Ui.right(day, x + w - 12, ry + 5, 0xFF8B9099);
		// The phase chip comes first and the goal chip after it; the enemy name fits between them
		// and the day counter.
		int nameX = left + 3 + (fighting
				? Ui.dangerChip(left, ry + 3, Ui.tr("townymenu.war.chip"))
				: Ui.chip(left, ry + 3, Ui.tr("townymenu.war.chip.preparation"), true));
		nameX += Ui.chip(nameX, ry + 3, goalName(entry.str("goal")), false) + 6;
		ui.fit(enemy, nameX, ry + 5, x + w - 18 - Ui.width(day) - nameX, -1);
		ui.fit(entry.bool("attacker")
				? Ui.tr("townymenu.war.by.us", entry.str("since"), entry.str("daily"))
				: Ui.tr("townymenu.war.by.them", entry.str("since")),
				left, ry + 18, textW, 0xFF8B9099);

		List<String> windows = entry.strings("windows");
		long needed = war.num("capture");
		// Points are {ours, theirs}; a higher own score is green, a lower one red, and a tie
		// white.
		if (fighting && entry.has("points")) {
			// Score and deadline, then one hold bar per capital when a capture
			// time is configured.
			List<String> points = entry.strings("points");
			long mine = number(at(points, 0));
			long theirs = number(at(points, 1));
			String label = Ui.tr("townymenu.war.score");
			Ui.text(label, left, ry + 30, 0xFF8B9099);
			int sx = left + Ui.width(label) + 5;
			Ui.text(String.valueOf(mine), sx, ry + 30, mine > theirs ? 0xFF4ED36A
					: mine < theirs ? 0xFFFF8A8A : -1);
			sx += Ui.width(String.valueOf(mine));
			Ui.text(" : " + theirs, sx, ry + 30, 0xFFB4B9C1);
			sx += Ui.width(" : " + theirs);
			String ends = entry.str("ends");
			ui.fitRight(ends.isEmpty() ? Ui.tr("townymenu.war.noend")
					: Ui.tr("townymenu.war.until", ends, war.num("minLead")),
					x + w - 12, ry + 30, x + w - 20 - sx, 0xFF8B9099);
			if (needed > 0) {
				// Their capital first, then ours.
				List<String> held = entry.strings("held");
				List<String> open = entry.strings("open");
				String[] labels = {Ui.tr("townymenu.war.capital.theirs"), Ui.tr("townymenu.war.capital.ours")};
				String[] times = new String[2];
				String[] whens = new String[2];
				boolean[] opened = new boolean[2];
				int labelW = 0;
				int timeW = 0;
				int whenW = 0;
				// Measure both rows first so labels, bars, times and windows line up.
				for (int i = 0; i < 2; i++) {
					times[i] = Ui.tr("townymenu.war.held", WarMath.clock(number(at(held, i))), WarMath.clock(needed));
					opened[i] = "true".equals(at(open, 1 - i));
					whens[i] = opened[i] ? Ui.tr("townymenu.war.window.open")
							: Ui.tr("townymenu.war.window.at", at(windows, 1 - i));
					labelW = Math.max(labelW, Ui.width(labels[i]) + 4);
					timeW = Math.max(timeW, Ui.width(times[i]));
					whenW = Math.max(whenW, Ui.width(whens[i]) + (opened[i] ? 7 : 0));
				}
				// The bars get the width left after the widest label, time and window text, at
				// least 16 pixels, so both rows line up.
				int barW = Math.max(16, textW - labelW - 5 - timeW - 8 - whenW);
				for (int i = 0; i < 2; i++) {
					int ly = ry + 42 + i * 12;
					long seconds = number(at(held, i));
					Ui.text(labels[i], left, ly, 0xFFB4B9C1);
					int barX = left + labelW;
					Ui.rect(barX, ly + 2, barX + barW, ly + 6, 0xFF2F3237);
					Ui.rect(barX, ly + 2, barX + WarMath.fill(barW, seconds, needed), ly + 6,
							i == 0 ? 0xFFFF8A1F : 0xFFFF4E4E);
					Ui.text(times[i], barX + barW + 5, ly, seconds > 0 ? -1 : 0xFF8B9099);
					int whenX = left + textW - Ui.width(whens[i]);
					if (opened[i]) {
						Ui.rect(whenX - 7, ly + 2, whenX - 3, ly + 6, 0xFF4ED36A);
					}
					Ui.text(whens[i], whenX, ly, opened[i] ? 0xFF4ED36A : 0xFF8B9099);
				}
			}
		} else if (!fighting) {
			// Preparation: when it starts and ends, and the strike windows.
			String ends = entry.str("ends");
			ui.fit(ends.isEmpty() ? Ui.tr("townymenu.war.starts.noend", entry.str("starts"))
					: Ui.tr("townymenu.war.starts", entry.str("starts"), ends),
					left, ry + 30, textW, 0xFFB4B9C1);
			ui.fit(Ui.tr("townymenu.war.preparation"), left, ry + 42, textW, 0xFF8B9099);
			// Strike windows are listed during preparation only with a capture time, at least two
			// windows, and a window shorter than a day.
			if (needed > 0 && windows.size() > 1 && !allDay(war)) {
				ui.fit(Ui.tr("townymenu.war.windows", windows.get(1), windows.get(0)),
						left, ry + 54, textW, 0xFF8B9099);
			}
		}

		ui.fit(arsenalText(entry, textW), left, ry + 67, textW, 0xFFB4B9C1);

		String peace = entry.str("peace");
		// The peace button reads accept when the other side offered, sent (and is disabled) after
		// we offered, and offer otherwise.
		String peaceLabel = Ui.tr("received".equals(peace) ? "townymenu.war.peace.accept"
				: "sent".equals(peace) ? "townymenu.war.peace.sent" : "townymenu.war.peace");
		int peaceW = Ui.buttonWidth(peaceLabel);
		ui.button(left, ry + 80, peaceW, 13, peaceLabel,
				"received".equals(peace) ? Ui.Style.PRIMARY : Ui.Style.GHOST,
				can.bool("peace") && !"sent".equals(peace) && idle(),
				() -> sendAction(false, "nation.war.peace", enemy));
		String capitulate = Ui.tr("townymenu.war.capitulate", entry.str("capitulation"));
		int capX = left + peaceW + 4;
		// Capitulating opens capitulateDialog instead of sending; the button's width is capped at
		// the row's end.
		ui.button(capX, ry + 80, Math.min(Ui.buttonWidth(capitulate), x + w - 12 - capX), 13,
				capitulate, Ui.Style.DANGER,
				can.bool("capitulate") && idle(), () -> capitulateDialog(war, entry));
	}

	/** Arsenal, orbital and spending summary, in the longest form that fits maxWidth. */
    private static String arsenalText(MenuState.Obj entry, int maxWidth) {
        List<String> used = entry.strings("used");
        List<String> quota = entry.strings("quota");
        // any is true when any of the three weapon kinds was used or allowed.
        boolean any = false;
        for (int i = 0; i < 3; i++) {
            any |= !"0".equals(at(used, i)) || !"0".equals(at(quota, i));
        }
        boolean hasOrbital = entry.has("orbital");
        if (!any && !hasOrbital) {
            return Ui.tr("townymenu.war.weapons.none");
        }
        // Full form first, then short forms; the last one also drops the spending.
        String level = Ui.tr("townymenu.war.level." + entry.str("level"));
        String[] texts = new String[3];
        for (int i = 0; i < texts.length; i++) {
            String form = i == 0 ? "" : ".short";
            List<String> parts = new ArrayList<>();
            if (any) {
                parts.add(Ui.tr("townymenu.war.arsenal", level, weaponsText(used, quota, form)));
            }
            if (hasOrbital) {
                parts.add(orbitalText(entry.obj("orbital"), form));
            }
            if (i < texts.length - 1 && !spentNothing(entry)) {
                parts.add(Ui.tr("townymenu.war.spent", entry.str("spent")));
            }
            texts[i] = String.join(" \u00b7 ", parts);
        }
        return Ui.first(maxWidth, texts);
    }

    private void trophiesCard(MenuState.Obj nation, List<MenuState.Obj> claims, int x, int y, int w, int h) {
        Ui.card(x, y, w, h, Ui.tr("townymenu.war.trophies"));
        boolean canTake = nation.obj("war").obj("can").bool("tech");
		String choose = Ui.tr("townymenu.war.trophies.choose");
		int chooseW = Ui.buttonWidth(choose);
		// Rows are TROPHY_ROW tall below a 19-pixel title band.
		int rows = Math.max(1, (h - 21) / TROPHY_ROW);
		int first = scroll("war.trophies", claims.size(), rows, x, y, w, h);
		for (int i = 0; i < rows && first + i < claims.size(); i++) {
			MenuState.Obj claim = claims.get(first + i);
			int ry = y + 19 + i * TROPHY_ROW;
			// Rule between entries, not above the first.
			if (i > 0) {
				Ui.rect(x + 6, ry, x + w - 10, ry + 1, 0xFF24272C);
			}
			// A claim with no research left stays listed, but its button is disabled.
			boolean available = !claim.list("research").isEmpty();
			ui.button(x + w - 10 - chooseW, ry + 7, chooseW, 14, choose, Ui.Style.PRIMARY,
					canTake && available && idle(), () -> techDialog(nation, claim));
			// Truncate relative to the button's actual width rather than a guessed
			// constant, so a longer localized string still ends in an ellipsis
			// instead of colliding with the button.
			int textW = w - 24 - chooseW;
			ui.fit(claim.str("from"), x + 8, ry + 5, textW, -1);
			// Only the part before the first space (the day) is shown on the card.
			String until = claim.str("until");
			String day = until.indexOf(' ') > 0 ? until.substring(0, until.indexOf(' ')) : until;
			ui.fit(available ? Ui.tr("townymenu.war.trophies.left", claim.num("left"), day)
					: Ui.tr("townymenu.war.trophies.nothing"), x + 8, ry + 15, textW, 0xFF8B9099);
			if (ui.hover(x + 1, ry + 1, w - 2, 27)) {
				hoverLines = Ui.lines(Ui.tr(available
						? "townymenu.war.trophies.tip"
						: "townymenu.war.trophies.nothing.tip",
						claim.str("from"), claim.num("left"), until), 220);
			}
			if (SELF_TEST && i == 0) {
				selfTestSpots.put("war.trophies", new int[]{x + w - 10 - chooseW / 2, ry + 14});
			}
		}
    }

	/** The open hours from the window's first and last hour; empty unless both are given. */
	private static List<Integer> windowHours(MenuState.Obj war) {
		List<String> range = war.strings("windowHours");
		// Fewer than two bounds give no hours; otherwise WarMath.hours builds the list from the
		// first and last hour.
		return range.size() < 2 ? new ArrayList<>()
				: WarMath.hours(number(range.get(0)), number(range.get(1)));
	}

	private static boolean allDay(MenuState.Obj war) {
		// A window of 24 hours or more counts as all day, which hides the hour cells.
		return war.num("windowLength") >= 24;
	}

	/** Height of the window card: up to three text lines plus rows of six hour cells. */
	private static int windowCardHeight(MenuState.Obj nation, int w) {
		int hours = allDay(nation.obj("war")) ? 0 : windowHours(nation.obj("war")).size();
		int lines = Math.min(3, Ui.lines(windowText(nation), w - 16).size());
		// Example: two text lines and eight hours give 22 + 20 + 4 + 2 * 15 + 4 = 80 pixels.
		return 22 + lines * 10 + (hours == 0 ? 0 : 4 + ((hours + HOURS_IN_ROW - 1) / HOURS_IN_ROW) * 15) + 4;
	}

	private static String windowText(MenuState.Obj nation) {
		MenuState.Obj war = nation.obj("war");
		if (allDay(war)) {
			return Ui.tr("townymenu.war.window.allday.text");
		}
		// While wars are running, the text says the window cannot be moved.
		return Ui.tr(nation.list("wars").isEmpty()
				? "townymenu.war.window.text" : "townymenu.war.window.locked");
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
        // The hour can change only with the right, with no wars running, and with no action in
        // flight.
        boolean can = war.obj("can").bool("window") && nation.list("wars").isEmpty() && idle();
        int chosen = (int) war.num("windowHour");
        int across = Math.min(hours.size(), HOURS_IN_ROW);
        int cellW = (w - 16 - (across - 1) * 2) / across;
        int top = by + 4;
        for (int i = 0; i < hours.size(); i++) {
            int hour = hours.get(i);
            int cellX = x + 8 + (i % across) * (cellW + 2);
            int cellY = top + (i / across) * 15;
            if (hour == chosen) {
                Ui.bordered(cellX, cellY, cellW, 13, can ? 0xFFBD5901 : 0xFF2F3237, can ? 0xFFFF8A1F : 0xFF3B3F46);
                Ui.centered(String.valueOf(hour), cellX + cellW / 2, cellY + 2, 0xFFFFFFFF);
            } else {
                ui.button(cellX, cellY, cellW, 13, String.valueOf(hour), Ui.Style.GHOST, can, () -> windowDialog(war, hour));
            }
            if (SELF_TEST && i == 0) {
                selfTestSpots.put("war.window", new int[]{cellX + cellW / 2, cellY + 6});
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
            ui.fit(Ui.first(width, entry.str("date") + " · " + goal + " · " + score, entry.str("date") + " · " + goal), left, ry + 13, width, 0xFF8B9099);
            if (ui.hover(x + 1, ry + 1, w - 6, 22)) {
                List<String> lines = new ArrayList<>();
                lines.add(headline);
                lines.add(Ui.tr("townymenu.war.history.tip", entry.str("date"), attacker, defender, goal));
                String how = Ui.tr("townymenu.war.ending." + ending);
                lines.add(Ui.tr("townymenu.war.history.tip.score", how.equals("townymenu.war.ending." + ending) ? ending : how, at(points, 0), at(points, 1)));
                this.hoverLines = lines;
            }
            if (SELF_TEST && i == 0) {
                selfTestSpots.put("war.history", new int[]{x + w / 2, ry + 10});
            }
        }
    }

    private static String goalName(String goal) {
        String key = "townymenu.war.goal." + (goal.isEmpty() ? "tribute" : goal);
        String name = Ui.tr(key);
        return name.equals(key) ? goal : name;
    }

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
        String key = "townymenu.war.phases" + (prep > 0 ? "" : ".noprep") + (siege > 0 ? "" : ".noend");
        return prep > 0
            ? (siege > 0 ? Ui.tr(key, span(prep), span(siege)) : Ui.tr(key, span(prep)))
            : (siege > 0 ? Ui.tr(key, span(siege)) : Ui.tr(key));
    }

    private static String span(long m) {
        if (m >= 2880 && m % 1440 == 0) {
            return Ui.tr("townymenu.span.days", m / 1440);
        }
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
        int left = Math.min(264, (cw - 8) / 2);
        spaceProgramCard(space, cx, y, left, h);
        int x = cx + left + 8;
        int w = cw - left - 8;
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
            String key = entry.str("level");
            int ry = y + 20 + i * row;
            boolean current = key.equals(level);
            boolean rising = key.equals(pending);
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
                    : "none".equals(key) ? "" : Ui.tr("townymenu.war.perday", entry.str("upkeep"));
            Ui.right(sub, x + w - 9, ry + 2, rising ? 0xFFFF9A3D : 0xFF8B9099);
            ui.fit(Ui.tr("townymenu.space.level." + key), x + 19, ry + 2, w - 34 - Ui.width(sub),
                    current || hover ? 0xFFFFFFFF : 0xFFB4B9C1);
            Ui.wrapped(Ui.tr("townymenu.space.allows." + key), x + 19, ry + 12, w - 30, 2, 0xFF8B9099);
            if (free) {
                int pick = i;
                ui.area(x + 1, ry, w - 2, row, () -> spaceLevelDialog(space, pick));
            }
        }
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
        String key = want.str("level");
        String name = Ui.tr("townymenu.space.level." + key);
        int current = levelIndex(levels, space.str("level"));
        String which = index == current ? "cancelraise" : index > current ? "raise" : "lower";
        String text;
        if ("cancelraise".equals(which)) {
            text = Ui.tr("townymenu.space.cancelraise.question", Ui.tr("townymenu.space.level." + pending), name);
        } else if ("raise".equals(which)) {
            boolean belowPending = !pending.isEmpty() && index < levelIndex(levels, pending);
            text = space.num("delayDays") <= 0
                    ? Ui.tr("townymenu.space.raise.now", name, want.str("upkeep"))
                    : Ui.tr("townymenu.space.raise.question", name,
                        space.str(belowPending ? "pendingDate" : "raiseDate"), want.str("upkeep"));
        } else if (index == 0) {
            text = Ui.tr("townymenu.space.lower.none");
        } else {
            text = Ui.tr("townymenu.space.lower.question", name, want.str("upkeep"));
        }
        dialog = new Dialog(Ui.tr("townymenu.space." + which + ".title"), text,
                Ui.tr("townymenu.war." + which),
                "raise".equals(which) ? Ui.Style.PRIMARY : Ui.Style.GHOST,
                () -> sendAction(false, "nation.space.set", key), null);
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
        int cols = fees.size() > rows ? 2 : 1;
        int colW = (w - 16 - (cols - 1) * 12) / cols;
        for (int i = 0; i < fees.size() && i < rows * cols; i++) {
            MenuState.Obj entry = fees.get(i);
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
        for (String goal : war.strings("goals")) {
            options.add(new String[]{goal, capitalise(goalName(goal)), goalText(war, goal)});
        }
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

    private static String capitalise(String text) {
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
        return index < values.size() ? values.get(index) : "0";
    }

    /**
     * A debt's amount and the days left on it.
     */
    private static String debtText(MenuState.Obj debt) {
        return Ui.tr("townymenu.nation.debt.value", debt.str("amount"), debt.num("daysLeft"));
    }

    /**
     * Start screen for players without a town: found a town, answer invites and browse open towns.
     */
    private void drawStart() {
        MenuState.Obj root = state.root();
        MenuState.Obj can = root.obj("can");

        int colW = 210;
        int gap = 8;
        int left = cx;
        int y = cy;

        boolean economy = state.economy();
        int createH = economy ? 110 : 90;
        Ui.card(left, y, colW, createH, Ui.tr("townymenu.start.found"));
        Ui.wrapped(Ui.tr("townymenu.start.found.text"), left + 8, y + 22, colW - 16, 2, 0xFFB4B9C1);
        Input name = input("newtown", left + 8, y + 44, colW - 16, 16,
                Ui.tr("townymenu.start.found.placeholder"), 32);
        String townName = name.field.func_146179_b().trim();
        Runnable found = () -> {
            if (!townName.isEmpty()) {
                sendAction(false, "town.new", townName);
            }
        };
        name.draw(can.bool("newTown"), found);
        if (economy) {
            keyValue(left + 8, y + 66, colW - 16, Ui.tr("townymenu.start.cost"), root.str("newTownCost"));
        }
        ui.button(left + 8, y + createH - 24, colW - 16, 16, Ui.tr("townymenu.start.found.button"),
                Ui.Style.PRIMARY, can.bool("newTown") && !townName.isEmpty() && idle(), found);
        y += createH + gap;

        List<MenuState.Obj> invites = root.list("invites");
        int invH = cy + ch - y;
        Ui.card(left, y, colW, invH, Ui.tr("townymenu.start.invites", invites.size()));
        if (invites.isEmpty()) {
            emptyState(Ui.tr("townymenu.start.noinvites"), left, y + 14, colW, invH - 14);
        }
        int iy = y + 23;
        for (MenuState.Obj invite : invites) {
            if (iy + 38 > y + invH) {
                break;
            }
            String town = invite.str("town");
            int cardW = colW - 16;
            ui.fit(town, left + 8, iy, cardW, -1);
            if (invite.has("salesTax")) {
                salesTaxAfter(town, invite.str("salesTax"), left + 8, iy, cardW);
            }
            ui.fit(Ui.tr("townymenu.start.invite.from", invite.str("sender"), invite.num("residents")),
                    left + 8, iy + 10, cardW, 0xFF8B9099);
            int half = (cardW - 4) / 2;
            ui.button(left + 8, iy + 21, half, 14, Ui.tr("townymenu.start.accept"), Ui.Style.PRIMARY,
                    idle(), () -> sendAction(false, "invite.accept", town));
            ui.button(left + 8 + half + 4, iy + 21, cardW - half - 4, 14,
                    Ui.tr("townymenu.start.deny"), Ui.Style.GHOST, idle(),
                    () -> sendAction(false, "invite.deny", town));
            iy += 40;
        }

        int rx = left + colW + gap;
        int rw = cw - colW - gap;
        Ui.card(rx, cy, rw, ch, Ui.tr("townymenu.start.open"));
        String teleport = Ui.tr("townymenu.start.teleport");
        String join = Ui.tr("townymenu.start.join");

        String openTitle = Ui.tr("townymenu.start.open");
        String hint = Ui.tr("townymenu.start.open.hint");
        if (Ui.width(openTitle) + Ui.width(hint) + 24 < rw) {
            Ui.right(hint, rx + rw - 8, Ui.titleY(cy), 0xFF8B9099);
        }
        List<MenuState.Obj> openTowns = root.list("openTowns");
        if (openTowns.isEmpty()) {
            emptyState(Ui.tr("townymenu.start.noopen"), rx, cy + 14, rw, ch - 14);
            return;
        }
        int rowH = 24;
        int pad = 12;
        int visible = Math.max(1, (ch - 22) / rowH);
        int first = scroll("towns", openTowns.size(), visible, rx, cy, rw, ch);
        int teleportW = Ui.buttonWidth(teleport);
        int joinW = Ui.buttonWidth(join);
        int textW = rw - pad - 28 - teleportW - joinW;
        for (int i = 0; i < visible && first + i < openTowns.size(); i++) {
            MenuState.Obj town = openTowns.get(first + i);
            String openTownName = town.str("name");
            int ty = cy + 18 + i * rowH;
            if (i > 0) {
                Ui.rect(rx + 6, ty, rx + rw - 10, ty + 1, 0xFF24272C);
            }
            Ui.rect(rx + pad - 4, ty + 8, rx + pad + 3, ty + 15, colourFor(openTownName));
            ui.fit(openTownName, rx + pad + 10, ty + 3, textW, -1);
            if (town.has("salesTax")) {
                salesTaxAfter(openTownName, town.str("salesTax"), rx + pad + 10, ty + 3, textW);
            }
            String nation = town.has("nation") ? town.str("nation") : Ui.tr("townymenu.start.nonation");
            ui.fit(Ui.tr("townymenu.start.town.line", nation, town.num("residents"), town.str("taxes")),
                    rx + pad + 10, ty + 13, textW, 0xFF8B9099);
            ui.button(rx + rw - 12 - joinW - 4 - teleportW, ty + 5, teleportW, 15, teleport,
                    Ui.Style.GHOST, town.bool("public") && idle(), () -> {
                        sendAction(false, "town.spawn.other", openTownName);
                        field_146297_k.func_147108_a(null);
                    });
            ui.button(rx + rw - 12 - joinW, ty + 5, joinW, 15, join, Ui.Style.GHOST,
                    can.bool("join") && idle(), () -> sendAction(false, "town.join", openTownName));
        }
    }

    /** Draws the sales tax right after a name on the same line, when there is room for it. */
    private void salesTaxAfter(String name, String salesTax, int x, int y, int maxWidth) {
        int nameW = Math.min(Ui.width(name), maxWidth);
        String text = "\u00b7 " + Ui.tr("townymenu.start.salestax", salesTax);
        if (nameW + 6 + Ui.width("\u00b7 ...") < maxWidth) {
            ui.fit(text, x + nameW + 6, y, maxWidth - nameW - 6, 0xFF8B9099);
        }
    }

    private void drawDialog() {
        Ui.rect(winX + 1, winY + 1, winX + winW - 1, winY + winH - 1, 0xA6080A0D);
        List<String[]> options = dialog.options;
        int dw = options == null ? 250 : 320;
        List<String> body = Ui.lines(dialog.text, dw - 24);
        int bodyH = Math.min(DIALOG_LINES, body.size()) * 10;
        boolean details = false;
        if (options != null) {
            for (String[] o : options) {
                details |= !o[2].isEmpty();
            }
        }
        int rowH = details ? 34 : 15;
        int shown = options == null ? 0 : Math.min(options.size(), details ? 4 : 9);
        int listH = options == null ? 0 : shown * rowH + 6;
        int dh = 34 + listH + bodyH + 32;
        int dx = (field_146294_l - dw) / 2;
        int dy = (field_146295_m - dh) / 2;
        Ui.bordered(dx, dy, dw, dh, 0xFF1E2126, 0xFF3B3F46);
        Ui.rect(dx, dy, dx + dw, dy + 2, dialog.style == Ui.Style.DANGER ? 0xFFFF4E4E : 0xFFFF8A1F);
        heading(Ui.ellipsize(dialog.title, dw - 24), dx + 12, dy + 12);
        Dialog d = dialog;
        if (options != null) {
            d.shown = shown;
            d.first = Math.max(0, Math.min(d.first, options.size() - shown));
            for (int i = 0; i < shown; i++) {
                int idx = d.first + i;
                String[] option = options.get(idx);
                int oy = dy + 30 + i * rowH;
                boolean selected = idx == d.chosen;
                boolean hovered = !selected && ui.hover(dx + 8, oy, dw - 16, rowH - 1);
                if (selected) {
                    Ui.bordered(dx + 8, oy, dw - 16, rowH - 1, 0x21FF8A1F, 0x73FF8A1F);
                } else if (hovered) {
                    Ui.rect(dx + 8, oy, dx + dw - 8, oy + rowH - 1, 0xFF23262B);
                }
                // Radio mark.
                if (selected) {
                    Ui.rect(dx + 14, oy + 4, dx + 19, oy + 9, 0xFFFF8A1F);
                } else {
                    Ui.outline(dx + 14, oy + 4, 5, 5, 0xFF3B3F46);
                }
                Ui.text(Ui.ellipsize(option[1], dw - 44), dx + 24, oy + 3,
                        selected || hovered ? 0xFFFFFFFF : 0xFFB4B9C1);
                if (details) {
                    Ui.wrapped(option[2], dx + 24, oy + 13, dw - 44, 2, 0xFF8B9099);
                }
                if (!selected) {
                    ui.area(dx + 8, oy, dw - 16, rowH - 1, () -> d.chosen = idx);
                }
            }
            Ui.scrollbar(dx + dw - 7, dy + 30, shown * rowH - 1, d.first, shown, options.size());
        }
        Ui.wrapped(dialog.text, dx + 12, dy + 32 + listH, dw - 24, DIALOG_LINES, 0xFFB4B9C1);
        String ok = dialog.confirmLabel;
        int okW = Math.max(70, Ui.buttonWidth(ok));
        String cancel = Ui.tr("townymenu.cancel");
        int cancelW = Math.max(60, Ui.buttonWidth(cancel));
        ui.button(dx + dw - 12 - okW, dy + dh - 26, okW, 16, ok, d.style, true, () -> {
            dialog = null;
            d.onConfirm.run();
        });
        ui.button(dx + dw - 18 - okW - cancelW, dy + dh - 26, cancelW, 16, cancel, Ui.Style.GHOST,
                true, () -> {
                    dialog = null;
                    if (d.onCancel != null) {
                        d.onCancel.run();
                    }
                });
    }

    /**
     * Stacks transient result toasts bottom-up in the canvas corner, expiring them after their
     * lifetime.
     */
    private void drawToasts(long now) {
        toasts.removeIf(t -> now > t.until);
        int tw = Math.min(230, cw - 20);
        int tx = cx + cw - tw;
        int lx = tx + 6 + 17;
        int lw = tx + tw - 6 - lx;
        int bottom = cy + ch;
        for (int i = toasts.size() - 1; i >= 0 && bottom > cy + 30; i--) {
            Toast toast = toasts.get(i);
            int lines = 0;
            for (String l : toast.lines) {
                lines += Math.min(3, Ui.lines(toastText(l), lw).size());
            }
            int th = Math.min(Math.max(lines * 10 + 10, 23), bottom - cy);
            int ty = bottom - th;
            int accent = toast.error ? 0xFFFF4E4E : 0xFF4ED36A;
            GL11.glPushMatrix();
            GL11.glTranslatef(0, 0, 200); // above the rest of the menu
            Ui.bordered(tx, ty, tw, th, 0xFF1E2126, 0xFF3B3F46);
            Ui.rect(tx + 6, ty + 6, tx + 17, ty + 17, 0x2E000000 | (accent & 0x00FFFFFF));
            Icons.draw(toast.error ? Icons.BANG : Icons.CHECK, tx + 8, ty + 8, accent);
            long remaining = Math.max(0, toast.until - now);
            int fill = (int) ((tw - 2) * remaining / TOAST_TIME);
            Ui.rect(tx + 1, ty + th - 2, tx + 1 + fill, ty + th - 1, accent);
            int y = ty + 6;
            for (String line : toast.lines) {
                int n = Math.min(3, (ty + th - y - 2) / 10);
                if (n <= 0) {
                    break;
                }
                y += Ui.wrapped(toastText(line), lx, y, lw, n, 0xFFFFFFFF);
            }
            GL11.glPopMatrix();
            bottom = ty - 4;
        }
    }

    /** Strips colour codes and greys a leading "[...]" prefix. */
    private static String toastText(String line) {
        String plain = line.replaceAll("\u00a7.", "");
        int end = plain.startsWith("[") ? plain.indexOf("] ") : -1;
        return end > 0 ? "\u00a77" + plain.substring(0, end + 1) + "\u00a7r " + plain.substring(end + 2)
                : plain;
    }

    /** Clamps a retained scroll offset, paints a scrollbar and registers the wheel for a list. */
    private int scroll(String key, int size, int visible, int x, int y, int w, int h) {
        int max = Math.max(0, size - visible);
        int first = Math.max(0, Math.min(scrolls.getOrDefault(key, 0), max));
        scrolls.put(key, first);
        if (ui.hover(x, y, w, h)) {
            scrollTarget = dir -> scrolls.put(key, Math.max(0,
                    Math.min(scrolls.getOrDefault(key, 0) + dir, max)));
        }
        Ui.scrollbar(x + w - 4, y + 18, h - 22, first, visible, size);
        return first;
    }

    /* --------------------------------------------------------------------- input (wheel + delegation) */

    @Override
    public void func_146274_d() {
        super.func_146274_d();
        int wheel = Mouse.getEventDWheel();
        if (wheel == 0) {
            return;
        }
        if (dialog != null) {
            if (dialog.options != null) {
                dialog.first = Math.max(0, Math.min(dialog.first + (wheel > 0 ? -1 : 1),
                        dialog.options.size() - dialog.shown));
            }
            return;
        }
        if (modTab != null && scrollTarget == null) {
            MenuTab installed = modTab;
            int mouseX = ui.mouseX;
            int mouseY = ui.mouseY;
            call(installed, "mouseWheel", () -> installed.mouseWheel(mouseX, mouseY, wheel > 0 ? -1 : 1),
                    false);
        } else if (modTab == null && section == Section.MAP && mapView.isOver(ui.mouseX, ui.mouseY)) {
            mapView.zoom(wheel > 0 ? 2 : -2);
        } else if (scrollTarget != null) {
            scrollTarget.scroll(wheel > 0 ? -1 : 1);
        }
    }

    @Override
    protected void func_73864_a(int mouseX, int mouseY, int button) {
        if (button == 0) {
            for (Input i : inputs.values()) {
                i.click(mouseX, mouseY);
            }
            if (ui.click(mouseX, mouseY)) {
                return;
            }
        }
        if (dialog != null) {
            return;
        }
        if (modTab != null) {
            MenuTab installed = modTab;
            call(installed, "mousePressed", () -> installed.mousePressed(mouseX, mouseY, button), false);
        } else if (button == 0 && section == Section.MAP) {
            mapView.mouseClicked(mouseX, mouseY, button);
        }
    }

    @Override
    protected void func_146273_a(int mouseX, int mouseY, int button, long timeSinceClick) {
        if (modTab != null) {
            MenuTab installed = modTab;
            if (dialog == null) {
                run(installed, "mouseDragged", () -> installed.mouseDragged(mouseX, mouseY, button));
            }
        } else if (section == Section.MAP) {
            mapView.mouseDragged(mouseX, mouseY);
        }
    }

    @Override
    protected void func_146286_b(int mouseX, int mouseY, int button) {
        if (modTab != null) {
            MenuTab installed = modTab;
            run(installed, "mouseReleased", () -> installed.mouseReleased(mouseX, mouseY, button));
        } else if (button == 0 && section == Section.MAP) {
            mapView.mouseReleased(mouseX, mouseY);
        }
    }

    @Override
    protected void func_73869_a(char typed, int keyCode) {
        if (keyCode == 1 && dialog != null) {
            Dialog d = dialog;
            dialog = null;
            if (d.onCancel != null) {
                d.onCancel.run();
            }
            return;
        }
        if (modTab != null && dialog == null) {
            MenuTab installed = modTab;
            if (call(installed, "keyPressed", () -> installed.keyPressed(typed, keyCode), false)) {
                return;
            }
        }
        if (keyCode == 1) {
            field_146297_k.func_147108_a(null);
            return;
        }
        // The toggle binding closes the menu, but only while nothing is being typed into.
        for (Input i : inputs.values()) {
            if (i.visible && i.field.func_146206_l()) {
                if ((keyCode == 28 || keyCode == 156) && i.onEnter != null) {
                    i.onEnter.run();
                } else {
                    i.field.func_146201_a(typed, keyCode);
                }
                return;
            }
        }
        if (keyCode == field_146297_k.field_71474_y.field_151445_Q.func_151463_i()
                || keyCode == MenuClient.openKeyCode()) {
            field_146297_k.func_147108_a(null);
            return;
        }
        if (modTab == null && section == Section.MAP) {
            switch (keyCode) {
                case Keyboard.KEY_MINUS:
                case Keyboard.KEY_SUBTRACT:
                    mapView.zoom(-2);
                    break;
                case Keyboard.KEY_EQUALS:
                case Keyboard.KEY_ADD:
                    mapView.zoom(2);
                    break;
                case Keyboard.KEY_H:
                case Keyboard.KEY_SPACE:
                    mapView.centreOnPlayer();
                    break;
                case Keyboard.KEY_UP:
                    mapView.move(0, -1);
                    break;
                case Keyboard.KEY_LEFT:
                    mapView.move(-1, 0);
                    break;
                case Keyboard.KEY_RIGHT:
                    mapView.move(1, 0);
                    break;
                case Keyboard.KEY_DOWN:
                    mapView.move(0, 1);
                    break;
                default:
                    break;
            }
        }
    }

    /* --------------------------------------------------------------------- controls and timers */

    @Override
    public void func_73876_c() {
        for (Input i : inputs.values()) {
            i.field.func_146178_a();
        }
    }

    /**
     * Returns the input for a key, recreating it (with its text) when its width changes, and moves
     * it to the given position.
     */
    private Input input(String key, int x, int y, int w, int h, String placeholder, int max) {
        Input i = inputs.get(key);
        if (i == null || i.w != w) {
            Input replacing = i;
            i = new Input(key, x, y, w, h, placeholder, max);
            if (replacing != null) {
                i.field.func_146180_a(replacing.field.func_146179_b());
            }
            inputs.put(key, i);
        }
        i.x = x;
        i.y = y;
        i.placeholder = placeholder;
        i.field.field_146209_f = x + 6;
        i.field.field_146210_g = y + (h - 8) / 2;
        return i;
    }

    private void setInputText(String key, String text) {
        Input i = inputs.get(key);
        if (i != null) {
            i.field.func_146180_a(text);
        }
    }

    /** A text field drawn with its own frame and placeholder. */
    private final class Input {
        final String key;
        final GuiTextField field;
        String placeholder;
        final int w;
        final int h;
        int x;
        int y;
        boolean visible;
        boolean enabled;
        Runnable onEnter;
        /** Last value passed to syncWith(). */
        private String synced;

        Input(String key, int x, int y, int w, int h, String placeholder, int maxLength) {
            this.key = key;
            this.field = new GuiTextField(field_146289_q, x + 6, y + (h - 8) / 2, Math.max(8, w - 12), 8);
            field.func_146185_a(false);
            field.func_146203_f(maxLength);
            field.func_146193_g(0xFFFFFF);
            this.placeholder = placeholder;
            this.w = w;
            this.h = h;
            this.x = x;
            this.y = y;
        }

        /** Draws the field; a pending focusInput for this key takes the focus from all others. */
        void draw(boolean enabled, Runnable onEnter) {
            visible = true;
            this.enabled = enabled;
            this.onEnter = onEnter;
            if (!enabled) {
                field.func_146195_b(false);
            } else if (key.equals(focusInput)) {
                for (Input other : inputs.values()) {
                    other.field.func_146195_b(false);
                }
                field.func_146195_b(true);
                focusInput = null;
            }
            field.func_146184_c(enabled);
            boolean hover = enabled && ui.hover(x, y, w, h);
            Ui.bordered(x, y, w, h, enabled ? 0xFF101317 : 0xFF1E2126,
                    field.func_146206_l() ? 0xFFFF8A1F : hover ? 0xFF3B3F46 : 0xFF33373D);
            if (field.func_146179_b().isEmpty() && !field.func_146206_l()) {
                Ui.text(Ui.ellipsize(placeholder, w - 12), x + 6, y + (h - 8) / 2, 0xFF8B9099);
            }
            field.func_146194_f();
        }

        void click(int mouseX, int mouseY) {
            if (visible && enabled && dialog == null) {
                boolean inside = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
                field.func_146195_b(inside);
                if (inside) {
                    // Place the cursor at the click, kept within the text area.
                    field.func_146192_a(Math.max(field.field_146209_f,
                            Math.min(mouseX, field.field_146209_f + w - 13)), field.field_146210_g, 0);
                }
            }
        }

        /** Takes a new value unless the field is being edited or holds unsaved changes. */
        void syncWith(String value) {
            if (synced == null || !field.func_146206_l() && !changed()) {
                field.func_146180_a(value);
            }
            synced = value;
        }

        boolean changed() {
            return synced != null && !field.func_146179_b().trim().equals(synced);
        }
    }

    /* --------------------------------------- self-test hooks (menu-level coverage) */

    void selfTestSelect(int[][] chunks) {
        mapView.selecting = true;
        mapView.selection.clear();
        for (int[] c : chunks) {
            mapView.selection.add(MapView.key(c[0], c[1]));
        }
    }

    void selfTestAction(String action, String... args) {
        sendAction(false, action, args);
    }

    void selfTestClaim() {
        sendAction(false, "claim.preview", chunks(mapView.attachedWild()));
    }

    void selfTestConfirm() {
        if (dialog != null) {
            Dialog d = dialog;
            dialog = null;
            d.onConfirm.run();
        }
    }

    /** Closes the dialog without running its cancel action. */
    void selfTestCancel() {
        dialog = null;
    }

    /** Picks an option of the open dialog by its action id, like clicking its row. */
    void selfTestChoose(String id) {
        if (dialog == null || dialog.options == null) {
            return;
        }
        for (int i = 0; i < dialog.options.size(); i++) {
            if (dialog.options.get(i)[0].equals(id)) {
                dialog.chosen = i;
            }
        }
    }

    /** Selects a resident. */
    void selfTestSelectResident(String name) {
        selectedResident = name;
    }

    /** Shows a section of the nation tab. */
    void selfTestNationSection(String section) {
        showTab("nation." + section);
    }

    void selfTestType(String key, String text) {
        setInputText(key, text);
    }

    String selfTestOrderOf(String key, boolean buy) {
        for (MenuState.Obj order : state.root().obj("trade").list("orders")) {
            if (order.str("key").equals(key) && order.bool("buy") == buy && !order.bool("mine")) {
                return order.str("no");
            }
        }
        TownyMapMod.LOG.warn("Towny menu self test: no " + (buy ? "order" : "offer") + " of " + key);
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
        return colours[Math.floorMod(name.toLowerCase(Locale.ROOT).hashCode(), colours.length)];
    }

    private String myRole() {
        String me = field_146297_k.field_71439_g.func_70005_c_();
        for (MenuState.Obj resident : state.town.list("residents")) {
            if (!resident.str("name").equalsIgnoreCase(me)) {
                continue;
            }
            if (resident.bool("mayor")) {
                return Ui.tr("townymenu.role.mayor");
            }
            List<String> ranks = resident.strings("ranks");
            return ranks.isEmpty() ? Ui.tr("townymenu.role.resident") : rankName(ranks.get(0));
        }
        return "";
    }

    private void rankTip(String key, int x, int y, int w) {
        String tip = Ui.tr(key + ".tip");
        if (!tip.equals(key + ".tip") && ui.hover(x, y, w, 13)) {
            hoverLines = Ui.lines(tip, 240);
        }
    }

    /** A nation rank's translated name, falling back to the town rank name. */
    static String nationRankName(String rank) {
        String key = "townymenu.nationrank." + rank.toLowerCase(Locale.ROOT);
        String translated = Ui.tr(key);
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
                ui.area(fx, top, w, 13, () -> { memberFilter = filter; scrolls.put("members", 0); });
            }
            fx += w + 4;
        }
        top += 19;
        List<MenuState.Obj> shown = memberFilter == 1 ? ranked : all;

        int listH = y + h - top;
        Ui.card(cx, top, listW, listH);
        int rowH = 18;
        int rows = Math.max(1, (listH - 4) / rowH);
        int first = scroll("members", shown.size(), rows, cx, top, listW, listH);

        MenuState.Obj selected = null;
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
            if (ry + 12 > end) {
                break;
            }
            boolean has = ranks.contains(rank);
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
        return rank.isEmpty() ? rank : rank.substring(0, 1).toUpperCase(Locale.ROOT) + rank.substring(1);
    }

    /** Pull the numeric part out of a formatted money string such as "G430". */
    private static String stripMoney(String value) {
        return value.replaceAll("[^0-9.,%]", "").replace("%", "");
    }

    /** A day as dd.MM.yyyy, or none when unset. */
    private static String date(long epochMillis) {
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
        return days == 1 ? Ui.tr("townymenu.ago.yesterday") : Ui.tr("townymenu.ago.days", days);
    }

    private String newDayIn(MenuState.Obj town) {
        long seconds = Math.max(0, town.num("newDayIn") - (System.currentTimeMillis() - stateAt) / 1000);
        long hours = seconds / 3600;
        long minutes = seconds % 3600 / 60;
        return hours > 0 ? Ui.tr("townymenu.time.hm", hours, minutes) : Ui.tr("townymenu.time.m", minutes);
    }

}
