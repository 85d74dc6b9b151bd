package com.pelveno.rp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.pelveno.rp.updateversion.UpdateVersion;

import java.io.File;
import java.lang.reflect.Field;
import java.security.Permission;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

import versionserver.VersionServer;

/**
 * The host's part of the README's start command: the device (storage mounted, with free space) and
 * the launcher, under Robolectric. Its name keeps it out of the plain test run:
 * mvn -q test -Dtest=AppHost [-Dnewer=2.0] [-Dapk=target/app.apk]
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
	/** Mounts the device's external storage with freeMB free. */
	public static void mountStorage(long freeMB) {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File storage = Environment.getExternalStorageDirectory();
		// ShadowStatFs counts 4096-byte blocks, so freeMB * 256 blocks is freeMB MB: 1024 gives
		// 262144 free of 1048576.
		ShadowStatFs.registerStats(storage, 1 << 20, (int) freeMB * 256, (int) freeMB * 256);
	}

	private static volatile boolean exitCaught;

	/** While on, System.exit throws a SecurityException instead of ending the JVM. */
	public static void catchExit(boolean on) {
		// Cleared on every switch, so an exit caught in an earlier run can't end the next launch's
		// wait.
		exitCaught = false;
		System.setSecurityManager(on ? new SecurityManager() {
			// Every other permission is granted, so only System.exit is stopped.
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				exitCaught = true;
				throw new SecurityException("System.exit(" + status + ")");
			}
		} : null);
	}

	/** Forgets UpdateVersion's singleton, as a new process would: it keeps its first Context across tests. */
	public static void newProcess() {
		try {
			// The field is looked up by name, so renaming UpdateVersion's static field makes this
			// throw AssertionError.
			Field singleton = UpdateVersion.class.getDeclaredField("updateVersion");
			singleton.setAccessible(true);
			singleton.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Launches MainActivity and idles the main looper until the app exits: the Activity it started last. */
	public static Intent launch() throws InterruptedException {
		// Reset before the Activity is built, so getInstance in onCreate binds this run's Context.
		newProcess();
		mountStorage(1024);
		catchExit(true);
		try {
			Robolectric.buildActivity(MainActivity.class).setup();
			// Up to 200 rounds of 50 ms, about 10 s, ending early once System.exit was caught.
			for (int i = 0; i < 200 && !exitCaught; i++) {
				// Runs what other threads posted to the main looper, such as the FINISH message;
				// the sleep gives them time to post.
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(50);
			}
			// Null when the app started no Activity within the wait.
			return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		} finally {
			catchExit(false);
		}
	}

	@Test
	public void start() throws Exception {
		ShadowLog.stream = System.out;
		VersionServer server = new VersionServer(System.getProperty("newer", "2.0"),
				new File(System.getProperty("apk", "target/app.apk")));
		try {
			Intent installer = launch();
			System.out.println("installer: " + installer + (installer == null ? "" : " " + installer.getData()));
		} finally {
			server.stop();
		}
	}
}
