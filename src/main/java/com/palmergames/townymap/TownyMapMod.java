/*
 * Declares the mod to FML and, in pre-initialization, starts its client-side parts; on a dedicated
 * server the handler sets up nothing.
 */
package com.palmergames.townymap;

import cpw.mods.fml.common.Mod;
import cpw.mods.fml.common.event.FMLPreInitializationEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The wildcard lets either side connect whatever version of this mod the other has, or none.
 */
@Mod(
    modid = TownyMapMod.MODID,
    name = "Towny Map",
    version = "1.0.0",
    acceptableRemoteVersions = "*")
public class TownyMapMod {
    public static final String MODID = "townymap";
    public static final Logger LOG = LogManager.getLogger(MODID);

    @Mod.EventHandler
    public void preInit(FMLPreInitializationEvent event) {
        if (event.getSide().isClient()) {
            // Everything set up here is client-only.
            MapClient.init();
            MenuClient.init();
            PlayerCards.init();
            MenuSelfTest.initIfEnabled();
        }
    }
}
