/* Stand-in for Minecraft 1.7.10's net.minecraft.scoreboard.Team: only the members the mod and the stand-ins call. */
package net.minecraft.scoreboard;

public abstract class Team {
    public abstract String func_96661_b();

    /** The name as the team shows it. */
    public abstract String func_142053_d(String name);
}
