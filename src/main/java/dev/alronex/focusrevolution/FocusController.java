package dev.alronex.focusrevolution;

/**
 * Focal-distance state machine. Holds AUTO vs MANUAL mode, the target focal
 * distance for MANUAL mode, and the smoothed render-thread current distance.
 *
 * <p>This class provides framework-free focus state and depth helpers;
 * neither {@link #tickRender()} nor {@link #currentDepthValue()} writes the
 * depth texture directly. {@link FocusInjector#uploadDepth(int, float)} is an
 * OpenGL-state helper that uploads the returned {@code [0, 1]} depth to a
 * caller-supplied depth texture.</p>
 */
public final class FocusController {

    /** Minimum clamp distance for the focal distance. */
    public static final double MIN_DISTANCE = 0.1;

    private FocusController() {
    }

    public enum Mode {
        AUTO,
        MANUAL,
    }

    /**
     * These are mutable so applyConfig can overwrite them; the literals apply until it runs.
     */
    public static double FINE_STEP = 0.1;
    public static double COARSE_STEP = 1.0;
    public static double MAX_DISTANCE = 512.0;
    /**
     * LERP_TAU is the smoothing time constant in seconds. A value of 0 or below snaps
     * currentDistance to the target.
     */
    public static double LERP_TAU = 0.35;

    /**
     * Recency window - {@link #notifyPipelineActive(int)} counts as fresh if it
     * landed inside the most recent {@code PIPELINE_ALIVE_WINDOW_NANOS}.
     */
    private static final long PIPELINE_ALIVE_WINDOW_NANOS = 1_000_000_000L;

    /**
     * Only the fields marked volatile get cross-thread visibility; the rest are plain statics.
     */
    private static Mode mode = Mode.AUTO;
    private static double targetDistance = 8.0;
    private static double currentDistance = 8.0;
    private static boolean infinity = false;
    private static long lastFrameNanos = 0L;
    /** nanoTime of the latest pipeline-active notification, or 0 if never seen. */
    private static volatile long lastPipelineActiveNanos = 0L;

    /** Depth texture id reported with the latest pipeline-active notification. */
    private static volatile int centerDepthTexture = 0;

    /** Set when entering MANUAL; cleared by {@link #consumePendingReadback()}. */
    private static volatile boolean pendingReadback = false;

    /**
     * restoreState compares against MAX_DISTANCE, so this must run before it, as
     * onInitializeClient does.
     */
    public static void applyConfig(ModConfig cfg) {
        FINE_STEP = cfg.fineStep;
        COARSE_STEP = cfg.coarseStep;
        MAX_DISTANCE = cfg.maxDistance;
        LERP_TAU = cfg.lerpTau;
    }

    /**
     * pendingReadback is cleared, so a restored MANUAL mode is not reseeded from depth. Target and
     * current are set equal, so the smoother starts settled.
     */
    public static void restoreState(Mode savedMode, double savedFocus) {
        mode = savedMode == null ? Mode.AUTO : savedMode;
        pendingReadback = false;

        if (savedFocus >= MAX_DISTANCE) {
            infinity = true;
            targetDistance = MAX_DISTANCE;
            currentDistance = MAX_DISTANCE;
        } else {
            infinity = false;
            targetDistance = Math.max(MIN_DISTANCE, savedFocus);
            currentDistance = targetDistance;
        }
    }

    /**
     * Nudge the target focal distance by {@code delta} metres. Reaching
     * {@link #MAX_DISTANCE} enters infinity mode; a negative nudge while in
     * infinity mode exits it at {@link #MAX_DISTANCE}.
     */
    public static void nudge(double delta) {
        // In infinity mode, positive nudges are ignored. A negative nudge only leaves infinity at
        // MAX_DISTANCE and drops the delta.
        if (infinity) {
            if (delta < 0.0) {
                infinity = false;
                targetDistance = MAX_DISTANCE;
            }
            return;
        }

        double next = targetDistance + delta;
        // For example, with MAX_DISTANCE 512 and a target of 511.5, a nudge of +1 gives 512.5 and
        // enters infinity.
        if (next >= MAX_DISTANCE) {
            infinity = true;
            targetDistance = MAX_DISTANCE;
        } else {
            targetDistance = Math.max(MIN_DISTANCE, next);
        }
    }

    /**
     * Advance the render-thread smoother. Call once per frame and read the
     * result back from {@link #currentDepthValue()}.
     *
     * <p>Frame-time is clamped to {@code [0, 0.1]} seconds so a long stall
     * doesn't teleport {@code currentDistance} to {@code targetDistance} in
     * one frame.</p>
     */
    public static void tickRender() {
        long now = System.nanoTime();
        // On the first call dt comes out 0, so the unset timestamp causes no jump.
        if (lastFrameNanos == 0L) {
            lastFrameNanos = now;
        }
        double dt = (now - lastFrameNanos) / 1_000_000_000.0;
        lastFrameNanos = now;

        if (dt < 0.0) {
            dt = 0.0;
        } else if (dt > 0.1) {
            dt = 0.1;
        }

        if (LERP_TAU <= 0.0) {
            currentDistance = targetDistance;
            return;
        }

        // Frame-rate-independent exponential smoothing. For example, with dt 0.016 and tau 0.35, a
        // is about 0.0447, so about 4.5% of the gap closes this frame.
        double a = 1.0 - Math.exp(-dt / LERP_TAU);
        currentDistance += (targetDistance - currentDistance) * a;
    }

    /**
     * Compute the depth value for the current focal state. Returns
     * {@code 1.0} (the far plane) in infinity mode.
     */
    public static float currentDepthValue() {
        // 1.0 is the far plane in any render distance, so infinity does not depend on far().
        if (infinity) {
            return 1.0f;
        }
        return (float) DepthMath.distanceToDepth(currentDistance);
    }

    /** {@code true} when the target distance is set to infinity. */
    public static boolean isInfinity() {
        return infinity;
    }

    /** Smoothed metres-from-camera. */
    public static double currentDistance() {
        return currentDistance;
    }

    /** Target metres-from-camera. Equals {@link #MAX_DISTANCE} in infinity mode. */
    public static double targetDistance() {
        return targetDistance;
    }

    /** Human-readable target value (e.g. {@code "12.5m"} or the infinity glyph). */
    public static String describeTarget() {
        return infinity ? "\u221E" : String.format("%.1fm", targetDistance);
    }

    public static Mode mode() {
        return mode;
    }

    public static boolean isManual() {
        return mode == Mode.MANUAL;
    }

    public static boolean isAuto() {
        return mode == Mode.AUTO;
    }

    /** Toggle AUTO <-> MANUAL. When entering MANUAL, queue one depth readback. */
    public static Mode toggleMode() {
        if (mode == Mode.AUTO) {
            mode = Mode.MANUAL;
            // Entering MANUAL requests exactly one readback, handed out by consumePendingReadback.
            pendingReadback = true;
        } else {
            mode = Mode.AUTO;
            // Leaving MANUAL drops a request that has not been consumed yet.
            pendingReadback = false;
        }
        return mode;
    }

    /**
     * Consume the pending-readback request. Returns {@code true} once per
     * AUTO -> MANUAL transition.
     */
    public static boolean consumePendingReadback() {
        if (pendingReadback) {
            pendingReadback = false;
            return true;
        }
        return false;
    }

    /**
     * Seed {@code targetDistance}/{@code currentDistance} from a normalized
     * {@code [0, 1]} depth sample. A depth at-or-near 1.0 is the clear value
     * (sky / no geometry), so enter infinity mode.
     *
     * <p>{@code NaN} is interpreted as "no depth available"; we leave state untouched.</p>
     */
    public static void seedFromReadback(float depth) {
        if (Float.isNaN(depth)) {
            return;
        }
        // Uses the same 0.9999 threshold as FocusHud.formatAuto, so the HUD and the seed agree on
        // what counts as infinity.
        if (depth >= 0.9999f) {
            infinity = true;
            targetDistance = MAX_DISTANCE;
            currentDistance = MAX_DISTANCE;
            return;
        }

        // A negative depth becomes 0, which maps to NEAR. The result is then held to
        // [MIN_DISTANCE, MAX_DISTANCE].
        double d = DepthMath.depthToDistance(Math.max(0.0f, depth));
        d = Math.min(MAX_DISTANCE, Math.max(MIN_DISTANCE, d));
        infinity = false;
        targetDistance = d;
        currentDistance = d;
    }

    /** Record that the pipeline is active and remember its depth texture id. */
    public static void notifyPipelineActive(int textureId) {
        // isPipelineActive turns false once these calls stop for one second.
        lastPipelineActiveNanos = System.nanoTime();
        centerDepthTexture = textureId;
    }

    /** Texture id the depth readback should target, or {@code 0} if none has been reported. */
    public static int centerDepthTexture() {
        return centerDepthTexture;
    }

    /**
     * {@code true} if {@link #notifyPipelineActive(int)} was called within
     * {@link #PIPELINE_ALIVE_WINDOW_NANOS}. Used by {@link FocusRevolutionMod}
     * to gate focus input.
     */
    public static boolean isPipelineActive() {
        long last = lastPipelineActiveNanos;
        // 0 means never notified. Comparing the difference keeps the check correct if nanoTime
        // wraps.
        return last != 0L && (System.nanoTime() - last) < PIPELINE_ALIVE_WINDOW_NANOS;
    }
}
