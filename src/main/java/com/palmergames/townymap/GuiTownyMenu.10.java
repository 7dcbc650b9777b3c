package com.palmergames.townymap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import net.minecraft.client.gui.GuiScreen;

public class GuiTownyMenu extends GuiScreen implements MapClient.Listener {

	private static final class Dialog {
		final String title;
		final String text;
		final String confirmLabel;
		final Ui.Style style;
		final Runnable onConfirm;
		final Runnable onCancel;
		final List<String[]> options; // element 0 of the chosen option is handed to onChosen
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
			this.options = null;
		}

		Dialog(String title, String text, String confirmLabel, Ui.Style style,
		               List<String[]> options, Consumer<String> onChosen) {
			this.title = title;
			this.text = text;
			this.confirmLabel = confirmLabel;
			this.style = style;
			this.options = options;
			this.onConfirm = () -> onChosen.accept(options.get(
					Math.max(0, Math.min(chosen, options.size() - 1)))[0]);
			this.onCancel = null;
		}
	}

	private final Ui ui = new Ui();
	private int cx;
	private int cw;
	private Dialog dialog;
	private List<String> hoverLines;

	// Self-test mode (-Dtownymenu.selftest) records click spots of key controls.
	private static final boolean SELF_TEST = Boolean.getBoolean("townymenu.selftest");
	private final Map<String, int[]> selfTestSpots = new HashMap<>();

	/** Treaty offer field, then incoming offers, treaties in force and outgoing offers. */
	private void treatiesCard(MenuState.Obj nuclear, int x, int y, int w, int h) {
		Ui.card(x, y, w, h, Ui.tr("townymenu.war.treaties"));
		boolean canTreaty = nuclear.obj("can").bool("treaty");
		String offer = Ui.tr("townymenu.war.treaty.offer");
		int offerW = Math.max(70, Ui.buttonWidth(offer));
		Input input = input("war.treaty", x + 8, y + 22, w - 22 - offerW, 16,
				Ui.tr("townymenu.war.treaty.placeholder"), 32);
		// The partner name is read once per frame, and the send lambda captures that snapshot. A
		// click therefore acts on the text drawn this frame.
		String partner = input.field.func_146179_b().trim();
		Runnable send = () -> {
			if (!partner.isEmpty()) {
				// The field is only cleared from the dialog's callback, so the typed name stays
				// put if the dialog is dismissed.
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
					x + 8, top + 1, w - 16, (y + h - top - 3) / 10, -7630695);
			return;
		}

		int rowH = 24;
		// At least one row is always laid out, even when the card is shorter than a row, so
		// scrolling still has a page size of one.
		int count = Math.max(1, (y + h - top - 2) / rowH);
		// The scroll area starts 18 pixels above the first row and grows by the same amount, so
		// the offer field region also scrolls the list.
		int first = scroll("war.treaties", rows.size(), count, x, top - 18, w, y + h - top + 18);
		// The loop stops at the end of the list as well as at the page size, so a last page that
		// is only partly filled draws no empty rows.
		for (int i = 0; i < count && first + i < rows.size(); i++) {
			String[] row = rows.get(first + i);
			String nation = row[1];
			int ry = top + i * rowH;
			Ui.rect(x + 6, ry, x + w - 10, ry + 1, -14407892);

			// Buttons first, from the right, so the name and terms reserve exactly
			// the room they end up taking rather than a guessed fixed width.
			int bx = x + w - 10;
			if ("in".equals(row[0])) {
				String no = Ui.tr("townymenu.war.treaty.decline");
				String yes = Ui.tr("townymenu.war.treaty.accept");
				bx -= Ui.buttonWidth(no);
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

			// The name is sized to whatever room the buttons left, which differs per row kind.
			ui.fit(nation, x + 8, ry + 5, bx - x - 14, -1);
			String levelName = Ui.tr("townymenu.war.level." + row[2]);
			// The long wording is used when it fits the row width, and the ".short" wording is the
			// fallback.
			ui.fit(Ui.first(w - 20, Ui.tr("townymenu.war.treaty." + row[0], levelName),
					Ui.tr("townymenu.war.treaty." + row[0] + ".short", levelName)),
					x + 8, ry + 15, w - 20, -7630695);
		}
	}

	private void drawNationWar(MenuState.Obj nation, int y, int h) {
		MenuState.Obj war = nation.obj("war");
		// A nation with no history, trophies or window gets the wars card at full width instead of
		// the two-column layout.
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
			// At most two trophy rows are reserved here; any more are reached by scrolling the
			// trophies card.
			int claimsH = 21 + Math.min(claims.size(), 2) * 28;
			trophiesCard(nation, claims, rx, ry, rightW, claimsH);
			ry += claimsH + 8;
		}
		if (!war.str("window").isEmpty()) {
			int windowH = windowCardHeight(nation, rightW);
			windowCard(nation, rx, ry, rightW, windowH);
			ry += windowH + 8;
		}
		// History is drawn only if at least 44 pixels remain below the cards stacked above it.
		if (war.has("history") && (y + h - ry) >= 44) {
			historyCard(war, rx, ry, rightW, y + h - ry);
		}
	}

	private void warsCard(MenuState.Obj nation, int x, int y, int w, int h) {
		MenuState.Obj war = nation.obj("war");
		List<MenuState.Obj> wars = nation.list("wars");
		Ui.card(x, y, w, h, Ui.tr("townymenu.war.wars", wars.size()));

		// An active shield blocks declaring even when the server reports the right to declare.
		boolean mayDeclare = war.obj("can").bool("declare") && !war.has("shield");
		String declare = Ui.tr("townymenu.war.declare");
		int declareW = Math.max(80, Ui.buttonWidth(declare));
		Input input = input("war.declare", x + 8, y + 22, w - 22 - declareW, 16,
				Ui.tr("townymenu.war.declare.placeholder"), 32);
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
		// The extra 2 pixel gap is added only when at least one note row was drawn.
		if (top > y + 44) {
			top = top + 2;
		}

		boolean ruled = war.has("goals");
		if (wars.isEmpty()) {
			emptyState(ruled
					? Ui.tr("townymenu.war.none", war.str("declareCost"), war.str("dailyCost"),
					phases(war))
					: Ui.tr("townymenu.war.none.plain", war.str("declareCost"), war.str("dailyCost")),
					x, top, w, y + h - top);
			return;
		}

		// Each war row is 98 pixels high, and at least one is laid out.
		int rows = Math.max(1, (y + h - top - 2) / 98);
		int first = scroll("war.list", wars.size(), rows, x, top - 18, w, y + h - top + 18);
		// This is fewer than rows on the last page. The rules text below is placed after the rows
		// actually shown, not after a full page.
		int shown = Math.min(rows, wars.size() - first);
		for (int i = 0; i < shown; i++) {
			warRow(war, wars.get(first + i), x, top + i * 98, w);
		}
		// The scoring rules under the rows, wrapped, when the server has war goals
		// and they fit; the capture time leads when one is configured.
		long capture = war.num("capture");
		String points = Ui.tr("townymenu.war.rules.points",
				war.num("pointsDeath"), war.num("pointsMinute"));
		String rules = capture <= 0 ? points
				: Ui.tr("townymenu.war.rules.capture",
				capture % 60 == 0 ? Ui.tr("townymenu.time.m", capture / 60) : WarMath.clock(capture))
				+ " " + points;
		int rulesY = top + shown * 98 + 2;
		int lines = Ui.lines(rules, w - 20).size();
		// The rules are drawn only when the server has war goals and every wrapped line fits above
		// the card's bottom margin. Otherwise they are left out entirely.
		if (ruled && rulesY + 6 + lines * 10 <= y + h - 4) {
			Ui.rect(x + 6, rulesY, x + w - 10, rulesY + 1, -14407892);
			Ui.wrapped(rules, x + 8, rulesY + 6, w - 20, lines, -7630695);
		}
	}

	/** One alert line on its own row, truncated rather than clipped against the card edge. */
	private int warNote(String[] icon, String text, int x, int y, int w) {
		Icons.draw(icon, x + 8, y, -7630695);
		ui.fit(text, x + 21, y + 1, w - 33, -4933183);
		return y + 12;
	}

	private void warRow(MenuState.Obj war, MenuState.Obj entry, int x, int ry, int w) {
		MenuState.Obj can = war.obj("can");
		String enemy = entry.str("enemy");
		// A missing "fighting" flag counts as fighting, so only an explicit false shows the
		// preparation layout.
		boolean fighting = !entry.has("fighting") || entry.bool("fighting");
		int left = x + 8;
		int textW = w - 20;
		Ui.rect(x + 6, ry, x + w - 10, ry + 1, -14407892);

		// Header line: the day counter sits pinned to the right edge, and the name
		// fits in whatever is left of it instead of overlapping it. A preparation
		// phase gets its own chip.
		String day = Ui.tr("townymenu.war.day", entry.num("day"));
		Ui.right(day, x + w - 12, ry + 5, -7630695);
		int nameX = left + 3 + (fighting
				? Ui.dangerChip(left, ry + 3, Ui.tr("townymenu.war.chip"))
				: Ui.chip(left, ry + 3, Ui.tr("townymenu.war.chip.preparation"), true));
		nameX += Ui.chip(nameX, ry + 3, goalName(entry.str("goal")), false) + 6;
		ui.fit(enemy, nameX, ry + 5, x + w - 18 - Ui.width(day) - nameX, -1);
		ui.fit(entry.bool("attacker")
				? Ui.tr("townymenu.war.by.us", entry.str("since"), entry.str("daily"))
				: Ui.tr("townymenu.war.by.them", entry.str("since")),
				left, ry + 18, textW, -7630695);

		List<String> windows = entry.strings("windows");
		long needed = war.num("capture");
		if (fighting && entry.has("points")) {
			// Score and deadline, then one hold bar per capital when a capture
			// time is configured.
			List<String> points = entry.strings("points");
			// Missing score entries are read through at and number rather than indexed directly,
			// so short lists do not throw.
			long mine = number(at(points, 0));
			long theirs = number(at(points, 1));
			String label = Ui.tr("townymenu.war.score");
			Ui.text(label, left, ry + 30, -7630695);
			int sx = left + Ui.width(label) + 5;
			Ui.text(String.valueOf(mine), sx, ry + 30, mine > theirs ? -11611286
					: mine < theirs ? -30070 : -1);
			sx += Ui.width(String.valueOf(mine));
			Ui.text(" : " + theirs, sx, ry + 30, -4933183);
			sx += Ui.width(" : " + theirs);
			String ends = entry.str("ends");
			ui.fitRight(ends.isEmpty() ? Ui.tr("townymenu.war.noend")
					: Ui.tr("townymenu.war.until", ends, war.num("minLead")),
					x + w - 12, ry + 30, x + w - 20 - sx, -7630695);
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
					// The open and windows lists are read in reverse (1 - i) while held is read in
					// order, because the rows run their capital first and ours second. The server
					// lists those two the other way round.
					opened[i] = "true".equals(at(open, 1 - i));
					whens[i] = opened[i] ? Ui.tr("townymenu.war.window.open")
							: Ui.tr("townymenu.war.window.at", at(windows, 1 - i));
					labelW = Math.max(labelW, Ui.width(labels[i]) + 4);
					timeW = Math.max(timeW, Ui.width(times[i]));
					// The width reserved for the window text includes 7 pixels for the open marker
					// dot, but only on the row that shows it.
					whenW = Math.max(whenW, Ui.width(whens[i]) + (opened[i] ? 7 : 0));
				}
				// The bar takes what is left after label, time and window, but never drops below
				// 16 pixels on narrow cards.
				int barW = Math.max(16, textW - labelW - 5 - timeW - 8 - whenW);
				for (int i = 0; i < 2; i++) {
					int ly = ry + 42 + i * 12;
					long seconds = number(at(held, i));
					Ui.text(labels[i], left, ly, -4933183);
					int barX = left + labelW;
					Ui.rect(barX, ly + 2, barX + barW, ly + 6, -13684169);
					Ui.rect(barX, ly + 2, barX + WarMath.fill(barW, seconds, needed), ly + 6,
							i == 0 ? -30177 : -45490);
					Ui.text(times[i], barX + barW + 5, ly, seconds > 0 ? -1 : -7630695);
					int whenX = left + textW - Ui.width(whens[i]);
					if (opened[i]) {
						Ui.rect(whenX - 7, ly + 2, whenX - 3, ly + 6, -11611286);
					}
					Ui.text(whens[i], whenX, ly, opened[i] ? -11611286 : -7630695);
				}
			}
		} else if (!fighting) {
			// Preparation: when it starts and ends, and the strike windows.
			String ends = entry.str("ends");
			ui.fit(ends.isEmpty() ? Ui.tr("townymenu.war.starts.noend", entry.str("starts"))
					: Ui.tr("townymenu.war.starts", entry.str("starts"), ends),
					left, ry + 30, textW, -4933183);
			ui.fit(Ui.tr("townymenu.war.preparation"), left, ry + 42, textW, -7630695);
			// Strike windows are listed only with a capture time, both bounds present and a window
			// shorter than a day. The ours/theirs order again follows the reversed indices.
			if (needed > 0 && windows.size() > 1 && !allDay(war)) {
				ui.fit(Ui.tr("townymenu.war.windows", windows.get(1), windows.get(0)),
						left, ry + 54, textW, -7630695);
			}
		}

		ui.fit(arsenalText(entry, textW), left, ry + 67, textW, -4933183);

		String peace = entry.str("peace");
		String peaceLabel = Ui.tr("received".equals(peace) ? "townymenu.war.peace.accept"
				: "sent".equals(peace) ? "townymenu.war.peace.sent" : "townymenu.war.peace");
		int peaceW = Ui.buttonWidth(peaceLabel);
		ui.button(left, ry + 80, peaceW, 13, peaceLabel,
				"received".equals(peace) ? Ui.Style.PRIMARY : Ui.Style.GHOST,
				can.bool("peace") && !"sent".equals(peace) && idle(),
				() -> sendAction(false, "nation.war.peace", enemy));
		String capitulate = Ui.tr("townymenu.war.capitulate", entry.str("capitulation"));
		int capX = left + peaceW + 4;
		// The capitulate button is clipped to the card's right edge instead of overflowing it.
		ui.button(capX, ry + 80, Math.min(Ui.buttonWidth(capitulate), x + w - 12 - capX), 13,
				capitulate, Ui.Style.DANGER,
				can.bool("capitulate") && idle(), () -> capitulateDialog(war, entry));
	}

	/** Arsenal, orbital and spending summary, in the longest form that fits maxWidth. */
    private static String arsenalText(MenuState.Obj entry, int maxWidth) {
        List<String> used = entry.strings("used");
        List<String> quota = entry.strings("quota");
        boolean any = false;
        for (int i = 0; i < 3; i++) {
            // Only the first three weapon slots are checked; an entry counts as used when any of
            // them is not "0" in either used or quota.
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
            // The last and shortest form leaves out the spending, so it is the fallback that fits
            // best.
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
		// Each claim row is 28 pixels tall, below a 21 pixel header.
		int rows = Math.max(1, (h - 21) / 28);
		int first = scroll("war.trophies", claims.size(), rows, x, y, w, h);
		for (int i = 0; i < rows && first + i < claims.size(); i++) {
			MenuState.Obj claim = claims.get(first + i);
			int ry = y + 19 + i * 28;
			// Rule between entries, not above the first.
			if (i > 0) {
				Ui.rect(x + 6, ry, x + w - 10, ry + 1, -14407892);
			}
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
			// A space at index 0 is not treated as a separator, so the whole string is kept in
			// that case.
			String day = until.indexOf(' ') > 0 ? until.substring(0, until.indexOf(' ')) : until;
			ui.fit(available ? Ui.tr("townymenu.war.trophies.left", claim.num("left"), day)
					: Ui.tr("townymenu.war.trophies.nothing"), x + 8, ry + 15, textW, -7630695);
			// The hover tooltip shows the full until value, while the card shows only the part
			// before the first space.
			if (ui.hover(x + 1, ry + 1, w - 2, 27)) {
				hoverLines = Ui.lines(Ui.tr(available
						? "townymenu.war.trophies.tip"
						: "townymenu.war.trophies.nothing.tip",
						claim.str("from"), claim.num("left"), until), 220);
			}
			if (SELF_TEST && i == 0) {
				// Only the first visible row is recorded, at the centre of its choose button.
				selfTestSpots.put("war.trophies", new int[]{x + w - 10 - chooseW / 2, ry + 14});
			}
		}
    }

	/** The open hours from the window's first and last hour; empty unless both are given. */
	private static List<Integer> windowHours(MenuState.Obj war) {
		List<String> range = war.strings("windowHours");
		// The hour list is empty unless both bounds are present.
		return range.size() < 2 ? new ArrayList<>()
				: WarMath.hours(number(range.get(0)), number(range.get(1)));
	}

	private static boolean allDay(MenuState.Obj war) {
		// A window of 24 hours or more counts as all day, so no hour grid or window text is shown.
		return war.num("windowLength") >= 24;
	}

	/** Height of the window card: up to three text lines plus rows of six hour cells. */
	private static int windowCardHeight(MenuState.Obj nation, int w) {
		int hours = allDay(nation.obj("war")) ? 0 : windowHours(nation.obj("war")).size();
		int lines = Math.min(3, Ui.lines(windowText(nation), w - 16).size());
		// Six hour cells per row, rounded up, at 15 pixels a row plus a 4 pixel gap: 7 open hours
		// take 2 rows, so 22 + lines*10 + 4 + 30 + 4. With no hours, or an all-day window, the
		// grid adds nothing.
		return 22 + lines * 10 + (hours == 0 ? 0 : 4 + ((hours + 6 - 1) / 6) * 15) + 4;
	}

	private static String windowText(MenuState.Obj nation) {
		MenuState.Obj war = nation.obj("war");
		if (allDay(war)) {
			return Ui.tr("townymenu.war.window.allday.text");
		}
		return Ui.tr(nation.list("wars").isEmpty()
				? "townymenu.war.window.text" : "townymenu.war.window.locked");
	}

}
