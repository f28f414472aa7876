package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Minecraft's HUD render-state collector: it keeps the text lines drawn in a frame,
 * which the stand-in game prints.
 */
public class GuiGraphicsExtractor {

    /** The lines drawn this frame, in order. */
    public final List<String> lines = new ArrayList<>();

    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        lines.add(text);
    }
}
