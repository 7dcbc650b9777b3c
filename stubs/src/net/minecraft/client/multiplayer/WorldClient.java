/* Stand-in for Minecraft 1.7.10's net.minecraft.client.multiplayer.WorldClient: the world as this client sees it. */
package net.minecraft.client.multiplayer;

import net.minecraft.client.network.NetHandlerPlayClient;
import net.minecraft.world.World;

public class WorldClient extends World {
    private final ChunkProviderClient clientChunkProvider;

    /**
     * The handler is ignored here; Minecraft keeps it for sending packets.
     */
    public WorldClient(NetHandlerPlayClient handler) {
        this.clientChunkProvider = new ChunkProviderClient(this);
        this.field_73020_y = clientChunkProvider;
    }

    /** Loads (or unloads) an empty chunk, to be filled with the server's blocks. */
    public void func_73025_a(int chunkX, int chunkZ, boolean load) {
        if (load)
            clientChunkProvider.func_73158_c(chunkX, chunkZ);
        else
            clientChunkProvider.func_73234_b(chunkX, chunkZ);
    }
}
