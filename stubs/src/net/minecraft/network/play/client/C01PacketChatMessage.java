/* Stand-in for Minecraft 1.7.10's net.minecraft.network.play.client.C01PacketChatMessage: a chat line the player sends. */
package net.minecraft.network.play.client;

import net.minecraft.network.Packet;

public class C01PacketChatMessage extends Packet {
    private final String message;

    public C01PacketChatMessage(String message) {
        this.message = message.length() > 100 ? message.substring(0, 100) : message;
    }

    public String func_149439_c() {
        return message;
    }
}
