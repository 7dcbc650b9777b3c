/* Stand-in for FML's cpw.mods.fml.common.eventhandler.Event (Forge for Minecraft 1.7.10): the base of every event. */
package cpw.mods.fml.common.eventhandler;

public class Event {
}
