/* Stand-in for Minecraft 1.7.10's net.minecraft.world.World: only the members the mod and the stand-ins call. */
package net.minecraft.world;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.scoreboard.Scoreboard;
import net.minecraft.world.chunk.Chunk;
import net.minecraft.world.chunk.IChunkProvider;

public abstract class World {
    public List<EntityPlayer> field_73010_i = new ArrayList<EntityPlayer>();
    protected IChunkProvider field_73020_y;
    private final Scoreboard worldScoreboard = new Scoreboard();

    public IChunkProvider func_72863_F() {
        return field_73020_y;
    }

    public Chunk func_72964_e(int chunkX, int chunkZ) {
        return field_73020_y.func_73154_d(chunkX, chunkZ);
    }

    /** Adds the entity; players join the player list. */
    public boolean func_72838_d(Entity entity) {
        entity.field_70170_p = this;
        if (entity instanceof EntityPlayer)
            field_73010_i.add((EntityPlayer) entity);
        // Always true; Minecraft returns false for a non-player in an unloaded chunk.
        return true;
    }

    /**
     * Only drops players; Minecraft also marks the entity dead.
     */
    public void func_72900_e(Entity entity) {
        field_73010_i.remove(entity);
    }

    public EntityPlayer func_72924_a(String name) {
        for (EntityPlayer player : field_73010_i)
            if (name.equals(player.func_70005_c_()))
                return player;
        return null;
    }

    public Scoreboard func_96441_U() {
        return worldScoreboard;
    }
}
