/* Stand-in for Minecraft 1.7.10's net.minecraft.scoreboard.ScorePlayerTeam: only the members the mod and the stand-ins call. */
package net.minecraft.scoreboard;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public class ScorePlayerTeam extends Team {
    private final String registeredName;
    private final Set<String> membershipSet = new LinkedHashSet<String>();
    private String namePrefix = "";
    private String nameSuffix = "";

    public ScorePlayerTeam(Scoreboard scoreboard, String name) {
        this.registeredName = name;
    }

    @Override
    public String func_96661_b() {
        return registeredName;
    }

    public Collection<String> func_96670_d() {
        return membershipSet;
    }

    public String func_96668_e() {
        return namePrefix;
    }

    /**
     * Accepts null, where the game throws IllegalArgumentException and tells its scoreboard that
     * the team changed.
     */
    public void func_96666_b(String prefix) {
        namePrefix = prefix;
    }

    public String func_96663_f() {
        return nameSuffix;
    }

    public void func_96662_c(String suffix) {
        nameSuffix = suffix;
    }

    @Override
    public String func_142053_d(String name) {
        return namePrefix + name + nameSuffix;
    }

    public static String func_96667_a(Team team, String name) {
        return team == null ? name : team.func_142053_d(name);
    }
}
