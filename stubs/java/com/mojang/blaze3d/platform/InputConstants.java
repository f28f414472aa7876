package com.mojang.blaze3d.platform;

import org.lwjgl.glfw.GLFW;

/**
 * Stand-in for Minecraft's key constants (GLFW key codes) and key-state query.
 */
public final class InputConstants {

    public static final int KEY_F1 = GLFW.GLFW_KEY_F1;
    public static final int KEY_F3 = GLFW.GLFW_KEY_F3;
    public static final int KEY_F6 = GLFW.GLFW_KEY_F6;
    public static final int KEY_RBRACKET = GLFW.GLFW_KEY_RIGHT_BRACKET;
    public static final int KEY_BACKSLASH = GLFW.GLFW_KEY_BACKSLASH;
    public static final int KEY_LSHIFT = GLFW.GLFW_KEY_LEFT_SHIFT;
    public static final int KEY_RSHIFT = GLFW.GLFW_KEY_RIGHT_SHIFT;
    public static final Key UNKNOWN = new Key(GLFW.GLFW_KEY_UNKNOWN);

    private InputConstants() {
    }

    public static boolean isKeyDown(Window window, int key) {
        return window.heldKeys.contains(key);
    }

    /** The stand-in's own: the code of a key by the name after {@code KEY_}, or UNKNOWN's. */
    public static int keyCode(String name) {
        try {
            return InputConstants.class.getField("KEY_" + name).getInt(null);
        } catch (ReflectiveOperationException e) {
            return UNKNOWN.getValue();
        }
    }

    /** A key of the keyboard. */
    public record Key(int getValue) {
    }
}
