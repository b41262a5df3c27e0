/*
 * RemoteInfoTask meets this through AsyncTask's own cancel, which has the same signature.
 */
package com.mivorio.dev628657.app675029;

/**
 * A running track-info lookup that the screen can cancel.
 */
interface TrackInfoTask {
	boolean cancel(boolean mayInterruptIfRunning);
}
