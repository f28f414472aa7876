package dev.alronex.focusrevolution;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

/**
 * Small top-left HUD overlay.
 *
 * <p>Renders a one-line text element, white with shadow. Unless the HUD is
 * always on, alpha fades linearly over the last {@code FADE_TAIL_SECONDS} of
 * {@code hudFadeSeconds} after each trigger. The element is suppressed
 * entirely when the GUI is hidden or the F3 debug screen is up.</p>
 */
public final class FocusHud implements HudElement {

    /**
     * The single instance that register() adds to the HUD registry.
     */
    private static final FocusHud INSTANCE = new FocusHud();

    private static final int MARGIN = 4;
    /** Seconds at the end of {@code hudFadeSeconds} over which alpha ramps to 0. */
    private static final double FADE_TAIL_SECONDS = 0.5;

    private FocusHud() {
    }

    public static void register() {
        HudElementRegistry.addLast(
                Identifier.fromNamespaceAndPath(FocusRevolutionMod.MOD_ID, "focus_hud"),
                INSTANCE);
    }

    /** Mark the HUD as "just changed" so it fades back in. Called from keybind handlers. */
    public static void trigger() {
        lastShownNanos = System.nanoTime();
    }

    /**
     * 0 means never triggered, so alpha stays 0 until the first trigger unless the HUD is always
     * on.
     */
    private static volatile long lastShownNanos = 0L;

    /**
     * 100 ms, so at most ten readbacks per second unless every-frame readback is on.
     */
    private static final long AUTO_READBACK_INTERVAL_NANOS = 100_000_000L;
    private static long lastAutoReadbackNanos = 0L;
    private static String lastAutoText = "[Camera] Focus: -- (Auto)";

    @Override
    public void extractRenderState(GuiGraphicsExtractor extractor, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.font == null) {
            return;
        }
        if (HudVisibility.isGuiHidden(mc)) {
            return;
        }
        if (mc.getDebugOverlay().showDebugScreen()) {
            return;
        }

        ModConfig cfg = FocusRevolutionMod.config();
        if (cfg == null) {
            return;
        }

        float alpha = computeAlpha(cfg);
        if (alpha <= 0f) {
            return;
        }

        String text = currentText();
        if (text == null) {
            return;
        }

        // Anything under 4/255 is not drawn. For example, alpha 0.01 rounds to 3 and is skipped.
        int a = Math.round(alpha * 255f);
        if (a < 4) {
            return;
        }
        // ARGB layout: alpha goes in the top byte over white RGB.
        int color = (a << 24) | 0xFFFFFF;

        extractor.text(mc.font, text, MARGIN, MARGIN, color, true);
    }

    private static float computeAlpha(ModConfig cfg) {
        if (cfg.hudAlwaysOn) {
            return 1.0f;
        }
        if (lastShownNanos == 0L) {
            return 0.0f;
        }
        double elapsed = (System.nanoTime() - lastShownNanos) / 1_000_000_000.0;
        double show = cfg.hudFadeSeconds;
        if (elapsed >= show) {
            return 0.0f;
        }
        // The tail is capped at show, so a display time below 0.5 s fades over its whole length.
        // For example, with show 2.0 and elapsed 1.7, remaining is 0.3 and alpha is 0.6.
        double tail = Math.min(FADE_TAIL_SECONDS, show);
        double remaining = show - elapsed;
        if (remaining >= tail || tail <= 0.0) {
            return 1.0f;
        }
        return (float) Math.max(0.0, remaining / tail);
    }

    /**
     * @return the HUD line to draw; in AUTO mode the depth readback is
     *         refreshed at most every {@code AUTO_READBACK_INTERVAL_NANOS}
     *         unless every-frame readback is enabled
     */
    private static String currentText() {
        String reason = FocusRevolutionMod.unavailableReason();
        if (reason != null) {
            return "[Camera] " + reason;
        }

        if (FocusController.isManual()) {
            return "[Camera] Focus: " + FocusController.describeTarget() + " (Manual)";
        }

        ModConfig cfg = FocusRevolutionMod.config();
        boolean everyFrame = cfg != null && cfg.autoReadbackEveryFrame;
        long now = System.nanoTime();
        // The first call always reads, because lastAutoReadbackNanos starts at 0.
        if (everyFrame || lastAutoReadbackNanos == 0L
                || now - lastAutoReadbackNanos >= AUTO_READBACK_INTERVAL_NANOS) {
            lastAutoReadbackNanos = now;
            lastAutoText = formatAuto(CenterDepthReadback.readDepth(
                    FocusController.centerDepthTexture()));
        }
        return lastAutoText;
    }

    private static String formatAuto(float depth) {
        if (Float.isNaN(depth)) {
            return "[Camera] Focus: -- (Auto)";
        }
        String value;
        // Uses the same infinity threshold as FocusController.seedFromReadback.
        if (depth >= 0.9999f) {
            value = "\u221E";
        } else {
            // Depth is clamped to [0, 1] before converting, so the distance stays within [NEAR,
            // far].
            double d = DepthMath.depthToDistance(Math.max(0.0f, Math.min(1.0f, depth)));
            value = String.format("%.1fm", d);
        }
        return "[Camera] Focus: " + value + " (Auto)";
    }
}
