/*
 * Tests UpdateVersion's channel lookup, installer launch and version check. Before each test,
 * AppHost.newProcess drops the cached singleton so getInstance binds to this test's Application.
 * check() installs a main-looper Handler that copies each message and calls startUpdate. It then
 * sleeps and idles the main looper for up to 100 rounds of 50 ms, about five seconds, stopping at
 * the first message. The version tests read both the delivered messages and the form the server
 * recorded.
 */
package com.pelveno.rp.updateversion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.pelveno.rp.AppHost;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import versionserver.VersionServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateVersionTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private UpdateVersion updateVersion;

	@Before
	public void newProcess() {
		AppHost.newProcess();
		updateVersion = UpdateVersion.getInstance(app);
	}

	@Test
	public void channelIdComesFromStringJsonElse013() {
		assertEquals("101", updateVersion.readChannelIdFromFile("string.json"));
		// A file that cannot be read falls back to 013.
		assertEquals("013", updateVersion.readChannelIdFromFile("missing.json"));
	}

	@Test
	public void installApkHandsTheFileToTheInstallerThenExits() {
		File apk = new File(app.getFilesDir(), "new.apk");
		AppHost.catchExit(true);
		try {
			// With exits caught, the first call must start the installer and then reach
			// System.exit. The null call must return without exiting, and the last assertion shows
			// it started nothing either.
			assertThrows(SecurityException.class, () -> updateVersion.installApk(apk.getPath()));
			updateVersion.installApk(null);
		} finally {
			AppHost.catchExit(false);
		}
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.fromFile(apk), intent.getData());
		assertEquals("application/vnd.android.package-archive", intent.getType());
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	private List<Message> check() throws InterruptedException {
		List<Message> got = new ArrayList<>();
		updateVersion.setHandler(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Message.obtain takes a copy, because the looper recycles the original once
				// handleMessage returns.
				got.add(Message.obtain(msg));
			}
		});
		updateVersion.startUpdate();
		for (int i = 0; i < 100 && got.isEmpty(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return got;
	}

	@Test
	public void newerVersionOnTheServerSendsFinishWithItsUrl() throws Exception {
		VersionServer server = new VersionServer("2.0", new File("pom.xml"));
		try {
			List<Message> got = check();
			assertEquals(1, got.size());
			assertEquals(UpdateVersion.FINISH, got.get(0).what);
			assertEquals("http://version-server.example/pom.xml", got.get(0).getData().getString("name"));
			// The app posts its version 1.0 and channel 101. The server's 2.0 differs, so it
			// answers with the file's URL.
			assertEquals("1.0", server.posted.get("version"));
			assertEquals("101", server.posted.get("qid"));
		} finally {
			server.stop();
		}
	}

	@Test
	public void sameVersionSendsNothing() throws Exception {
		VersionServer server = new VersionServer("1.0", new File("pom.xml"));
		try {
			// When the server's version equals the posted 1.0 it answers {}, and no message
			// arrives within the wait.
			assertTrue(check().isEmpty());
			assertEquals("1.0", server.posted.get("version"));
		} finally {
			server.stop();
		}
	}
}
