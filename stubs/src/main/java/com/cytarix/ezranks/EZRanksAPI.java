// Stand-in for the EZRanks mod's API: permission nodes granted to players, held in memory.
package com.cytarix.ezranks;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class EZRanksAPI {
    private static final Map<UUID, Set<String>> granted = new HashMap<>();

    public static boolean hasPermission(UUID player, String permission) {
        return granted.getOrDefault(player, Set.of()).contains(permission);
    }

    public static void grant(UUID player, String permission) {
        granted.computeIfAbsent(player, id -> new HashSet<>()).add(permission);
    }
}
