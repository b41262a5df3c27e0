package com.mivorio.dev628657.app675029;

/**
 * What a PlaylistParser reads about a playlist besides its items.
 */
public final class PlaylistInfo {
}
