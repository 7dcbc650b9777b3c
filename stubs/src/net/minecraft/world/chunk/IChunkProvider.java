/* Stand-in for Minecraft 1.7.10's net.minecraft.world.chunk.IChunkProvider: only the members the mod and the stand-ins call. */
package net.minecraft.world.chunk;

public interface IChunkProvider {
    /** Whether the chunk is loaded. */
    boolean func_73149_a(int chunkX, int chunkZ);

    /** The chunk; an empty one when it is not loaded. */
    Chunk func_73154_d(int chunkX, int chunkZ);
}
