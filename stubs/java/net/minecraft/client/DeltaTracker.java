package net.minecraft.client;

/**
 * Stand-in for Minecraft's frame-time tracker, handed to HUD elements.
 */
public interface DeltaTracker {
}
