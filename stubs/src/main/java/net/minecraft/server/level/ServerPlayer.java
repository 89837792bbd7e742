// Stand-in for Minecraft's ServerPlayer: a named player with a level, a position and a facing, whose chat goes to
// the server's console.
package net.minecraft.server.level;

import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;

public class ServerPlayer extends Entity {
    private final MinecraftServer server;
    private final UUID uuid;
    private final String name;
    private ServerLevel level;
    private double x, y, z;
    private float yRot, xRot;

    public ServerPlayer(MinecraftServer server, UUID uuid, String name, ServerLevel level, double x, double y, double z) {
        this.server = server;
        this.uuid = uuid;
        this.name = name;
        teleportTo(level, x, y, z, Set.of(), 0, 0, false);
    }

    public UUID getUUID() { return uuid; }
    public Component getName() { return Component.literal(name); }
    public ServerLevel level() { return level; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }

    public void sendSystemMessage(Component message) {
        server.tell(this, message);
    }

    /** Moves the player to absolute coordinates; this stand-in takes no relative movements. */
    public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<?> relative, float yRot, float xRot, boolean setCamera) {
        this.level = level;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yRot = yRot;
        this.xRot = xRot;
        return true;
    }
}
