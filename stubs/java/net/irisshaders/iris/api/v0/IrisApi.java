package net.irisshaders.iris.api.v0;

import net.irisshaders.iris.pathways.CenterDepthSampler;

/**
 * Stand-in for Iris's API and, as the stand-in's own, its shader pipeline: whether a shader pack
 * is in use, and whether that pack samples centre depth each frame.
 */
public final class IrisApi {

    private static final IrisApi INSTANCE = new IrisApi();

    private boolean packInUse = true;
    private boolean samplesCenterDepth = true;
    private CenterDepthSampler sampler;

    public static IrisApi getInstance() {
        return INSTANCE;
    }

    public boolean isShaderPackInUse() {
        return packInUse;
    }

    /** {@code on}, {@code off}, or {@code nodepth} for a pack in use that samples no centre depth. */
    public void usePack(String state) {
        packInUse = !state.equals("off");
        samplesCenterDepth = state.equals("on");
        if (!packInUse && sampler != null) {
            sampler.destroy();
            sampler = null;
        }
    }

    /** The pipeline's part of a frame. */
    public void renderFrame() {
        if (!samplesCenterDepth) {
            return;
        }
        if (sampler == null) {
            sampler = new CenterDepthSampler();
        }
        sampler.sampleCenterDepth();
    }
}
