/* Stand-in for Minecraft 1.7.10's net.minecraft.client.audio.SoundHandler: only the members the mod calls. */
package net.minecraft.client.audio;

/** There is no sound device here: a played sound is only counted. */
public class SoundHandler {
    /** Stand-in only: how many sounds were played. */
    public int played;

    public void func_147682_a(ISound sound) {
        played++;
    }
}
