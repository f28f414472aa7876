/*
 * Polls the mod's input at the head of each client tick, before the game's own tick logic.
 */
package dev.alronex.focusrevolution.mixin;

import dev.alronex.focusrevolution.FocusRevolutionMod;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Minecraft.class)
public class MixinMinecraftInput {

	/**
	 * With require = 0, a missing runTick match skips polling instead of failing.
	 */
	@Inject(method = "runTick", at = @At("HEAD"), require = 0)
	private void focusrev$pollInput(boolean renderLevel, CallbackInfo ci) {
		FocusRevolutionMod.pollInput();
	}
}
