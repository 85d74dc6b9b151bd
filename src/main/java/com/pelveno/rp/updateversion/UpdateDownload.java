/*
 * Downloads an update file over HTTP into an "updater" folder on external storage and reports
 * progress and outcome through an UpdateDownloadListener. download checks free space, then runs a
 * GET on a new worker thread, stores the expected length in shared preferences and hands the body
 * stream to savefile, which writes it in 1024-byte chunks and calls the listener. A listener must
 * be set with setUpdateDownloadListener before download, because the failure paths call it without
 * a null check. Every callback after the space check arrives on the worker thread.
 */
package com.pelveno.rp.updateversion;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.http.AndroidHttpClient;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.pelveno.rp.Debug;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class UpdateDownload {
	
	private String url=null;
	private Context mContext=null;
	private UpdateDownloadListener mUpdateDownloadListener=null;
	public  String filepath = "";//安装路径
	public static final String PATHS = "path";
	SharedPreferences sh = null;
	public UpdateDownload(Context con)
	{
		mContext=con;
		// Resolved once at construction; savefile creates this directory if it is absent and
		// writes the file inside it.
		filepath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/updater/";
		Debug.d("TAGGG","安装历经="+filepath);
		// The preferences file and its key are both named "path", but download stores the expected
		// content length there, not a path.
		sh  = con.getSharedPreferences(PATHS, Context.MODE_PRIVATE);
	}
	

    public  void download(String URL) {
        this.url = URL;
        long sdFreeMB=getSDFreeSize();
        // Below 50 MB free, this fails at once on the calling thread with code "11111" and starts
        // no thread.
        if(sdFreeMB<50)
        {
        	mUpdateDownloadListener.downloadFail("11111");
        	return;
        }
        	
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpClient hc = AndroidHttpClient.newInstance("Android");
                HttpParams params = hc.getParams();
                // The connection timeout is 3000 ms; the next call sets a 3000-byte socket buffer,
                // not a timeout.
                HttpConnectionParams.setConnectionTimeout(params, 3 * 1000);
                HttpConnectionParams.setSocketBufferSize(params, 3 * 1000);
                HttpGet get = null;

                try {
                    get = new HttpGet(url);
                    HttpResponse response = hc.execute(get);

                    int stateCode = response.getStatusLine().getStatusCode();
                    
                    // Any status other than 200 is reported as failure text ending in the numeric
                    // code, so a 404 gives "下载时404".
                    if (stateCode != HttpStatus.SC_OK) {
                        Log.d("coco", "func [loadImage] stateCode=" + stateCode);
                        mUpdateDownloadListener.downloadFail("下载时"+stateCode);
                        return;
                    }
                    HttpEntity entity = response.getEntity();
                    if (entity != null) {
                        InputStream is = entity.getContent();
                        Log.d("coco", "getContentLength  ==" + entity.getContentLength());
                      	// getContentLength is -1 when the server sends no length; that value is
                      	// stored and passed to savefile as-is.
                      	sh.edit().putLong(PATHS, entity.getContentLength()).commit();
                        savefile(is,entity.getContentLength());
                    }else {
                    	mUpdateDownloadListener.downloadFail("5");
                    	 return;
                    }
                   
                } catch (ClientProtocolException e) {
                    // get is assigned before execute can throw, so abort has a request to cancel;
                    // both catch blocks report code "1".
                    get.abort();
                    e.printStackTrace();
                    mUpdateDownloadListener.downloadFail("1");
                } catch (IOException e) {
                    get.abort();
                    e.printStackTrace();
                    mUpdateDownloadListener.downloadFail("1");
                } finally {
                    // Runs only after savefile has returned, so the client stays open while the
                    // body is read.
                    if (hc instanceof AndroidHttpClient) {
                        ((AndroidHttpClient) hc).close();
                    }
                }
            }
        }).start();

    }
   
    //文件存储 
    public void savefile(InputStream is,long ilength) {
        String filename = url.substring(url.lastIndexOf("/") + 1);
        File dir= new File(filepath);
        if (!dir.exists()) {
            // mkdir creates only this last directory level.
            dir.mkdir();//新建目录
        }
        File file = new File(filepath, filename);
        // Deleting an existing file means a repeated download of the same name replaces it.
        if (file.exists()) {
            file.delete();
        }
        FileOutputStream fos = null;
        int curLength = 0;
        try {
            fos = new FileOutputStream(file);
            byte[] buffer = new byte[1024];
            int ch=0;
            // The loop ends when read returns -1 at end of stream.
            while ((ch = is.read(buffer)) != -1) {
            	 fos.write(buffer, 0, ch);
            	//更新长度
            	 curLength += ch;
            	 // curLength is the running byte total, so the listener sees 1024, 2048, 3072 and
            	 // so on for full chunks.
            	 if(mUpdateDownloadListener!=null)
            		 mUpdateDownloadListener.downloading(curLength);
			}
            if(mUpdateDownloadListener!=null){
            	Debug.d("TAGGG", "下载长度="+file.length()+"---预计长度="+ilength);
           	// Finish is reported whatever the written length is; ilength is passed through for the
           	// listener to compare.
           	mUpdateDownloadListener.downloadFinish(file.getAbsolutePath(),url,ilength);}
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // Code "2" means the output file could not be opened; the streams are still closed
            // below.
            mUpdateDownloadListener.downloadFail("2");
        } catch (IOException e) {
            e.printStackTrace();
            mUpdateDownloadListener.downloadFail("1");
        }
        try {
            if (fos != null) 
                fos.close();
           
            // The input stream is closed here, so the caller cannot read it again.
            is.close();
         
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    //返回SD卡剩余空间的大小 单位是 MB
    public static long getSDFreeSize() {
        //取得sdcard文件路径
        File path = Environment.getExternalStorageDirectory();
        // Free space is available blocks times block size, truncated to whole MB: 25600 blocks of
        // 4096 bytes give 104857600 bytes, which is 100 MB.
        StatFs sf = new StatFs(path.getPath());
        //获取单个数据块的大小(Byte)
        long blockSize = sf.getBlockSize();
        //空闲的数据块的数量
        long freeBlocks = sf.getAvailableBlocks();
        //返回SD卡空闲大小
        return (freeBlocks * blockSize)/1024 /1024; //单位MB
    }

    //判断SD卡是否被挂载
    public static boolean existSDCard() {
        // Only MEDIA_MOUNTED returns true; other states, read-only mounts among them, give false.
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            return true;
        } else
            return false;
    }
    
	/**
	 * downloading receives the cumulative byte count, and downloadFail receives a code such as
	 * "1", "2", "5" or "11111".
	 */
	public interface UpdateDownloadListener {
		void downloadFinish(String filepath,String url,long length);
		void downloading(int currentLength);
		void downloadFail(String err);
	}
	
	public void  setUpdateDownloadListener(UpdateDownloadListener listener) {
		mUpdateDownloadListener=listener;
	}

}
