/* Stand-in for Minecraft 1.7.10's net.minecraft.client.entity.EntityClientPlayerMP: only the members the mod and the launcher use. */
package net.minecraft.client.entity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.network.NetHandlerPlayClient;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.network.play.client.C01PacketChatMessage;
import net.minecraft.world.World;

/** The player at this client. */
public class EntityClientPlayerMP extends EntityPlayer {
    public final NetHandlerPlayClient field_71174_a;

    public EntityClientPlayerMP(Minecraft mc, World world, String name, NetHandlerPlayClient handler) {
        super(world, name);
        this.field_71174_a = handler;
    }

    public void func_71165_d(String message) {
        field_71174_a.func_147297_a(new C01PacketChatMessage(message));
    }
}
