package net.irisshaders.iris.pathways;

import net.minecraft.client.Minecraft;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/**
 * Stand-in for Iris's centre-depth sampler: a 1x1 R32F texture that holds, each frame, the depth
 * of what is at screen centre (standard projection, near 0.05 m, far the render distance in
 * blocks; the sky is 1).
 */
public class CenterDepthSampler {

    private static final double NEAR = 0.05;

    private final int texture;
    private boolean destroyed;

    public CenterDepthSampler() {
        texture = GL11.glGenTextures();
        int previous = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_R32F, 1, 1, 0, GL11.GL_RED, GL11.GL_FLOAT, new float[] {1.0f});
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, previous);
    }

    public int getCenterDepthTexture() {
        return texture;
    }

    public void sampleCenterDepth() {
        if (destroyed) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        double far = mc.options.getEffectiveRenderDistance() * 16.0;
        double d = Math.max(mc.lookDistance, NEAR);
        float depth = d >= far ? 1.0f : (float) (far * (d - NEAR) / (d * (far - NEAR)));
        int previous = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
        GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, 1, 1, GL11.GL_RED, GL11.GL_FLOAT, new float[] {depth});
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, previous);
    }

    /** The stand-in's own: the pipeline drops the sampler when the pack is turned off. */
    public void destroy() {
        destroyed = true;
        GL11.glDeleteTextures(texture);
    }
}
