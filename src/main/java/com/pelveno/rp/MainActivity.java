/*
 * Launch screen that checks for a newer build, downloads it and hands it to the installer.
 * onCreate sets a Handler on the UpdateVersion singleton before calling startUpdate, so the FINISH
 * message has a receiver. The handler starts an UpdateDownload with the name carried in the
 * message. The download callbacks on this activity then install the saved file or log the error.
 */
package com.pelveno.rp;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.pelveno.rp.updateversion.UpdateDownload;
import com.pelveno.rp.updateversion.UpdateVersion;

/**
 * 启动页: 检查新版本, 下载后安装
 */
public class MainActivity extends Activity implements UpdateDownload.UpdateDownloadListener {
	private UpdateVersion updateVersion;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		updateVersion = UpdateVersion.getInstance(this);
		updateVersion.setHandler(new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Any message other than FINISH, or a FINISH with no SD card, is dropped without a
				// download.
				if (msg.what == UpdateVersion.FINISH && UpdateDownload.existSDCard()) {
					UpdateDownload download = new UpdateDownload(MainActivity.this);
					download.setUpdateDownloadListener(MainActivity.this);
					download.download(msg.getData().getString("name"));
				}
			}
		});
		updateVersion.startUpdate();
	}

	@Override
	public void downloadFinish(String filepath, String url, long length) {
		updateVersion.installApk(filepath);
	}

	@Override
	public void downloading(int currentLength) {
		Debug.d("TAGGG", "downloading " + currentLength);
	}

	@Override
	public void downloadFail(String err) {
		Debug.d("TAGGG", "downloadFail " + err);
	}
}
