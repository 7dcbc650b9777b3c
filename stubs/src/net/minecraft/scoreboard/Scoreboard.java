/* Stand-in for Minecraft 1.7.10's net.minecraft.scoreboard.Scoreboard: the team members the mod and the stand-ins call. */
package net.minecraft.scoreboard;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class Scoreboard {
    private final Map<String, ScorePlayerTeam> teams = new LinkedHashMap<String, ScorePlayerTeam>();
    private final Map<String, ScorePlayerTeam> teamMemberships = new LinkedHashMap<String, ScorePlayerTeam>();

    public ScorePlayerTeam func_96508_e(String name) {
        return teams.get(name);
    }

    public ScorePlayerTeam func_96527_f(String name) {
        if (teams.containsKey(name))
            throw new IllegalArgumentException("A team with the name '" + name + "' already exists!");
        ScorePlayerTeam team = new ScorePlayerTeam(this, name);
        teams.put(name, team);
        return team;
    }

    public void func_96511_d(ScorePlayerTeam team) {
        teams.remove(team.func_96661_b());
        for (String player : team.func_96670_d())
            teamMemberships.remove(player);
        // Empties the team's member set, which the game leaves filled, and no listeners are told
        // of the removal, as the game's scoreboard would tell them.
        team.func_96670_d().clear();
    }

    public boolean func_151392_a(String player, String teamName) {
        ScorePlayerTeam team = teams.get(teamName);
        if (team == null)
            return false;
        func_96524_g(player);
        teamMemberships.put(player, team);
        team.func_96670_d().add(player);
        return true;
    }

    public boolean func_96524_g(String player) {
        ScorePlayerTeam team = teamMemberships.remove(player);
        if (team == null)
            return false;
        team.func_96670_d().remove(player);
        return true;
    }

    public ScorePlayerTeam func_96509_i(String player) {
        return teamMemberships.get(player);
    }

    public Collection<ScorePlayerTeam> func_96525_g() {
        return teams.values();
    }
}
