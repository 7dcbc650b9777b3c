/* Stand-in for Minecraft 1.7.10's net.minecraft.init.Blocks: the blocks the mod and the stand-ins name. */
package net.minecraft.init;

import net.minecraft.block.Block;

public class Blocks {
    public static final Block field_150350_a = Block.func_149684_b("air");
    public static final Block field_150348_b = Block.func_149684_b("stone");
    public static final Block field_150349_c = Block.func_149684_b("grass");
    public static final Block field_150346_d = Block.func_149684_b("dirt");
    public static final Block field_150355_j = Block.func_149684_b("water");
    public static final Block field_150354_m = Block.func_149684_b("sand");
    public static final Block field_150351_n = Block.func_149684_b("gravel");
    public static final Block field_150364_r = Block.func_149684_b("log");
    public static final Block field_150362_t = Block.func_149684_b("leaves");
    public static final Block field_150335_W = Block.func_149684_b("tnt");
    public static final Block field_150433_aE = Block.func_149684_b("snow");
}
