package com.mivorio.dev628657.app675029;

import android.support.v7.graphics.Target;

// SKELETON: filled by the palette work (issue 8).
final class CustomTargets {
	static final Target FIRST = new Target.Builder().build();
	static final Target SECOND = new Target.Builder().build();
	static final Target THIRD = new Target.Builder().build();
	static final Target FOURTH = new Target.Builder().build();
	static final Target FIFTH = new Target.Builder().build();
	static final Target SIXTH = new Target.Builder().build();
	static final Target SEVENTH = new Target.Builder().build();
	static final Target EIGHTH = new Target.Builder().build();
}
