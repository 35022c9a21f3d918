/*
 * Compresses a list of image paths off the main thread while a loading dialog shows, then reports
 * to a CompressCallback. The constructor resets the shared file list and success flag.
 * onPreExecute shows the dialog, doInBackground runs compress on the constructor's lists and
 * ignores its own params, and onPostExecute dismisses the dialog and passes the flag and files on.
 * Size limits come from the stored "courierInfo" JSON.
 */
package com.tordador.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;

import com.tordador.module.WXStorageModule;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CompressAsyncTask extends AsyncTask<File, Integer, String> {
	/**
	 * Static and shared by every instance; each constructor clears it before a run.
	 */
	private static List<File> files = new ArrayList<>();

	private static Boolean success;

	private Context context;
	private Dialog dialogloading;
	private ArrayList<String> pathStringList;
	private ArrayList<Boolean> distincts;
	private CompressCallback callback;
	private static WXStorageModule wXStorageModule;

	/**
	 * 图片处理AsyncTask
	 * @param context
	 * @param pathStringList
	 * @param distincts
	 * @param callback
	 */
	public CompressAsyncTask(Context context,ArrayList<String> pathStringList,ArrayList<Boolean> distincts, CompressCallback callback) {
		this.context = context;
		this.pathStringList = pathStringList;
		this.distincts = distincts;
		this.callback = callback;
		files.clear();
		success = true;
		if (wXStorageModule == null) {
			wXStorageModule = new WXStorageModule();
		}
	}

	@Override
	protected void onPreExecute() {
		dialogloading = DialogUtil.showLoadingDialog(context, "");
		dialogloading.show();
	}

	@Override
	protected String doInBackground(File... params) {
		return compress(pathStringList, distincts);
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
	}

	@Override
	protected void onPostExecute(String result) {
		dialogloading.dismiss();
		callback.compressCallback(success, files);
	}

	/**
	 * 压缩方法
	 * @param pathStringList
	 * @param distincts
     * @return
     */
	public static String compress(ArrayList<String> pathStringList, ArrayList<Boolean> distincts) {
		// The "data" string may be empty or "undefined", in which case the defaults of 500 and 200
		// are kept.
		String data = wXStorageModule.getItem("courierInfo", null).get("data").toString();
		try {
			int camera_pixels = 500;
			int album_pixels = 200;
			if (!AbStrUtil.isEmpty(data) && !data.equals("undefined")) {
				JSONObject jsonObject = new JSONObject(data);
				String strL = jsonObject.optString("CPR_IMG_SIZE");
				String strS = jsonObject.optString("CPR_IMGN_SIZE");
				// A missing key falls back to the same default, so data without CPR_IMG_SIZE gives
				// camera_pixels 500.
				if (AbStrUtil.isEmpty(strL)) {
					strL = "500";
				}
				camera_pixels = Integer.parseInt(strL);
				if (AbStrUtil.isEmpty(strS)) {
					strS = "200";
				}
				album_pixels = Integer.parseInt(strS);
			}
			for (int i = 0; i < pathStringList.size(); i++) {
				// Paths containing the fixed host string are skipped, so files can end up shorter
				// than pathStringList. distincts is read at the same index i, so it must be at
				// least as long.
				if (!pathStringList.get(i).contains("courier-site.example")) {
					try {
						// The returned string has its "file:" prefix removed to form a plain path,
						// and the index i is passed as text.
						files.add(new File(Utils.Bitmap2StrByBase64(pathStringList.get(i), i + "", distincts.get(i), camera_pixels, album_pixels).replace("file:", "")));
					} catch (IOException e) {
						e.printStackTrace();
						success = false;
						// Stops at the first failed image, and files already added stay in the
						// list.
						return "fail";
					}
				}
			}
			success = true;
			return "ok";
		} catch (JSONException e) {
			e.printStackTrace();
			success = false;
			return "fail";
		}

	}
}
