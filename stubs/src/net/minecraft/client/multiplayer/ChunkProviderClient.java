/* Stand-in for Minecraft 1.7.10's net.minecraft.client.multiplayer.ChunkProviderClient: the chunks this client has loaded. */
package net.minecraft.client.multiplayer;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.World;
import net.minecraft.world.chunk.Chunk;
import net.minecraft.world.chunk.IChunkProvider;

/**
 * Checks loaded chunks, where Minecraft's client provider answers true for any position.
 */
public class ChunkProviderClient implements IChunkProvider {
    private final World worldObj;
    private final Map<Long, Chunk> chunkMapping = new HashMap<Long, Chunk>();

    public ChunkProviderClient(World world) {
        this.worldObj = world;
    }

    @Override
    public boolean func_73149_a(int chunkX, int chunkZ) {
        return chunkMapping.containsKey(key(chunkX, chunkZ));
    }

    public void func_73234_b(int chunkX, int chunkZ) {
        chunkMapping.remove(key(chunkX, chunkZ));
    }

    public Chunk func_73158_c(int chunkX, int chunkZ) {
        Chunk chunk = new Chunk(worldObj, chunkX, chunkZ);
        chunkMapping.put(key(chunkX, chunkZ), chunk);
        return chunk;
    }

    @Override
    public Chunk func_73154_d(int chunkX, int chunkZ) {
        Chunk chunk = chunkMapping.get(key(chunkX, chunkZ));
        // A missing chunk gives a fresh Chunk that is not stored, unlike Minecraft, which returns
        // one shared empty chunk.
        return chunk != null ? chunk : new Chunk(worldObj, chunkX, chunkZ);
    }

    private static long key(int chunkX, int chunkZ) {
        return (long) chunkX & 0xffffffffL | ((long) chunkZ & 0xffffffffL) << 32;
    }
}
