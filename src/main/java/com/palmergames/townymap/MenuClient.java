/*
 * Copies each payload into a concurrent queue and decodes it at the start of the next client tick,
 * so decoding and screen changes run on the tick rather than inside the packet event. Every
 * message starts with a protocol version byte and a type byte. Outgoing state requests and actions
 * take ids from one counter, and the menu matches reply ids against them. STATE snapshots arrive
 * in numbered parts and are joined before MenuState.read. TAGS replace the item tag map that
 * tooltips read, and disconnecting empties it. init must run before the other methods, because it
 * sets channel and openKey.
 */
package com.palmergames.townymap;

import cpw.mods.fml.client.registry.ClientRegistry;
import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;
import cpw.mods.fml.common.network.FMLEventChannel;
import cpw.mods.fml.common.network.FMLNetworkEvent;
import cpw.mods.fml.common.network.NetworkRegistry;
import cpw.mods.fml.common.network.internal.FMLProxyPacket;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.util.concurrent.GenericFutureListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.settings.KeyBinding;
import net.minecraft.item.Item;
import net.minecraft.network.play.client.C17PacketCustomPayload;
import net.minecraftforge.client.event.ClientChatReceivedEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;

/**
 * Client side of the towny:ui menu channel: keeps the program item tags for tooltips, opens the
 * menu on its own key binding and reassembles state snapshots that crossed several packets.
 */
public final class MenuClient {
    static final String CHANNEL = "towny:ui";
    /**
     * Sent first in every message; handle drops any message with another value.
     */
    static final byte PROTOCOL_VERSION = 1;

    /**
     * REQUEST and ACTION go to the server; handle reads OPEN, STATE, RESULT, CONFIRM, ERROR, TAGS
     * and PLAYERS.
     */
    static final byte OPEN = 0;
    static final byte REQUEST = 1;
    static final byte STATE = 2;
    static final byte ACTION = 3;
    static final byte RESULT = 4;
    static final byte CONFIRM = 5;
    static final byte ERROR = 6;
    static final byte TAGS = 7;
    static final byte PLAYERS = 8;

    private static FMLEventChannel channel;
    private static KeyBinding openKey;
    /**
     * Raw payloads waiting for onTick; the concurrent queue lets the packet event add while the
     * tick drains.
     */
    private static final Queue<byte[]> received = new ConcurrentLinkedQueue<byte[]>();

    /**
     * One counter for both requests and actions; ids start at 1.
     */
    private static int lastRequestId;
    /**
     * Always replaced as a whole, never changed in place, so a reader that takes one reference
     * sees one consistent map.
     */
    private static volatile Map<String, String> programTags = Collections.emptyMap();
    /**
     * Id of the STATE snapshot being collected, -1 when none; parts holds the pieces received so
     * far.
     */
    private static int partsRequestId = -1;
    private static byte[][] parts;

    static void init() {
        final MenuClient client = new MenuClient();
        channel = NetworkRegistry.INSTANCE.newEventDrivenChannel(CHANNEL);
        channel.register(client);
        FMLCommonHandler.instance().bus().register(client);
        MinecraftForge.EVENT_BUS.register(client);

        // 22 is the U key
        openKey = new KeyBinding("key.townymenu.open", 22, "key.categories.townymap");
        ClientRegistry.registerKeyBinding(openKey);
    }

    static int openKeyCode() {
        return openKey.func_151463_i();
    }

    /** Opens the menu on the given tab, or switches to that tab if the menu is already open. */
    public static boolean openTab(final String tab) {
        final Minecraft mc = Minecraft.func_71410_x();
        // Returns false with no world loaded, without opening anything.
        if (mc.field_71441_e == null) {
            return false;
        }
        if (mc.field_71462_r instanceof GuiTownyMenu) {
            ((GuiTownyMenu) mc.field_71462_r).showTab(tab);
        } else {
            mc.func_147108_a(new GuiTownyMenu(tab));
        }
        return true;
    }

    static int requestState() {
        final int id = ++lastRequestId;
        final ByteBuf buf = Unpooled.buffer();
        buf.writeByte(PROTOCOL_VERSION);
        buf.writeByte(REQUEST);
        buf.writeInt(id);
        send(buf);
        return id;
    }

    static int action(final String action, final String... args) {
        final int id = ++lastRequestId;
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Layout is version, type, id, the action name, a short argument count, then each argument
        // as a length-prefixed UTF string.
        try (final DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeByte(PROTOCOL_VERSION);
            out.writeByte(ACTION);
            out.writeInt(id);
            out.writeUTF(action);
            out.writeShort(args.length);
            for (final String arg : args) {
                out.writeUTF(arg);
            }
        } catch (final IOException ignored) {
        }
        send(Unpooled.wrappedBuffer(bytes.toByteArray()));
        return id;
    }

    private static void send(final ByteBuf buf) {
        // With no connection the message is dropped, yet the id is still returned.
        if (Minecraft.func_71410_x().func_147114_u() != null) {
            channel.sendToServer(new FMLProxyPacket(buf, CHANNEL));
        }
    }

    // Announces the channel to the server as soon as the connection is up.
    @SubscribeEvent
    public void onConnected(final FMLNetworkEvent.ClientConnectedToServerEvent event) {
        // Sends the channel name in a REGISTER payload so the server knows this client listens on
        // it.
        event.manager.func_150725_a(
                new C17PacketCustomPayload("REGISTER", CHANNEL.getBytes(StandardCharsets.UTF_8)),
                new GenericFutureListener[0]);
    }

    /**
     * Copies the tag line of from onto item in a fresh map and logs what it found; if from has no
     * tag it only logs.
     */
    static void selfTestTag(final String item, final String from) {
        final Map<String, String> tags = new HashMap<String, String>(programTags);
        TownyMapMod.LOG.info("Towny menu self test: " + tags.size() + " program tags, " + from
                + " = " + tags.get(from));
        if (tags.containsKey(from)) {
            tags.put(item, tags.get(from));
        }
        programTags = tags;
    }

    @SubscribeEvent
    public void onDisconnected(final FMLNetworkEvent.ClientDisconnectionFromServerEvent event) {
        programTags = Collections.emptyMap();
    }

    /** Adds the synced program tag line to the tooltip of tagged items. */
    @SubscribeEvent
    public void onTooltip(final ItemTooltipEvent event) {
        final Map<String, String> tags = programTags;
        if (tags.isEmpty() || event.itemStack == null || event.itemStack.func_77973_b() == null) {
            return;
        }
        // The registry has no name for an item it does not know.
        final String id = Item.field_150901_e.func_148750_c(event.itemStack.func_77973_b());
        if (id == null) {
            return;
        }
        // A tag for this exact damage value wins over one for the item as a whole.
        String line = tags.get(id + ":" + event.itemStack.func_77960_j());
        if (line == null) {
            line = tags.get(id);
        }
        if (line != null) {
            event.toolTip.add(line);
        }
    }

    @SubscribeEvent
    public void onPacket(final FMLNetworkEvent.ClientCustomPacketEvent event) {
        final ByteBuf payload = event.packet.payload();
        // Reads at the reader index without moving it and copies the bytes, so the queued array is
        // independent of the packet buffer.
        final byte[] bytes = new byte[payload.readableBytes()];
        payload.getBytes(payload.readerIndex(), bytes);
        received.add(bytes);
    }

    @SubscribeEvent
    public void onChat(final ClientChatReceivedEvent event) {
        final GuiScreen screen = Minecraft.func_71410_x().field_71462_r;
        if (screen instanceof GuiTownyMenu && event.message != null) {
            ((GuiTownyMenu) screen).onChat(event.message.func_150254_d());
        }
    }

    @SubscribeEvent
    public void onTick(final TickEvent.ClientTickEvent event) {
        // Only the START phase runs, so the queue is drained once per tick.
        if (event.phase != TickEvent.Phase.START) {
            return;
        }

        byte[] bytes;
        while ((bytes = received.poll()) != null) {
            try {
                handle(bytes);
            } catch (final IOException e) {
                TownyMapMod.LOG.warn("Could not read a Towny menu packet", e);
            }
        }

        final Minecraft mc = Minecraft.func_71410_x();
        // Loops until no press is left, so several queued presses open at most one menu.
        while (openKey.func_151468_f()) {
            // Opens only with no screen shown and a world loaded, and only while func_71356_B is
            // false.
            if (mc.field_71462_r == null && mc.field_71441_e != null && !mc.func_71356_B()) {
                mc.func_147108_a(new GuiTownyMenu(""));
            }
        }
    }

    private static void handle(final byte[] bytes) throws IOException {
        final DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
        if (in.readByte() != PROTOCOL_VERSION) {
            TownyMapMod.LOG.warn("The server uses another version of the Towny menu protocol, "
                    + "update the Towny Map mod.");
            return;
        }

        final Minecraft mc = Minecraft.func_71410_x();
        // Null while another screen is shown; replies for the menu are then dropped, while OPEN,
        // TAGS and PLAYERS are still handled.
        final GuiTownyMenu menu = mc.field_71462_r instanceof GuiTownyMenu
                ? (GuiTownyMenu) mc.field_71462_r : null;

        switch (in.readByte()) {
            case OPEN:
                final String tab = in.readUTF();
                if (menu != null) {
                    menu.showTab(tab);
                } else {
                    mc.func_147108_a(new GuiTownyMenu(tab));
                }
                break;

            // Layout is request id, part index, part count, then the remaining bytes as data. A
            // different id starts a new collection sized by its count and discards earlier parts.
            // An out-of-range index is ignored. Nothing is decoded until every slot is filled,
            // e.g. with count 3, parts 0 and 2 wait until part 1 arrives.
            case STATE:
                final int requestId = in.readInt();
                final int part = in.readShort();
                final int count = in.readShort();
                if (requestId != partsRequestId) {
                    partsRequestId = requestId;
                    parts = new byte[count][];
                }
                if (part < 0 || part >= parts.length) {
                    break;
                }
                // For a byte array stream, available is exactly the bytes left, so the rest of the
                // message is the data.
                final byte[] data = new byte[in.available()];
                in.readFully(data);
                parts[part] = data;

                final ByteArrayOutputStream full = new ByteArrayOutputStream();
                for (final byte[] piece : parts) {
                    if (piece == null) {
                        // A missing part ends handling and keeps the parts collected so far for
                        // the next packet.
                        return;
                    }
                    full.write(piece);
                }
                partsRequestId = -1;
                parts = null;
                if (menu != null) {
                    menu.onState(requestId, MenuState.read(full.toByteArray()));
                }
                break;

            case RESULT:
                final int actionId = in.readInt();
                final boolean success = in.readBoolean();
                final String message = in.readUTF();
                if (menu != null) {
                    menu.onResult(actionId, success, message);
                }
                break;

            case CONFIRM:
                final int confirmId = in.readInt();
                final String prompt = in.readUTF();
                if (menu != null) {
                    menu.onConfirm(confirmId, prompt);
                }
                break;

            case ERROR:
                final String error = in.readUTF();
                if (menu != null) {
                    menu.onErrorNotice(error);
                }
                break;

            case TAGS:
                // A short count followed by key and value pairs; the new map replaces the old one
                // entirely.
                final int tagCount = in.readShort();
                final Map<String, String> tags = new HashMap<String, String>();
                for (int i = 0; i < tagCount; i++) {
                    tags.put(in.readUTF(), in.readUTF());
                }
                programTags = tags;
                break;

            case PLAYERS:
                PlayerCards.read(in);
                break;
        }
    }
}
