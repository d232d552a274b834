/*
 * Forge builds this mod entry point at load time and runs the client wiring only on the client
 * distribution.
 */
package dev.selvevel.forge;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLEnvironment;

@Mod("selvevel")
public final class SelvevelForge {
    public SelvevelForge() {
        if (FMLEnvironment.dist == Dist.CLIENT) SelvevelForgeClient.init();
    }
}
