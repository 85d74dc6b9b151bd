/*
 * End-to-end check of the launch. With a server reporting 2.0 and serving target/app.apk,
 * AppHost.launch must end with the installer opened on the package-archive type. The file it opens
 * must hold exactly the served bytes.
 */
package com.pelveno.rp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import versionserver.VersionServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Test
	public void launchDownloadsTheNewerBuildAndHandsItToTheInstaller() throws Exception {
		File served = new File("target/app.apk");
		VersionServer server = new VersionServer("2.0", served);
		try {
			Intent installer = AppHost.launch();
			assertEquals("application/vnd.android.package-archive", installer.getType());
			assertArrayEquals(Files.readAllBytes(served.toPath()),
					Files.readAllBytes(new File(installer.getData().getPath()).toPath()));
		} finally {
			server.stop();
		}
	}
}
