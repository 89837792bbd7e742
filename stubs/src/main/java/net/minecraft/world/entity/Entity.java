// Stand-in for Minecraft's Entity: only the supertype of ServerPlayer.
package net.minecraft.world.entity;

public abstract class Entity {}
