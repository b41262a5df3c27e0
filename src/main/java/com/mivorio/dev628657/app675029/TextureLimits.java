/*
 * Holds the limits in two static fields with no locking around them.
 */
package com.mivorio.dev628657.app675029;

/**
 * The largest bitmap a hardware-accelerated canvas can draw, as MaxTextureSizeLinearLayout last
 * read it; 0 until then.
 */
final class TextureLimits {
	static int maxWidth;
	static int maxHeight;
}
