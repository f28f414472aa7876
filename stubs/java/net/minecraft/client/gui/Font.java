package net.minecraft.client.gui;

/**
 * Stand-in for Minecraft's font; the stand-in game prints HUD text instead of drawing glyphs.
 */
public class Font {
}
