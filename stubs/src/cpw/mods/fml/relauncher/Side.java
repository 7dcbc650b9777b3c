/* Stand-in for FML's cpw.mods.fml.relauncher.Side (Forge for Minecraft 1.7.10): only the members the mod calls. */
package cpw.mods.fml.relauncher;

public enum Side {
    CLIENT, SERVER;

    public boolean isClient() {
        return this == CLIENT;
    }
}
