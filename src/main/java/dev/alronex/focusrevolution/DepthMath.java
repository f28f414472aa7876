package dev.alronex.focusrevolution;

import net.minecraft.client.Minecraft;

/**
 * Conversions between metres-from-camera and the post-projection NDC depth
 * value written to the depth texture.
 *
 * <p>The far plane is taken from the effective render distance in blocks.
 * The standard projection is assumed, where 0 = near plane and 1 = far plane.
 */
public final class DepthMath {

    /** Near plane distance in metres. */
    public static final double NEAR = 0.05;

    /**
     * Render distance is counted in chunks, and each chunk spans 16 blocks.
     */
    private static final int BLOCKS_PER_CHUNK = 16;

    /** Fallback used when the render distance cannot be queried. */
    private static final double FAR_FALLBACK = 256.0;

    private DepthMath() {
    }

    /**
     * Far plane in blocks: {@code effectiveRenderDistance * 16}, or
     * {@link #FAR_FALLBACK} when that is unavailable or not beyond the near plane.
     */
    public static double far() {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.options == null) {
            return FAR_FALLBACK;
        }
        // For example, a render distance of 12 chunks gives a far plane of 192.
        double far = mc.options.getEffectiveRenderDistance() * BLOCKS_PER_CHUNK;
        // Requiring far > NEAR keeps far - NEAR positive in both conversions below.
        return far > NEAR ? far : FAR_FALLBACK;
    }

    /**
     * Convert a view-space distance in metres to a post-projection depth
     * value in {@code [0, 1]} for the standard (non-reversed-Z) projection.
     */
    public static double distanceToDepth(double distance) {
        double far = far();
        // Distances inside the near plane are raised to NEAR, which maps to depth 0.
        double d = Math.max(distance, NEAR);
        // Worked example: with far 256, a distance of 8 gives 256 * 7.95 / (8 * 255.95), about
        // 0.9939.
        double depth = (far * (d - NEAR)) / (d * (far - NEAR));
        return Math.min(1.0, Math.max(0.0, depth));
    }

    /**
     * Inverse of {@link #distanceToDepth(double)}. Used when seeding
     * {@code targetDistance} from a depth sample and for the HUD readout.
     */
    public static double depthToDistance(double depth) {
        double far = far();
        double denom = far - depth * (far - NEAR);
        // At depth 1 denom equals NEAR and the result is far; denom only reaches 0 near depth far
        // / (far - NEAR), just above 1.
        if (denom <= 1e-6) {
            return far;
        }
        // Round trip: depth 0 gives NEAR and depth 1 gives far.
        return (far * NEAR) / denom;
    }
}
