/* Stand-in for Forge's net.minecraftforge.client.event.ClientChatReceivedEvent (Minecraft 1.7.10): only the members the mod uses. */
package net.minecraftforge.client.event;

import cpw.mods.fml.common.eventhandler.Event;

import net.minecraft.util.IChatComponent;

public class ClientChatReceivedEvent extends Event {
    public IChatComponent message;

    public ClientChatReceivedEvent(IChatComponent message) {
        this.message = message;
    }
}
