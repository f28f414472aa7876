package dev.alronex.focusrevolution;

import java.nio.FloatBuffer;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

/**
 * Tiny OpenGL-state helper that writes a normalized depth value, as the red
 * channel, to texel (0, 0) of a depth texture.
 *
 * <p><b>GL state.</b> The 2D texture binding and the unpack alignment, row
 * length and skip offsets are saved and restored (mirrors
 * {@link CenterDepthReadback#readDepth}).</p>
 */
public final class FocusInjector {

    private FocusInjector() {
    }

    /**
     * Kept separate from CenterDepthReadback's buffer, so an upload and a readback never share
     * storage.
     */
    private static final FloatBuffer DEPTH_BUF = BufferUtils.createFloatBuffer(1);

    /**
     * Write {@code depth} (normalized {@code [0, 1]}) to texel (0, 0) of
     * {@code texture}. Does nothing if {@code texture} is not positive.
     */
    public static void uploadDepth(int texture, float depth) {
        // Ids of 0 or below mean no texture, matching CenterDepthReadback.readDepth.
        if (texture <= 0) {
            return;
        }
        int prevTex = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        // The unpack state governs how glTexSubImage2D reads the client buffer, so it is saved
        // here and restored after the upload.
        int prevRowLength = GL11.glGetInteger(GL11.GL_UNPACK_ROW_LENGTH);
        int prevSkipRows = GL11.glGetInteger(GL11.GL_UNPACK_SKIP_ROWS);
        int prevSkipPixels = GL11.glGetInteger(GL11.GL_UNPACK_SKIP_PIXELS);
        int prevAlignment = GL11.glGetInteger(GL11.GL_UNPACK_ALIGNMENT);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
        GL11.glPixelStorei(GL11.GL_UNPACK_ROW_LENGTH, 0);
        GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_ROWS, 0);
        GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_PIXELS, 0);
        GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 4);
        // The absolute put leaves the position at 0, so the upload reads the float from index 0.
        DEPTH_BUF.put(0, depth);
        // Only texel (0, 0) of level 0 is written; the rest of the texture is untouched.
        GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D, 0,
                0, 0, 1, 1,
                GL11.GL_RED, GL11.GL_FLOAT, DEPTH_BUF);
        GL11.glPixelStorei(GL11.GL_UNPACK_ROW_LENGTH, prevRowLength);
        GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_ROWS, prevSkipRows);
        GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_PIXELS, prevSkipPixels);
        GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, prevAlignment);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, prevTex);
    }
}
