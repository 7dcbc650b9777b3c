/* Stand-in for Minecraft 1.7.10's net.minecraft.network.play.client.C17PacketCustomPayload: only the members the mod and the stand-in server use. */
package net.minecraft.network.play.client;

import net.minecraft.network.Packet;

public class C17PacketCustomPayload extends Packet {
    private final String channel;
    private final byte[] data;

    public C17PacketCustomPayload(String channel, byte[] data) {
        this.channel = channel;
        // No size check here; the game throws for payloads over 32767 bytes.
        this.data = data;
    }

    public String func_149559_c() {
        return channel;
    }

    public byte[] func_149558_e() {
        return data;
    }
}
