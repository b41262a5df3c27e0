/*
 * Two-value enum, STREAM and DOWNLOAD_AND_PLAY, with no fields or methods.
 */
package com.mivorio.dev628657.app675029;

enum PlaySource {
  STREAM,
  DOWNLOAD_AND_PLAY
}
