package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.irisshaders.iris.api.v0.IrisApi;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.DebugScreenOverlay;

/**
 * Stand-in for the Minecraft client: a hidden window with a real OpenGL context, and frames
 * driven by commands on standard input (see the README). Each frame runs the client ticks due
 * (one every third frame: 20 a second at 60 frames), the shader pipeline's frame and the HUD
 * elements, and prints the HUD's text whenever it differs from the last frame's.
 */
public class Minecraft {

    private static Minecraft instance;

    public final Options options = new Options();
    public final Font font = new Font();
    public final Gui gui = new Gui(options);
    private final DebugScreenOverlay debugOverlay = new DebugScreenOverlay();
    private final Window window = new Window();
    private final DeltaTracker deltaTracker = new DeltaTracker() { };

    /** The stand-in's own world: metres to what is at screen centre, infinity for the sky. */
    public double lookDistance = Double.POSITIVE_INFINITY;
    private int frames;
    private String lastHud;

    public Minecraft() {
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public Window getWindow() {
        return window;
    }

    public DebugScreenOverlay getDebugOverlay() {
        return debugOverlay;
    }

    public void runTick(boolean renderLevel) {
        if (++frames % 3 == 0) {
            ClientTickEvents.END_CLIENT_TICK.forEach(listener -> listener.onEndTick(this));
        }
        if (renderLevel) {
            IrisApi.getInstance().renderFrame();
        }
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
        HudElementRegistry.ELEMENTS.values().forEach(element -> element.extractRenderState(graphics, deltaTracker));
        String hud = graphics.lines.isEmpty() ? "(none)" : String.join(" | ", graphics.lines);
        if (!hud.equals(lastHud)) {
            lastHud = hud;
            System.out.println("hud: " + hud);
        }
        window.updateDisplay();
    }

    /** The stand-in's own: plays standard input's commands, then stops the client. */
    public void run() throws IOException, InterruptedException {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            String[] words = line.trim().split("\\s+", 2);
            String arg = words.length > 1 ? words[1] : "";
            int count = 1;
            switch (words[0]) {
                case "" -> { }
                case "look" -> lookDistance = arg.equals("sky") ? Double.POSITIVE_INFINITY : Double.parseDouble(arg);
                case "shaders" -> IrisApi.getInstance().usePack(arg);
                case "wait" -> count = Math.max(1, (int) Math.round(Double.parseDouble(arg) * 60));
                default -> press(words[0]);
            }
            for (int i = 0; i < count; i++) {
                runTick(true);
                Thread.sleep(16);
            }
            window.heldKeys.clear();
        }
        ClientLifecycleEvents.CLIENT_STOPPING.forEach(listener -> listener.onClientStopping(this));
        window.close();
    }

    private void press(String key) {
        if (key.startsWith("shift+")) {
            window.heldKeys.add(InputConstants.KEY_LSHIFT);
            key = key.substring("shift+".length());
        }
        if (key.equals("F1")) {
            options.hideGui = !options.hideGui;
        } else if (key.equals("F3")) {
            debugOverlay.toggleOverlay();
        } else if (!KeyMapping.click(key)) {
            System.out.println("unknown command: " + key);
        }
    }
}
