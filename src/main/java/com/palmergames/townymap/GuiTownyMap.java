/*
 * Shows the server's map in a screen that passes map replies, mouse and keyboard input to a
 * MapView and draws the title, legend, footer, tooltip and hint around it. Each new map resizes
 * the view so that the widest legend line fits to its right. A released click that yields a
 * command passes null to the same method MapClient uses to open this screen, then hands the
 * command to field_71439_g.
 */
package com.palmergames.townymap;

import java.util.Arrays;

import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.ScaledResolution;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;

public class GuiTownyMap extends GuiScreen implements MapClient.Listener {

	private final MapView view = new MapView();

	@Override
	public void func_73866_w_() {
		Keyboard.enableRepeatEvents(true);
		layout();
	}

	@Override
	public void func_146281_b() {
		Keyboard.enableRepeatEvents(false);
	}

	@Override
	public boolean func_73868_f() {
		return false;
	}

	@Override
	public void onMap(int requestId, MapData map) {
		view.onMap(requestId, map);
		// The legend can change with each map, so the bounds are worked out again after the view
		// takes it.
		layout();
	}

	@Override
	public void onError(int requestId, String message) {
		view.onError(requestId, message);
	}

	/** Reserves room on the right for the legend. */
	private void layout() {
		// Example: with field_146294_l at 400 and a widest legend line of 100, the third bounds
		// argument is 400 - 8 - 112 = 280; with no map or an empty legend it is 392.
		int legendWidth = 0;
		if (view.map != null) {
			for (String line : view.map.legend)
				legendWidth = Math.max(legendWidth, field_146289_q.func_78256_a(line));
		}
		int scale = new ScaledResolution(field_146297_k, field_146297_k.field_71443_c, field_146297_k.field_71440_d)
			.func_78325_e();
		view.setBounds(8, 22, field_146294_l - 8 - (legendWidth > 0 ? legendWidth + 12 : 0), field_146295_m - 22,
			scale);
	}

	@Override
	public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
		func_146276_q_();
		func_73734_a(view.left - 1, view.top - 1, view.right + 1, view.bottom + 1, Theme.BORDER);

		String title = view.map != null ? view.map.title : "Towny Map";
		func_73732_a(field_146289_q, title, field_146294_l / 2, 8, 0xFFFFFF);

		// The view draws first and returns the hover text under the cursor, or null; that text is
		// shown only after everything else is drawn.
		String hover = view.draw(mouseX, mouseY);

		if (view.map != null) {
			int row = view.top;
			for (String line : view.map.legend) {
				field_146289_q.func_78261_a(line, view.right + 8, row, 0xFFFFFF);
				// Legend lines are 10 pixels apart, starting level with the view's top and 8
				// pixels to the right of it.
				row += 10;
			}
			func_73732_a(field_146289_q, view.map.footer, (view.left + view.right) / 2, view.bottom + 7,
				0xFFFFFF);
		}

		super.func_73863_a(mouseX, mouseY, partialTicks);
		// This comes after the super call, so the tooltip is drawn after anything the superclass
		// draws; hover text with newlines becomes several lines.
		if (hover != null)
			Ui.tooltip(Arrays.asList(hover.split("\n")), mouseX, mouseY, 0, 0, field_146294_l, field_146295_m);
		else if (!view.isDragging()) {
			String hint = Ui.tr("townymap.hint");
			field_146289_q.func_78261_a(hint,
				view.right - field_146289_q.func_78256_a(hint), view.bottom + 17, 0x777777);
		}
	}

	@Override
	protected void func_73864_a(int mouseX, int mouseY, int button) {
		super.func_73864_a(mouseX, mouseY, button);
		view.mouseClicked(mouseX, mouseY, button);
	}

	@Override
	protected void func_146273_a(int mouseX, int mouseY, int button, long timeSinceClick) {
		view.mouseDragged(mouseX, mouseY);
	}

	@Override
	protected void func_146286_b(int mouseX, int mouseY, int button) {
		super.func_146286_b(mouseX, mouseY, button);
		if (button != 0)
			return;
		String command = view.mouseReleased(mouseX, mouseY);
		if (command != null) {
			field_146297_k.func_147108_a(null);
			field_146297_k.field_71439_g.func_71165_d(command);
		}
	}

	@Override
	public void func_146274_d() {
		super.func_146274_d();
		int wheel = Mouse.getEventDWheel();
		// The wheel's direction only picks the sign, so any non-zero amount zooms by 2, the same
		// step the keys use.
		if (wheel != 0)
			view.zoom(wheel > 0 ? 2 : -2);
	}

	@Override
	protected void func_73869_a(char typedChar, int keyCode) {
		switch (keyCode) {
		case Keyboard.KEY_LEFT:
		case Keyboard.KEY_A:
			view.move(-1, 0);
			break;
		case Keyboard.KEY_RIGHT:
		case Keyboard.KEY_D:
			view.move(1, 0);
			break;
		case Keyboard.KEY_UP:
		case Keyboard.KEY_W:
			view.move(0, -1);
			break;
		case Keyboard.KEY_DOWN:
		case Keyboard.KEY_S:
			view.move(0, 1);
			break;
		case Keyboard.KEY_EQUALS:
		case Keyboard.KEY_ADD:
			view.zoom(2);
			break;
		case Keyboard.KEY_MINUS:
		case Keyboard.KEY_SUBTRACT:
			view.zoom(-2);
			break;
		case Keyboard.KEY_H:
		case Keyboard.KEY_SPACE:
			view.centreOnPlayer();
			break;
		default:
			// Unhandled keys go to the superclass, so its own key handling still applies.
			super.func_73869_a(typedChar, keyCode);
		}
	}
}
