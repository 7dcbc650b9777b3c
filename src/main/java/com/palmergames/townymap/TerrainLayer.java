package com.palmergames.townymap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.util.MathHelper;
import net.minecraft.util.ResourceLocation;
import net.minecraft.world.World;
import net.minecraft.world.chunk.Chunk;
import net.minecraft.world.chunk.IChunkProvider;

import org.lwjgl.opengl.GL11;

/**
 * The terrain under the map: the map colour of the top block of every column of the client's
 * loaded chunks, kept in tiles of 8 by 8 chunks. Chunks are read a few at a time, nearest to the
 * player first, so the terrain fills in over some frames and follows changes to the world.
 */
final class TerrainLayer {
    /** A tile spans this many chunks each way. */
    private static final int CHUNKS = 8;
    /**
     * 128 blocks each way, one pixel per block column.
     */
    private static final int SIZE = CHUNKS * 16;
    /** Chunks this far from the player's chunk, each way, are read. */
    private static final int RADIUS = 16;
    /** Loaded chunks read per update. */
    private static final int READS_PER_UPDATE = 16;
    /** Tiles further than this many tiles from the player's tile, either way, are dropped. */
    private static final int KEEP = 3;

    /** Chunk offsets around the player, nearest first; update() goes round them. */
    private static final int[][] OFFSETS = offsets();

    /**
     * SHOWN is a live view of this map, so tiles() reflects every later add and removal.
     */
    private static final Map<Long, Tile> TILES = new HashMap<Long, Tile>();
    private static final Collection<Tile> SHOWN = Collections.unmodifiableCollection(TILES.values());
    private static World world;
    /**
     * Index into OFFSETS, kept between updates, so each scan goes on from where the last one
     * stopped.
     */
    private static int next;

    /** 128 by 128 pixels, one per block column; a column not read yet is transparent. */
    static final class Tile {
        final int tileX, tileZ;
        private final int[] pixels = new int[SIZE * SIZE];
        private boolean changed;
        private DynamicTexture texture;
        private ResourceLocation location;

        private Tile(final int tileX, final int tileZ) {
            this.tileX = tileX;
            this.tileZ = tileZ;
        }
    }

    private TerrainLayer() {
    }

    /** Reads the next few loaded chunks around the player; a new world drops every tile. */
    static void update() {
        final Minecraft mc = Minecraft.func_71410_x();
        // Any change of world, including leaving one (null), frees every texture and starts the
        // scan from the nearest offset.
        if (mc.field_71441_e != world) {
            clear(mc.func_110434_K());
            world = mc.field_71441_e;
            next = 0;
        }
        if (world == null || mc.field_71439_g == null) {
            return;
        }

        // Floor before the shift keeps negative positions right: x = -0.5 is block -1, and so
        // chunk -1, not chunk 0.
        final int playerX = MathHelper.func_76128_c(mc.field_71439_g.field_70165_t) >> 4;
        final int playerZ = MathHelper.func_76128_c(mc.field_71439_g.field_70161_v) >> 4;
        final IChunkProvider chunks = world.func_72863_F();
        int reads = 0;
        // Each offset is tried at most once per update, so few loaded chunks cost little.
        for (int tries = 0; tries < OFFSETS.length && reads < READS_PER_UPDATE; tries++) {
            final int[] offset = OFFSETS[next];
            next = (next + 1) % OFFSETS.length;
            final int chunkX = playerX + offset[0];
            final int chunkZ = playerZ + offset[1];
            if (chunks.func_73149_a(chunkX, chunkZ)) {
                read(chunks.func_73154_d(chunkX, chunkZ), chunkX, chunkZ);
                reads++;
            }
        }

        // The shift rounds down, so chunk 17 is in tile 2 and chunk -1 in tile -1.
        final int tileX = playerX >> 3;
        final int tileZ = playerZ >> 3;
        for (final Iterator<Tile> it = TILES.values().iterator(); it.hasNext(); ) {
            final Tile tile = it.next();
            // Keeps 7 by 7 tiles. Every chunk within RADIUS lies at most 2 tiles from the player's
            // tile, so a tile still being read is never dropped.
            if (Math.abs(tile.tileX - tileX) > KEEP || Math.abs(tile.tileZ - tileZ) > KEEP) {
                delete(mc.func_110434_K(), tile);
                it.remove();
            }
        }
    }

    /** The tiles holding any chunk read so far. */
    static Iterable<Tile> tiles() {
        return SHOWN;
    }

    /** Draws the tile over the screen rectangle, leaving texturing on and the colour white. */
    static void draw(final Tile tile, final int x1, final int y1, final int x2, final int y2) {
        final TextureManager textures = Minecraft.func_71410_x().func_110434_K();
        // The texture is made at the first draw, and marked changed so the first draw uploads the
        // pixels.
        if (tile.texture == null) {
            tile.texture = new DynamicTexture(SIZE, SIZE);
            tile.location = textures.func_110578_a("townymap_terrain", tile.texture);
            tile.changed = true;
        }
        if (tile.changed) {
            // Pixels are copied to the texture only when a read has changed them since the last
            // draw.
            System.arraycopy(tile.pixels, 0, tile.texture.func_110565_c(), 0, tile.pixels.length);
            tile.texture.func_110564_a();
            tile.changed = false;
        }

        textures.func_110577_a(tile.location);
        GL11.glEnable(GL11.GL_TEXTURE_2D);
        // A fill leaves its own colour set, which would tint the texture.
        GL11.glColor4f(1, 1, 1, 1);
        final Tessellator tessellator = Tessellator.field_78398_a;
        tessellator.func_78382_b();
        // u and v run 0 to 1 over the whole tile, pixel row 0 (the tile's north edge) at y1.
        tessellator.func_78374_a(x1, y2, 0, 0, 1);
        tessellator.func_78374_a(x2, y2, 0, 1, 1);
        tessellator.func_78374_a(x2, y1, 0, 1, 0);
        tessellator.func_78374_a(x1, y1, 0, 0, 0);
        tessellator.func_78381_a();
    }

    private static void read(final Chunk chunk, final int chunkX, final int chunkZ) {
        final int tileX = chunkX >> 3;
        final int tileZ = chunkZ >> 3;
        final Long key = MapView.key(tileX, tileZ);
        Tile tile = TILES.get(key);
        if (tile == null) {
            tile = new Tile(tileX, tileZ);
            TILES.put(key, tile);
        }

        // The mask gives the chunk's place in its tile for negative chunks too: chunk -1 is place
        // 7, 112 pixels in.
        final int left = (chunkX & (CHUNKS - 1)) * 16;
        final int top = (chunkZ & (CHUNKS - 1)) * 16;
        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                final int color = color(chunk, x, z);
                // Row by z, column by x: place (3, 2) in the tile and block (5, 4) gives (32 + 4)
                // * 128 + 48 + 5.
                final int index = (top + z) * SIZE + left + x;
                // Only a pixel that differs marks the tile, so reading an unchanged chunk again
                // causes no upload.
                if (tile.pixels[index] != color) {
                    tile.pixels[index] = color;
                    tile.changed = true;
                }
            }
        }
    }

    /** The map colour of the column's top block, opaque, or transparent for an empty column. */
    private static int color(final Chunk chunk, final int x, final int z) {
        // The height map is one above the top block; an empty column gives 0, so y = -1 and a
        // transparent pixel.
        final int y = chunk.func_76611_b(x, z) - 1;
        if (y < 0) {
            return 0;
        }
        final Block block = chunk.func_150810_a(x, y, z);
        final int rgb = block.func_149728_f(chunk.func_76628_c(x, y, z)).field_76291_p;
        // Air's map colour is 0.
        return rgb == 0 ? 0 : 0xff000000 | rgb;
    }

    private static void clear(final TextureManager textures) {
        for (final Tile tile : TILES.values()) {
            delete(textures, tile);
        }
        TILES.clear();
    }

    private static void delete(final TextureManager textures, final Tile tile) {
        if (tile.location != null) {
            // A tile never drawn has no texture to free.
            textures.func_147645_c(tile.location);
        }
    }

    private static int[][] offsets() {
        final List<int[]> offsets = new ArrayList<int[]>();
        for (int x = -RADIUS; x <= RADIUS; x++) {
            for (int z = -RADIUS; z <= RADIUS; z++) {
                offsets.add(new int[] { x, z });
            }
        }
        // Ordered by squared distance. The sort is stable, so ties keep their x-then-z order and
        // the order is the same each run.
        offsets.sort(Comparator.comparingInt(offset -> offset[0] * offset[0] + offset[1] * offset[1]));
        return offsets.toArray(new int[0][]);
    }
}
