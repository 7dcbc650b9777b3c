/* Stand-in for Minecraft 1.7.10's net.minecraft.entity.player.EntityPlayer: only the members the mod and the stand-ins call. */
package net.minecraft.entity.player;

import net.minecraft.entity.EntityLivingBase;
import net.minecraft.scoreboard.Team;
import net.minecraft.world.World;

public abstract class EntityPlayer extends EntityLivingBase {
    private final String name;

    /** Stand-in: the game takes a GameProfile; here the name is enough. */
    public EntityPlayer(World world, String name) {
        super(world);
        this.name = name;
    }

    public String func_70005_c_() {
        return name;
    }

    /** Forge's display name; no mod changes it here. */
    public String getDisplayName() {
        // No NameFormat event is fired; the game's Forge build fires one.
        return name;
    }

    @Override
    public Team func_96124_cp() {
        return field_70170_p.func_96441_U().func_96509_i(name);
    }
}
