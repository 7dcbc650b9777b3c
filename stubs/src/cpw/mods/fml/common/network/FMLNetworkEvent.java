/* Stand-in for FML's cpw.mods.fml.common.network.FMLNetworkEvent (Forge for Minecraft 1.7.10): only the members the mod and the stand-ins use. */
package cpw.mods.fml.common.network;

import cpw.mods.fml.common.eventhandler.Event;
import cpw.mods.fml.common.network.internal.FMLProxyPacket;

import net.minecraft.network.NetworkManager;

public class FMLNetworkEvent extends Event {
    /**
     * Only the manager is kept; FML's generic event also carries the connection's net handler.
     */
    public final NetworkManager manager;

    FMLNetworkEvent(NetworkManager manager) {
        this.manager = manager;
    }

    public static class ClientConnectedToServerEvent extends FMLNetworkEvent {
        public ClientConnectedToServerEvent(NetworkManager manager) {
            super(manager);
        }
    }

    public static class ClientDisconnectionFromServerEvent extends FMLNetworkEvent {
        public ClientDisconnectionFromServerEvent(NetworkManager manager) {
            super(manager);
        }
    }

    public static class ClientCustomPacketEvent extends FMLNetworkEvent {
        public final FMLProxyPacket packet;

        public ClientCustomPacketEvent(NetworkManager manager, FMLProxyPacket packet) {
            super(manager);
            this.packet = packet;
        }
    }
}
