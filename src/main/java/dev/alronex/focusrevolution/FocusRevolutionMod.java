/*
 * Loads the config at client start, pushes its tuning into FocusController and optionally restores
 * the saved mode and focus, then registers five key mappings, the HUD element, an end-of-tick
 * input handler and a shutdown save. Each input pass, from the tick handler or pollInput, drains
 * key clicks in a fixed order: HUD toggle, readback toggle, mode toggle, then nudges. Mode changes
 * and nudges are refused while unavailableReason reports a problem, which checks the Iris
 * shader-pack flag and the recency of FocusController's pipeline notification. The static config
 * is shared with FocusHud through config() and stays null until onInitializeClient runs.
 */
package dev.alronex.focusrevolution;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.HashSet;
import java.util.Set;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.irisshaders.iris.api.v0.IrisApi;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main entry point for Focus Revolution. Wires the client-side key bindings,
 * config, and HUD.
 */
public class FocusRevolutionMod implements ClientModInitializer {

    public static final String MOD_ID = "focus_revolution";
    public static final Logger LOGGER = LoggerFactory.getLogger("Focus Revolution");

    /**
     * Null until onInitializeClient; FocusHud skips drawing while config() returns null.
     */
    private static ModConfig config;
    /** Singleton for the per-frame input poll. */
    private static FocusRevolutionMod instance;

    private KeyMapping keyToggleMode;
    private KeyMapping keyNearer;
    private KeyMapping keyFarther;
    private KeyMapping keyHudToggle;
    private KeyMapping keyReadbackToggle;

    /**
     * Reasons already logged, so each distinct unavailability message is warned once per session
     * while the HUD still shows it.
     */
    private final Set<String> warnedReasons = new HashSet<>();

    public static ModConfig config() {
        return config;
    }

    @Override
    public void onInitializeClient() {
        instance = this;
        config = ModConfig.load();
        // Must precede restoreState, which compares the saved focus against MAX_DISTANCE as set
        // here from the config.
        FocusController.applyConfig(config);

        if (config.restoreOnLaunch) {
            FocusController.restoreState(parseMode(config.lastMode), config.lastFocus);
        }

        KeyMapping.Category category = KeyMapping.Category.register(
                Identifier.fromNamespaceAndPath(MOD_ID, "main"));

        keyToggleMode = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.focus_revolution.toggle_mode", InputConstants.KEY_F6, category));
        keyNearer = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.focus_revolution.focus_nearer", InputConstants.KEY_RBRACKET, category));
        keyFarther = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.focus_revolution.focus_farther", InputConstants.KEY_BACKSLASH, category));
        // The HUD and readback toggles are unbound by default.
        keyHudToggle = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.focus_revolution.toggle_hud", InputConstants.UNKNOWN.getValue(), category));
        keyReadbackToggle = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.focus_revolution.toggle_readback", InputConstants.UNKNOWN.getValue(), category));

        FocusHud.register();

        ClientTickEvents.END_CLIENT_TICK.register(this::onEndClientTick);

        // Persists the mode and target on shutdown so restoreOnLaunch can bring them back next
        // launch.
        ClientLifecycleEvents.CLIENT_STOPPING.register(c -> saveState());

        LOGGER.info("[Focus Revolution] client initialized (per-frame input; mode={}, focus={})",
                FocusController.mode(), FocusController.describeTarget());
    }

    /**
     * Per-frame input poll, for callers outside the tick loop. The end-of-tick
     * handler polls the same input as well.
     */
    public static void pollInput() {
        FocusRevolutionMod mod = instance;
        Minecraft client = Minecraft.getInstance();
        // The key mappings are assigned after instance is set, so a poll arriving before
        // initialization finishes returns here instead of using null mappings.
        if (mod == null || client == null || mod.keyToggleMode == null) {
            return;
        }
        mod.handleInput(client);
    }

    private void onEndClientTick(Minecraft client) {
        handleInput(client);
    }

    private void handleInput(Minecraft client) {
        handleHudToggle();
        handleReadbackToggle();
        handleToggle(client);
        handleNudge(client);
    }

    /**
     * Drains every queued click and returns the count, so several presses between passes are all
     * handled in one pass.
     */
    private static int consumePresses(KeyMapping key) {
        int presses = 0;
        while (key.consumeClick()) {
            presses++;
        }
        return presses;
    }

    /** Click-count parity: an odd click count flips the flag, an even one leaves it. */
    private void handleReadbackToggle() {
        int presses = consumePresses(keyReadbackToggle);
        if (presses == 0) {
            return;
        }
        // Parity example: three presses flip the flag once, two leave it unchanged, and either way
        // the HUD is triggered.
        if ((presses & 1) == 1) {
            config.autoReadbackEveryFrame = !config.autoReadbackEveryFrame;
            config.save();
            LOGGER.info("[Focus Revolution] autoReadbackEveryFrame -> {}", config.autoReadbackEveryFrame);
        }
        FocusHud.trigger();
    }

    private void handleHudToggle() {
        int presses = consumePresses(keyHudToggle);
        if (presses == 0) {
            return;
        }
        if ((presses & 1) == 1) {
            config.hudAlwaysOn = !config.hudAlwaysOn;
            config.save();
            LOGGER.info("[Focus Revolution] hudAlwaysOn -> {}", config.hudAlwaysOn);
        }
        FocusHud.trigger();
    }

    private void handleToggle(Minecraft client) {
        int presses = consumePresses(keyToggleMode);
        if (presses == 0) {
            return;
        }

        // Presses were already consumed above, so clicks made while unavailable are discarded
        // rather than replayed later.
        String reason = unavailableReason();
        if (reason != null) {
            warnOnce(reason);
            FocusHud.trigger();
            return;
        }

        FocusController.Mode mode = FocusController.mode();
        // One toggle per press: two presses go AUTO to MANUAL and back, and leaving MANUAL clears
        // the queued readback.
        for (int i = 0; i < presses; i++) {
            mode = FocusController.toggleMode();
        }
        FocusHud.trigger();
        LOGGER.info("[Focus Revolution] mode -> {}", mode);
    }

    private void handleNudge(Minecraft client) {
        // Shift is sampled once, so every press drained in this pass uses the same step.
        double step = isShiftDown(client) ? FocusController.COARSE_STEP : FocusController.FINE_STEP;
        int nearer = consumePresses(keyNearer);
        int farther = consumePresses(keyFarther);
        if (nearer == 0 && farther == 0) {
            return;
        }

        String reason = unavailableReason();
        if (reason != null) {
            warnOnce(reason);
            FocusHud.trigger();
            return;
        }
        if (FocusController.isAuto()) {
            FocusHud.trigger();
            return;
        }

        // Nearer presses run first; with a target of 511.95 and a fine step of 0.1, one press each
        // gives 511.85 then 511.95, whereas farther first would enter infinity and the nearer
        // press would leave it at MAX_DISTANCE.
        for (int i = 0; i < nearer; i++) {
            FocusController.nudge(-step);
        }
        for (int i = 0; i < farther; i++) {
            FocusController.nudge(step);
        }
        FocusHud.trigger();
    }

    private void saveState() {
        if (config == null) {
            return;
        }
        config.lastMode = FocusController.mode().name();
        // Infinity is stored as MAX_DISTANCE, which restoreState maps back to infinity because it
        // tests savedFocus >= MAX_DISTANCE.
        config.lastFocus = FocusController.isInfinity()
                ? FocusController.MAX_DISTANCE
                : FocusController.targetDistance();
        config.save();
    }

    private static FocusController.Mode parseMode(String name) {
        // valueOf throws on a null or unknown name; both fall back to AUTO.
        try {
            return FocusController.Mode.valueOf(name);
        } catch (Exception e) {
            return FocusController.Mode.AUTO;
        }
    }

    /**
     * @return warning message when focus controls are unavailable, or
     *         {@code null} when ready
     */
    static String unavailableReason() {
        if (!isShaderPackActive()) {
            return "Shader pack not active";
        }
        if (!FocusController.isPipelineActive()) {
            return "Focus injection unavailable (incompatible Iris)";
        }
        return null;
    }

    private static boolean isShaderPackActive() {
        try {
            // Catching Throwable also covers linkage errors from the Iris API, which then read as
            // no shader pack.
            return IrisApi.getInstance().isShaderPackInUse();
        } catch (Throwable t) {
            return false;
        }
    }

    private void warnOnce(String reason) {
        if (warnedReasons.add(reason)) {
            LOGGER.warn("[Focus Revolution] focus control disabled: {}", reason);
        }
    }

    private static boolean isShiftDown(Minecraft client) {
        return InputConstants.isKeyDown(client.getWindow(), InputConstants.KEY_LSHIFT)
                || InputConstants.isKeyDown(client.getWindow(), InputConstants.KEY_RSHIFT);
    }
}
