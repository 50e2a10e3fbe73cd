/*
 * Gives tests synchronous control over the app. reset clears static state, bindCacheService
 * answers binds with a real service, run drains the main looper and each started service, listen
 * and last collect local broadcasts, and serve and url provide a loopback HTTP server. Tests call
 * reset first, then bind or serve, then drive the app and call run or idle after each step. handle
 * invokes onHandleIntent by reflection between create and destroy, so worker code runs on the test
 * thread.
 */
package com.music.BPraakSongs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Plays Android's part for the tests and the start: serves the bind of AudioCacheService, runs
 * each service that the app starts with the intent it gave, and delivers the main thread's work.
 */
final class Host
{
	static Application app() {
		return RuntimeEnvironment.getApplication();
	}
	
	/**
	 * Forgets what an earlier test left in static fields, and runs AsyncTasks' background work at
	 * once.
	 */
	static void reset() throws Exception {
		// LocalBroadcastManager keeps a static singleton; clearing it drops receivers that earlier
		// tests registered.
		Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
		// Nulling cacheRegistry drops the caches that an earlier test registered.
		Field registry = AudioCacheService.class.getDeclaredField("cacheRegistry");
		registry.setAccessible(true);
		registry.set(null, null);
		Audio552511_PlaylistManager.setCurrentPlaylist(null);
		// A direct executor runs AsyncTask background work inline on the calling thread, so its
		// results are posted by the time the looper is idled.
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			
			@Override
			public void execute(Runnable command) {
				command.run();
			}
		});
	}
	
	static AudioCacheService bindCacheService() {
		AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
		// Robolectric answers a bind to this component with this service's binder, so the app
		// binds to the same instance the test holds.
		shadowOf(app()).setComponentNameAndServiceForBindService(
				new ComponentName(app(), AudioCacheService.class), service.onBind(null));
		return service;
	}
	
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
	
	/**
	 * Runs every service started until none is left.
	 */
	static void run() throws Exception {
		// Idles first so that main-thread work which starts services has run before the queue is
		// read. Each handled intent idles again and may start more, which the loop then picks up.
		idle();
		for (Intent intent = shadowOf(app()).getNextStartedService(); intent != null;
				intent = shadowOf(app()).getNextStartedService()) {
			// Robolectric lists the bind of AudioCacheService too: bindCacheService serves it.
			if (!AudioCacheService.class.getName().equals(intent.getComponent().getClassName())) {
				handle(intent);
			}
		}
	}
	
	/**
	 * Runs one IntentService on one intent, from onCreate to onDestroy.
	 */
	static void handle(Intent intent) throws Exception {
		@SuppressWarnings("unchecked")
		Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
		ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create();
		Method onHandleIntent = type.getDeclaredMethod("onHandleIntent", Intent.class);
		onHandleIntent.setAccessible(true);
		onHandleIntent.invoke(controller.get(), intent);
		// Destroying after the call lets onDestroy run as it would once the queue is empty, and
		// idle then delivers what the service posted.
		controller.destroy();
		idle();
	}
	
	/**
	 * The local broadcasts of these actions, as they arrive.
	 */
	static List<Intent> listen(String... actions) {
		final List<Intent> received = new ArrayList<Intent>();
		IntentFilter filter = new IntentFilter();
		for (String action : actions) {
			filter.addAction(action);
		}
		// An intent's categories must all appear in the filter, so adding DEFAULT lets broadcasts
		// that carry that category match too.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
		return received;
	}
	
	/**
	 * The last broadcast of that action.
	 */
	static Intent last(List<Intent> broadcasts, String action) {
		// Searches from the end so the latest of repeated broadcasts is returned. Finding none
		// fails the test and lists what did arrive.
		for (int i = broadcasts.size() - 1; i >= 0; i--) {
			if (action.equals(broadcasts.get(i).getAction())) {
				return broadcasts.get(i);
			}
		}
		throw new AssertionError("no broadcast " + action + " in " + broadcasts);
	}
	
	/**
	 * A server on the loopback address: the paths ending .wav answer audio, .html a page, all
	 * others 404.
	 */
	static HttpServer serve(final byte[] song) throws IOException {
		// Port 0 lets the system choose a free port, which url reads back.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String path = exchange.getRequestURI().getPath();
				boolean page = path.endsWith(".html");
				if (path.endsWith(".wav") || page) {
					exchange.getResponseHeaders().set("Content-Type", page ? "text/html" : "audio/wav");
					// The content length is the byte count, so the client reads exactly the song.
					exchange.sendResponseHeaders(200, song.length);
					OutputStream body = exchange.getResponseBody();
					body.write(song);
					body.close();
				} else {
					// A length of -1 sends no body.
					exchange.sendResponseHeaders(404, -1);
				}
				exchange.close();
			}
		});
		server.start();
		return server;
	}
	
	static String url(HttpServer server, String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}
}
