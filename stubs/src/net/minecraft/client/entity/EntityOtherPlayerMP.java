/* Stand-in for Minecraft 1.7.10's net.minecraft.client.entity.EntityOtherPlayerMP: another player seen by this client. */
package net.minecraft.client.entity;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.world.World;

public class EntityOtherPlayerMP extends EntityPlayer {
    public EntityOtherPlayerMP(World world, String name) {
        super(world, name);
    }
}
