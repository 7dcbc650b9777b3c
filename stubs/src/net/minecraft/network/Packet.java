/* Stand-in for Minecraft 1.7.10's net.minecraft.network.Packet: the type of everything a NetworkManager carries. */
package net.minecraft.network;

/**
 * Unlike the game's Packet, this declares no read, write or process methods.
 */
public abstract class Packet {
}
