/* Stand-in for Minecraft 1.7.10's net.minecraft.client.network.NetHandlerPlayClient: only the members the mod and the stand-ins call. */
package net.minecraft.client.network;

import net.minecraft.client.Minecraft;
import net.minecraft.network.NetworkManager;
import net.minecraft.network.Packet;
import net.minecraft.network.play.server.S02PacketChat;
import net.minecraftforge.client.event.ClientChatReceivedEvent;
import net.minecraftforge.common.MinecraftForge;

public class NetHandlerPlayClient {
    private final Minecraft gameController;
    private final NetworkManager netManager;

    public NetHandlerPlayClient(Minecraft mc, NetworkManager manager) {
        this.gameController = mc;
        this.netManager = manager;
        // Registers itself with the manager here; in Minecraft the caller sets the handler.
        manager.func_150719_a(this);
    }

    public NetworkManager func_147298_b() {
        return netManager;
    }

    public void func_147297_a(Packet packet) {
        netManager.func_150725_a(packet);
    }

    /** A chat line from the server: Forge's chat event first, then the chat GUI gets what the event left. */
    public void func_147251_a(S02PacketChat packet) {
        ClientChatReceivedEvent event = new ClientChatReceivedEvent(packet.func_148915_c());
        if (!MinecraftForge.EVENT_BUS.post(event) && event.message != null)
            gameController.field_71456_v.func_146158_b().func_146227_a(event.message);
    }
}
