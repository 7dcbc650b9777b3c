/* Stand-in for FML's cpw.mods.fml.common.network.internal.FMLProxyPacket (Forge for Minecraft 1.7.10): only the members the mod and the stand-ins call. */
package cpw.mods.fml.common.network.internal;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.Packet;

public class FMLProxyPacket extends Packet {
    private final String channel;
    private final ByteBuf payload;

    public FMLProxyPacket(ByteBuf payload, String channel) {
        this.channel = channel;
        this.payload = payload;
    }

    public String channel() {
        return channel;
    }

    public ByteBuf payload() {
        return payload;
    }
}
