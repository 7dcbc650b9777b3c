/* Stand-in for Minecraft 1.7.10's net.minecraft.entity.Entity: only the members the mod and the stand-ins use. */
package net.minecraft.entity;

import net.minecraft.util.AxisAlignedBB;
import net.minecraft.world.World;

public abstract class Entity {
    public World field_70170_p;
    public double field_70165_t, field_70163_u, field_70161_v;
    public float field_70177_z, field_70125_A, field_70126_B, field_70127_C;
    public final AxisAlignedBB field_70121_D = AxisAlignedBB.func_72330_a(0, 0, 0, 0, 0, 0);
    public float field_70130_N = 0.6F, field_70131_O = 1.8F;

    public Entity(World world) {
        this.field_70170_p = world;
    }

    /** Puts the feet at y and the bounding box around the position. */
    public void func_70107_b(double x, double y, double z) {
        field_70165_t = x;
        field_70163_u = y;
        field_70161_v = z;
        float half = field_70130_N / 2.0F;
        field_70121_D.field_72340_a = x - half;
        // The game shifts the box by ySize minus yOffset; this stub starts it at y.
        field_70121_D.field_72338_b = y;
        field_70121_D.field_72339_c = z - half;
        field_70121_D.field_72336_d = x + half;
        field_70121_D.field_72337_e = y + field_70131_O;
        field_70121_D.field_72334_f = z + half;
    }
}
