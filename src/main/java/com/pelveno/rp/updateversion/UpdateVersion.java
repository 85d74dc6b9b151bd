/*
 * Checks a version server for an update and launches the package installer for a downloaded file.
 * startUpdate posts the current version name, fixed type and action values and a channel id read
 * from an asset file to the server on a new thread. If the JSON reply holds a "data" object with
 * "name" and "version", the name is stored in path and a FINISH message carrying it is sent to the
 * handler. setHandler must therefore be called before startUpdate.
 */
package com.pelveno.rp.updateversion;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.pelveno.rp.Debug;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateVersion {
	private Context context;
	/**
	 * The endpoint that getServer posts the version query to.
	 */
	private String getversion = "http://version-server.example";
	private static UpdateVersion updateVersion = null;
	public  Handler mHandler=null;
	public  String  path="";
	public final static  int FINISH =1;
	private UpdateVersion(Context c)
	{
		context = c;
	}
	/**
	 * 安装指定路径的apk并退出程序
	 */
	public void installApk(String mApkPath) {
		if (mApkPath == null) {
			Debug.d("TAGGG", "安装APK路径为空！");
		} else {
			// 通过Intent安装APK文件
			Uri uri = Uri.fromFile(new File(mApkPath));
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setDataAndType(uri,
					"application/vnd.android.package-archive");
			context.startActivity(intent);
			// The process ends right after the installer activity is started, so nothing after
			// installApk runs.
			System.exit(0);
		}
	}
	
	/**
	 * Created lazily and without locking; the first Context passed is kept and later ones are
	 * ignored.
	 */
	public static UpdateVersion getInstance(Context c)
	{
		if(updateVersion==null)
		{
			updateVersion= new UpdateVersion(c);
		}
		return updateVersion;
	}

	public void startUpdate()
	{
		Debug.d("TAGGG", "启动版本跟新");
		getServer();
	}
	
	public void setHandler(Handler h) {
		mHandler=h;
	}
	private String getVersionName() {
		// Stays "0" when the package info cannot be found.
		String code = "0";
		PackageManager mgr = context.getPackageManager();
		PackageInfo info = null;
		try {
			info = mgr.getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
		}
		if (info != null)
			code = info.versionName;
		return code;
	}

	private void getServer() {
		new Thread() {
			public void run() {
				Debug.d("TAGGG","开始下");
				HttpPost httpPost = new HttpPost(getversion);
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				String versionName = getVersionName();// 获得当前版本号
				params.add(new BasicNameValuePair("version", versionName));
				params.add(new BasicNameValuePair("type", "2"));
				params.add(new BasicNameValuePair("a", "getversion"));
				// Read from the assets for every request; see readChannelIdFromFile for the
				// fallback values.
				String channelId=readChannelIdFromFile("string.json");
				Debug.d("Debug.d","channelId="+channelId);
				params.add(new BasicNameValuePair("qid", channelId));
				try {
					httpPost.setEntity(new UrlEncodedFormEntity(params,
							"UTF-8"));
					HttpClient httpClient = new DefaultHttpClient();
					HttpResponse httpResponse = httpClient.execute(httpPost);
					// 判断是否请求成功
					Debug.d("Debug.d","getStatusCode=="+httpResponse.getStatusLine().getStatusCode());
					// Replies with any status other than 200 are dropped without notifying the
					// handler.
					if (httpResponse.getStatusLine().getStatusCode() == 200) {
						// 获得返回的结果
						String result = EntityUtils.toString(httpResponse
								.getEntity());
						Debug.d("TAGGG","result=="+result);
						System.out.println("result:" + result);
						json(result);
					}
					httpClient.getConnectionManager().shutdown();
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				System.out.println("end url...");
			}
		}.start();
	}
	
	public void json(String strJson) {
		JSONObject jsonob;
		try {
			jsonob = new JSONObject(strJson);
			// Without a "data" object the reply is only logged and no message is sent.
			if(jsonob.optJSONObject("data")!=null)
			{
				Debug.d("TAGGG","斯蒂芬森达啊啊啊啊");
				jsonob=jsonob.getJSONObject("data");
				String name=jsonob.getString("name");
				// The value is discarded, but getString throws when "version" is missing, so no
				// message is sent in that case.
				jsonob.getString("version");
				path=name;
				Message mess = new Message();
				mess.what =FINISH;
				Bundle data=new Bundle();
				data.putString("name",name);
				mess.setData(data);
				// The Handler delivers this message on its own looper thread, not on the worker
				// thread that sends it.
				mHandler.sendMessage(mess);
			}else {
				Debug.d("TAGGG","   啊舒服撒");
			}			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 从本地文件读取渠道号
	 */
	public String readChannelIdFromFile(String fileName) {
		InputStream in = null;
		String content = "";
		try {
			in = context.getResources().getAssets().open(fileName);
			// available sizes the buffer, so the whole asset is expected to be read in one call.
			int length = in.available();
			byte[] buffer = new byte[length];
			in.read(buffer);
			content = new String(buffer, "UTF-8");
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// An unreadable or empty asset yields the default channel "013".
		if (TextUtils.isEmpty(content)){
			// 如果读取游戏渠道号文件失败,返回默认渠道号
			return "013";
		} else {
			try {
				JSONObject obj = new JSONObject(content);
				// Valid JSON without "channel_id" yields an empty string, not the default.
				return obj.optString("channel_id");
			} catch (JSONException e) {
				// 如果读取游戏渠道号文件失败,返回默认渠道号
				e.printStackTrace();
				return "013";
			}
		}
	}
}
