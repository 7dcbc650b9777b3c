/* Stand-in for Minecraft 1.7.10's net.minecraft.client.main.Main: launches the stand-in game with a mod, joins the stand-in server and runs a script. */
package net.minecraft.client.main;

import com.google.gson.JsonObject;

import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.Mod;
import cpw.mods.fml.common.event.FMLPreInitializationEvent;
import cpw.mods.fml.common.gameevent.TickEvent;
import cpw.mods.fml.common.network.FMLNetworkEvent;
import cpw.mods.fml.relauncher.Side;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.EntityClientPlayerMP;
import net.minecraft.client.entity.EntityOtherPlayerMP;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.multiplayer.WorldClient;
import net.minecraft.client.network.NetHandlerPlayClient;
import net.minecraft.client.settings.KeyBinding;
import net.minecraft.network.NetworkManager;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.world.chunk.Chunk;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.GL11;

/**
 * Options: --mod CLASS, --server FILE, --script FILE (default: standard input), --size WxH, --gameDir DIR.
 * Script lines: key CODE, type TEXT, move X Y, click X Y [BUTTON], drag X1 Y1 X2 Y2, wheel N, wait MS, shot NAME,
 * chat TEXT, say TEXT, quit (positions in window pixels from the top left).
 */
public final class Main {
    private static final int VIEW_DISTANCE = 10;
    private static final String LETTERS = "qwertyuiop....asdfghjkl.....zxcvbnm";
    private static Main running;

    private final Minecraft mc;
    private final StandInServer server = new StandInServer();
    private NetworkManager manager;
    private long nextTickAt;

    private Main(int width, int height, File gameDir) {
        mc = new Minecraft(width, height, gameDir);
    }

    public static void main(String[] args) throws Exception {
        String script = option(args, "--script", null);
        Main game = start(args);
        BufferedReader in = new BufferedReader(script == null ? new InputStreamReader(System.in, StandardCharsets.UTF_8)
            : Files.newBufferedReader(new File(script).toPath(), StandardCharsets.UTF_8));
        // Lines are read on their own thread, so the game keeps ticking while standard input has none.
        BlockingQueue<String> lines = new LinkedBlockingQueue<String>();
        Thread reader = new Thread(() -> {
            try {
                for (String line; (line = in.readLine()) != null;)
                    lines.add(line.trim());
            } catch (IOException e) {
                e.printStackTrace();
            }
            lines.add("quit");
        }, "Script reader");
        reader.setDaemon(true);
        reader.start();
        try {
            while (game.mc.field_71425_J) {
                String line = lines.poll();
                if (line == null)
                    game.pacedTick();
                else if (line.equals("quit"))
                    break;
                else if (!line.isEmpty() && !line.startsWith("#"))
                    game.run(line);
            }
        } finally {
            game.stop();
            game.server.stop();
        }
    }

    /** Starts the game with the mod and joins the server; only one game runs in a JVM, a second start loads the new data into it and joins again. */
    public static synchronized Main start(String... args) throws Exception {
        String data = new String(Files.readAllBytes(new File(option(args, "--server", "stubs/data/server.json")).toPath()), StandardCharsets.UTF_8);
        if (running != null) {
            running.stop();
            running.server.load(data);
            running.connect();
            return running;
        }
        String[] size = option(args, "--size", "854x480").split("x");
        running = new Main(Integer.parseInt(size[0]), Integer.parseInt(size[1]), new File(option(args, "--gameDir", ".")));
        running.server.load(data);
        running.loadMod(option(args, "--mod", "com.palmergames.townymap.TownyMapMod"));
        running.connect();
        return running;
    }

    private static String option(String[] args, String name, String otherwise) {
        for (int i = 0; i + 1 < args.length; i++)
            if (args[i].equals(name))
                return args[i + 1];
        return otherwise;
    }

    /** As FML does: the @Mod class is made and its @Mod.EventHandler methods get the pre-initialization event. */
    private void loadMod(String className) throws Exception {
        Class<?> modClass = Class.forName(className);
        Mod mod = modClass.getAnnotation(Mod.class);
        if (mod == null)
            throw new IllegalArgumentException(className + " is not a @Mod");
        System.out.println("[game] loading " + mod.modid() + " " + mod.version());
        Object instance = modClass.getDeclaredConstructor().newInstance();
        for (Method method : modClass.getMethods())
            if (method.isAnnotationPresent(Mod.EventHandler.class) && method.getParameterCount() == 1
                    && method.getParameterTypes()[0] == FMLPreInitializationEvent.class)
                method.invoke(instance, new FMLPreInitializationEvent(Side.CLIENT));
    }

    /** Joins the server: the world with the players and the chunks around the player, then the connection event. */
    private void connect() {
        manager = new NetworkManager(server::receive);
        server.connect(manager);
        NetHandlerPlayClient handler = new NetHandlerPlayClient(mc, manager);
        WorldClient world = new WorldClient(handler);
        JsonObject you = server.player();
        EntityClientPlayerMP player = new EntityClientPlayerMP(mc, world, StandInServer.str(you, "name"), handler);
        player.func_70107_b(StandInServer.num(you, "x"), StandInServer.num(you, "y"), StandInServer.num(you, "z"));
        world.func_72838_d(player);
        for (JsonObject other : server.players()) {
            EntityOtherPlayerMP entity = new EntityOtherPlayerMP(world, StandInServer.str(other, "name"));
            entity.func_70107_b(StandInServer.num(other, "x"), StandInServer.num(other, "y"), StandInServer.num(other, "z"));
            world.func_72838_d(entity);
        }
        int playerChunkX = (int) Math.floor(player.field_70165_t) >> 4, playerChunkZ = (int) Math.floor(player.field_70161_v) >> 4;
        int topY = (int) Math.floor(player.field_70163_u) - 1;
        for (int cx = playerChunkX - VIEW_DISTANCE; cx <= playerChunkX + VIEW_DISTANCE; cx++) {
            for (int cz = playerChunkZ - VIEW_DISTANCE; cz <= playerChunkZ + VIEW_DISTANCE; cz++) {
                world.func_73025_a(cx, cz, true);
                Chunk chunk = world.func_72964_e(cx, cz);
                for (int x = 0; x < 16; x++)
                    for (int z = 0; z < 16; z++)
                        chunk.setColumn(x, z, topY, server.topBlock(cx * 16 + x, cz * 16 + z));
            }
        }
        mc.field_71441_e = world;
        mc.field_71439_g = player;
        FMLCommonHandler.instance().bus().post(new FMLNetworkEvent.ClientConnectedToServerEvent(manager));
        server.joined();
    }

    /** Leaves the server: the connection event, then no screen, world or player. */
    public void stop() throws InterruptedException {
        if (manager == null)
            return;
        server.sync();
        server.disconnect();
        FMLCommonHandler.instance().bus().post(new FMLNetworkEvent.ClientDisconnectionFromServerEvent(manager));
        manager = null;
        mc.func_147108_a(null);
        mc.field_71439_g = null;
        mc.field_71441_e = null;
    }

    public StandInServer server() {
        return server;
    }

    /** Runs one script line, then ticks (wait ticks for its whole time, 20 ticks a second). */
    public void run(String line) throws Exception {
        String[] words = line.split(" ");
        String rest = line.indexOf(' ') < 0 ? "" : line.substring(line.indexOf(' ') + 1);
        int height = mc.field_71440_d;
        switch (words[0]) {
            case "key" -> {
                int code = Integer.parseInt(words[1]);
                Keyboard.addEvent(code, character(code), true);
                Keyboard.addEvent(code, '\0', false);
            }
            case "type" -> {
                for (char c : rest.toCharArray()) {
                    int code = keyCode(c);
                    Keyboard.addEvent(code, c, true);
                    Keyboard.addEvent(code, '\0', false);
                }
            }
            case "move" -> Mouse.addEvent(-1, false, Integer.parseInt(words[1]), height - 1 - Integer.parseInt(words[2]), 0);
            case "click" -> {
                int x = Integer.parseInt(words[1]), y = height - 1 - Integer.parseInt(words[2]);
                int button = words.length > 3 ? Integer.parseInt(words[3]) : 0;
                Mouse.addEvent(-1, false, x, y, 0);
                Mouse.addEvent(button, true, x, y, 0);
                Mouse.addEvent(button, false, x, y, 0);
            }
            case "drag" -> {
                int x1 = Integer.parseInt(words[1]), y1 = height - 1 - Integer.parseInt(words[2]);
                int x2 = Integer.parseInt(words[3]), y2 = height - 1 - Integer.parseInt(words[4]);
                Mouse.addEvent(-1, false, x1, y1, 0);
                Mouse.addEvent(0, true, x1, y1, 0);
                for (int i = 1; i <= 10; i++)
                    Mouse.addEvent(-1, false, x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10, 0);
                Mouse.addEvent(0, false, x2, y2, 0);
            }
            case "wheel" -> {
                int n = Integer.parseInt(words[1]);
                for (int i = 0; i < Math.abs(n); i++)
                    Mouse.addEvent(-1, false, Mouse.getX(), Mouse.getY(), n > 0 ? 120 : -120);
            }
            case "wait" -> {
                long until = System.currentTimeMillis() + Long.parseLong(words[1]);
                while (mc.field_71425_J && System.currentTimeMillis() < until)
                    pacedTick();
                return;
            }
            case "shot" -> {
                frame();
                String name = rest.endsWith(".png") ? rest : rest + ".png";
                ScreenShotHelper.func_148259_a(mc.field_71412_D, name, mc.field_71443_c, mc.field_71440_d, mc.func_147110_a());
                System.out.println("[game] screenshot " + new File(new File(mc.field_71412_D, "screenshots"), name));
            }
            case "chat" -> mc.field_71439_g.func_71165_d(rest);
            case "say" -> server.say(rest);
            default -> System.out.println("[game] unknown script command: " + line);
        }
        pacedTick();
    }

    private void pacedTick() throws InterruptedException {
        long now = System.currentTimeMillis();
        if (nextTickAt > now)
            Thread.sleep(nextTickAt - now);
        nextTickAt = Math.max(now, nextTickAt) + 50;
        tick();
    }

    /** Waits until the server has answered everything sent so far, and ticks until no tick sends more. */
    public void settle() throws InterruptedException {
        for (int round = 0; round < 20; round++) {
            int received = server.received();
            server.sync();
            tick();
            if (server.received() == received)
                return;
        }
    }

    /** One client tick, then one frame. */
    public void tick() {
        GuiScreen screen = mc.field_71462_r;
        if (screen != null)
            screen.func_146269_k();
        // With no screen open, mouse events are thrown away and key events only update KeyBinding.
        // Minecraft's own tick also uses them to turn the player and to attack or use items.
        if (mc.field_71462_r == null) {
            while (Mouse.next()) {
            }
            while (Keyboard.next()) {
                KeyBinding.func_74510_a(Keyboard.getEventKey(), Keyboard.getEventKeyState());
                if (Keyboard.getEventKeyState())
                    KeyBinding.func_74507_a(Keyboard.getEventKey());
            }
        }
        FMLCommonHandler.instance().bus().post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        if (mc.field_71462_r != null)
            mc.field_71462_r.func_73876_c();
        if (manager != null)
            manager.func_74428_b();
        FMLCommonHandler.instance().bus().post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        frame();
    }

    /** Draws the in-game overlay and the open screen into the display image. */
    private void frame() {
        mc.func_147110_a().func_147614_f();
        ScaledResolution sr = new ScaledResolution(mc, mc.field_71443_c, mc.field_71440_d);
        GL11.resetForFrame(sr.func_78325_e());
        int width = sr.func_78326_a(), height = sr.func_78328_b();
        int mouseX = Mouse.getX() * width / mc.field_71443_c;
        int mouseY = height - Mouse.getY() * height / mc.field_71440_d - 1;
        // Only the in-game overlay and the open screen are drawn here. Minecraft's own frame
        // renders the world before them.
        mc.field_71456_v.func_73830_a(1.0F, mc.field_71462_r != null, mouseX, mouseY);
        if (mc.field_71462_r != null)
            mc.field_71462_r.func_73863_a(mouseX, mouseY, 1.0F);
    }

    /** The character a key types (US layout, no shift), or 0. */
    private static char character(int code) {
        // Key codes map to characters through a fixed table of unshifted US keys, where LWJGL
        // reports what the system's layout and Shift produce. A dot in LETTERS marks a code that
        // types nothing here.
        if (code >= 16 && code < 16 + LETTERS.length() && LETTERS.charAt(code - 16) != '.')
            return LETTERS.charAt(code - 16);
        if (code >= 2 && code <= 11)
            return (char) ('0' + (code - 1) % 10);
        return switch (code) {
            case 57 -> ' ';
            case 28 -> '\r';
            case 14 -> '\b';
            case 12 -> '-';
            case 13 -> '=';
            case 51 -> ',';
            case 52 -> '.';
            case 53 -> '/';
            default -> '\0';
        };
    }

    private static int keyCode(char c) {
        for (int code = 1; code < 58; code++)
            if (character(code) != '\0' && character(code) == Character.toLowerCase(c))
                return code;
        return 0;
    }
}
