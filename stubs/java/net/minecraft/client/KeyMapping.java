package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.Identifier;

/**
 * Stand-in for Minecraft's key mapping: a named binding to a key, with its queue of clicks.
 */
public class KeyMapping {

    /** The registered mappings, as the options' key list holds them. */
    public static final List<KeyMapping> ALL = new ArrayList<>();

    private final String name;
    private final int key;
    private int clickCount;

    public KeyMapping(String name, int key, Category category) {
        this.name = name;
        this.key = key;
    }

    public boolean consumeClick() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }

    /**
     * The stand-in's own: a press of a key by its name ({@code F6}), or of a mapping by its own
     * name, as a player who bound it would. Returns whether any mapping took it.
     */
    public static boolean click(String keyOrName) {
        int code = InputConstants.keyCode(keyOrName);
        boolean taken = false;
        for (KeyMapping mapping : ALL) {
            if (mapping.name.equals(keyOrName)
                    || (code != InputConstants.UNKNOWN.getValue() && mapping.key == code)) {
                mapping.clickCount++;
                taken = true;
            }
        }
        return taken;
    }

    /** A category of the controls screen. */
    public record Category(Identifier id) {

        public static Category register(Identifier id) {
            return new Category(id);
        }
    }
}
