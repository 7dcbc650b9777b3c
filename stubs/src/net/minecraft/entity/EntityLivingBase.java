/* Stand-in for Minecraft 1.7.10's net.minecraft.entity.EntityLivingBase: only the members the mod calls. */
package net.minecraft.entity;

import net.minecraft.scoreboard.Team;
import net.minecraft.world.World;

public abstract class EntityLivingBase extends Entity {
    public EntityLivingBase(World world) {
        super(world);
    }

    /** The scoreboard team; only players are on one here. */
    public Team func_96124_cp() {
        // Always null here, unlike the game, which looks the entity up on the scoreboard.
        return null;
    }
}
