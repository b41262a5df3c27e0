/*
 * Defines eight palette targets: six copies of the standard palette targets with fixed weights,
 * and two that accept any colour and choose by lightness, so palettes built with them can be
 * matched target by target.
 */
package com.mivorio.dev628657.app675029;

import android.support.v7.graphics.Target;

/**
 * The eight targets of the palettes that PaletteStreamDecoder generates. SerializablePalette finds
 * them again by their values, so each one differs from the others and from Palette's own six, and
 * the weights of each add up to exactly 1 in float: Palette's normalizing then leaves them as built.
 */
final class CustomTargets {
	// The six kinds of Palette's own targets, weighted by exact binary fractions.
	static final Target FIRST = weighted(Target.LIGHT_VIBRANT, 0.25f, 0.5f, 0.25f).build();
	static final Target SECOND = weighted(Target.VIBRANT, 0.25f, 0.5f, 0.25f).build();
	static final Target THIRD = weighted(Target.DARK_VIBRANT, 0.25f, 0.5f, 0.25f).build();
	static final Target FOURTH = weighted(Target.LIGHT_MUTED, 0.25f, 0.5f, 0.25f).build();
	static final Target FIFTH = weighted(Target.MUTED, 0.25f, 0.5f, 0.25f).build();
	static final Target SIXTH = weighted(Target.DARK_MUTED, 0.25f, 0.5f, 0.25f).build();
	// Of the colours the six leave, the lightest and then the darkest, weighted by lightness and
	// a little by population: a background and a text colour beside the six.
	static final Target SEVENTH = anyColour(1f).build();
	static final Target EIGHTH = anyColour(0f).build();

	/**
	 * Saturation weight 0 and full ranges for lightness and saturation let any colour qualify; the
	 * target lightness, 1 or 0, decides whether the lightest or the darkest wins.
	 */
	private static Target.Builder anyColour(float lightness) {
		return weighted(Target.MUTED, 0f, 0.75f, 0.25f)
			.setMinimumLightness(0f).setTargetLightness(lightness).setMaximumLightness(1f)
			.setMinimumSaturation(0f).setMaximumSaturation(1f);
	}

	/**
	 * The builder copies the source target's ranges and replaces only its three weights.
	 */
	private static Target.Builder weighted(Target from, float saturation, float lightness, float population) {
		return new Target.Builder(from).setSaturationWeight(saturation)
			.setLightnessWeight(lightness).setPopulationWeight(population);
	}
}
