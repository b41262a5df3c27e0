/*
 * Test helper that keeps one live instance of each service class, so bound connections, delivered
 * start intents and test code all reach the same object. The constructor resets the shared
 * playlist, replaces the AsyncTask executor and registers the binders. run and deliver then drain
 * the started-service queue. Tests may call service, idle and deliver directly when they need to
 * stop between steps.
 */
package com.mivorio.dev628657.app675029;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The part of Android's host that Robolectric leaves out: it builds the real services, hands their
 * binders to the screens' connections, and hands each started intent to its service. An
 * IntentService's work is waited for, and AsyncTasks run on the calling thread, so each step ends
 * with its broadcasts on the main looper.
 */
final class AppHost {
	private final Application app = RuntimeEnvironment.getApplication();
	private final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();
	private int startId;

	AppHost() {
		// Each test is a new process: no playlist handed over yet.
		Podcast26426_PlaylistManager.setCurrentPlaylist(null);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// The cache first: the audio service binds it as it is created.
		bindable(AudioCacheService.class, "com.mivorio.dev628657.app675029.AudioCache.action.START");
		bindable(AudioService.class, "com.mivorio.dev628657.app675029.audio.action.START",
				"com.mivorio.dev628657.app675029.audio.action.PLAY");
	}

	private void bindable(Class<? extends Service> cls, String... actions) {
		Service service = service(cls);
		// onBind runs once, with the first action, and that one binder is registered for every
		// action, so binding with any of them reaches the same service.
		IBinder binder = service.onBind(new Intent(actions[0], null, app, cls));
		for (String action : actions) {
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, cls),
					new ComponentName(app, cls), binder);
		}
	}

	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> cls) {
		// Built lazily through Robolectric's service controller and then cached; the unchecked
		// cast holds because each key maps to an instance of its own class.
		Service service = services.get(cls);
		if (service == null) {
			service = Robolectric.buildService(cls).create().get();
			services.put(cls, service);
		}
		return (T) service;
	}

	/**
	 * Runs the main looper and every started service until nothing is left to do.
	 */
	void run() {
		idle();
		Intent intent;
		// A delivered intent may start further services, so the queue is read again after each
		// delivery.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			deliver(intent);
			idle();
		}
	}

	void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Hands one intent to its service, and waits for an IntentService's worker.
	 */
	void deliver(Intent intent) {
		try {
			Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
			// startId counts up from 1 across all deliveries made through this host.
			service.onStartCommand(intent, 0, ++startId);
			if (service instanceof IntentService) {
				Field field = IntentService.class.getDeclaredField("mServiceLooper");
				field.setAccessible(true);
				shadowOf((Looper) field.get(service)).idle();
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
