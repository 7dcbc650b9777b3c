/* Stand-in for Minecraft 1.7.10's net.minecraft.world.chunk.Chunk: only the members the mod and the stand-ins call. */
package net.minecraft.world.chunk;

import net.minecraft.block.Block;
import net.minecraft.init.Blocks;
import net.minecraft.world.World;

/**
 * 16x16 columns of blocks. Stand-in: a column is kept as its top block and height; below the top lie three blocks of
 * its filler (dirt under grass and snow, sand under sand and water, else the top block) and stone beneath.
 */
public class Chunk {
    public final World field_76637_e;
    public final int field_76635_g, field_76647_h;
    private final Block[] tops = new Block[256];
    private final int[] heightMap = new int[256];

    public Chunk(World world, int chunkX, int chunkZ) {
        this.field_76637_e = world;
        this.field_76635_g = chunkX;
        this.field_76647_h = chunkZ;
    }

    /** Stand-in only: sets the column at local x, z to the given top block at height y. */
    public void setColumn(int x, int z, int y, Block top) {
        tops[z << 4 | x] = top;
        heightMap[z << 4 | x] = top == Blocks.field_150350_a ? 0 : y + 1;
    }

    /** The y just above the top non-air block of the column. */
    public int func_76611_b(int x, int z) {
        return heightMap[z << 4 | x];
    }

    public Block func_150810_a(int x, int y, int z) {
        int top = heightMap[z << 4 | x] - 1;
        if (y > top || y < 0)
            return Blocks.field_150350_a;
        Block block = tops[z << 4 | x];
        if (y == top)
            return block;
        if (y < top - 3)
            return Blocks.field_150348_b;
        if (block == Blocks.field_150349_c || block == Blocks.field_150433_aE)
            return Blocks.field_150346_d;
        if (block == Blocks.field_150355_j)
            return Blocks.field_150354_m;
        return block;
    }

    public int func_76628_c(int x, int y, int z) {
        // This always returns 0; Minecraft returns the block's stored metadata.
        return 0;
    }
}
