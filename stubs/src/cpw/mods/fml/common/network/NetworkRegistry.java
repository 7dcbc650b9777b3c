/* Stand-in for FML's cpw.mods.fml.common.network.NetworkRegistry (Forge for Minecraft 1.7.10): only the members the mod and the stand-ins call. */
package cpw.mods.fml.common.network;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public enum NetworkRegistry {
    INSTANCE;

    private final Map<String, FMLEventChannel> eventChannels = new ConcurrentHashMap<String, FMLEventChannel>();

    public FMLEventChannel newEventDrivenChannel(String name) {
        FMLEventChannel channel = new FMLEventChannel(name);
        eventChannels.put(name, channel);
        return channel;
    }

    /** Stand-in only: the event-driven channel of this name, or null. */
    public FMLEventChannel eventChannel(String name) {
        return eventChannels.get(name);
    }
}
