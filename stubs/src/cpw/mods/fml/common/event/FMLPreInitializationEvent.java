/* Stand-in for FML's cpw.mods.fml.common.event.FMLPreInitializationEvent (Forge for Minecraft 1.7.10): only the members the mod and the launcher use. */
package cpw.mods.fml.common.event;

import cpw.mods.fml.relauncher.Side;

public class FMLPreInitializationEvent {
    private final Side side;

    /** Stand-in only: the launcher says which side is loading the mod. */
    public FMLPreInitializationEvent(Side side) {
        this.side = side;
    }

    public Side getSide() {
        return side;
    }
}
