package com.mojang.blaze3d.platform;

import java.util.HashSet;
import java.util.Set;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;

/**
 * Stand-in for Minecraft's window: a hidden GLFW window with a real OpenGL context, current on
 * the thread that creates it, and the keys held down.
 */
public final class Window {

    /** Key codes held down, set by the stand-in game's input. */
    public final Set<Integer> heldKeys = new HashSet<>();
    private final long handle;

    public Window() {
        if (!GLFW.glfwInit()) {
            throw new IllegalStateException("GLFW could not start (no display?)");
        }
        GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
        handle = GLFW.glfwCreateWindow(854, 480, "Minecraft", 0L, 0L);
        if (handle == 0L) {
            throw new IllegalStateException("GLFW could not create a window");
        }
        GLFW.glfwMakeContextCurrent(handle);
        GL.createCapabilities();
    }

    public void updateDisplay() {
        GLFW.glfwSwapBuffers(handle);
        GLFW.glfwPollEvents();
    }

    public void close() {
        GLFW.glfwDestroyWindow(handle);
        GLFW.glfwTerminate();
    }
}
