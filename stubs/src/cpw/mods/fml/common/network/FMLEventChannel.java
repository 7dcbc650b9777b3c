/* Stand-in for FML's cpw.mods.fml.common.network.FMLEventChannel (Forge for Minecraft 1.7.10): only the members the mod and the stand-ins call. */
package cpw.mods.fml.common.network;

import cpw.mods.fml.common.eventhandler.EventBus;
import cpw.mods.fml.common.network.internal.FMLProxyPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.network.NetHandlerPlayClient;
import net.minecraft.network.NetworkManager;

/** A plugin channel with its own event bus; what arrives on it is posted there from the network thread. */
public final class FMLEventChannel {
    private final String name;
    private final EventBus eventBus = new EventBus();

    FMLEventChannel(String name) {
        this.name = name;
    }

    public void register(Object handler) {
        eventBus.register(handler);
    }

    /** Goes out through the client's connection; without one it is dropped. */
    public void sendToServer(FMLProxyPacket packet) {
        NetHandlerPlayClient handler = Minecraft.func_71410_x().func_147114_u();
        if (handler != null)
            handler.func_147297_a(packet);
    }

    /** Stand-in only: a packet that came in on this channel, on the thread that read it. */
    public void fireRead(FMLProxyPacket packet, NetworkManager manager) {
        eventBus.post(new FMLNetworkEvent.ClientCustomPacketEvent(manager, packet));
    }
}
