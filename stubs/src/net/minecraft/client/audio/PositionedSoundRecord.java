/* Stand-in for Minecraft 1.7.10's net.minecraft.client.audio.PositionedSoundRecord: only the members the mod calls. */
package net.minecraft.client.audio;

import net.minecraft.util.ResourceLocation;

public class PositionedSoundRecord implements ISound {
    private final ResourceLocation location;
    private final float volume;
    private final float pitch;

    private PositionedSoundRecord(ResourceLocation location, float volume, float pitch) {
        this.location = location;
        this.volume = volume;
        this.pitch = pitch;
    }

    /** A GUI sound: not positioned, a quarter volume. */
    public static PositionedSoundRecord func_147674_a(ResourceLocation location, float pitch) {
        return new PositionedSoundRecord(location, 0.25F, pitch);
    }

    @Override
    public ResourceLocation func_147650_b() {
        return location;
    }
}
