package dev.alronex.focusrevolution;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Settings and remembered state, kept as JSON in {@code focus_revolution.json} of the game's
 * config folder. Fields missing from the file keep the defaults below.
 */
public final class ModConfig {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** Metres per nudge, and per nudge with Shift held. */
    public double fineStep = 0.1;
    public double coarseStep = 1.0;
    /** Focus at or beyond this distance is infinity. */
    public double maxDistance = 512.0;
    /** Smoothing time constant in seconds; 0 or below snaps. */
    public double lerpTau = 0.35;
    /** Seconds the HUD stays after each trigger, the last 0.5 s fading. */
    public double hudFadeSeconds = 2.0;
    public boolean hudAlwaysOn = false;
    public boolean autoReadbackEveryFrame = false;
    /** Whether the next start restores {@link #lastMode} and {@link #lastFocus}. */
    public boolean restoreOnLaunch = true;
    /** A {@link FocusController.Mode} name; infinity is saved as {@link #maxDistance}. */
    public String lastMode = FocusController.Mode.AUTO.name();
    public double lastFocus = 8.0;

    private static Path file() {
        return FabricLoader.getInstance().getConfigDir().resolve(FocusRevolutionMod.MOD_ID + ".json");
    }

    /** Reads the config file, or writes the defaults there when it is missing. */
    public static ModConfig load() {
        Path file = file();
        if (!Files.exists(file)) {
            ModConfig defaults = new ModConfig();
            defaults.save();
            return defaults;
        }
        try (Reader reader = Files.newBufferedReader(file)) {
            ModConfig cfg = GSON.fromJson(reader, ModConfig.class);
            return cfg == null ? new ModConfig() : cfg;
        } catch (IOException | JsonParseException e) {
            FocusRevolutionMod.LOGGER.warn("[Focus Revolution] could not read {}, using defaults", file, e);
            return new ModConfig();
        }
    }

    public void save() {
        Path file = file();
        try {
            Files.createDirectories(file.getParent());
            try (Writer writer = Files.newBufferedWriter(file)) {
                GSON.toJson(this, writer);
            }
        } catch (IOException e) {
            FocusRevolutionMod.LOGGER.warn("[Focus Revolution] could not save {}", file, e);
        }
    }
}
