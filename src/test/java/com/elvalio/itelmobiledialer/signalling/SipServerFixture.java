/*
 * Gives each test a fresh SIP server process on a free local port, resets the signalling core's
 * static state, and points the app's saved settings at that server as alice. A reader thread
 * copies every line the server prints into serverSays, which waitUntil polls, and command writes
 * lines to the server's standard input. startServer must run before startApp, because startApp
 * reads the settings written here. stopServer waits for the core's sender executor and for every
 * thread named "SIP", so that no event from one test reaches the next.
 */
package com.elvalio.itelmobiledialer.signalling;

import static com.elvalio.itelmobiledialer.ims.ChatFixture.idle;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.ims.ChatFixture;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.CallState;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Runs the stand-in server (stubs/sip-server) as README says, with the accounts alice (the app's)
 * and carol (never registered), and starts the app as alice.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SipServerFixture {
	protected final Application application = RuntimeEnvironment.getApplication();
	/**
	 * The reader thread appends to this list while the test thread searches it, so it must be a
	 * list that is safe for concurrent access.
	 */
	protected final List<String> serverSays = new CopyOnWriteArrayList<>();
	/**
	 * This is a new process for each test, and stopServer destroys it.
	 */
	protected Process server;
	/**
	 * startApp sets this field, and it stays null in tests that never start the app.
	 */
	protected ServiceController<DialerService> service;

	@Before
	public void startServer() throws Exception {
		// SIPProvider's statics outlive each test, so registration, status, call state and video
		// socket go back to their starting values before anything can connect.
		ChatFixture.reset();
		ChatFixture.clear(SIPProvider.class, "instance");
		SIPProvider.registered = false;
		SIPProvider.statusMessage = null;
		SIPProvider.callState = CallState.READY;
		SIPProvider.videoSocket = null;
		// The server reads its accounts from this file, one name=password pair per line, and
		// alice's pair matches the settings saved below.
		File accounts = File.createTempFile("accounts", ".txt");
		Files.write(accounts.toPath(), "alice=secret\ncarol=pw\n".getBytes());
		// Binding port 0 makes the OS pick a free port, and the socket is closed so the server can
		// bind that same number.
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		// The current JVM's java launcher runs the server straight from its source file. Stderr is
		// merged into stdout, so the reader thread also sees error lines.
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/sip-server/SipServer.java",
				String.valueOf(port), accounts.getPath()).redirectErrorStream(true).start();
		// The loop ends when readLine returns null, and an exception ends it once stopServer
		// destroys the process.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
					for (String line; (line = out.readLine()) != null;) {
						serverSays.add(line);
					}
				} catch (Exception e) {
					// the server stopped
				}
			}
		}).start();
		// This blocks until the server prints its ready line with this port. If the line never
		// comes, waitFor's assertion fails the test.
		waitUntil("SIP server on 127.0.0.1:" + port);
		// commit writes synchronously, so the settings are in place before startApp launches the
		// app.
		application.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit().putString("username", "alice")
				.putString("password", "secret").putString("sip_server", "127.0.0.1:" + port).commit();
	}

	@After
	public void stopServer() throws Exception {
		if (service != null) {
			service.destroy();
		}
		// The core's threads end before the next test starts, so none of their late events reach it.
		Field sender = SIPProvider.class.getDeclaredField("sender");
		sender.setAccessible(true);
		ExecutorService core = (ExecutorService) sender.get(SIPProvider.getInstance());
		// shutdown lets already queued tasks finish. The result of awaitTermination is ignored, so
		// a core still busy after ten seconds does not fail the test.
		core.shutdown();
		core.awaitTermination(10, TimeUnit.SECONDS);
		// Destroying the process closes its output, which ends the reader thread.
		server.destroy();
		// Each thread named "SIP" gets up to ten seconds to end after the server goes away.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().equals("SIP")) {
				thread.join(10000);
			}
		}
	}

	/** Starts the app from its launcher, which starts the service, and waits for the registration. */
	protected RootActivity startApp() throws Exception {
		RootActivity root = Robolectric.setupActivity(RootActivity.class);
		// Robolectric only records a requested service start, so the service the launcher asked
		// for is built from that intent and created here.
		service = Robolectric.buildService(DialerService.class, shadowOf(root).getNextStartedService()).create();
		// Any non-null status message ends the wait, whether the registration succeeded or failed.
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return SIPProvider.statusMessage != null;
			}
		});
		return root;
	}

	/**
	 * The line goes to the server's standard input. Flushing sends it at once instead of leaving
	 * it in the stream's buffer.
	 */
	protected void command(String line) throws Exception {
		OutputStream in = server.getOutputStream();
		in.write((line + "\n").getBytes("UTF-8"));
		in.flush();
	}

	/**
	 * The condition matches a whole printed line exactly, not a part of one.
	 */
	protected void waitUntil(final String serverLine) throws Exception {
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return serverSays.contains(serverLine);
			}
		});
	}

	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		// The loop makes up to 1000 tries 10 ms apart, about ten seconds plus idling. It checks
		// once more afterwards, so a timeout fails through assertTrue rather than returning
		// quietly.
		for (int i = 0; i < 1000 && !condition.call(); i++) {
			Thread.sleep(10);
			idle();
		}
		assertTrue(condition.call());
	}

	/**
	 * value must be a String or a String[]. A null takes the String branch and is stored as a null
	 * extra.
	 */
	protected static void send(String key, Object value) {
		Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
		if (value instanceof String[]) {
			intent.putExtra(key, (String[]) value);
		} else {
			intent.putExtra(key, (String) value);
		}
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(intent);
		idle();
	}

	/** Waits for the next screen the app starts. */
	protected Intent nextScreen() throws Exception {
		// The one-slot array lets the anonymous condition keep the intent. getNextStartedActivity
		// removes it from the queue, so it has to be held once found.
		final Intent[] next = new Intent[1];
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				if (next[0] == null) {
					next[0] = shadowOf(application).getNextStartedActivity();
				}
				return next[0] != null;
			}
		});
		return next[0];
	}

	/**
	 * This builds a waitFor condition that compares the static call state by identity on every
	 * poll.
	 */
	protected static Callable<Boolean> inState(final CallState state) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return SIPProvider.callState == state;
			}
		};
	}
}
