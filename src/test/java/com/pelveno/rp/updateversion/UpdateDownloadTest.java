/*
 * Drives UpdateDownload directly against a local VersionServer that serves pom.xml, with external
 * storage mounted at a chosen free size. The test object is itself the listener: the finish and
 * fail callbacks record their arguments and release a one-count latch. This lets download() wait
 * up to ten seconds for whichever callback comes first. Cases cover a good download, a 404, a
 * refused connection and too little free space.
 */
package com.pelveno.rp.updateversion;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.Environment;

import com.pelveno.rp.AppHost;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import versionserver.VersionServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateDownloadTest implements UpdateDownload.UpdateDownloadListener {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Count of one, so either the first finish or the first fail callback ends the wait.
	 */
	private final CountDownLatch done = new CountDownLatch(1);
	private final File served = new File("pom.xml");
	private String finished, failed;
	private long length;

	@Override
	public void downloadFinish(String filepath, String url, long length) {
		finished = filepath;
		this.length = length;
		done.countDown();
	}

	@Override
	public void downloading(int currentLength) {
	}

	@Override
	public void downloadFail(String err) {
		failed = err;
		done.countDown();
	}

	private void download(long freeMB, String url) throws Exception {
		VersionServer server = new VersionServer("2.0", served);
		try {
			// The free size is set in MB before the download starts, so each case sees its own
			// storage state.
			AppHost.mountStorage(freeMB);
			UpdateDownload download = new UpdateDownload(app);
			download.setUpdateDownloadListener(this);
			download.download(url);
			// The await result is ignored; on a timeout the recorded fields stay null and the
			// assertions fail instead.
			done.await(10, TimeUnit.SECONDS);
		} finally {
			server.stop();
		}
	}

	@Test
	public void servedFileLandsUnderUpdaterWithItsLength() throws Exception {
		download(100, "http://version-server.example/pom.xml");
		File saved = new File(Environment.getExternalStorageDirectory(), "updater/pom.xml");
		assertEquals(saved.getAbsolutePath(), finished);
		byte[] bytes = Files.readAllBytes(served.toPath());
		assertArrayEquals(bytes, Files.readAllBytes(saved.toPath()));
		assertEquals(bytes.length, length);
		// The downloaded length is also expected in shared preferences, whose file name and key
		// are both PATHS.
		assertEquals(bytes.length, app.getSharedPreferences(UpdateDownload.PATHS, 0).getLong(UpdateDownload.PATHS, 0));
	}

	@Test
	public void missingFileFailsWithTheStatus() throws Exception {
		download(100, "http://version-server.example/gone.xml");
		assertEquals("下载时404", failed);
	}

	@Test
	public void refusedConnectionFails() throws Exception {
		// Nothing listens on port 1 of localhost, so the connection itself fails before any HTTP
		// status.
		download(100, "http://localhost:1/pom.xml");
		assertEquals("1", failed);
	}

	@Test
	public void under50MBFreeFails() throws Exception {
		download(49, "http://version-server.example/pom.xml");
		assertEquals("11111", failed);
	}
}
