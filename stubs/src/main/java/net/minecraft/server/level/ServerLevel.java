// Stand-in for Minecraft's ServerLevel: a dimension known by its name, one instance per name on a server.
package net.minecraft.server.level;

public record ServerLevel(String name) {}
