/*
 * Drives FocusController's static state directly. Each test starts from the default config in
 * MANUAL at 0.15 m. The tests then check clamping at the near limit and at infinity, seeding from
 * a depth readback, the pending readback that entering MANUAL sets, and DepthMath's round trip
 * between depth and distance.
 */
package dev.alronex.focusrevolution;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The focus rules beside the sessions of {@link JobsTest}, without a game: the far plane falls
 * back to 256 m.
 */
class FocusControllerTest {

    @BeforeEach
    void defaults() {
        // FocusController's state is static and shared by every test, so both calls reset it
        // before each one.
        FocusController.applyConfig(new ModConfig());
        FocusController.restoreState(FocusController.Mode.MANUAL, 0.15);
    }

    @Test
    void nudgeStopsAtMinimumAndIgnoresFartherAtInfinity() {
        // From 0.15 m a full metre nearer would go below zero, so the target must stop at
        // MIN_DISTANCE.
        FocusController.nudge(-1.0);
        assertEquals(FocusController.MIN_DISTANCE, FocusController.targetDistance());
        // 600 m lies past the config's default 512 m limit, so the state is already infinity. A
        // farther nudge must keep it there with depth exactly 1.
        FocusController.restoreState(FocusController.Mode.MANUAL, 600.0);
        FocusController.nudge(1.0);
        assertTrue(FocusController.isInfinity());
        assertEquals(1.0f, FocusController.currentDepthValue());
    }

    @Test
    void seedingKeepsStateOnNaNAndClampsToTheLimits() {
        // A NaN readback must leave the 0.15 m set up before the test, and a negative depth must
        // clamp to the near limit.
        FocusController.seedFromReadback(Float.NaN);
        assertEquals(0.15, FocusController.targetDistance());
        FocusController.seedFromReadback(-0.5f);
        assertEquals(FocusController.MIN_DISTANCE, FocusController.targetDistance());
        // MAX_DISTANCE is a mutable static field. Lowered to 100 m, a depth just short of 1 is
        // expected to clamp to that limit rather than count as infinity.
        FocusController.MAX_DISTANCE = 100.0;
        FocusController.seedFromReadback(0.9998f);
        assertEquals(100.0, FocusController.targetDistance());
        assertFalse(FocusController.isInfinity());
    }

    @Test
    void leavingManualDropsThePendingReadback() {
        // Trace: MANUAL to AUTO, then back to MANUAL, which leaves one readback pending that is
        // consumed once. The next three toggles go to AUTO, then MANUAL (pending again), then
        // AUTO, which must drop it.
        FocusController.toggleMode();
        assertTrue(FocusController.isAuto());
        FocusController.toggleMode();
        assertTrue(FocusController.consumePendingReadback());
        assertFalse(FocusController.consumePendingReadback());
        FocusController.toggleMode();
        FocusController.toggleMode();
        FocusController.toggleMode();
        assertFalse(FocusController.consumePendingReadback());
    }

    @Test
    void depthAndDistanceConvertBothWaysWithinThePlanes() {
        // 0.01 m is expected to give depth 0, and depth 1 the 256 m far plane. 42 m must survive
        // the round trip within 1e-9.
        assertEquals(0.0, DepthMath.distanceToDepth(0.01));
        assertEquals(256.0, DepthMath.depthToDistance(1.0), 1e-9);
        assertEquals(42.0, DepthMath.depthToDistance(DepthMath.distanceToDepth(42.0)), 1e-9);
    }
}
