package net.minecraft.client.gui;

import net.minecraft.client.Options;

/**
 * Stand-in for Minecraft's in-game GUI: only its HUD, hidden while the options hide the GUI.
 */
public class Gui {

    public final Hud hud;

    public Gui(Options options) {
        hud = () -> options.hideGui;
    }

    /** The HUD layer of the GUI. */
    public interface Hud {
        boolean isHidden();
    }
}
