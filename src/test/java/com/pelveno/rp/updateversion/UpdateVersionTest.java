package com.pelveno.rp.updateversion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.pelveno.rp.AppHost;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
		assertEquals("013", updateVersion.readChannelIdFromFile("missing.json"));
	}

	@Test
	public void installApkHandsTheFileToTheInstallerThenExits() {
		File apk = new File(app.getFilesDir(), "new.apk");
		AppHost.catchExit(true);
		try {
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
}
