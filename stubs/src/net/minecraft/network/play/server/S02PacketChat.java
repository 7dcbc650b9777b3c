/* Stand-in for Minecraft 1.7.10's net.minecraft.network.play.server.S02PacketChat: a chat line from the server. */
package net.minecraft.network.play.server;

import net.minecraft.network.Packet;
import net.minecraft.util.IChatComponent;

public class S02PacketChat extends Packet {
    private final IChatComponent chatComponent;

    public S02PacketChat(IChatComponent chatComponent) {
        this.chatComponent = chatComponent;
    }

    public IChatComponent func_148915_c() {
        return chatComponent;
    }
}
