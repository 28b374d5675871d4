/*
 * Base for the Robolectric tests. Before each test it starts a fresh server, points the SDK's
 * meta-data at it and binds a live location service; after each test it shuts everything down and
 * clears the SDK singletons. runHost plays Android's part by idling the main looper and running
 * every queued service start, reusing one controller per plain service. await repeats runHost
 * until a condition holds, and tests that need a registered device call register first.
 */
package com.pelvavia.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.pelvavia.android.location.PushLocationManager;
import com.pelvavia.android.location.service.PushLocationService;
import com.pelvavia.android.xgcm.NetPollingManager;
import com.pelvavia.android.xgcm.XgcmManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import pushserver.PushServer;

/**
 * An app embedding the SDK, against the stand-in server, with the host's part that Robolectric
 * leaves out: running the services that were started.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PushTestBase {
	protected static final String APP_ID = "demo-app";
	protected static final String APP_KEY = "demo-app-key";

	protected Application app;
	protected PushServer server;
	/** Every service intent that was started and run, in order. */
	protected final List<Intent> started = new ArrayList<Intent>();
	/**
	 * One controller per service class name, so a plain service is created once and later starts
	 * reach the same instance; stopAll destroys them all.
	 */
	protected final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

	@Before
	public void startServer() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Port 0 lets the system pick a free port.
		server = new PushServer().start(0);
		server.addApp(APP_ID, "demo-secret");
		// Both URLs go into the app's meta-data before the SDK is initialised below.
		meta().putString(PushConfig.META_SERVER_URL, server.url());
		meta().putString(PushConfig.META_REGEOCODING_URL, server.url() + "/regeocoding");
		PushManager.setApplicationContext(app);
		PushPreference.instance().init(app);
		PushConfig.instance().init(app);
		ServiceController<PushLocationService> location = Robolectric.buildService(PushLocationService.class).create();
		services.put(PushLocationService.class.getName(), location);
		// Any bind to PushLocationService gets the binder of the instance created just above.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PushLocationService.class),
				location.get().onBind(new Intent()));
	}

	@After
	public void stopAll() throws Exception {
		XgcmManager.instance().networkOff();
		server.stop();
		for (ServiceController<? extends Service> controller : services.values()) {
			controller.destroy();
		}
		// Each thread named Polling Thread is interrupted and given up to 5 s to end, so it cannot
		// run on into the next test.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().equals("Polling Thread")) {
				thread.interrupt();
				thread.join(5000);
			}
		}
		// Nulling each mInstance makes the next test build these singletons afresh.
		for (Class<?> singleton : new Class<?>[] { XgcmManager.class, NetPollingManager.class, PushLocationManager.class }) {
			Field field = singleton.getDeclaredField("mInstance");
			field.setAccessible(true);
			field.set(null, null);
		}
	}

	protected Bundle meta() throws Exception {
		// The live meta-data bundle: whatever a test puts here is what the SDK sees in its
		// application info.
		return shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
	}

	/** Runs the main looper and every service started so far, as Android would. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected void runHost() throws Exception {
		// Runs posted work and pending broadcasts first, since they may start services.
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			started.add(intent);
			// An intent without a component must carry a class name as its action.
			String name = intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction();
			Class cls = Class.forName(name);
			if (IntentService.class.isAssignableFrom(cls)) {
				// IntentServices get a fresh instance and handle the intent synchronously.
				Robolectric.buildIntentService(cls, intent).create().handleIntent();
			} else {
				ServiceController<? extends Service> controller = services.get(name);
				if (controller == null) {
					controller = Robolectric.buildService(cls, intent).create();
					services.put(name, controller);
				}
				// The startId grows with started.size(), so each start gets a new id.
				controller.withIntent(intent).startCommand(0, started.size());
			}
			// Handling may post work or start more services, which the loop then picks up.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Runs the host until the condition holds, or fails after ten seconds. */
	protected void await(String what, BooleanSupplier condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Runs the host before every check, so the condition sees the work done since the last
			// pass.
			runHost();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			// The pause lets background threads, such as polling, make progress.
			Thread.sleep(20);
		}
	}

	protected boolean ran(Class<?> service) {
		for (Intent intent : started) {
			// Only intents naming a component count; starts by action alone are never matched.
			if (intent.getComponent() != null && intent.getComponent().getClassName().equals(service.getName())) {
				return true;
			}
		}
		return false;
	}

	/** PushManager.init, as the app's Application.onCreate calls it, run until registered. */
	protected String register() throws Exception {
		PushManager.init(app);
		await("registration", () -> server.device(APP_ID) != null && !PushPreference.instance().getAppToken().isEmpty());
		return PushPreference.instance().getAppToken();
	}
}
