/*
 * Runs at the start of Iris's center-depth sampling to tick the focus controller and report the
 * live depth texture. While the sampler is alive and manual focus is on, it may seed focus from a
 * texture readback, then writes the controller's depth into the texture and cancels Iris's own
 * sampling.
 */
package dev.alronex.focusrevolution.mixin;

import dev.alronex.focusrevolution.CenterDepthReadback;
import dev.alronex.focusrevolution.FocusController;
import dev.alronex.focusrevolution.FocusInjector;

import net.irisshaders.iris.pathways.CenterDepthSampler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = CenterDepthSampler.class, remap = false)
public class MixinCenterDepthSampler {

	@Shadow private boolean destroyed;

	/**
	 * require = 0 keeps the mixin from failing if this method cannot be matched.
	 */
	@Inject(method = "sampleCenterDepth", at = @At("HEAD"), cancellable = true, require = 0)
	private void focusrev$overrideCenterDepth(CallbackInfo ci) {
		FocusController.tickRender();
		int texture = ((CenterDepthSampler) (Object) this).getCenterDepthTexture();
		FocusController.notifyPipelineActive(texture);
		// The tick and texture notice above still run when this returns early.
		if (destroyed || !FocusController.isManual()) {
			return;
		}

		if (FocusController.consumePendingReadback()) {
			FocusController.seedFromReadback(CenterDepthReadback.readDepth(texture));
		}
		// In manual mode the focus depth replaces Iris's own center-depth sampling
		FocusInjector.uploadDepth(texture, FocusController.currentDepthValue());
		ci.cancel();
	}
}
