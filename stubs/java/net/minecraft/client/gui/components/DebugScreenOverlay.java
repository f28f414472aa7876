package net.minecraft.client.gui.components;

/**
 * Stand-in for Minecraft's debug screen (F3): whether it is up.
 */
public class DebugScreenOverlay {

    private boolean shown;

    public boolean showDebugScreen() {
        return shown;
    }

    public void toggleOverlay() {
        shown = !shown;
    }
}
