/* Stand-in only: the server side of the towny:map and towny:ui channels, answering from a JSON data file (README). */
package net.minecraft.client.main;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import cpw.mods.fml.common.network.internal.FMLProxyPacket;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.zip.GZIPOutputStream;

import net.minecraft.block.Block;
import net.minecraft.init.Blocks;
import net.minecraft.network.NetworkManager;
import net.minecraft.network.Packet;
import net.minecraft.network.play.client.C01PacketChatMessage;
import net.minecraft.network.play.client.C17PacketCustomPayload;
import net.minecraft.network.play.server.S02PacketChat;
import net.minecraft.util.ChatComponentText;

/**
 * Handles every packet from the client on its own thread, in order, and sends its answers from there. What it gets
 * is printed to standard output and kept in {@link #log()}.
 */
public final class StandInServer {
    /**
     * Plays the server end of the towny:map and towny:ui channels from a JSON data file rather
     * than from a live server's state. One daemon thread takes tasks from a queue in the order
     * they were added, so client packets, the join data and script chat are handled and answered
     * in that order. sync() queues a latch and waits for it, so it returns once every task queued
     * before it has run.
     */
    static final String MAP = "towny:map", UI = "towny:ui";
    private static final int PART = 1000;

    private final LinkedBlockingQueue<Runnable> tasks = new LinkedBlockingQueue<Runnable>();
    private final List<String> log = Collections.synchronizedList(new ArrayList<String>());
    private final Set<String> registered = new HashSet<String>();
    private final Thread thread = new Thread(this::loop, "Stand-in server");
    private volatile int received;
    private NetworkManager client;

    private JsonObject data;
    private JsonObject state;
    private boolean[] used;
    private final Map<Long, JsonObject> claims = new HashMap<Long, JsonObject>();

    StandInServer() {
        thread.setDaemon(true);
        thread.start();
    }

    /** Reads a data file; everything is answered from it from now on. */
    public synchronized void load(String jsonText) {
        data = new JsonParser().parse(jsonText).getAsJsonObject();
        state = obj(data, "state");
        used = new boolean[list(data, "responses").size()];
        claims.clear();
        for (JsonElement town : list(obj(data, "map"), "towns"))
            for (JsonElement chunk : list(town.getAsJsonObject(), "chunks"))
                claims.put(key(chunk.getAsJsonArray().get(0).getAsInt(), chunk.getAsJsonArray().get(1).getAsInt()), town.getAsJsonObject());
    }

    /** The lines printed for the packets received so far: register X, action NAME args, chat TEXT, request .... */
    public List<String> log() {
        synchronized (log) {
            return new ArrayList<String>(log);
        }
    }

    /* ------------------------------------------------------------------ the world as the data describes it */

    synchronized JsonObject player() {
        return obj(data, "player");
    }

    synchronized List<JsonObject> players() {
        List<JsonObject> players = new ArrayList<JsonObject>();
        for (JsonElement player : list(data, "players"))
            players.add(player.getAsJsonObject());
        return players;
    }

    /** The top block at a block position: the last terrain entry that covers it, else grass. */
    synchronized Block topBlock(int x, int z) {
        JsonArray terrain = list(data, "terrain");
        for (int i = terrain.size() - 1; i >= 0; i--) {
            JsonObject area = terrain.get(i).getAsJsonObject();
            JsonArray from = area.getAsJsonArray("from"), to = area.getAsJsonArray("to");
            if (between(x, from.get(0).getAsInt(), to.get(0).getAsInt()) && between(z, from.get(1).getAsInt(), to.get(1).getAsInt())) {
                Block block = Block.func_149684_b(area.get("block").getAsString());
                if (block != null)
                    return block;
            }
        }
        return Blocks.field_150349_c;
    }

    private static boolean between(int v, int a, int b) {
        return v >= Math.min(a, b) && v <= Math.max(a, b);
    }

    /* ------------------------------------------------------------------ connection */

    /** The client joined: packets from now on go to it; PLAYERS and TAGS follow the client's REGISTER packets. */
    void connect(NetworkManager manager) {
        tasks.add(() -> {
            client = manager;
            registered.clear();
        });
    }

    void joined() {
        tasks.add(this::sendJoinData);
    }

    void disconnect() {
        tasks.add(() -> client = null);
    }

    /** A packet from the client, on the client's thread; handled on the server thread. */
    void receive(Packet packet) {
        received++;
        tasks.add(() -> handle(packet));
    }

    /** A chat line to the client (the script's say). */
    void say(String text) {
        tasks.add(() -> chat(text));
    }

    int received() {
        return received;
    }

    /** Waits until everything received so far is handled and answered. */
    void sync() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        tasks.add(done::countDown);
        done.await();
    }

    void stop() throws InterruptedException {
        thread.interrupt();
        thread.join();
    }

    private void loop() {
        try {
            while (true) {
                Runnable task = tasks.take();
                try {
                    task.run();
                } catch (RuntimeException e) {
                    System.out.println("[server] failed: " + e);
                    e.printStackTrace(System.out);
                }
            }
        } catch (InterruptedException e) {
            // stopped
        }
    }

    private void print(String line) {
        log.add(line);
        System.out.println("[server] " + line);
    }

    /* ------------------------------------------------------------------ packets from the client */

    private synchronized void handle(Packet packet) {
        if (packet instanceof C01PacketChatMessage) {
            onChat(((C01PacketChatMessage) packet).func_149439_c());
        } else if (packet instanceof C17PacketCustomPayload) {
            C17PacketCustomPayload payload = (C17PacketCustomPayload) packet;
            if ("REGISTER".equals(payload.func_149559_c())) {
                for (String channel : new String(payload.func_149558_e(), StandardCharsets.UTF_8).split("\0")) {
                    registered.add(channel);
                    print("register " + channel);
                }
            }
        } else if (packet instanceof FMLProxyPacket) {
            ByteBuf buf = ((FMLProxyPacket) packet).payload();
            byte[] bytes = new byte[buf.readableBytes()];
            buf.getBytes(buf.readerIndex(), bytes);
            try {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
                if (MAP.equals(((FMLProxyPacket) packet).channel()))
                    onMapPacket(in);
                else if (UI.equals(((FMLProxyPacket) packet).channel()))
                    onUiPacket(in);
            } catch (IOException e) {
                print("bad packet on " + ((FMLProxyPacket) packet).channel() + ": " + e);
            }
        }
    }

    /** Chat is sent back to everyone as "<name> text"; a line that is a key of `commands` does what its value says. */
    private void onChat(String text) {
        print("chat " + text);
        if (!text.startsWith("/"))
            chat("<" + str(player(), "name") + "> " + text);
        JsonObject commands = obj(data, "commands");
        if (commands.has(text)) {
            String[] open = commands.get(text).getAsString().split(" ", 2);
            if ("say".equals(open[0]))
                chat(open.length > 1 ? open[1] : "");
            else if ("map".equals(open[0]))
                send(MAP, out -> {
                    out.writeByte(2);
                    out.writeByte(0);
                });
            else
                send(UI, out -> {
                    out.writeByte(1);
                    out.writeByte(0);
                    out.writeUTF(open.length > 1 ? open[1] : "");
                });
        }
    }

    /** Map channel, version 2: REQUEST [int id, int centreX, int centreZ, short width, short height]. */
    private void onMapPacket(DataInputStream in) throws IOException {
        if (in.readByte() != 2 || in.readByte() != 1)
            return;
        int id = in.readInt(), centreX = in.readInt(), centreZ = in.readInt(), width = in.readShort(), height = in.readShort();
        print("request map " + centreX + " " + centreZ + " " + width + " " + height);
        JsonObject map = obj(data, "map");
        if (map.has("error")) {
            String error = map.get("error").getAsString();
            send(MAP, out -> {
                out.writeByte(2);
                out.writeByte(3);
                out.writeInt(id);
                out.writeUTF(error);
            });
            return;
        }
        sendParts(MAP, 2, id, gzip(mapData(map, centreX - width / 2, centreZ - height / 2, width, height)));
    }

    /** MapData's layout: title, footer, player chunk, window, legend, string table, then every cell row by row. */
    private byte[] mapData(JsonObject map, int westX, int northZ, int width, int height) throws IOException {
        List<String> strings = new ArrayList<String>();
        JsonObject wild = obj(map, "wild");
        ByteArrayOutputStream cells = new ByteArrayOutputStream();
        DataOutputStream cell = new DataOutputStream(cells);
        for (int z = northZ; z < northZ + height; z++) {
            for (int x = westX; x < westX + width; x++) {
                JsonObject town = claims.get(key(x, z));
                JsonObject from = town != null ? town : wild;
                cell.writeShort(index(strings, from, "symbol"));
                cell.writeInt(color(from));
                cell.writeShort(index(strings, from, "hover"));
                cell.writeShort(index(strings, from, "command"));
                cell.writeShort(index(strings, town, "name"));
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF(str(map, "title"));
        out.writeUTF(str(map, "footer"));
        out.writeInt((int) Math.floor(num(player(), "x")) >> 4);
        out.writeInt((int) Math.floor(num(player(), "z")) >> 4);
        out.writeInt(westX);
        out.writeInt(northZ);
        out.writeShort(width);
        out.writeShort(height);
        JsonArray legend = list(map, "legend");
        out.writeShort(legend.size());
        for (JsonElement line : legend)
            out.writeUTF(line.getAsString());
        out.writeShort(strings.size());
        for (String s : strings)
            out.writeUTF(s);
        cells.writeTo(out);
        return bytes.toByteArray();
    }

    private static int index(List<String> strings, JsonObject from, String key) {
        if (from == null || !from.has(key))
            return -1;
        String s = from.get(key).getAsString();
        int i = strings.indexOf(s);
        if (i < 0) {
            strings.add(s);
            i = strings.size() - 1;
        }
        return i;
    }

    /** "#RRGGBB" or a number. */
    private static int color(JsonObject from) {
        if (from == null || !from.has("color"))
            return 0;
        String color = from.get("color").getAsString();
        return color.startsWith("#") ? Integer.parseInt(color.substring(1), 16) : Integer.parseInt(color);
    }

    /** Menu channel, version 1: REQUEST [int id] and ACTION [int id, UTF name, short n, UTF args]. */
    private void onUiPacket(DataInputStream in) throws IOException {
        if (in.readByte() != 1)
            return;
        byte type = in.readByte();
        int id = in.readInt();
        if (type == 1) {
            print("request state");
            sendParts(UI, 1, id, gzip(state.toString().getBytes(StandardCharsets.UTF_8)));
        } else if (type == 3) {
            String name = in.readUTF();
            String[] args = new String[in.readShort()];
            for (int i = 0; i < args.length; i++)
                args[i] = in.readUTF();
            print("action " + name + (args.length > 0 ? " " + String.join(" ", args) : ""));
            onAction(id, name, args);
        }
    }

    /** The first unused response with this action (and these args, when it gives some) answers it. */
    private void onAction(int id, String name, String[] args) {
        JsonArray responses = list(data, "responses");
        JsonObject response = null;
        for (int i = 0; i < responses.size() && response == null; i++) {
            JsonObject r = responses.get(i).getAsJsonObject();
            if (!used[i] && name.equals(str(r, "action")) && (!r.has("args") || Arrays.equals(args, strings(r, "args")))) {
                used[i] = true;
                response = r;
            }
        }
        if (response == null)
            response = new JsonObject();
        if (response.has("state"))
            state = response.getAsJsonObject("state");
        if (response.has("confirm")) {
            String prompt = str(response, "confirm");
            send(UI, out -> {
                out.writeByte(1);
                out.writeByte(5);
                out.writeInt(id);
                out.writeUTF(prompt);
            });
            return;
        }
        for (String line : strings(response, "chat"))
            chat(line);
        if (response.has("error")) {
            String error = str(response, "error");
            send(UI, out -> {
                out.writeByte(1);
                out.writeByte(6);
                out.writeUTF(error);
            });
        }
        boolean ok = !response.has("ok") || response.get("ok").getAsBoolean();
        String message = str(response, "message");
        send(UI, out -> {
            out.writeByte(1);
            out.writeByte(4);
            out.writeInt(id);
            out.writeBoolean(ok);
            out.writeUTF(message);
        });
    }

    /** TAGS [short n, (UTF item, UTF line)...] and PLAYERS [short n, (UTF name, prefix, suffix, card)...]. */
    private synchronized void sendJoinData() {
        JsonObject tags = obj(data, "tags");
        send(UI, out -> {
            out.writeByte(1);
            out.writeByte(7);
            out.writeShort(tags.entrySet().size());
            for (Map.Entry<String, JsonElement> tag : tags.entrySet()) {
                out.writeUTF(tag.getKey());
                out.writeUTF(tag.getValue().getAsString());
            }
        });
        List<JsonObject> players = players();
        send(UI, out -> {
            out.writeByte(1);
            out.writeByte(8);
            out.writeShort(players.size());
            for (JsonObject player : players) {
                out.writeUTF(str(player, "name"));
                out.writeUTF(str(player, "prefix"));
                out.writeUTF(str(player, "suffix"));
                out.writeUTF(player.has("card") && player.get("card").isJsonArray()
                    ? String.join("\n", strings(player, "card")) : str(player, "card"));
            }
        });
    }

    /* ------------------------------------------------------------------ packets to the client */

    private interface Writer {
        void write(DataOutputStream out) throws IOException;
    }

    /** Sends on a channel the client registered; other channels it would not listen to. */
    private void send(String channel, Writer writer) {
        if (client == null)
            return;
        if (!registered.contains(channel)) {
            print("not sent on " + channel + ": the client did not register it");
            return;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            writer.write(new DataOutputStream(bytes));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        client.receive(new FMLProxyPacket(Unpooled.wrappedBuffer(bytes.toByteArray()), channel));
    }

    /** DATA / STATE: [version, type 2, int id, short part, short count, at most 1000 bytes]. */
    private void sendParts(String channel, int version, int id, byte[] bytes) {
        int count = Math.max(1, (bytes.length + PART - 1) / PART);
        for (int part = 0; part < count; part++) {
            int p = part, from = part * PART, to = Math.min(bytes.length, from + PART);
            send(channel, out -> {
                out.writeByte(version);
                out.writeByte(2);
                out.writeInt(id);
                out.writeShort(p);
                out.writeShort(count);
                out.write(bytes, from, to - from);
            });
        }
    }

    private void chat(String text) {
        if (client != null)
            client.receive(new S02PacketChat(new ChatComponentText(text)));
    }

    private static byte[] gzip(byte[] bytes) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
            gz.write(bytes);
        }
        return out.toByteArray();
    }

    /* ------------------------------------------------------------------ JSON helpers: missing keys give empty values */

    static JsonObject obj(JsonObject o, String key) {
        return o != null && o.has(key) && o.get(key).isJsonObject() ? o.getAsJsonObject(key) : new JsonObject();
    }

    static JsonArray list(JsonObject o, String key) {
        return o != null && o.has(key) && o.get(key).isJsonArray() ? o.getAsJsonArray(key) : new JsonArray();
    }

    static String str(JsonObject o, String key) {
        return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    static double num(JsonObject o, String key) {
        return o != null && o.has(key) ? o.get(key).getAsDouble() : 0;
    }

    private static String[] strings(JsonObject o, String key) {
        JsonArray array = list(o, key);
        String[] strings = new String[array.size()];
        for (int i = 0; i < strings.length; i++)
            strings[i] = array.get(i).getAsString();
        return strings;
    }

    private static long key(int x, int z) {
        return (long) x << 32 | z & 0xffffffffL;
    }
}
