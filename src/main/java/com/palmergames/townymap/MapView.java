/*
 * Draws a chunk grid centred on a fractional view position (viewX, viewZ in chunk units) at
 * cellSize screen pixels per chunk, and screenX/screenY and chunkX/chunkZ convert between the two
 * spaces. Each draw first asks MapClient for map data when the current map does not cover the
 * visible chunks. It then paints the terrain tiles under a scissor, followed by claim fills and
 * borders, the selection, the player marker and the hover outline. Request ids tie each answer to
 * the one outstanding request, so onMap and onError drop stale replies. A press, drag and release
 * is either a pan or a click, and a click toggles the chunk's selection or returns its command.
 */
package com.palmergames.townymap;

import java.util.ArrayDeque;
import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.Gui;
import net.minecraft.util.MathHelper;

import org.lwjgl.opengl.GL11;

/**
 * Scrollable, zoomable chunk grid that shows town claims over the terrain layer and lets the
 * player pick chunks.
 */
final class MapView {
    /**
     * Lower bound on cell size via clampCellSize: cells are at least ceil(width / 77) by
     * ceil(height / 47) pixels, which keeps the visible span near these counts and under the 81 by
     * 51 area requestIfNeeded asks for.
     */
    static final int MAX_COLUMNS = 77;
    static final int MAX_ROWS = 47;

    private static final int MIN_CELL_SIZE = 4;
    private static final int MAX_CELL_SIZE = 32;
    /**
     * Pixels the mouse must move on either axis, strictly more than this, before a press counts as
     * a pan rather than a click.
     */
    private static final int DRAG_THRESHOLD = 4;
    /**
     * Once this many chunks are selected, clicks can still remove chunks but no longer add them.
     */
    static final int MAX_SELECTION = 64;

    static final int BACKGROUND = 0xff101215;
    static final int PLAYER_OUTLINE = 0xffffbe50;
    static final int HOVER_OUTLINE = 0xffffffff;
    static final int SELECTION_FILL = 0x3dffffff;
    static final int DETACHED_FILL = 0x4dff4e4e;
    static final int DETACHED_OUTLINE = 0xffff6b6b;
    /**
     * Only the alpha byte is set; draw ORs in the town colour's RGB, giving a translucent fill.
     */
    private static final int CLAIM_TINT = 0x60000000;

    /**
     * Static so a new MapView opens at the last zoom; zoom writes it after clamping.
     */
    private static int savedCellSize = 12;

    private final Minecraft mc = Minecraft.func_71410_x();

    /**
     * Bounds are in GUI units with right and bottom exclusive; pixelScale converts them to
     * framebuffer pixels for the scissor.
     */
    int left, top, right, bottom;
    private int pixelScale = 1;
    private int cellSize = savedCellSize;
    /**
     * Chunk coordinate drawn at the centre of the map; it becomes fractional while panning.
     */
    private double viewX;
    private double viewZ;

    MapData map;
    String error;
    /**
     * -1 means no request is outstanding, which is what lets requestIfNeeded send a new one.
     */
    private int pendingRequestId = -1;
    /**
     * Key of the last area asked for, so the same area is not requested again after an answer or
     * an error.
     */
    private String lastRequest = "";

    private boolean dragging;
    private int dragStartX, dragStartY;
    /**
     * View position at the press, so a drag offsets from where it started instead of adding up
     * small steps.
     */
    private double dragViewX, dragViewZ;
    private boolean dragMoved;

    boolean selecting;
    /**
     * Chunks packed with key(); the linked set keeps click order.
     */
    final Set<Long> selection = new LinkedHashSet<Long>();
    /**
     * While null, attachedWild finds nothing, so no selected chunk is marked detached.
     */
    String ownTown;

    MapView() {
        this.centreOnPlayer();
    }

    /**
     * The minimum cell size depends on the map size, so the cell size is re-clamped on every
     * resize.
     */
    void setBounds(final int left, final int top, final int right, final int bottom, final int pixelScale) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.pixelScale = Math.max(1, pixelScale);
        clampCellSize();
    }

    /**
     * Only the answer to the pending request is accepted; a late reply to an abandoned request id
     * is ignored.
     */
    void onMap(final int requestId, final MapData map) {
        if (requestId != this.pendingRequestId) {
            return;
        }
        this.pendingRequestId = -1;
        this.map = map;
        this.error = null;
    }

    /**
     * The old map is kept, so it stays on screen with the error drawn over it.
     */
    void onError(final int requestId, final String message) {
        if (requestId != this.pendingRequestId) {
            return;
        }
        this.pendingRequestId = -1;
        this.error = message;
    }

    /**
     * Clearing both lastRequest and the pending id lets the next draw request even the same area
     * again.
     */
    void reload() {
        this.lastRequest = "";
        this.map = null;
        this.pendingRequestId = -1;
    }

    void centreOnPlayer() {
        // Flooring and then shifting right by 4 divides the block coordinate by 16 rounding down,
        // so -1 maps to chunk -1, not 0.
        this.viewX = MathHelper.func_76128_c(this.mc.field_71439_g.field_70165_t) >> 4;
        this.viewZ = MathHelper.func_76128_c(this.mc.field_71439_g.field_70161_v) >> 4;
    }

    // Draws the map and returns the hover text of the chunk under the mouse, or null.
    String draw(final int mouseX, final int mouseY) {
        final FontRenderer font = this.mc.field_71466_p;

        this.requestIfNeeded();

        Gui.func_73734_a(this.left, this.top, this.right, this.bottom, BACKGROUND);

        // Terrain tiles cover 8 by 8 chunks; the scissor clips tiles that run past the map edges,
        // and it is turned off before any text is drawn.
        TerrainLayer.update();
        enableScissor();
        for (final TerrainLayer.Tile tile : TerrainLayer.tiles()) {
            final int chunkX = tile.tileX * 8;
            final int chunkZ = tile.tileZ * 8;
            TerrainLayer.draw(tile,
                    screenX(chunkX), screenY(chunkZ),
                    screenX(chunkX + 8), screenY(chunkZ + 8));
        }
        GL11.glDisable(GL11.GL_SCISSOR_TEST);
        if (this.map == null) {
            final String message = this.error != null ? this.error : Ui.tr("townymap.loading");
            Ui.centered(message, (this.left + this.right) / 2, (this.top + this.bottom) / 2 - 4, Theme.SOFT);
            return null;
        }

        final int playerChunkX = MathHelper.func_76128_c(this.mc.field_71439_g.field_70165_t) >> 4;
        final int playerChunkZ = MathHelper.func_76128_c(this.mc.field_71439_g.field_70161_v) >> 4;

        final boolean over = isOver(mouseX, mouseY);
        // MIN_VALUE marks that no chunk is hovered, so no real chunk matches it.
        final int hoverX = over ? chunkX(mouseX) : Integer.MIN_VALUE;
        final int hoverZ = over ? chunkZ(mouseY) : Integer.MIN_VALUE;
        // Computed once per frame rather than once for each selected cell.
        final Set<Long> attached = attachedWild();

        // Covers every chunk that is even partly visible; right - 1 and bottom - 1 because those
        // edges are exclusive.
        for (int x = chunkX(this.left); x <= chunkX(this.right - 1); x++) {
            for (int z = chunkZ(this.top); z <= chunkZ(this.bottom - 1); z++) {
                final int left = screenX(x);
                final int top = screenY(z);
                final int right = left + this.cellSize;
                final int bottom = top + this.cellSize;

                if (this.map.contains(x, z)) {
                    final int color = this.map.color(x, z);
                    final String mark = this.map.symbol(x, z);
                    // The symbol is drawn only on cells fully inside the map, since fill clips but
                    // text is not clipped.
                    final boolean visible = left >= this.left && top >= this.top && right <= this.right && bottom <= this.bottom;

                    if (this.map.town(x, z) != null) {
                        fill(left, top, right, bottom, CLAIM_TINT | (color & 0x00ffffff));

                        // Borders are 2 pixels thick from 12-pixel cells upward, otherwise 1.
                        final int weight = this.cellSize >= 12 ? 2 : 1;
                        final String town = this.map.town(x, z);
                        final int outline = 0xff000000 | color;
                        // A side gets a border when the neighbour is unclaimed (equals on null is
                        // false) or belongs to another town, so only a town's outer edge is drawn.
                        if (!town.equals(this.map.town(x, z - 1))) {
                            fill(left, top, right, top + weight, outline);
                        }
                        if (!town.equals(this.map.town(x, z + 1))) {
                            fill(left, bottom - weight, right, bottom, outline);
                        }
                        if (!town.equals(this.map.town(x - 1, z))) {
                            fill(left, top, left + weight, bottom, outline);
                        }
                        if (!town.equals(this.map.town(x + 1, z))) {
                            fill(right - weight, top, right, bottom, outline);
                        }

                        // Centres an 8-pixel-tall mark, e.g. a 6-pixel-wide mark in a 16-pixel
                        // cell starts 5 across and 4 down, then moves one pixel right and down.
                        if (mark != null && this.cellSize >= 12 && visible) {
                            final int width = font.func_78256_a(mark);
                            final int markLeft = left + (this.cellSize - width) / 2;
                            final int markTop = top + (this.cellSize - 8) / 2;
                            font.func_78261_a(mark, markLeft + 1, markTop + 1, color);
                        }
                    }
                }

                final long cell = key(x, z);
                if (this.selection.contains(cell)) {
                    // A selected unclaimed chunk not connected to the player's town is drawn red;
                    // selected claimed chunks use the normal fill.
                    final boolean detached = townAt(cell) == null && !attached.contains(cell);
                    fill(left, top, right, bottom, detached ? DETACHED_FILL : SELECTION_FILL);
                    dashed(left, top, right, bottom, detached ? DETACHED_OUTLINE : HOVER_OUTLINE);
                }

                if (x == playerChunkX && z == playerChunkZ) {
                    outline(left, top, right, bottom, PLAYER_OUTLINE);
                    // Dot size is a quarter of the cell but at least 2, e.g. 3 at 12 pixels and 2
                    // at 4 pixels.
                    final int dot = Math.max(2, this.cellSize / 4);
                    final int centreX = left + this.cellSize / 2;
                    final int centreZ = top + this.cellSize / 2;
                    fill(centreX - dot / 2, centreZ - dot / 2, centreX - dot / 2 + dot, centreZ - dot / 2 + dot, PLAYER_OUTLINE);
                }

                if (x == hoverX && z == hoverZ) {
                    outline(left, top, right, bottom, HOVER_OUTLINE);
                }
            }
        }

        if (this.error != null) {
            Ui.centered(this.error, (this.left + this.right) / 2, this.top + 4, Theme.ERROR_INK);
        }

        // Hover text is suppressed while panning.
        if (hoverX != Integer.MIN_VALUE && this.map.contains(hoverX, hoverZ) && !this.dragMoved) {
            return this.map.hover(hoverX, hoverZ);
        }
        return null;
    }

    /**
     * Returns early in three cases: a request is pending, the map covers the visible chunks, or
     * the same area was requested before, which also stops an area whose request failed from being
     * asked for again until the view moves or reload runs.
     */
    private void requestIfNeeded() {
        if (this.pendingRequestId != -1) {
            // Only one request at a time; the current map stays on screen until the answer arrives.
            return;
        }

        final int firstX = chunkX(this.left);
        final int lastX = chunkX(this.right - 1);
        final int firstZ = chunkZ(this.top);
        final int lastZ = chunkZ(this.bottom - 1);

        if (this.map != null && this.map.covers(firstX, firstZ, lastX, lastZ)) {
            return;
        }

        // A fixed 81 by 51 area centred on the visible centre; integer division truncates toward
        // zero, e.g. chunks -10 to 20 centre on 5.
        final int width = 81;
        final int height = 51;
        final int centreX = (firstX + lastX) / 2;
        final int centreZ = (firstZ + lastZ) / 2;
        final String request = centreX + "," + centreZ + "," + width + "," + height;
        if (request.equals(this.lastRequest)) {
            return;
        }
        this.lastRequest = request;
        this.pendingRequestId = MapClient.request(centreX, centreZ, width, height);
    }

    /**
     * Only the left button inside the map starts a press; returning true marks the click as
     * handled.
     */
    boolean mouseClicked(final int mouseX, final int mouseY, final int button) {
        if (button != 0 || !isOver(mouseX, mouseY)) {
            return false;
        }
        this.dragging = true;
        this.dragMoved = false;
        this.dragStartX = mouseX;
        this.dragStartY = mouseY;
        this.dragViewX = this.viewX;
        this.dragViewZ = this.viewZ;
        return true;
    }

    void mouseDragged(final int mouseX, final int mouseY) {
        if (!this.dragging) {
            return;
        }
        // Once past the threshold, dragMoved stays true until release, even if the mouse comes
        // back.
        if (Math.abs(mouseX - this.dragStartX) > DRAG_THRESHOLD || Math.abs(mouseY - this.dragStartY) > DRAG_THRESHOLD) {
            this.dragMoved = true;
        }
        if (this.dragMoved) {
            // Pixel offset divided by cell size gives chunks, and the view moves opposite to the
            // mouse, e.g. a 24-pixel drag right at 12-pixel cells lowers viewX by 2.
            this.viewX = this.dragViewX - (mouseX - this.dragStartX) / (double) this.cellSize;
            this.viewZ = this.dragViewZ - (mouseY - this.dragStartY) / (double) this.cellSize;
        }
    }

    // Returns the command of the clicked chunk, or null. In selection mode a click toggles the
    // chunk instead.
    String mouseReleased(final int mouseX, final int mouseY) {
        if (!this.dragging) {
            return null;
        }
        this.dragging = false;
        // A pan ends without selecting or returning a command.
        if (this.dragMoved) {
            this.dragMoved = false;
            return null;
        }

        final int chunkX = chunkX(mouseX);
        final int chunkZ = chunkZ(mouseY);
        if (this.selecting) {
            final long cell = key(chunkX, chunkZ);
            // Removing a selected chunk counts as the toggle; an add is ignored once MAX_SELECTION
            // is reached.
            if (!this.selection.remove(cell) && this.selection.size() < MAX_SELECTION) {
                this.selection.add(cell);
            }
            return null;
        }
        if (this.map == null || !this.map.contains(chunkX, chunkZ)) {
            return null;
        }
        final String command = this.map.command(chunkX, chunkZ);
        // An empty command is treated the same as none.
        return command == null || command.isEmpty() ? null : command;
    }

    boolean isDragging() {
        return this.dragging && this.dragMoved;
    }

    /**
     * Steps are pixels per cell, so the zoom rate is the same at every size.
     */
    void zoom(final int steps) {
        this.cellSize += steps;
        clampCellSize();
        savedCellSize = this.cellSize;
    }

    void move(final int dirX, final int dirZ) {
        // Moves a quarter of the visible columns, at least 1, e.g. 400 pixels at 12-pixel cells
        // gives 33 / 4 = 8 chunks.
        final int step = Math.max(1, ((this.right - this.left) / this.cellSize) / 4);
        this.viewX += dirX * step;
        this.viewZ += dirZ * step;
    }

    boolean isOver(final int mouseX, final int mouseY) {
        return mouseX >= this.left && mouseX < this.right && mouseY >= this.top && mouseY < this.bottom;
    }

    // Town claiming the chunk with this key, or null.
    String townAt(final long cell) {
        return this.map == null ? null : this.map.town(keyX(cell), keyZ(cell));
    }

    // Selected unclaimed chunks that connect to the player's own town, either directly or through
    // other selected unclaimed chunks.
    Set<Long> attachedWild() {
        // Breadth-first search from selected unclaimed chunks touching the player's town,
        // spreading through the four neighbours of each.
        final Set<Long> attached = new LinkedHashSet<Long>();
        if (this.map == null || this.ownTown == null) {
            return attached;
        }

        final Set<Long> free = new LinkedHashSet<Long>();
        for (final long cell : this.selection) {
            if (townAt(cell) == null) {
                free.add(cell);
            }
        }

        final ArrayDeque<Long> queue = new ArrayDeque<Long>();
        // Seeds are free chunks with an edge neighbour claimed by the player's town; diagonal
        // contact does not count.
        for (final long cell : free) {
            if (nextToOwnTown(keyX(cell), keyZ(cell))) {
                queue.add(cell);
            }
        }
        attached.addAll(queue);

        while (!queue.isEmpty()) {
            final long cell = queue.poll();
            final int x = keyX(cell);
            final int z = keyZ(cell);
            for (final long next : new long[] {
                    key(x + 1, z), key(x - 1, z), key(x, z + 1), key(x, z - 1)
            }) {
                // add returns false for chunks already reached, so each chunk is queued once.
                if (free.contains(next) && attached.add(next)) {
                    queue.add(next);
                }
            }
        }
        return attached;
    }

    private boolean nextToOwnTown(final int x, final int z) {
        return this.ownTown.equals(this.map.town(x + 1, z))
            || this.ownTown.equals(this.map.town(x - 1, z))
            || this.ownTown.equals(this.map.town(x, z + 1))
            || this.ownTown.equals(this.map.town(x, z - 1));
    }

    /**
     * x fills the high 32 bits; z is masked so a negative z does not sign-extend over x, e.g.
     * key(1, -1) is 0x00000001FFFFFFFF and keyZ casts back to -1.
     */
    static long key(final int x, final int z) {
        return ((long) x << 32) | (z & 0xffffffffL);
    }

    static int keyX(final long cell) {
        return (int) (cell >> 32);
    }

    static int keyZ(final long cell) {
        return (int) cell;
    }

    private void clampCellSize() {
        final int width = Math.max(1, this.right - this.left);
        final int height = Math.max(1, this.bottom - this.top);
        // The outer max is applied last, so a map too large for 32-pixel cells keeps the larger
        // minimum, e.g. width 3000 gives ceil(3000 / 77) = 39.
        final int minimum = Math.max(MIN_CELL_SIZE, Math.max(ceilDiv(width, MAX_COLUMNS), ceilDiv(height, MAX_ROWS)));
        this.cellSize = Math.max(minimum, Math.min(MAX_CELL_SIZE, this.cellSize));
    }

    private int screenX(final int chunkX) {
        // Gives the chunk's left edge, placing chunk viewX centred; chunkX adds the 0.5 back, e.g.
        // bounds 0 to 200, view 0 and cell 10 put chunk 0 at 95, and pixel 94 falls in chunk -1.
        return (int) Math.floor((this.left + this.right) / 2.0D + (chunkX - this.viewX - 0.5D) * this.cellSize);
    }

    private int screenY(final int chunkZ) {
        return (int) Math.floor((this.top + this.bottom) / 2.0D + (chunkZ - this.viewZ - 0.5D) * this.cellSize);
    }

    private int chunkX(final int screenX) {
        return (int) Math.floor((screenX - (this.left + this.right) / 2.0D) / this.cellSize + this.viewX + 0.5D);
    }

    private int chunkZ(final int screenY) {
        return (int) Math.floor((screenY - (this.top + this.bottom) / 2.0D) / this.cellSize + this.viewZ + 0.5D);
    }

    private void enableScissor() {
        GL11.glEnable(GL11.GL_SCISSOR_TEST);
        // The GL scissor measures y from the bottom of the window, so the map's bottom edge in
        // pixels is subtracted from the client's display height field.
        GL11.glScissor(this.left * this.pixelScale,
                this.mc.field_71440_d - this.bottom * this.pixelScale,
                (this.right - this.left) * this.pixelScale,
                (this.bottom - this.top) * this.pixelScale);
    }

    /**
     * Clips every rectangle to the map bounds and skips rectangles left empty.
     */
    private void fill(int x1, int y1, int x2, int y2, final int color) {
        x1 = Math.max(x1, this.left);
        y1 = Math.max(y1, this.top);
        x2 = Math.min(x2, this.right);
        y2 = Math.min(y2, this.bottom);
        if (x1 < x2 && y1 < y2) {
            Gui.func_73734_a(x1, y1, x2, y2, color);
        }
    }

    private void outline(final int x1, final int y1, final int x2, final int y2, final int color) {
        fill(x1, y1, x2, y1 + 1, color);
        fill(x1, y2 - 1, x2, y2, color);
        fill(x1, y1, x1 + 1, y2, color);
        fill(x2 - 1, y1, x2, y2, color);
    }

    // Dashed outline marking a selected chunk.
    private void dashed(final int x1, final int y1, final int x2, final int y2, final int color) {
        // Dashes are 2 pixels long with 2-pixel gaps, cut short at the cell edge.
        for (int x = x1; x < x2; x += 4) {
            fill(x, y1, Math.min(x + 2, x2), y1 + 1, color);
            fill(x, y2 - 1, Math.min(x + 2, x2), y2, color);
        }
        for (int y = y1; y < y2; y += 4) {
            fill(x1, y, x1 + 1, Math.min(y + 2, y2), color);
            fill(x2 - 1, y, x2, Math.min(y + 2, y2), color);
        }
    }

    private static int ceilDiv(final int a, final int b) {
        // Rounds up for positive inputs, e.g. ceilDiv(400, 77) is 476 / 77 = 6.
        return (a + b - 1) / b;
    }
}
