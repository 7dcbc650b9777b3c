package com.palmergames.townymap;

import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.network.FMLNetworkEvent;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.event.ClickEvent;
import net.minecraft.event.HoverEvent;
import net.minecraft.scoreboard.ScorePlayerTeam;
import net.minecraft.scoreboard.Scoreboard;
import net.minecraft.util.ChatComponentText;
import net.minecraft.util.EnumChatFormatting;
import net.minecraft.util.IChatComponent;
import net.minecraftforge.client.event.ClientChatReceivedEvent;
import net.minecraftforge.common.MinecraftForge;

/**
 * The players the server describes in its PLAYERS packet: each gets a client scoreboard team
 * with the server's prefix and suffix, which the name tag and the tab list show, and a card that
 * shows when hovering the player's name in chat.
 */
final class PlayerCards {
    /** Scoreboard team names may be at most this long. */
    private static final int TEAM_NAME_LENGTH = 16;
    /**
     * With this prefix, a name of up to 13 characters fits the 16 as it is.
     */
    private static final String TEAM_PREFIX = "tm_";

    /**
     * Replaced wholesale by each packet, never changed in place, so readers always see a whole
     * table.
     */
    private static volatile Map<String, Player> players = Collections.emptyMap();
    /** The team made for each player, by player name. */
    private static final Map<String, String> teams = new HashMap<String, String>();
    /**
     * Replaced as a whole pair, so a reader never gets the name of one card with the text of
     * another.
     */
    private static volatile String[] lastCard;

    private static final class Player {
        final String prefix, suffix, card;

        Player(final String prefix, final String suffix, final String card) {
            this.prefix = prefix;
            this.suffix = suffix;
            this.card = card;
        }
    }

    static void init() {
        final PlayerCards cards = new PlayerCards();
        MinecraftForge.EVENT_BUS.register(cards);
        FMLCommonHandler.instance().bus().register(cards);
    }

    /**
     * Reads the PLAYERS packet after its type byte and replaces the whole table with it. Bad data
     * leaves the old table as it was.
     */
    static void read(final DataInputStream in) throws IOException {
        // The count is signed: 0x8000 or more reads as negative, and the loop then builds an empty
        // table.
        final int count = in.readShort();
        final Map<String, Player> table = new LinkedHashMap<String, Player>();
        for (int i = 0; i < count; i++) {
            final String name = in.readUTF();
            // The arguments are read left to right, so each entry is name, prefix, suffix, card. A
            // repeated name keeps its first position but takes the later values.
            table.put(name, new Player(in.readUTF(), in.readUTF(), in.readUTF()));
        }
        // Set only after every entry is read, which is what leaves the old table in place when the
        // packet ends early.
        players = table;
        updateTeams(table);
    }

    /**
     * The name of the player whose card was put in chat last and the formatted text in front of
     * it, or null before any.
     */
    static String[] lastCard() {
        return lastCard;
    }

    /** Players no longer in the table leave their team; the others join theirs. */
    private static synchronized void updateTeams(final Map<String, Player> table) {
        // Synchronized because read and onDisconnected both call this, and teams is a plain
        // HashMap.
        final Minecraft mc = Minecraft.func_71410_x();
        final Scoreboard board = mc.field_71441_e == null ? null : mc.field_71441_e.func_96441_U();
        for (final Iterator<Map.Entry<String, String>> it = teams.entrySet().iterator(); it.hasNext(); ) {
            final Map.Entry<String, String> made = it.next();
            // Gone players are forgotten even without a world; their teams are then not left on
            // any board.
            if (!table.containsKey(made.getKey())) {
                if (board != null) {
                    leave(board, made.getKey(), made.getValue());
                }
                it.remove();
            }
        }
        // Without a world, no team is made or recorded; the players in this table get teams only
        // with a later packet.
        if (board == null) {
            return;
        }

        for (final Map.Entry<String, Player> entry : table.entrySet()) {
            final String name = entry.getKey();
            final String teamName = teamName(name);
            ScorePlayerTeam team = board.func_96508_e(teamName);
            if (team == null) {
                team = board.func_96527_f(teamName);
            }
            team.func_96666_b(entry.getValue().prefix);
            team.func_96662_c(entry.getValue().suffix);
            // A player already in the team is not joined again.
            if (board.func_96509_i(name) != team) {
                board.func_151392_a(name, teamName);
            }
            // Recorded even when nothing changed, so a later table without the player removes the
            // team.
            teams.put(name, teamName);
        }
    }

    private static void leave(final Scoreboard board, final String name, final String teamName) {
        final ScorePlayerTeam team = board.func_96508_e(teamName);
        if (team == null) {
            return;
        }
        // A player the server has put in another team since is left there.
        if (board.func_96509_i(name) == team) {
            board.func_96524_g(name);
        }
        // The team is removed whether or not the player was still in it.
        board.func_96511_d(team);
    }

    /**
     * "tm_" and the name, or for a long name its start and a hash, so that it fits the game's
     * limit on team names.
     */
    private static String teamName(final String player) {
        if (TEAM_PREFIX.length() + player.length() <= TEAM_NAME_LENGTH) {
            return TEAM_PREFIX + player;
        }
        // "tm_", seven characters and six hex digits make 16. For example, a 20-character name
        // gives "tm_" + its first 7 + the low 24 bits of its hash. Two long names get separate
        // teams only if their first seven characters or those hash bits differ.
        return TEAM_PREFIX + player.substring(0, 7) + String.format("%06x", player.hashCode() & 0xffffff);
    }

    /**
     * Splits the sender's name out of a chat line into a piece of its own that shows the card on
     * hover and suggests a private message on click.
     */
    @SubscribeEvent
    public void onChat(final ClientChatReceivedEvent event) {
        final Map<String, Player> table = players;
        // With no message or no known players, the chat line is left as it came.
        if (event.message == null || table.isEmpty()) {
            return;
        }
        final List<String> texts = new ArrayList<String>();
        for (final IChatComponent piece : event.message) {
            // Each text holds the piece's formatting codes in front of its words, and the
            // positions from ChatNames.locate count those codes.
            texts.add(piece.func_150256_b().func_150218_j() + piece.func_150261_e());
        }
        // Piece index, then start and end of the name in that piece's text: "<Marta> hi" gives 0,
        // 1, 6.
        final int[] found = ChatNames.locate(texts, table::containsKey);
        if (found == null) {
            return;
        }

        final String text = texts.get(found[0]);
        final String head = text.substring(0, found[1]);
        final String shownName = text.substring(found[1], found[2]);
        final String tail = text.substring(found[2]);
        final String name = EnumChatFormatting.func_110646_a(shownName);

        final IChatComponent line = new ChatComponentText("");
        final StringBuilder before = new StringBuilder();
        // Each piece keeps its own formatting codes, so its colours stay as they were.
        for (int i = 0; i < found[0]; i++) {
            line.func_150257_a(new ChatComponentText(texts.get(i)));
            before.append(texts.get(i));
        }
        if (!head.isEmpty()) {
            line.func_150257_a(new ChatComponentText(head));
            before.append(head);
        }
        // A new piece starts without formatting, so the formatting in force at the end of head is
        // put in front of the name again: a head of "§6<" gives "§6".
        final IChatComponent namePiece = new ChatComponentText(ChatNames.formatAtEnd(head) + shownName);
        namePiece.func_150256_b().func_150209_a(
                new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ChatComponentText(table.get(name).card)));
        namePiece.func_150256_b().func_150241_a(
                new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, "/msg " + name + " "));
        line.func_150257_a(namePiece);
        if (!tail.isEmpty()) {
            // The tail takes the formatting in force after the name, so it looks as it did before
            // the split.
            line.func_150257_a(new ChatComponentText(ChatNames.formatAtEnd(head + shownName) + tail));
        }
        for (int i = found[0] + 1; i < texts.size(); i++) {
            line.func_150257_a(new ChatComponentText(texts.get(i)));
        }

        event.message = line;
        // Holds the text of every piece before the name plus head, as it was built above.
        lastCard = new String[] { name, before.toString() };
    }

    /** The table and the teams belong to a server and are dropped when leaving it. */
    @SubscribeEvent
    public void onDisconnected(final FMLNetworkEvent.ClientDisconnectionFromServerEvent event) {
        final Map<String, Player> empty = Collections.emptyMap();
        // An empty table makes updateTeams leave and remove every team made on this server.
        players = empty;
        updateTeams(empty);
    }
}
