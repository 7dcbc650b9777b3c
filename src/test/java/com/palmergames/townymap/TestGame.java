package com.palmergames.townymap;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import cpw.mods.fml.common.network.NetworkRegistry;
import cpw.mods.fml.common.network.internal.FMLProxyPacket;

import io.netty.buffer.Unpooled;

import java.awt.geom.Point2D;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.main.Main;
import net.minecraft.util.EnumChatFormatting;
import net.minecraft.util.ResourceLocation;

import org.lwjgl.opengl.GL11;

/**
 * Runs the stand-in game with the mod for the tests, as the README's start does: one game a JVM,
 * joined to the stand-in server with the sample data or a changed copy of it.
 */
final class TestGame {
    /** A text drawn in the last frame, with the window pixel at its middle. */
    static final class Text {
        final String text;
        final int x, y;

        Text(String text, int x, int y) {
            this.text = text;
            this.x = x;
            this.y = y;
        }
    }

    /**
     * All tests share this list. frame() empties it, so it holds only one frame's texts.
     */
    static final List<Text> texts = new ArrayList<>();
    static Main game;

    /** Records what the mod draws, so tests can find a label and click it. */
    private static final class RecordingFont extends FontRenderer {
        RecordingFont(Minecraft mc) {
            super(mc.field_71474_y, new ResourceLocation("textures/font/ascii.png"), mc.func_110434_K(), false);
        }

        /**
         * Both plain and shadowed drawing are recorded, so a label is found whichever way it is
         * drawn.
         */
        @Override
        public int func_78276_b(String text, int x, int y, int color) {
            record(text, x, y);
            return super.func_78276_b(text, x, y, color);
        }

        @Override
        public int func_78261_a(String text, int x, int y, int color) {
            record(text, x, y);
            return super.func_78261_a(text, x, y, color);
        }

        private void record(String text, int x, int y) {
            // The current GL transform turns the text's middle (half its width right, 4 px down)
            // into window pixels, so clicks still land on scaled screens.
            Point2D at = GL11.graphics().getTransform().transform(
                    new Point2D.Double(x + func_78256_a(text) / 2.0, y + 4), null);
            // Formatting codes are stripped, so tests look for "Neighbour" rather than its
            // coloured form.
            texts.add(new Text(EnumChatFormatting.func_110646_a(text), (int) at.getX(), (int) at.getY()));
        }
    }

    private TestGame() {
    }

    static JsonObject sample() throws IOException {
        return new JsonParser().parse(new String(Files.readAllBytes(Paths.get("stubs/data/server.json")),
                StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /** Joins the server again with this data, with no screen open. */
    static Main start(JsonObject data) throws Exception {
        // Each start gets a fresh data file and game directory, so no run sees another's files.
        Path file = Files.createTempFile("server", ".json");
        Files.write(file, data.toString().getBytes(StandardCharsets.UTF_8));
        Path dir = Files.createTempDirectory("game");
        game = Main.start("--server", file.toString(), "--gameDir", dir.toString());
        // The font is swapped after the start, so only texts drawn from here on are recorded.
        Minecraft.func_71410_x().field_71466_p = new RecordingFont(Minecraft.func_71410_x());
        game.settle();
        return game;
    }

    static Main start() throws Exception {
        return start(sample());
    }

    static Minecraft mc() {
        return Minecraft.func_71410_x();
    }

    static GuiTownyMenu menu() {
        return (GuiTownyMenu) mc().field_71462_r;
    }

    /** Opens the menu on a tab and waits for its state. */
    static GuiTownyMenu openMenu(String tab) throws Exception {
        MenuClient.openTab(tab);
        game.settle();
        frame();
        return menu();
    }

    /** One tick and a frame, with the texts of that frame only. */
    static void frame() {
        // The list is cleared before the tick, so a text not drawn in this frame counts as not
        // shown.
        texts.clear();
        game.tick();
    }

    static Text text(String text) {
        for (Text drawn : texts)
            if (drawn.text.equals(text))
                return drawn;
        return null;
    }

    static boolean shown(String text) {
        return text(text) != null;
    }

    static boolean shownContaining(String part) {
        for (Text drawn : texts)
            if (drawn.text.contains(part))
                return true;
        return false;
    }

    /** Clicks the middle of a text of the last frame, as a player would, then lets the server answer. */
    static void click(String text) throws Exception {
        Text drawn = text(text);
        // This fails with the label rather than with a null pointer further on.
        if (drawn == null)
            throw new AssertionError("not on screen: " + text);
        game.run("click " + drawn.x + " " + drawn.y);
        game.settle();
        frame();
    }

    interface Body {
        void write(DataOutputStream out) throws IOException;
    }

    static byte[] bytes(Body body) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing flushes the stream before the bytes are taken.
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            body.write(out);
        }
        return bytes.toByteArray();
    }

    /** A packet from the server on a channel, as the network thread hands it on, then a tick. */
    static void receive(String channel, Body body) throws IOException {
        // The packet is posted on the calling thread with no connection manager.
        NetworkRegistry.INSTANCE.eventChannel(channel).fireRead(
                new FMLProxyPacket(Unpooled.wrappedBuffer(bytes(body)), channel), null);
        frame();
    }

    static byte[] gzip(String text) throws IOException {
        return gzip(text.getBytes(StandardCharsets.UTF_8));
    }

    static byte[] gzip(byte[] bytes) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The GZIP trailer is written only on close, so the bytes are taken after it.
        try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
            gz.write(bytes);
        }
        return out.toByteArray();
    }

    /** The id of the state request the open menu waits for. */
    static int pendingStateRequest() throws ReflectiveOperationException {
        // The id is read by reflection from a private field, so renaming that field breaks this.
        Field id = GuiTownyMenu.class.getDeclaredField("stateRequestId");
        id.setAccessible(true);
        return id.getInt(menu());
    }

    /** The actions the server got since the given log size. */
    static List<String> serverLog(int from) {
        List<String> log = game.server().log();
        // A log shorter than from, as with a new game's server, gives an empty list rather than an
        // exception.
        return log.subList(Math.min(from, log.size()), log.size());
    }
}
