/*
 * Runs a fixed script against the town menu on the client and saves screenshots at each stage. The
 * constructor queues every step in order. The handler registered by initIfEnabled then runs at
 * most one step per client tick, once the delay left by the previous step has passed. Steps added
 * with add get the open GuiTownyMenu and are skipped with a warning when it is not the current
 * screen, while steps added with any run whatever screen is up. Helper screens, a wider Cyrillic
 * font and language switches change what the later shots show, and the neighbour steps only log
 * their teleport commands.
 */
package com.palmergames.townymap;

import com.palmergames.townymap.api.TownyMenu;

import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.EntityClientPlayerMP;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.GuiChat;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.resources.Language;
import net.minecraft.client.settings.KeyBinding;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.event.ClickEvent;
import net.minecraft.event.HoverEvent;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.scoreboard.ScorePlayerTeam;
import net.minecraft.util.EnumChatFormatting;
import net.minecraft.util.IChatComponent;
import net.minecraft.util.MathHelper;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.ScreenShotHelper;

/**
 * Drives the town menu through a scripted run inside the game and takes screenshots along the way.
 * Enabled with -Dtownymenu.selftest=true.
 */
public final class MenuSelfTest {
    /**
     * Player name used in the teleport commands logged by neighbourShots, in the world lookup of
     * faceNeighbour and to match the chat card link.
     */
    private static final String NEIGHBOUR = "Neighbour";

    /**
     * One scripted action, plus the wait in milliseconds that onTick leaves after running it
     * before the next step is due.
     */
    private static final class Step {
        final long delay;

        /**
         * When true, onTick runs the action only if the current screen is a GuiTownyMenu;
         * otherwise it logs a warning and moves on without running it.
         */
        final boolean needsMenu;
        /**
         * Receives the open menu, or null for steps queued with any when no menu is showing.
         */
        final Consumer<GuiTownyMenu> action;

        Step(long delay, final boolean needsMenu, final Consumer<GuiTownyMenu> action) {
            this.delay = delay;
            this.needsMenu = needsMenu;
            this.action = action;
        }
    }

    private final Minecraft mc = Minecraft.func_71410_x();
    private final List<Step> steps = new ArrayList<>();
    /**
     * Index of the next step to run; onTick increments it before running the action.
     */
    private int step;
    /**
     * Wall-clock time in ms when the next step is due; 0 means the start wait is not set yet, and
     * Long.MAX_VALUE means the script has finished.
     */
    private long nextAt;

    /**
     * Boolean.getBoolean is true only when the property holds "true", ignoring case; any other
     * value, or no property, leaves the test off. One handler instance goes on the FML bus, so the
     * script below is built once.
     */
    static void initIfEnabled() {
        if (!Boolean.getBoolean("townymenu.selftest"))
            return;
        TownyMapMod.LOG.info("Towny menu self test enabled");
        TownyMenu.register(new MenuSelfTestTab());
        FMLCommonHandler.instance().bus().register(new MenuSelfTest());
    }

    /**
     * Values inside the lambdas, such as the player's chunk or an order found by selfTestOrderOf,
     * are computed when the step runs, not when it is queued.
     */
    private MenuSelfTest() {
        // Queued with any because no menu is open yet; the 4000 ms wait comes before the first add
        // step, which is skipped if the menu is not up by then.
        any(4000, () -> mc.field_71439_g.func_71165_d("/t"));

        add(1500, m -> shot("01-start"));
        add(3000, m -> m.selfTestAction("town.new", "Novograd"));
        add(500, m -> shot("01-confirm-price"));
        add(4000, m -> m.selfTestConfirm());
        // Inserts the neighbour sequence here, taking shots numbered 70 while the towns are
        // neutral.
        neighbourShots("neutral", "70");
        add(1500, m -> m.selfTestAction("town.set.board", "Meeting at the town hall on Saturday. New residents get a plot by the river."));
        add(1500, m -> m.selfTestAction("town.deposit", "3000"));
        add(1500, m -> m.selfTestAction("town.toggle", "public", "on"));
        add(1500, m -> m.selfTestAction("town.invite", "NoSuchPlayer"));

        add(1000, m -> m.showTab("overview"));
        add(500, m -> shot("02-overview"));

        add(6000, m -> m.showTab("map"));
        add(500, m -> shot("03-map"));

        add(1500, m -> {
            // Chunk coordinates come from floor and then an arithmetic shift by 4: x 37.2 gives 37
            // >> 4 = 2, and x -0.5 gives -1 >> 4 = -1.
            int cx = MathHelper.func_76128_c(mc.field_71439_g.field_70165_t) >> 4, cz = MathHelper.func_76128_c(mc.field_71439_g.field_70161_v) >> 4;
            // Chunks cx+1, cx+2 and cx+4 are picked, leaving cx+3 out of the selection that the
            // claim below uses.
            m.selfTestSelect(new int[][] {{cx+1, cz}, {cx+1, cz+1}, {cx+2, cz}, {cx+4, cz}, {cx+4, cz+1}});
        });
        add(500, m -> shot("04-map-selection"));
        add(3000, m -> m.selfTestClaim());
        add(500, m -> shot("05-confirm"));
        add(5000, m -> m.selfTestConfirm());
        add(500, m -> shot("06-map-claimed"));

        add(1500, m -> {
            int cx = MathHelper.func_76128_c(mc.field_71439_g.field_70165_t) >> 4, cz = MathHelper.func_76128_c(mc.field_71439_g.field_70161_v) >> 4;
            // Reselects two of the chunks chosen above, so the plot price and the for-sale action
            // apply to them.
            m.selfTestSelect(new int[][] {{cx+1, cz}, {cx+1, cz+1}});
        });
        add(500, m -> m.selfTestType("map.plots.price", "25"));
        add(500, m -> shot("06b-map-plots"));
        add(500, m -> {
            int cx = MathHelper.func_76128_c(mc.field_71439_g.field_70165_t) >> 4, cz = MathHelper.func_76128_c(mc.field_71439_g.field_70161_v) >> 4;
            // Passes the same two chunks as "x,z" strings: cx 2 and cz -1 give "3,-1" and "3,0".
            m.selfTestAction("plot.forsale", "25", (cx + 1) + "," + cz, (cx + 1) + "," + (cz + 1));
        });
        add(3000, m -> shot("06c-map-plots-forsale"));

        // Empties the selection; a zero delay lets the next step run on the next tick.
        add(0, m -> m.selfTestSelect(new int[0][]));

        add(3000, m -> { m.showTab("residents"); m.selfTestSelectResident(mc.field_71439_g.func_70005_c_()); });
        add(500, m -> shot("07-residents"));

        add(3000, m -> m.selfTestAction("town.withdraw", "500"));
        add(2000, m -> m.showTab("bank"));
        add(500, m -> shot("08-bank"));

        add(500, m -> m.selfTestHover("forecast.income"));
        add(500, m -> shot("08b-bank-forecast-tip"));
        // Passing null clears the hover, so the tooltip does not show in later shots.
        add(0, m -> m.selfTestHover(null));

        add(1500, m -> m.selfTestAction("town.set.salestax", "10"));
        add(3000, m -> m.showTab("settings"));
        add(500, m -> shot("09-settings"));
        add(500, m -> m.selfTestHover("town.salestax"));
        add(500, m -> shot("09c-settings-salestax-tip"));
        add(0, m -> m.selfTestHover(null));
        add(500, m -> m.selfTestHover("townymenu.settings.home"));
        add(500, m -> shot("09b-settings-hall-tip"));
        add(0, m -> m.selfTestHover(null));

        add(3000, m -> m.showTab("nation"));
        add(500, m -> shot("10-nation-none"));
        add(3000, m -> m.selfTestAction("nation.new", "Severia"));
        add(4000, m -> m.selfTestConfirm());
        add(2000, m -> m.selfTestAction("nation.set.board", "Severia welcomes every town of the north."));
        add(2000, m -> m.selfTestAction("nation.deposit", "200"));
        add(3000, m -> m.selfTestAction("nation.ally", "add", "Southland"));
        // Repeats the neighbour shots after the alliance request, numbered 72.
        neighbourShots("ally", "72");
        add(500, m -> m.selfTestNationSection("overview"));
        add(500, m -> shot("11-nation-overview"));
        add(3000, m -> m.selfTestNationSection("towns"));
        add(500, m -> shot("12-nation-towns"));
        add(3000, m -> m.selfTestNationSection("diplomacy"));
        add(500, m -> shot("13-nation-diplomacy"));
        add(3000, m -> m.selfTestNationSection("treasury"));
        add(500, m -> shot("14-nation-treasury"));
        add(3000, m -> m.selfTestNationSection("manage"));
        add(500, m -> shot("15-nation-manage"));

        add(3000, m -> m.showTab("centralbank"));
        add(500, m -> shot("40-procurement"));
        add(500, m -> m.selfTestEconomyDialog("sellall", ""));
        add(500, m -> shot("41-procurement-sell-all"));
        add(4000, m -> m.selfTestConfirm());
        add(500, m -> shot("42-procurement-sold"));

        add(2000, m -> { m.showTab("nation"); m.selfTestNationSection("nuclear"); });
        add(500, m -> shot("43-nation-nuclear"));
        add(500, m -> m.selfTestEconomyDialog("level", "1"));
        add(500, m -> shot("44-nuclear-raise"));
        add(3000, m -> m.selfTestConfirm());

        // Types the target into the treaty field before the dialog for it is opened.
        add(500, m -> m.selfTestType("war.treaty", "Southland"));
        add(500, m -> m.selfTestEconomyDialog("treaty", "Southland"));
        add(500, m -> shot("44b-nuclear-treaty"));
        add(3000, m -> m.selfTestConfirm());

        add(2000, m -> m.selfTestAction("nation.ally", "remove", "Southland"));
        add(2000, m -> m.selfTestAction("nation.toggle", "neutral", "off"));
        add(3000, m -> m.selfTestAction("nation.deposit", "3500"));

        add(1500, m -> m.selfTestNationSection("war"));
        add(500, m -> shot("45-nation-war-peace"));
        add(500, m -> m.selfTestEconomyDialog("window", "19"));
        add(500, m -> shot("45b-war-window"));
        add(3000, m -> m.selfTestConfirm());

        add(500, m -> m.selfTestType("war.declare", "Southland"));
        add(500, m -> m.selfTestEconomyDialog("declare", "Southland"));
        add(500, m -> m.selfTestChoose("occupation"));
        add(500, m -> shot("45c-war-declare"));
        add(4000, m -> m.selfTestConfirm());
        add(500, m -> shot("46-war-declared"));
        // Third neighbour pass, numbered 74, after the declaration above.
        neighbourShots("war", "74");

        add(1500, m -> m.selfTestNationSection("war"));
        add(500, m -> m.selfTestEconomyDialog("capitulate", "Southland"));
        add(500, m -> shot("47-war-capitulate"));
        // Closes the capitulation dialog without confirming it.
        add(500, m -> m.selfTestCancel());

        add(1500, m -> m.selfTestNationSection("overview"));
        add(500, m -> shot("48-nation-overview-war"));
        add(1500, m -> m.selfTestNationSection("treasury"));
        add(500, m -> shot("49-nation-treasury-war"));
        add(1500, m -> m.selfTestNationSection("diplomacy"));
        add(500, m -> shot("50-nation-diplomacy-war"));
        add(1500, m -> m.selfTestNationSection("space"));
        add(500, m -> shot("50b-nation-space"));

        add(500, m -> m.selfTestEconomyDialog("spacelevel", "2"));
        add(500, m -> shot("50c-space-raise"));
        add(3000, m -> m.selfTestConfirm());
        add(500, m -> shot("50d-nation-space-raised"));

        add(2000, m -> m.selfTestTrade("market", "DIAMOND"));
        add(500, m -> shot("51-trade-market"));
        add(500, m -> m.selfTestType("trade.amount", "5"));
        // selfTestOrderOf runs when this step does, so it looks up the DIAMOND order as the menu
        // lists it at that moment.
        add(3000, m -> m.selfTestAction("trade.take", m.selfTestOrderOf("DIAMOND", false), "5"));
        add(500, m -> shot("52-trade-confirm-take"));
        add(3000, m -> m.selfTestConfirm());
        add(500, m -> shot("53-trade-bought"));

        add(1500, m -> { m.selfTestTrade("market", "GLASS"); m.selfTestType("trade.amount", "32"); });
        add(500, m -> shot("54-trade-glass"));
        add(3000, m -> m.selfTestAction("trade.deliver", m.selfTestOrderOf("GLASS", true), "32"));
        add(500, m -> shot("55-trade-confirm-deliver"));
        add(3000, m -> m.selfTestConfirm());

        // Sets a price and clears the amount field; the sell action below also passes an empty
        // amount.
        add(1500, m -> { m.selfTestType("trade.price", "2"); m.selfTestType("trade.amount", ""); });
        add(3000, m -> m.selfTestAction("trade.sell", "GLASS", "2", ""));
        add(500, m -> shot("56-trade-confirm-sell"));
        add(3000, m -> m.selfTestConfirm());
        add(3000, m -> m.selfTestAction("trade.buy", "ENDER_PEARL", "21", "8"));
        add(3000, m -> m.selfTestConfirm());
        add(500, m -> shot("57-trade-market-after"));

        add(5000, m -> m.selfTestTrade("orders", null));
        add(500, m -> shot("58-trade-orders"));
        add(1500, m -> m.selfTestTrade("storage", null));
        add(500, m -> shot("59-trade-storage"));

        add(1500, m -> m.selfTestTrade("shop", "COAL"));
        add(500, m -> shot("60-shop"));
        add(500, m -> m.selfTestType("shop.amount", "32"));
        add(500, m -> shot("61-shop-amount"));
        add(3000, m -> m.selfTestAction("cb.buy", "COAL", "32"));
        add(500, m -> shot("62-shop-confirm"));
        add(3000, m -> m.selfTestConfirm());
        add(500, m -> shot("63-shop-bought"));

        add(1500, m -> m.showTab("taxes"));
        add(500, m -> shot("64-taxes"));

        add(1500, m -> m.showTab("contracts"));
        add(500, m -> shot("65-contracts"));
        add(1000, m -> m.selfTestAction("cb.contract.deliver", "small"));
        add(1500, m -> shot("66-contracts-confirm"));
        add(500, m -> m.selfTestConfirm());
        add(3000, m -> shot("67-contracts-delivered"));

        // clear the chat before the clean shots
        any(0, () -> mc.field_71456_v.func_146158_b().func_146231_a());

        add(1500, m -> { m.selfTestClean(); m.showTab("overview"); });
        add(500, m -> shot("16-clean-overview"));
        add(1500, m -> {
            m.selfTestClean();
            m.showTab("map");
            // Paired with selfTestZoom(-6) in the step after the shot.
            m.selfTestZoom(6);
            int cx = MathHelper.func_76128_c(mc.field_71439_g.field_70165_t) >> 4, cz = MathHelper.func_76128_c(mc.field_71439_g.field_70161_v) >> 4;
            m.selfTestSelect(new int[][] {{cx+2, cz+1}, {cx+3, cz}, {cx+3, cz+1}});
        });
        add(500, m -> shot("17-clean-map"));
        // Resets selection, zoom and hover in one step before the mod tab shots.
        add(0, m -> { m.selfTestSelect(new int[0][]); m.selfTestZoom(-6); m.selfTestHover(null); });
        // Shows the test tab registered in initIfEnabled and opens it by its id.
        add(1000, m -> { MenuSelfTestTab.visible = true; TownyMenu.open("selftest"); });
        add(500, m -> shot("18-mod-tab"));
        // Points at the box position published by the test tab, so the next shot catches its
        // tooltip.
        add(500, m -> m.selfTestPoint(MenuSelfTestTab.boxX, MenuSelfTestTab.boxY));
        add(500, m -> shot("18b-mod-tab-tooltip"));
        add(500, m -> { m.selfTestClean(); TownyMenu.tab("selftest").select("third"); });
        add(500, m -> shot("18c-mod-tab-section"));
        // Hides the tab while the menu stays open, so the next shot shows the menu without it.
        add(500, m -> MenuSelfTestTab.visible = false);
        add(500, m -> shot("18d-mod-tab-gone"));
        add(0, m -> m.selfTestHover(null));

        // Queued with any because the switch does not use the menu; the add steps that follow
        // redraw each tab in the new language.
        any(1000, () -> setLanguage("uk_UA"));
        add(1000, m -> m.showTab("overview"));
        add(500, m -> shot("20-uk-overview"));
        add(1500, m -> m.showTab("map"));
        add(500, m -> shot("21-uk-map"));
        add(1500, m -> m.showTab("bank"));
        add(500, m -> shot("22-uk-bank"));
        add(1500, m -> m.showTab("settings"));
        add(500, m -> shot("23-uk-settings"));

        add(1500, m -> { m.showTab("nation"); m.selfTestNationSection("overview"); });
        add(500, m -> shot("24-uk-nation"));
        add(1500, m -> m.selfTestNationSection("treasury"));
        add(500, m -> shot("25-uk-nation-treasury"));
        add(1500, m -> m.selfTestNationSection("manage"));
        add(500, m -> shot("26-uk-nation-manage"));
        add(1500, m -> m.selfTestNationSection("war"));
        add(500, m -> shot("27-uk-nation-war"));
        add(1500, m -> m.selfTestNationSection("nuclear"));
        add(500, m -> shot("27c-uk-nation-nuclear"));
        add(1500, m -> m.selfTestNationSection("space"));
        add(500, m -> shot("27b-uk-nation-space"));

        add(1500, m -> m.showTab("procurement"));
        add(500, m -> shot("28-uk-procurement"));

        add(1500, m -> m.selfTestTrade("market", "DIAMOND"));
        add(500, m -> shot("28b-uk-trade"));
        add(1500, m -> m.selfTestTrade("shop", "COAL"));
        add(500, m -> shot("28c-uk-shop"));
        add(1500, m -> m.showTab("taxes"));
        add(500, m -> shot("28d-uk-taxes"));
        add(1500, m -> m.showTab("contracts"));
        add(500, m -> shot("28e-uk-contracts"));

        // Russian with a font that draws every Cyrillic letter 6 pixels wide, to check the layout with wide text
        any(1000, () -> { setLanguage("ru_RU"); mc.func_147108_a(null); useWideFont(); });
        // The screen was closed in the previous step, so the menu reopens through /t and the new
        // screen is set up after the wide font took over.
        any(3000, () -> mc.field_71439_g.func_71165_d("/t"));
        add(1000, m -> m.showTab("overview"));
        add(500, m -> shot("30-wide-overview"));
        add(1500, m -> {
            m.showTab("map");
            int cx = MathHelper.func_76128_c(mc.field_71439_g.field_70165_t) >> 4, cz = MathHelper.func_76128_c(mc.field_71439_g.field_70161_v) >> 4;
            m.selfTestSelect(new int[][] {{cx+3, cz}, {cx+5, cz}});
        });
        add(500, m -> shot("31-wide-map"));
        add(1500, m -> { m.selfTestSelect(new int[0][]); m.showTab("residents"); });
        add(500, m -> shot("32-wide-residents"));
        add(1500, m -> m.showTab("bank"));
        add(500, m -> shot("33-wide-bank"));
        add(1500, m -> m.showTab("settings"));
        add(500, m -> shot("34-wide-settings"));
        add(500, m -> m.selfTestHover("townymenu.toggle.open.hint"));
        add(500, m -> shot("34b-wide-settings-hint-tip"));
        add(500, m -> m.selfTestHover("townymenu.settings.spawn"));
        add(500, m -> shot("34c-wide-settings-spawn-tip"));
        add(0, m -> m.selfTestHover(null));
        add(1500, m -> { m.showTab("nation"); m.selfTestNationSection("overview"); });
        add(500, m -> shot("35-wide-nation"));
        add(1500, m -> m.selfTestNationSection("towns"));
        add(500, m -> shot("36-wide-nation-towns"));
        add(1500, m -> m.selfTestNationSection("diplomacy"));
        add(500, m -> shot("37-wide-nation-diplomacy"));
        add(1500, m -> m.selfTestNationSection("treasury"));
        add(500, m -> shot("38-wide-nation-treasury"));
        add(1500, m -> m.selfTestNationSection("manage"));
        add(500, m -> shot("39-wide-nation-manage"));
        add(1500, m -> m.selfTestNationSection("war"));
        add(500, m -> shot("39b-wide-nation-war"));
        add(500, m -> m.selfTestEconomyDialog("capitulate", "Southland"));
        add(500, m -> shot("39c-wide-war-capitulate"));
        add(500, m -> m.selfTestCancel());
        add(500, m -> m.selfTestEconomyDialog("declare", "Southland"));
        add(500, m -> shot("39m-wide-war-declare"));
        add(500, m -> m.selfTestCancel());
        add(1500, m -> m.selfTestNationSection("nuclear"));
        add(500, m -> shot("39n-wide-nation-nuclear"));
        add(1500, m -> m.selfTestNationSection("space"));
        add(500, m -> shot("39k-wide-nation-space"));
        add(1500, m -> m.showTab("procurement"));
        add(500, m -> shot("39d-wide-procurement"));
        add(1500, m -> m.selfTestTrade("market", "GLASS"));
        add(500, m -> shot("39e-wide-trade"));
        add(1500, m -> m.selfTestTrade("orders", null));
        add(500, m -> shot("39f-wide-trade-orders"));
        add(1500, m -> m.selfTestTrade("storage", null));
        add(500, m -> shot("39g-wide-trade-storage"));
        add(1500, m -> m.selfTestTrade("shop", "COAL"));
        add(500, m -> m.selfTestType("shop.amount", "500"));
        add(500, m -> shot("39h-wide-shop"));
        add(1500, m -> m.showTab("taxes"));
        add(500, m -> shot("39i-wide-taxes"));
        add(1500, m -> m.showTab("contracts"));
        add(500, m -> shot("39j-wide-contracts"));
        add(1500, m -> { MenuSelfTestTab.visible = true; TownyMenu.open("selftest"); });
        add(500, m -> shot("39l-wide-mod-tab"));
        add(0, m -> MenuSelfTestTab.visible = false);

        // vanilla items stand in for the tagged mod items
        any(1500, () -> {
            // Registers six id pairs through selfTestTag before the tooltip screen opens in this
            // same step, so the tooltips drawn next are built with them in place.
            MenuClient.selfTestTag("minecraft:tnt", "hbm:item.missile_nuclear");
            MenuClient.selfTestTag("minecraft:fire_charge", "hbm:item.ammo_standard:73");
            MenuClient.selfTestTag("minecraft:nether_star", "hbm:tile.nuke_mike");
            MenuClient.selfTestTag("minecraft:compass", "hbm:item.sat_mapper");
            MenuClient.selfTestTag("minecraft:blaze_rod", "hbm:item.sat_laser");
            MenuClient.selfTestTag("minecraft:ender_eye", "hbm:item.sat_war");
            mc.func_147108_a(new TooltipScreen(
                new ItemStack(Blocks.field_150335_W),
                new ItemStack(Items.field_151059_bz),
                new ItemStack(Items.field_151156_bN),
                new ItemStack(Items.field_151111_aL),
                new ItemStack(Items.field_151072_bj),
                new ItemStack(Items.field_151061_bv)));
        });
        // The shot is taken 1500 ms after the tooltip screen opened.
        any(500, () -> shot("40-program-tags"));
        // Closes the tooltip screen; this is the last step, so the next due tick ends the script.
        any(0, () -> mc.func_147108_a(null));
    }

    /** Draws the tooltips of the given stacks side by side, two per row. */
    private static final class TooltipScreen extends GuiScreen {
        private final ItemStack[] stacks;
        TooltipScreen(final ItemStack... stacks) { this.stacks = stacks; }

        /**
         * Draws the default background each frame, then one tooltip per stack in a two-column
         * grid. With width 427 and height 240, stack 3 sits at x 20 + 213 = 233 and y 30 + 80 =
         * 110. The six stacks queued above fill three rows.
         */
        @Override public void func_73863_a(final int mouseX, final int mouseY, final float partialTicks) {
            func_146276_q_();
            for (int i = 0; i < stacks.length; i++) {
                final int x = 20 + (i % 2) * (field_146294_l / 2);
                final int y = 30 + (i / 2) * (field_146295_m / 3);
                // false asks for the normal tooltip lines rather than the advanced ones, for the
                // local player.
                final List<String> lines = stacks[i].func_82840_a(field_146297_k.field_71439_g, false);
                drawHoveringText(lines, x, y, field_146289_q);
            }
        }
    }

    /**
     * Builds the replacement font, loads it through the resource manager reload and makes it the
     * game's main font; only screens set up afterwards pick it up.
     */
    private void useWideFont() {
        final FontRenderer font = new WideCyrillicFont(mc);
        font.func_110549_a(mc.func_110442_L());
        font.func_78264_a(false);
        mc.field_71466_p = font;
    }

    /** The standard font, but every Cyrillic letter is 6 pixels wide. */
    private static final class WideCyrillicFont extends FontRenderer {
        /**
         * Uses the standard ascii.png page with the unicode flag false, so other characters keep
         * their usual widths.
         */
        WideCyrillicFont(final Minecraft mc) {
            super(mc.field_71474_y, new ResourceLocation("textures/font/ascii.png"),
                mc.func_110434_K(), false);
        }

        /**
         * Width used when measuring text: 6 for any Cyrillic char and the normal width otherwise,
         * so layout code sees each Cyrillic letter as 6 pixels.
         */
        @Override public int func_78263_a(final char c) {
            return cyrillic(c) ? 6 : super.func_78263_a(c);
        }

        /**
         * super draws the glyph first; only the returned advance is replaced by 6 for Cyrillic,
         * which keeps drawn text in step with the measured width.
         */
        @Override protected float func_78277_a(final char c, final boolean italic) {
            final float width = super.func_78277_a(c, italic);
            return cyrillic(c) ? 6 : width;
        }

        /**
         * True for U+0400 to U+04FF, the basic Cyrillic block; Cyrillic characters outside it keep
         * their normal widths.
         */
        private static boolean cyrillic(final char c) {
            return c >= 0x400 && c < 0x500;
        }
    }

    /** Screenshots of the neighbour's nametag, chat card and tab list for the given relation. */
    private void neighbourShots(final String relation, final String number) {
        // Closes any screen and logs a tp that puts the neighbour 4 blocks toward -z at block
        // centres. A player at 10.7, 64, -3.2 gives "tp Neighbour 10.5 64 -7.5". Nothing is sent;
        // the 9000 ms wait follows the log.
        any(9000, () -> {
            mc.func_147108_a(null);
            int x = MathHelper.func_76128_c(mc.field_71439_g.field_70165_t);
            int y = MathHelper.func_76128_c(mc.field_71439_g.field_70121_D.field_72338_b);
            int z = MathHelper.func_76128_c(mc.field_71439_g.field_70161_v);
            console("tp " + NEIGHBOUR + " " + (x + 0.5) + " " + y + " " + (z - 4 + 0.5));
        });
        // Turns the camera toward the neighbour before the nametag shot; if the neighbour is not
        // found, it only warns and the shot still runs.
        any(1000, this::faceNeighbour);
        any(500, () -> shot(number + "-nametag-" + relation));

        final String hi = "\u0421\u043e\u0441\u0435\u0434, \u043f\u0440\u0438\u0432\u0435\u0442!"; // "Сосед, привет!"
        // Sends the greeting as the player's chat message; the 4500 ms wait comes before
        // ChatCardScreen searches the chat.
        any(4500, () -> mc.field_71439_g.func_71165_d(hi));
        any(1000, () -> mc.func_147108_a(new ChatCardScreen(NEIGHBOUR)));
        any(500, () -> shot(number + "b-chat-card-" + relation));

        // hold the player list key down for the shot
        any(500, () -> {
            // Closes the chat screen, then marks the player list key pressed by its key code; it
            // stays down until the step after the shot releases it.
            mc.func_147108_a(null);
            KeyBinding.func_74510_a(mc.field_71474_y.field_74321_H.func_151463_i(), true);
        });
        any(500, () -> shot(number + "c-tab-" + relation));
        // Zero delay so the key is released on the very next tick.
        any(0, () -> KeyBinding.func_74510_a(mc.field_71474_y.field_74321_H.func_151463_i(), false));

        // Logs a tp that sends the neighbour to 800 5 800; /t in the next step reopens the menu
        // for the add steps queued after this call.
        any(1500, () -> { mc.func_147108_a(null); console("tp " + NEIGHBOUR + " 800 5 800"); });
        any(3000, () -> mc.field_71439_g.func_71165_d("/t"));
    }

    /** Only logs the command meant for the server console. */
    private static void console(final String command) {
        TownyMapMod.LOG.info("Towny menu self test console: " + command);
    }

    private void faceNeighbour() {
        // Looks the neighbour up by name in the client world; returns null when that player is not
        // in it.
        final EntityPlayer neighbour = mc.field_71441_e.func_72924_a(NEIGHBOUR);
        if (neighbour == null) {
            TownyMapMod.LOG.warn("Towny menu self test: the neighbour is not around");
            return;
        }
        final double dx = neighbour.field_70165_t - mc.field_71439_g.field_70165_t;
        final double dz = neighbour.field_70161_v - mc.field_71439_g.field_70161_v;
        // atan2 gives the angle from +x toward +z, and subtracting 90 turns it into the game's
        // yaw, where 0 faces +z. A neighbour 4 blocks toward -z gives atan2(-4, about 0) = -90, so
        // the yaw is about -180 and the player faces -z.
        final float yaw = (float) Math.toDegrees(Math.atan2(dz, dx)) - 90.0F;
        final EntityClientPlayerMP player = mc.field_71439_g;
        // Setting the previous and the current angles alike stops the frame from blending from the
        // old view; a pitch of -8 tilts the view slightly up.
        player.field_70126_B = yaw;
        player.field_70177_z = yaw;
        player.field_70127_C = -8.0F;
        player.field_70125_A = -8.0F;
        // Logs the name as its team formats it, once with colour codes and once with them
        // stripped.
        final String shown = ScorePlayerTeam.func_96667_a(neighbour.func_96124_cp(), neighbour.getDisplayName());
        TownyMapMod.LOG.info("Towny menu self test nametag of " + NEIGHBOUR + ": " + shown + " (plain: "
            + EnumChatFormatting.func_110646_a(shown) + ")");
    }

    /** Chat screen that looks for the card link of the given player in the chat and shows its tooltip. */
    private static final class ChatCardScreen extends GuiChat {
        private final String name;
        /**
         * The draw method runs every frame, so this flag keeps the log to one line per screen
         * instance.
         */
        private boolean logged;

        ChatCardScreen(final String name) {
            this.name = name;
        }

        /**
         * Draws the normal chat screen, then looks for the card of name. x is 3 plus the width of
         * last[1] plus half the name's width, so it lands on the middle of the name when last[1]
         * is the text before it on the line.
         */
        @Override public void func_73863_a(final int mouseX, final int mouseY, final float partialTicks) {
            super.func_73863_a(mouseX, mouseY, partialTicks);
            final String[] last = PlayerCards.lastCard();
            if (last == null || !last[0].equals(name)) {
                log("not found, the last card was " + (last == null ? "none" : last[0]));
                return;
            }
            final int scale = new ScaledResolution(
                field_146297_k, field_146297_k.field_71443_c, field_146297_k.field_71440_d).func_78325_e();
            final int x = 3 + field_146289_q.func_78256_a(last[1]) + field_146289_q.func_78256_a(name) / 2;
            for (int line = 0; line < 10; line++) {
                final int fromBottom = 25 + line * 9 + 4;
                // The lookup is given window pixels, so the GUI units are multiplied by the scale
                // factor.
                IChatComponent part = field_146297_k.field_71456_v.func_146158_b().func_146236_a(x * scale, fromBottom * scale);
                if (part == null) continue;
                final HoverEvent hover = part.func_150256_b().func_150210_i();
                final ClickEvent click = part.func_150256_b().func_150235_h();
                // Only a part with both events, whose click holds exactly "/msg " + name + " ",
                // counts; any other part is skipped.
                if (hover == null || click == null || !click.func_150668_b().equals("/msg " + name + " ")) continue;
                final String card = hover.func_150702_b().func_150254_d();
                // The tooltip is drawn at the probed line, with the y turned back into a top-based
                // value as height minus fromBottom.
                drawHoveringText(Arrays.asList(card.split("\n")), x, this.field_146295_m - fromBottom, field_146289_q);
                log("found on line " + line + ", click " + click.func_150668_b().trim() + ": "
                    + EnumChatFormatting.func_110646_a(card).replace("\n", " | "));
                return;
            }
            log("not found in the chat");
        }

        private void log(final String line) {
            if (logged) return;
            logged = true;
            TownyMapMod.LOG.info("Towny menu self test chat card of " + name + ": " + line);
        }
    }

    private void setLanguage(final String code) {
        // Raw Iterator and cast, because the language collection is iterated untyped.
        for (final java.util.Iterator it = mc.func_135016_M().func_135040_d().iterator(); it.hasNext();) {
            final Language language = (Language) it.next();
            if (language.func_135034_a().equals(code)) {
                // Stores the code in the game options, switches the current language and reloads
                // only the language manager, so translated strings change. An unknown code changes
                // nothing and only logs a warning.
                mc.field_71474_y.field_74363_ab = code;
                mc.func_135016_M().func_135045_a(language);
                mc.func_135016_M().func_110549_a(mc.func_110442_L());
                return;
            }
        }
        TownyMapMod.LOG.warn("Towny menu self test: the game has no language " + code);
    }

    /**
     * Steps queued here are skipped, with a warning, when the menu is not the current screen.
     */
    private void add(final long delay, final Consumer<GuiTownyMenu> action) {
        steps.add(new Step(delay, true, action));
    }

    /**
     * Wraps the Runnable so it ignores the menu argument, which may be null.
     */
    private void any(final long delay, final Runnable action) {
        steps.add(new Step(delay, false, m -> action.run()));
    }

    @SubscribeEvent
    public void onTick(final TickEvent.ClientTickEvent event) {
        // Only the END phase of ticks with both a world and a player counts; before joining,
        // nothing runs and the start timer stays unset.
        if (event.phase != TickEvent.Phase.END || mc.field_71441_e == null || mc.field_71439_g == null)
            return;
        final long now = System.currentTimeMillis();
        // wait 10 seconds after joining the world before the first step
        if (nextAt == 0) {
            // The first tick that counts only sets the 10 second wait.
            nextAt = now + 10000;
            return;
        }
        if (now < nextAt)
            return;
        // After the last step, setting nextAt to Long.MAX_VALUE makes every later tick return at
        // the time check, so "done" is logged once before func_71400_g is called.
        if (step >= steps.size()) {
            TownyMapMod.LOG.info("Towny menu self test done");
            nextAt = Long.MAX_VALUE;
            mc.func_71400_g();
            return;
        }
        // Post-increment, so the warning below shows the skipped step as a 1-based number.
        final Step s = steps.get(step++);
        final GuiTownyMenu menu = mc.field_71462_r instanceof GuiTownyMenu ? (GuiTownyMenu) mc.field_71462_r : null;
        if (menu != null || !s.needsMenu) {
            s.action.accept(menu);
        } else {
            TownyMapMod.LOG.warn("Towny menu self test: the menu is not open at step " + step);
        }
        // The delay counts from when this step was handled, including a step that was skipped.
        nextAt = now + s.delay;
    }

    private void shot(String name) {
        // The log line includes the current screen, which shows what was open when the shot was
        // taken.
        TownyMapMod.LOG.info("Towny menu self test screenshot " + name + " (screen: " + mc.field_71462_r + ")");
        // Saves through ScreenShotHelper with the game directory and the window's current size;
        // shot("02-overview") writes townymenu-02-overview.png.
        ScreenShotHelper.func_148259_a(mc.field_71412_D, "townymenu-" + name + ".png", mc.field_71443_c, mc.field_71440_d,
            mc.func_147110_a());
    }
}
