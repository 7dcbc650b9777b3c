/* Stand-in for Forge's net.minecraftforge.common.MinecraftForge (Minecraft 1.7.10): only the members the mod calls. */
package net.minecraftforge.common;

import cpw.mods.fml.common.eventhandler.EventBus;

public class MinecraftForge {
    public static final EventBus EVENT_BUS = new EventBus();
}
