/* Stand-in for Minecraft 1.7.10's net.minecraft.network.NetworkManager: one end of the connection to the stand-in server. */
package net.minecraft.network;

import cpw.mods.fml.common.network.FMLEventChannel;
import cpw.mods.fml.common.network.NetworkRegistry;
import cpw.mods.fml.common.network.internal.FMLProxyPacket;

import io.netty.util.concurrent.GenericFutureListener;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;

import net.minecraft.client.network.NetHandlerPlayClient;
import net.minecraft.network.play.server.S02PacketChat;

/**
 * Outgoing packets go to the peer. Incoming custom payloads are handed to their FML channel on the thread that
 * receives them, as FML does on the network thread; other packets wait for the client tick
 * ({@link #func_74428_b}).
 */
public class NetworkManager {
    private final Consumer<Packet> peer;
    private final Queue<Packet> receivedPacketsQueue = new ConcurrentLinkedQueue<Packet>();
    private NetHandlerPlayClient netHandler;

    /** Stand-in only: a connection whose outgoing packets go to the given peer. */
    public NetworkManager(Consumer<Packet> peer) {
        this.peer = peer;
    }

    public void func_150719_a(NetHandlerPlayClient handler) {
        netHandler = handler;
    }

    public void func_150725_a(Packet packet, GenericFutureListener... listeners) {
        // The listeners are ignored; the game calls them once the packet is written.
        peer.accept(packet);
    }

    /** Stand-in only: a packet from the peer, on the peer's thread. */
    public void receive(Packet packet) {
        if (packet instanceof FMLProxyPacket) {
            FMLEventChannel channel = NetworkRegistry.INSTANCE.eventChannel(((FMLProxyPacket) packet).channel());
            if (channel != null)
                channel.fireRead((FMLProxyPacket) packet, this);
        } else {
            receivedPacketsQueue.add(packet);
        }
    }

    /** Handles the queued packets; called on the client thread during a tick. */
    public void func_74428_b() {
        Packet packet;
        while ((packet = receivedPacketsQueue.poll()) != null) {
            // Only chat packets are handled; the game processes every queued packet.
            if (packet instanceof S02PacketChat && netHandler != null)
                netHandler.func_147251_a((S02PacketChat) packet);
        }
    }
}
