package com.selnoren.app97;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Android's part for a screen under Robolectric: the services a screen binds or starts run as
 * real instances, one per class, as the system runs them; every media source plays for a minute.
 */
final class ScreenHost {
	private final Application app = RuntimeEnvironment.getApplication();
	private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
	private final List<Intent> bindIntents = new ArrayList<>();
	private int startId;

	ScreenHost() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		bindable(AudioService.class, new Intent("com.selnoren.app97.audio.action.START", null, app, AudioService.class));
		bindable(AudioCacheService.class, new Intent(app, AudioCacheService.class));
	}

	/** Launches the screen as the launcher would and lets everything it started settle. */
	<T extends Activity> ActivityController<T> launch(Class<T> screen) {
		ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
		settle();
		return controller;
	}

	private void bindable(Class<? extends Service> type, Intent intent) {
		bindIntents.add(intent);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type),
				service(type).onBind(intent));
	}

	/** The one running instance of a service class, created on first use. */
	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> type) {
		ServiceController<? extends Service> controller = services.get(type);
		if (controller == null) {
			controller = Robolectric.buildService(type).create();
			services.put(type, controller);
		}
		return (T) controller.get();
	}

	private boolean isBind(Intent intent) {
		for (Intent bind : bindIntents) {
			if (bind.filterEquals(intent)) {
				return true;
			}
		}
		return false;
	}

	/** Delivers each start intent to its service and runs every looper until nothing is left to do. */
	void settle() {
		for (int round = 0; round < 20; round++) {
			Intent intent;
			while ((intent = shadowOf(app).getNextStartedService()) != null) {
				if (isBind(intent)) {
					continue; // Robolectric lists a bind among the starts; Android does not start a service it binds
				}
				try {
					Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
					service(type);
					services.get(type).withIntent(intent).startCommand(0, ++startId);
				} catch (ClassNotFoundException e) {
					throw new AssertionError(e);
				}
			}
			for (Looper looper : ShadowLooper.getAllLoopers()) {
				shadowOf(looper).idle();
			}
			if (shadowOf(app).peekNextStartedService() == null && shadowOf(Looper.getMainLooper()).isIdle()) {
				return;
			}
		}
	}
}
