package com.palmergames.townymap;

import com.palmergames.townymap.api.MenuSection;
import com.palmergames.townymap.api.MenuTab;
import com.palmergames.townymap.api.TownyMenu;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.ScaledResolution;
import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.GL11;

/**
 * The in-game menu: the window, the header, the sidebar and the mod tabs.
 */
public class GuiTownyMenu extends GuiScreen implements MapClient.Listener {

	/** Top-level areas, as the header lays them out. */
	enum Area {
		TOWN("town", Icons.HOME), NATION("nation", Icons.FLAG),
		ECONOMY("economy", Icons.COIN), MAP("map", Icons.GRID);

		final String id;
		final String[] icon;

		Area(String id, String[] icon) {
			this.id = id;
			this.icon = icon;
		}
	}

	private final Ui ui = new Ui();
	private final MapView mapView = new MapView();

	private final Map<String, Input> inputs = new HashMap<>();

	private MenuState state;
	private int stateRequestId = -1;
	private long openedAt;
	private long nextRefreshAt;
	private long secondRefreshAt;

	private Section section;
	private String requestedTab;
	private int sideW;

	/** A mod tab sharing the screen. */
	private MenuTab modTab;
	private List<MenuSection> modSections = new ArrayList<>();

	private int winX, winY, winW, winH, cx, cy, cw, ch;

	/** Reload the map once the second refresh is due. */
	private boolean reloadMapOnResult;

	private Dialog dialog;

	private final Map<String, Integer> scrolls = new HashMap<>();

	/** The scrolling area, if any, under the mouse this frame. */
	private ScrollTarget scrollTarget;

	private static final boolean SELF_TEST =
			Boolean.getBoolean("townymenu.selftest");
	private final Map<String, int[]> selfTestSpots = new java.util.HashMap<>();
	private int[] selfTestMouse;

	/** Places the content area beside the sidebar, if there is one. */
	private void layout() {
		// The area's sections, or a mod tab's, shown to its left when there are enough.
		List<Section> items;
		List<MenuSection> mods;
		if (modTab != null) {
			items = null;
			mods = modSections;
		} else {
			items = state == null || section == null
					? new ArrayList<>() : sections(section.area);
			mods = null;
		}
		// A sidebar is shown only for two or more sections; with zero or one the content takes the
		// whole width.
		int needed = mods != null ? mods.size() : items.size();
		sideW = needed > 1
				? (mods != null
						? sidebarWidth(mods)
						: sidebarWidth(section.area, items))
				: 0;
		// Content starts ten pixels right of the sidebar, or twelve from the window edge when
		// there is none.
		cx = sideW > 0 ? winX + sideW + 10 : winX + 12;
		cy = winY + 28 + 10;
		cw = winX + winW - 12 - cx;
		// Height leaves room for the 28-pixel header, the 18-pixel footer and 20 pixels of
		// margins.
		ch = winH - 28 - 18 - 20;
	}

	/** Sized to the longest sidebar label. */
	private int sidebarWidth(Area area, List<Section> items) {
		int label = 0;
		for (Section other : items) {
			label = Math.max(label, Ui.width(other.label()));
			if (other.group != null) {
				// Group headings are drawn with less inset than items, so their width counts 12
				// pixels less.
				label = Math.max(label, Ui.width(Ui.tr("townymenu.side." + other.group)) - 12);
			}
		}
		for (SideAction action : sideActions(area)) label = Math.max(label, Ui.width(action.label) - 22);
		// Width is the label plus 40 for icon and margins, clamped to 96..124; for a 70-pixel
		// label that is 110.
		return Math.max(96, Math.min(124, label + 40));
	}

	private static int sidebarWidth(List<MenuSection> items) {
		int label = 0;
		for (MenuSection other : items) {
			// A waiting number takes the place of the count, matching how the row draws it.
			String shown = other.waiting > 0 ? String.valueOf(other.waiting) : other.count;
			label = Math.max(label, Ui.width(other.label) + (shown != null && !shown.isEmpty() ? Ui.width(shown) + 8 : 0));
		}
		return Math.max(96, Math.min(124, label + 40));
	}

	private MenuState.Obj trade() { return state.root().obj("trade"); }
	private MenuState.Obj nation() { return state.root().obj("nation"); }

	/** A button at the bottom of the sidebar. */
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

	// ==================================================================
	// frame
	// ==================================================================

	@Override
	public void func_73863_a(int ignoreMouseX, int ignoreMouseY, float partialTicks) {
		long now = System.currentTimeMillis();
		// A refresh starts only when no request is pending and nothing is busy; the second
		// refresh, once due, is cleared first so it fires once and can trigger a single map
		// reload.
		if (stateRequestId == -1 && idle() && (now > nextRefreshAt
				|| (secondRefreshAt != 0 && now > secondRefreshAt))) {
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
		if (selfTestMouse != null) {
			mouseX = selfTestMouse[0];
			mouseY = selfTestMouse[1];
		} else {
			// Raw mouse coordinates are in window pixels with y counting up from the bottom; this
			// maps them to screen units with y down, and the trailing minus one keeps the bottom
			// row inside the screen.
			mouseX = Mouse.getX() * field_146294_l / field_146297_k.field_71443_c;
			mouseY = field_146295_m - Mouse.getY() * field_146295_m / field_146297_k.field_71440_d - 1;
		}

		ScaledResolution res = new ScaledResolution(field_146297_k, field_146297_k.field_71443_c, field_146297_k.field_71440_d);
		GL11.glPushMatrix();
		// The screen draws in its own width and height units; this scale maps them onto the scaled
		// resolution so a mismatch between the two does not stretch the menu. The push is matched
		// by the pop at the end of the frame.
		GL11.glScaled(res.func_78327_c() / (double) field_146294_l, res.func_78324_d() / (double) field_146295_m, 1);

		// Per-frame state is reset before drawing: tooltips, the scroll target and input
		// visibility are all set again by whatever is drawn this frame.
		hoverLines = null;
		scrollTarget = null;
		for (Input slot : inputs.values()) slot.visible = false;
		ui.begin(mouseX, mouseY);
		// While a dialog is open the page below is drawn but takes no clicks; input is enabled
		// again just before the dialog itself is drawn.
		ui.setDisabled(dialog != null);
		Ui.rect(0, 0, field_146294_l, field_146295_m, 0xD2080A0D);

		Ui.shadow(winX, winY, winW, winH);
		Ui.bordered(winX, winY, winW, winH, 0xFF15181D, 0xFF33373D);

		// Pick a tab when one is requested or the current one can no longer be shown.
		if (requestedTab != null || (modTab != null ? !shown(modTab)
				: state != null && (section == null || !available(section)))) pickTab();
		// A mod tab's sections are fetched again every frame so its sidebar and badges follow the
		// tab as it changes.
		if (modTab != null) modSections = sectionsOf(modTab);
		// Layout must run after the tab is picked and the mod sections are fetched, since the
		// sidebar width depends on both.
		layout();

		drawHeader();
		drawFooter();
		if (modTab != null) {
			if (sideW > 0) drawSidebar();
			drawModTab(mouseX, mouseY, partialTicks);
		} else {
			// With no answer after four seconds the placeholder changes from loading to no answer.
			if (state == null || section == null) emptyState(now - openedAt > 4000
					? Ui.tr("townymenu.noanswer") : Ui.tr("townymenu.loading"),
					cx, cy, cw, ch);
			else {
				if (sideW > 0) drawSidebar();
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
		drawToasts(now);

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

		GL11.glPopMatrix();
	}

	// ==================================================================
	// header
	// ==================================================================

	/** Everything the header wants to say about one tab. */
	private static final class HeaderTab {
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
		List<HeaderTab> tabs = new ArrayList<>();
		if (state != null) for (Area area : areas()) tabs.add(new HeaderTab(area.id,
				Ui.tr("townymenu.area." + area.id),
				Ui.tr("townymenu.area." + area.id + ".short").equals(
						"townymenu.area." + area.id + ".short") ? Ui.tr("townymenu.area." + area.id)
						: Ui.tr("townymenu.area." + area.id + ".short"),
				area.icon, modTab == null && section != null && section.area == area,
				badgeFor(area), () -> selectSection(sectionOf(area))));
		for (MenuTab tab : TownyMenu.tabs()) {
			if (!shown(tab)) continue;
			String label = call(tab, "label", tab::label, tab.id());
			String shortLabel = call(tab, "shortLabel", tab::shortLabel, "");
			// Waiting sections announced by the tab add up to its badge.
			int badge = 0;
			// The current mod tab reuses the sections fetched this frame rather than asking the
			// tab again.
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
		return labelsWidth + (padding + (withIcons ? 13 : 0)) * count;
	}

	private void drawHeader() {
		int y = winY + 1;
		final int h = 27;
		Ui.rect(winX + 1, y, winX + winW - 1, y + h, 0xFF101317);
		Ui.rect(winX + 1, winY + 28 - 1, winX + winW - 1, winY + 28, 0xFF2A2D31);

		// Logo mark.
		int x = winX + 10;
		Ui.bordered(x, y + 8, 11, 11, 0xFF101317, 0xFFFF8A1F);
		Ui.rect(x + 4, y + 12, x + 7, y + 15, 0xFFFFFFFF);

		// Everything is laid out first and only then drawn: how many tabs fit
		// depends on the room left after the title and the role chip.
		int closeX = winX + winW - 22;
		// The close button is placed first so the tab row can be fitted into the room left of it.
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
		String name = state == null ? Ui.tr("key.townymenu.open")
				: state.town == null ? Ui.tr("townymenu.title.notown")
				: state.town.str("name");
		String role = state == null || state.town == null ? "" : myRole();
		int nameX = x + 17;
		int ex = closeX - 10;
		int nameW = Ui.width(name);
		int shownNameW = Math.min(nameW, 80), padding = 16;
		boolean icons = true, short_ = false;
		int chipW = role.isEmpty() ? 0 : Ui.chipWidth(role) + 6;
		// Narrow the padding, drop the role, shorten the labels, then drop the icons.
		int tabsW = tabsWidth(longW, allTabs.size(), padding, icons);
		if (nameX + shownNameW + chipW + 18 + tabsW > ex) {
			padding = 10;
			tabsW = tabsWidth(longW, allTabs.size(), padding, icons);
		}
		if (nameX + shownNameW + chipW + 18 + tabsW > ex) { role = ""; chipW = 0; }
		if (nameX + shownNameW + 18 + tabsW > ex) {
			short_ = true;
			tabsW = tabsWidth(shortW, allTabs.size(), padding, icons);
		}
		if (nameX + shownNameW + 18 + tabsW > ex) {
			padding = 8;
			tabsW = tabsWidth(shortW, allTabs.size(), padding, icons);
		}
		if (nameX + shownNameW + 18 + tabsW > ex) shownNameW = Math.min(nameW, 56);
		if (nameX + shownNameW + 18 + tabsW > ex) {
			icons = false;
			padding = 10;
			shownNameW = Math.min(nameW, 80);
			// Without icons each tab saves 13 pixels, so long labels may fit again and are chosen
			// whenever they do.
			short_ = nameX + shownNameW + 18 + tabsWidth(longW, allTabs.size(), padding, false) > ex;
			tabsW = tabsWidth(short_ ? shortW : longW, allTabs.size(), padding, false);
		}
		String[] tabLabels = short_ ? shortLabels : longLabels;
		// The name gets whatever the tabs and chip leave, never more than its own width.
		name = Ui.ellipsize(name, Math.min(nameW, ex - tabsW - 18 - chipW - nameX));
		Ui.text(name, nameX, y + 10, 0xFFFFFFFF);
		if (!role.isEmpty()) Ui.chip(nameX + Ui.width(name) + 6, y + 8, role, true);

		int tx = nameX + Ui.width(name) + chipW + 12;
		Ui.rect(tx, y + 7, tx + 1, y + h - 7, 0xFF2A2D31);
		tx += 6;
		int iconsW = icons ? 13 : 0;
		for (int i = 0; i < allTabs.size(); i++) {
			HeaderTab tab = allTabs.get(i);
			int w = Ui.width(tabLabels[i]) + padding + iconsW;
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
				Ui.rect(tx + w - bw - 1, y + 4, tx + w - 1, y + 13, 0xFFFF8A1F);
				Ui.text(count, tx + w - bw + 1, y + 5, 0xFF15181D);
			}
			if (!active) ui.area(tx, y, w, h, tab.select);
			// Self-test spots record the centre of each tab so a test can click it by id.
			if (SELF_TEST) selfTestSpots.put("area." + tab.id, new int[] {tx + w / 2, y + 13});
			tx += w;
		}
	}

	/** The numbers the header shows for an area: what the player has yet to answer. */
	private int badgeFor(Area area) {
		int total = 0;
		for (Section candidate : sections(area)) total += badgeFor(candidate);
		return total;
	}

	private int badgeFor(Section candidate) {
		if (state == null) return 0;
		switch (candidate) {
			// Badges count what the player has yet to answer: invites, ally requests, peace offers
			// received, tech claims with research waiting and nuclear offers.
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
				// Every stored item counts, so a non-empty storage always shows a badge.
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
		String text(MenuState.Obj item);
		int colour(MenuState.Obj item, boolean active);
	}

	/** Scrolls whatever is under the mouse. */
	private interface ScrollTarget {
		void scroll(int rows);
	}
	private List<String> hoverLines;

	private void drawSidebar() {
		int top = winY + 28;
		int bottom = winY + winH - 18;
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
		for (Section candidate : sections(section.area)) {
			// A group heading is drawn when the group changes, with a divider above every heading
			// but the first.
			if (candidate.group != null && !candidate.group.equals(group)) {
				if (group != null) {
					Ui.rect(x + 4, y + 1, x + w - 4, y + 2, 0xFF2A2D31);
					y += 6;
				}
				ui.fit(Ui.tr("townymenu.side." + candidate.group), x + 6, y + 2, w - 8, 0xFF8B9099);
				y += 14;
				group = candidate.group;
			}
			sideItem(candidate, x, y, w);
			y += 20;
		}
		// Actions sit at the bottom, as many as fit below the sections.
		int by = bottom - 8;
		List<SideAction> actions = sideActions(section.area);
		// Actions are placed from the bottom up, the last one lowest, and stop once the next would
		// reach the sections; the leading ones are dropped first.
		for (int i = actions.size() - 1; i >= 0 && by - 16 > y + 4; i--) {
			SideAction action = actions.get(i);
			by -= 16;
			// Actions are disabled while a request is in flight.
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
			int ry = by - rules.size() * 10;
			// The rules are drawn only if they all fit between the sections and the actions.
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
		int end = x + w - 5;
		if (badge > 0) {
			String text = String.valueOf(badge);
			int bw = Ui.width(text) + 4;
			Ui.rect(end - bw, y + 4, end, y + 13, 0xFFFF8A1F);
			Ui.text(text, end - bw + 2, y + 5, 0xFF15181D);
			// The label's room shrinks by whatever the badge or count takes on the right.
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
		MenuTab tab = modTab;
		String current = call(tab, "section", tab::section, "");
		// Each row takes 20 pixels; the two added pixels let the last row's 18-pixel body fit
		// without its gap. At least one row is always shown.
		int visible = Math.max(1, (bottom - top + 2) / 20);
		int longest = modSections.size(), top2 = Math.max(0, longest - visible);
		String key = "side:" + tab.id();
		// The stored scroll is clamped again each frame, since the section count can shrink
		// between frames.
		int from = Math.max(0, Math.min(scrolls.getOrDefault(key, 0), top2));
		scrolls.put(key, from);
		// Wheel scrolling only applies while the mouse is over the sidebar and the list overflows;
		// the offset stays within 0..the last full page.
		if (top2 > 0 && ui.hover(winX + 1, winY + 28, sideW - 1,
				winH - 28 - 18))
			scrollTarget = rows -> scrolls.put(key, Math.max(0,
					Math.min(scrolls.getOrDefault(key, 0) + rows, top2)));
		int y = top;
		for (int i = from; i < longest && i < from + visible; i++) {
			MenuSection item = modSections.get(i);
			String id = item.id;
			sideItem(item.label == null ? id : item.label, item.icon, id.equals(current),
					Math.max(0, item.waiting), item.count,
					item.done ? 0xFF4ED36A : 0xFF8B9099,
					() -> run(tab, "select", () -> tab.select(id)),
					"side." + tab.id() + "." + id, x, y, w);
			y += 20;
		}
		if (top2 > 0) Ui.scrollbar(x + w + 1, top, visible * 20 - 2, from, visible,
				longest);
	}

}
