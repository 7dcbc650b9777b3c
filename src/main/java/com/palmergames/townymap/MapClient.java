/*
 * Sends map requests to the server on a plugin channel and turns its replies into a new screen,
 * map callbacks or error callbacks. Payloads are copied on the network thread into a concurrent
 * queue and decoded at the start of the next client tick; each begins with a protocol version byte
 * and a type byte. Map data can arrive split in parts, which are gathered per request id in static
 * state until every slot is filled, then given to the current screen if it is a Listener. init
 * must run before request, which sends through the channel init sets.
 */
package com.palmergames.townymap;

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
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.network.play.client.C17PacketCustomPayload;

/**
 * Talks to the server over the Towny map channel and parses what comes back.
 *
 * <p>Packets arrive on the network thread, so they are only queued there and
 * handled at the start of the next client tick.
 */
public final class MapClient {

	/** The plugin channel name. */
	static final String CHANNEL = "towny:map";
	private static final byte PROTOCOL_VERSION = 2;
	private static final byte OPEN = 0;
	private static final byte REQUEST = 1;
	private static final byte DATA = 2;
	private static final byte ERROR = 3;

	private static FMLEventChannel channel;
	private static final Queue<byte[]> received = new ConcurrentLinkedQueue<>();
	private static int lastRequestId;
	/**
	 * -1 means no map is being gathered; request ids start at 1.
	 */
	private static int partsRequestId = -1;
	private static byte[][] parts;

	interface Listener {
		void onMap(int requestId, MapData map);

		void onError(int requestId, String message);
	}

	static void init() {
		MapClient instance = new MapClient();
		channel = NetworkRegistry.INSTANCE.newEventDrivenChannel(CHANNEL);
		// One instance gets both the channel's packet events and the bus's tick events.
		channel.register(instance);
		FMLCommonHandler.instance().bus().register(instance);
	}

	/** Asks the server for a map of the given size around a point and returns the request id. */
	static int request(int centreX, int centreZ, int width, int height) {
		// Packet layout: version and type bytes, then id, x and z as ints and width and height as
		// shorts, 18 bytes in all.
		int id = ++lastRequestId;
		ByteBuf buf = Unpooled.buffer();
		buf.writeByte(PROTOCOL_VERSION);
		buf.writeByte(REQUEST);
		buf.writeInt(id);
		buf.writeInt(centreX);
		buf.writeInt(centreZ);
		buf.writeShort(width);
		buf.writeShort(height);
		channel.sendToServer(new FMLProxyPacket(buf, CHANNEL));
		return id;
	}

	@SubscribeEvent
	public void onConnected(FMLNetworkEvent.ClientConnectedToServerEvent event) {
		// Announces the channel to the server with a REGISTER payload holding its name.
		event.manager.func_150725_a(
			new C17PacketCustomPayload("REGISTER", CHANNEL.getBytes(StandardCharsets.UTF_8)),
			new GenericFutureListener[0]);
	}

	@SubscribeEvent
	public void onPacket(FMLNetworkEvent.ClientCustomPacketEvent event) {
		ByteBuf payload = event.packet.payload();
		byte[] bytes = new byte[payload.readableBytes()];
		// Copies the readable bytes without moving the reader index, so the queued array does not
		// depend on the event's buffer.
		payload.getBytes(payload.readerIndex(), bytes);
		received.add(bytes);
	}

	@SubscribeEvent
	public void onTick(TickEvent.ClientTickEvent event) {
		if (event.phase != TickEvent.Phase.START)
			return;

		byte[] bytes;
		// Handles everything queued so far; a packet that fails to read is logged and the rest are
		// still handled.
		while ((bytes = received.poll()) != null) {
			try {
				handle(bytes);
			} catch (IOException e) {
				TownyMapMod.LOG.warn("Could not read a Towny map packet", e);
			}
		}
	}

	private static void handle(byte[] bytes) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
		if (in.readByte() != PROTOCOL_VERSION) {
			TownyMapMod.LOG.warn("The server uses another version of the Towny map protocol, update the Towny Map mod.");
			return;
		}

		Minecraft mc = Minecraft.func_71410_x();
		// The screen is read once, before an OPEN in this packet can replace it.
		GuiScreen screen = mc.field_71462_r;
		switch (in.readByte()) {
		case OPEN:
			mc.func_147108_a(new GuiTownyMap());
			break;

		case DATA:
			int requestId = in.readInt();
			int part = in.readShort();
			int count = in.readShort();
			// A part for another request id starts a new set of count slots and drops the parts
			// gathered for the old one.
			if (requestId != partsRequestId) {
				partsRequestId = requestId;
				parts = new byte[count][];
			}
			if (part < 0 || part >= parts.length)
				return;

			// Whatever is left in the payload, of any length, is this part's bytes.
			byte[] data = new byte[in.available()];
			in.readFully(data);
			parts[part] = data;

			// Example: with count 3 and parts arriving as 0, 2, 1, the first two packets stop at a
			// null slot and the third joins the parts in slot order 0, 1, 2.
			ByteArrayOutputStream map = new ByteArrayOutputStream();
			for (byte[] mapPart : parts) {
				if (mapPart == null)
					return; // a part is missing, wait for the rest
				map.write(mapPart);
			}
			// The state is cleared before the callback, so the next DATA packet starts a new set
			// even when no Listener is showing.
			partsRequestId = -1;
			parts = null;

			if (screen instanceof Listener)
				((Listener) screen).onMap(requestId, MapData.read(map.toByteArray()));
			break;

		case ERROR:
			requestId = in.readInt();
			String message = in.readUTF();
			if (screen instanceof Listener)
				((Listener) screen).onError(requestId, message);
			break;
		}
	}
}
