/*
 * Cordova plugin that downloads a file from a URL given by the page while a horizontal progress
 * dialog is shown, then offers to open the file as MP4 video. execute stores the callback and
 * calls htmlToActivity, which shows the dialog, creates a Handler and starts LoadDataThread. That
 * thread runs downloadFile, which saves into a folder made by createDir, records the path in
 * openpath and updates progress for each chunk. It then sends 0 on success or 1 on failure to the
 * Handler, which closes the dialog and either reports an error or prompts the user and returns OK.
 * Each call overwrites these shared fields.
 */
package com.evtatro.gap;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class GetPadPathPlugin extends CordovaPlugin {
	private String urlpath = "";
	private String openpath = "";
	private ProgressDialog dialog;
	private Handler handler;
	private CallbackContext callbackContext;
	CordovaWebView cordovaWebView;

	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {
		if (action.equals("downloadMedia")) {
			String downloadpath = "";
			if(args!=null && args.length()>0) {
				// The first argument is the download URL; with no arguments it stays empty.
				downloadpath = (String) args.get(0);
			}
			
			this.callbackContext = callbackContext;
			this.htmlToActivity(downloadpath);
			return true;
		} else {
			return super.execute(action, args, callbackContext);
		}
	}

	/**
	 * 
	 * @param filepath
	 *            html页面传递过来的下载地址。
	 */
	public void htmlToActivity(String filepath) {
		cordovaWebView = webView;
		urlpath = filepath;
		dialog = new ProgressDialog(webView.getContext());
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dialog.setTitle("提示");
		dialog.setMessage("正在下载数据，请稍等....");// 设置内容
		dialog.setProgress(0);
		dialog.setIndeterminate(false);
		dialog.setCancelable(true);
		dialog.show();
		// The no-argument Handler binds to the Looper of the thread running htmlToActivity, so
		// handleMessage runs there and not on the download thread.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// 下载结束后关闭进度框
				dialog.cancel();
				dialog.setProgress(0);
				// LoadDataThread sends 1 when downloadFile threw and 0 when it finished.
				if (msg.what != 0) {
					callbackContext.error("下载失败");
					return;
				}
				askToOpen();
				// The OK result carries the fixed string "11" and is sent while the open prompt is
				// still showing.
				PluginResult pr = new PluginResult(PluginResult.Status.OK, "11");
				callbackContext.sendPluginResult(pr);
			}
		};

		new LoadDataThread().start();
	}

	/**
	 * 下载指定地址的文件到本地目录，并更新进度
	 * 
	 * @param urlpath
	 * @throws Exception
	 */
	public void downloadFile(String urlpath) throws Exception {
		URL url = new URL(urlpath);
		HttpURLConnection conn = null;
		BufferedInputStream bin = null;
		BufferedOutputStream bout = null;
		String fjname = urlpath.substring(
				urlpath.lastIndexOf("/") + 1,
				urlpath.length());
		String path = createDir(fjname);
		openpath = path;

		byte[] buffer = new byte[8192];
		double fileLength = 0;
		int downloaded = 0;
		int read = 0;
		int progress = 0;
		long speed = 0;
		long start = System.currentTimeMillis();
		try {
			conn = (HttpURLConnection) url.openConnection();
			// The length is held as a double so that the division below is floating-point and not
			// integer.
			fileLength = conn.getContentLength();
			bin = new BufferedInputStream(conn.getInputStream());
			bout = new BufferedOutputStream(new FileOutputStream(path));
			while ((read = bin.read(buffer)) > -1) {
				bout.write(buffer, 0, read);
				downloaded += read;
				// Example: 4096 of 8192 bytes gives floor(0.5 * 100) = 50.
				progress = (int) Math.floor((downloaded / fileLength) * 100);
				dialog.setProgress(progress);
				// Bytes per millisecond, which is roughly the kB/s printed.
				speed = downloaded / (System.currentTimeMillis() - start);
				System.out.println("Download: " + downloaded + " byte(s)    avg speed: "
						+ speed + "  (kb/s)");
			}
			bout.flush();
			bout.close();

		} catch (IOException e) {
			e.printStackTrace();
			// The exception is rethrown so that LoadDataThread reports failure with message 1.
			throw e;
		} finally {
			// This runs on success and failure alike, releasing the streams and the connection.
			if (bin != null) bin.close();
			if (bout != null) bout.close();
			if (conn != null) conn.disconnect();
		}
	}
	
	// 提示是否立即播放
	public void askToOpen(){
		AlertDialog.Builder builder = new AlertDialog.Builder(webView.getContext());
		builder.setTitle("提示框").setMessage("下载完成,是否打开文件？")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {

						Uri uri = Uri.parse(openpath);
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						// The MIME type is always video/mp4, whatever the file's extension.
						intent.setDataAndType(uri, "video/mp4");
					
						// FLAG_ACTIVITY_NEW_TASK above is required because the activity is started
						// from the application context rather than from an Activity.
						cordova.getActivity().getApplicationContext()
								.startActivity(intent);
					}
				}).setNegativeButton("取消", null).show();

	}

	class LoadDataThread extends Thread {
		@Override
		public void run() {

			try {
				downloadFile(urlpath);
			} catch (Exception e) {
				e.printStackTrace();
				handler.sendEmptyMessage(1);
				return;
			}

			handler.sendEmptyMessage(0);
		}
	}

	/**
	 * 创建文件路径（创建制定文件夹）
	 * 
	 * @return 文件的完整路径
	 */
	private String createDir(String name) {
		File sdcardDir = Environment.getExternalStorageDirectory();
		// The folder sits under the external storage root and is created on first use.
		String path = sdcardDir.getPath() + "/党务通";
		File path1 = new File(path);
		if (!path1.exists()) {
			path1.mkdirs();
		}
		return path + "/" + name;
	}

}
