/*
 * Checks what client start-up registers: the map and ui channels announced to the server, and key
 * code 22 that opens a menu showing the sample town. A later server-side preInit must leave both
 * channels and the key array exactly as they were.
 */
package com.palmergames.townymap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cpw.mods.fml.common.event.FMLPreInitializationEvent;
import cpw.mods.fml.common.network.FMLEventChannel;
import cpw.mods.fml.common.network.NetworkRegistry;
import cpw.mods.fml.relauncher.Side;

import org.junit.jupiter.api.Test;

class LoadTest {
    @Test
    void clientSetsUpChannelsAndKey() throws Exception {
        TestGame.start();
        assertTrue(TestGame.game.server().log().contains("register towny:map"));
        assertTrue(TestGame.game.server().log().contains("register towny:ui"));
        assertEquals(22, MenuClient.openKeyCode());
        TestGame.openMenu("");
        assertNotNull(TestGame.menu());
        assertTrue(TestGame.shown("Novograd"));
    }

    @Test
    void serverSideRegistersNothing() throws Exception {
        TestGame.start();
        FMLEventChannel map = NetworkRegistry.INSTANCE.eventChannel("towny:map");
        FMLEventChannel ui = NetworkRegistry.INSTANCE.eventChannel("towny:ui");
        // Counted before the server-side preInit, so any entry it added would change the length.
        int keys = TestGame.mc().field_71474_y.field_74324_K.length;

        new TownyMapMod().preInit(new FMLPreInitializationEvent(Side.SERVER));

        // assertSame: the registry must still return the very channel objects obtained before.
        assertSame(map, NetworkRegistry.INSTANCE.eventChannel("towny:map"));
        assertSame(ui, NetworkRegistry.INSTANCE.eventChannel("towny:ui"));
        assertEquals(keys, TestGame.mc().field_71474_y.field_74324_K.length);
    }
}
