package com.pelveno.rp;

import android.os.Environment;

import com.pelveno.rp.updateversion.UpdateVersion;

import java.io.File;
import java.lang.reflect.Field;
import java.security.Permission;

import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The host's part, for the tests.
 */
public class AppHost {
	/** Mounts the device's external storage with freeMB free. */
	public static void mountStorage(long freeMB) {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File storage = Environment.getExternalStorageDirectory();
		ShadowStatFs.registerStats(storage, 1 << 20, (int) freeMB * 256, (int) freeMB * 256);
	}

	/** While on, System.exit throws a SecurityException instead of ending the JVM. */
	public static void catchExit(boolean on) {
		System.setSecurityManager(on ? new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("System.exit(" + status + ")");
			}
		} : null);
	}

	/** Forgets UpdateVersion's singleton, as a new process would: it keeps its first Context across tests. */
	public static void newProcess() {
		try {
			Field singleton = UpdateVersion.class.getDeclaredField("updateVersion");
			singleton.setAccessible(true);
			singleton.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
