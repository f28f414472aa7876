package net.minecraft.client;

/**
 * Stand-in for Minecraft's options: the render distance and the GUI-hidden flag (F1).
 */
public class Options {

    /** Toggled by F1. */
    public boolean hideGui;

    /** Render distance in chunks, the game's default. */
    public int getEffectiveRenderDistance() {
        return 12;
    }
}
