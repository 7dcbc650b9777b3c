/* Stand-in for Minecraft 1.7.10's net.minecraft.client.resources.Language: only the members the mod and the stand-ins call. */
package net.minecraft.client.resources;

public class Language implements Comparable<Language> {
    private final String languageCode;
    private final String region;
    private final String name;

    /**
     * The bidirectional flag is ignored here, while Minecraft's Language keeps it.
     */
    public Language(String code, String region, String name, boolean bidirectional) {
        this.languageCode = code;
        this.region = region;
        this.name = name;
    }

    public String func_135034_a() {
        return languageCode;
    }

    @Override
    public String toString() {
        return name + " (" + region + ")";
    }

    @Override
    public int compareTo(Language other) {
        return languageCode.compareTo(other.languageCode);
    }
}
