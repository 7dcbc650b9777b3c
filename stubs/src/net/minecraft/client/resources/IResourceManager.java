/* Stand-in for Minecraft 1.7.10's net.minecraft.client.resources.IResourceManager: only the members the stand-ins call. */
package net.minecraft.client.resources;

import java.util.Set;

public interface IResourceManager {
    /** The resource domains, e.g. "minecraft" and each mod id with assets. */
    Set<String> func_135055_a();
}
