/*
 * Checks a player permission by calling EZRanksAPI.hasPermission(UUID, String) through reflection,
 * so no compile-time dependency on that mod is needed; whether it is loaded is decided once at
 * class initialization.
 */
package com.cytarix.tprequest;

import java.lang.reflect.Method;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.ModList;

/**
 * Bridge a ezranks. Se ezranks no está cargado, todos los permisos pasan (OP de facto).
 */
public final class PermHelper {

    private static final boolean EZRANKS_LOADED =
            ModList.get().isLoaded("ezranks");

    private static Method hasPermission;

    private PermHelper() {}

    public static boolean has(ServerPlayer player, String permission) {
        if (!EZRANKS_LOADED) return true;
        try {
            // Resolved on first use and cached; any reflection or invocation failure also grants
            // the permission.
            if (hasPermission == null) {
                hasPermission = Class.forName("com.cytarix.ezranks.EZRanksAPI")
                        .getMethod("hasPermission", UUID.class, String.class);
            }
            return (boolean) hasPermission.invoke(null, player.getUUID(), permission);
        } catch (Exception e) {
            return true;
        }
    }
}
