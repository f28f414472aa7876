/*
 * Each test runs the game as a child JVM in its own temporary folder and feeds it commands on
 * standard input. It then checks the merged output: log lines, the sequence of HUD texts filtered
 * by hud, and the JSON that savedConfig reads back from the config folder. A test that calls play
 * more than once reuses the same folder, so the config saved by one session is what the next
 * session loads.
 */
package dev.alronex.focusrevolution;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * One test for each thing the mod does, each playing sessions of the stand-in game with the mod,
 * started the way the README starts it, in a folder of its own.
 */
class JobsTest {

    /**
     * JUnit gives each test a fresh folder, but every play call within one test shares it.
     */
    @TempDir
    Path dir;

    /** Plays the commands in {@link #dir}, with {@code config} as the config file when not null. */
    private String play(String config, String... commands) throws IOException, InterruptedException {
        // Writing the file before the start means the loader reads it instead of writing defaults,
        // and any field the JSON omits keeps its default.
        if (config != null) {
            Files.createDirectories(dir.resolve("config"));
            Files.writeString(dir.resolve("config/focus_revolution.json"), config);
        }
        // The compiled mod comes first, followed by the dependency path listed in
        // target/classpath, trimmed of its trailing newline.
        String classpath = Path.of("target/classes").toAbsolutePath() + ":"
                + Files.readString(Path.of("target/classpath")).trim();
        // The child uses the test's own JDK and runs in dir, so the relative config folder
        // resolves inside it. Standard error is merged so warnings land in the returned text.
        Process game = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", classpath, "net.fabricmc.loader.launch.Launcher")
                .directory(dir.toFile()).redirectErrorStream(true).start();
        // Commands go one per line with a final newline, and closing the stream ends the game's
        // input.
        try (OutputStream in = game.getOutputStream()) {
            in.write(String.join("\n", commands).concat("\n").getBytes(StandardCharsets.UTF_8));
        }
        // This read blocks until the child closes its output, and waitFor then allows at most 60 s
        // for it to exit. The output is passed as the failure message, so a nonzero exit shows
        // what the game printed.
        String out = new String(game.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(game.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, game.exitValue(), out);
        return out;
    }

    private List<String> hud(String out) {
        // Keeps only lines starting with "hud: " and cuts that five-character prefix.
        return out.lines().filter(line -> line.startsWith("hud: ")).map(line -> line.substring(5)).toList();
    }

    private JsonObject savedConfig() throws IOException {
        return JsonParser.parseString(Files.readString(dir.resolve("config/focus_revolution.json"))).getAsJsonObject();
    }

    @Test
    void loadWritesDefaultsAndLogsTheStart() throws Exception {
        // With no config and no commands, the loader writes the defaults, and the log must report
        // AUTO at the default 8 m.
        String out = play(null);
        assertTrue(out.contains("client initialized (per-frame input; mode=AUTO, focus=8.0m)"), out);
        JsonObject config = savedConfig();
        assertEquals(0.1, config.get("fineStep").getAsDouble());
        assertEquals(512.0, config.get("maxDistance").getAsDouble());
        assertTrue(config.get("restoreOnLaunch").getAsBoolean());
    }

    @Test
    void toggleActsInTheFrameOfThePress() throws Exception {
        // The press's frame is the second and runs no client tick, so only the runTick mixin sees
        // it; the sampler mixin must have marked the pipeline active in the first.
        String out = play(null, "look 12", "F6");
        // Index 1 is the HUD text of the second frame, the one holding the press.
        assertTrue(out.contains("mode -> MANUAL"), out);
        assertEquals("[Camera] Focus: 12.0m (Manual)", hud(out).get(1));
    }

    @Test
    void toggleIsRefusedWithoutCenterDepthOrShaderPack() throws Exception {
        // The pack samples in the first frame, then stops reaching the mod for over a second.
        String out = play(null, "look 12", "shaders nodepth", "wait 1.1", "F6", "shaders off", "F6", "F6");
        // Splitting with limit -1 keeps trailing pieces, so the piece count minus one is the
        // number of occurrences. Each refusal reason must be logged once, even though the pack-off
        // case is pressed twice.
        assertFalse(out.contains("mode ->"), out);
        assertEquals(List.of("(none)", "[Camera] Focus injection unavailable (incompatible Iris)",
                "[Camera] Shader pack not active"), hud(out));
        assertEquals(1, out.split("focus control disabled: Shader pack not active", -1).length - 1, out);
        assertEquals(1, out.split("disabled: Focus injection unavailable", -1).length - 1, out);
    }

    @Test
    void enteringManualSeedsOnceFromCenterDepth() throws Exception {
        // Each F6 into MANUAL seeds from what is at screen centre: 12 m, then the sky, which shows
        // as infinity. In between, AUTO follows the 30 m look.
        String out = play(null, "look 12", "F6", "look 30", "F6", "look sky", "F6");
        assertEquals(List.of("(none)", "[Camera] Focus: 12.0m (Manual)", "[Camera] Focus: 30.0m (Auto)",
                "[Camera] Focus: \u221E (Manual)"), hud(out));
    }

    @Test
    void nudgesMoveByStepsOnlyInManual() throws Exception {
        // Trace: seeded at 12.0, three fine steps nearer reach 11.7, and one coarse step farther
        // reaches 12.7. After F6 back to AUTO, the last two keys must not move it, so 12.7 is what
        // gets saved.
        String out = play(null, "look 12", "F6", "RBRACKET", "RBRACKET", "RBRACKET", "shift+BACKSLASH",
                "F6", "RBRACKET", "BACKSLASH");
        assertTrue(hud(out).containsAll(List.of("[Camera] Focus: 11.7m (Manual)", "[Camera] Focus: 12.7m (Manual)")));
        assertEquals(12.7, savedConfig().get("lastFocus").getAsDouble(), 1e-3);
    }

    /** Plays: focus seeded at 12 m, nudged to 13 m, then the pack stops sampling and AUTO reads the texture. */
    private List<String> injectedFocus(String config) throws Exception {
        return hud(play(config, "look 12", "F6", "shift+BACKSLASH", "look 30", "shaders nodepth", "F6",
                "shaders on", "wait 0.2"));
    }

    @Test
    void manualFocusIsInjectedInPlaceOfIrisSampling() throws Exception {
        // With lerpTau 0 the injected focus snaps to exactly 13 m, which AUTO reads while the pack
        // is not sampling. Once the pack samples again, AUTO reads the 30 m look.
        assertEquals(List.of("[Camera] Focus: 13.0m (Auto)", "[Camera] Focus: 30.0m (Auto)"),
                injectedFocus("{\"lerpTau\": 0}").subList(3, 5));
    }

    @Test
    void hudFadesAndHidesWithGuiAndDebugScreen() throws Exception {
        // F1 and F3 each hide the HUD and a second press shows it again. The 1.2 s wait outlasts
        // the 1 s fade, giving the final "(none)".
        String out = play("{\"hudFadeSeconds\": 1}", "look 12", "F6", "F1", "F1", "F3", "F3", "wait 1.2");
        String shown = "[Camera] Focus: 12.0m (Manual)";
        assertEquals(List.of("(none)", shown, "(none)", shown, "(none)", shown, "(none)"), hud(out));
    }

    @Test
    void hudAlwaysOnKeyFlipsAndSaves() throws Exception {
        // The mapping is pressed by its own name, and the flipped hudAlwaysOn must be saved as
        // true.
        String out = play("{\"hudFadeSeconds\": 0.5}", "key.focus_revolution.toggle_hud", "wait 1");
        assertEquals(List.of("[Camera] Focus: \u221E (Auto)"), hud(out));
        assertTrue(savedConfig().get("hudAlwaysOn").getAsBoolean());
    }

    @Test
    void autoReadbackIsThrottledUnlessEveryFrame() throws Exception {
        // In the default throttled mode the 20 m look is never read back within the session. After
        // toggle_readback, it shows at once and the setting is saved.
        assertFalse(play(null, "look 12", "RBRACKET", "look 20").contains("20.0m"));
        String out = play(null, "key.focus_revolution.toggle_readback", "look 12", "RBRACKET", "look 20");
        assertTrue(out.contains("hud: [Camera] Focus: 20.0m (Auto)"), out);
        assertTrue(savedConfig().get("autoReadbackEveryFrame").getAsBoolean());
    }

    @Test
    void modeAndFocusAreRememberedAcrossStarts() throws Exception {
        // Trace: the first session saves MANUAL at 12 m, and the second restores it. There, sky
        // then two F6 presses seed infinity, which is saved as maxDistance 512 and restored by the
        // third start. With restoreOnLaunch false, the saved state is ignored and the defaults
        // come back.
        play(null, "look 12", "F6");
        String out = play(null, "look sky", "F6", "F6");
        assertTrue(out.contains("(per-frame input; mode=MANUAL, focus=12.0m)"), out);
        assertEquals(512.0, savedConfig().get("lastFocus").getAsDouble());
        assertTrue(play(null).contains("(per-frame input; mode=MANUAL, focus=\u221E)"));
        JsonObject config = savedConfig();
        config.addProperty("restoreOnLaunch", false);
        assertTrue(play(config.toString()).contains("(per-frame input; mode=AUTO, focus=8.0m)"));
    }

    @Test
    void settingsTakeEffect() throws Exception {
        // Trace with fine 0.5 and coarse 5: 12 to 11.5, then 16.5, then 21.5, which is at or
        // beyond the 20 m limit and so infinity. One fine step nearer is then expected to show
        // 20.0 m.
        String out = play("{\"fineStep\": 0.5, \"coarseStep\": 5, \"maxDistance\": 20}", "look 12", "F6",
                "RBRACKET", "shift+BACKSLASH", "shift+BACKSLASH", "RBRACKET");
        // Word 2 of "[Camera] Focus: 11.5m (Manual)" is the distance.
        assertEquals(List.of("11.5m", "16.5m", "\u221E", "20.0m"),
                hud(out).subList(2, 6).stream().map(line -> line.split(" ")[2]).toList());
        // A long smoothing time leaves the injected focus near where it was seeded.
        assertEquals("[Camera] Focus: 12.0m (Auto)", injectedFocus("{\"lerpTau\": 1000}").get(3));
    }
}
