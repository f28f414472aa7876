package dev.alronex.focusrevolution;

import java.nio.FloatBuffer;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

/**
 * OpenGL-state readback of a single float from a depth texture, read as the
 * red channel via {@code glGetTexImage} after binding the supplied texture.
 *
 * <p>All temporary GL state (2D texture binding, pack alignment, row length,
 * and row/pixel skip offsets) is saved and restored. While reading, the pack
 * state is set to:
 * <ul>
 *     <li>{@code GL_PACK_ALIGNMENT}: 4</li>
 *     <li>{@code GL_PACK_ROW_LENGTH}: 0</li>
 *     <li>{@code GL_PACK_SKIP_ROWS}: 0</li>
 *     <li>{@code GL_PACK_SKIP_PIXELS}: 0</li>
 * </ul>
 */
public final class CenterDepthReadback {

    private CenterDepthReadback() {
    }

    /**
     * Shared by every call and never synchronized, so overlapping calls from different threads
     * would share this one float.
     */
    private static final FloatBuffer DEPTH_BUF = BufferUtils.createFloatBuffer(1);

    /**
     * Read the first texel of {@code texture} as a normalized depth value.
     * Returns {@link Float#NaN} if {@code texture} is not positive
     * (treated as "no depth available").
     */
    public static float readDepth(int texture) {
        // Ids of 0 or below mean no texture; FocusController.centerDepthTexture() reports 0 until
        // a pipeline notification arrives.
        if (texture <= 0) {
            return Float.NaN;
        }
        int prevTex = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        // All pack state is captured before anything is changed, so the restores below give back
        // the caller's exact values.
        int prevRowLength = GL11.glGetInteger(GL11.GL_PACK_ROW_LENGTH);
        int prevSkipRows = GL11.glGetInteger(GL11.GL_PACK_SKIP_ROWS);
        int prevSkipPixels = GL11.glGetInteger(GL11.GL_PACK_SKIP_PIXELS);
        int prevAlignment = GL11.glGetInteger(GL11.GL_PACK_ALIGNMENT);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
        GL11.glPixelStorei(GL11.GL_PACK_ROW_LENGTH, 0);
        GL11.glPixelStorei(GL11.GL_PACK_SKIP_ROWS, 0);
        GL11.glPixelStorei(GL11.GL_PACK_SKIP_PIXELS, 0);
        GL11.glPixelStorei(GL11.GL_PACK_ALIGNMENT, 4);
        // clear() resets the position to 0, so the readback fills index 0, which get(0) then
        // reads.
        DEPTH_BUF.clear();
        GL11.glGetTexImage(GL11.GL_TEXTURE_2D, 0, GL11.GL_RED, GL11.GL_FLOAT, DEPTH_BUF);
        GL11.glPixelStorei(GL11.GL_PACK_ROW_LENGTH, prevRowLength);
        GL11.glPixelStorei(GL11.GL_PACK_SKIP_ROWS, prevSkipRows);
        GL11.glPixelStorei(GL11.GL_PACK_SKIP_PIXELS, prevSkipPixels);
        GL11.glPixelStorei(GL11.GL_PACK_ALIGNMENT, prevAlignment);
        // The texture binding is restored last, after the pack state, matching the order in which
        // it was changed.
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, prevTex);
        return DEPTH_BUF.get(0);
    }
}
