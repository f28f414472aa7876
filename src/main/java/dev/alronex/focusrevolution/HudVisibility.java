/*
 * Reports whether Minecraft's HUD is currently hidden, treating a missing gui as shown.
 */
package dev.alronex.focusrevolution;

import net.minecraft.client.Minecraft;

final class HudVisibility {

    private HudVisibility() {
    }

    static boolean isGuiHidden(Minecraft mc) {
        return mc.gui != null && mc.gui.hud.isHidden();
    }
}
