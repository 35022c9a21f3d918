package com.tordador.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.tordador.ui.BaseActivity;
import com.tordador.ui.WeexApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class Utils {

	/**
	 * 申请权限：已有权限（或低于 API 23）立即回调 true；否则记下回调，由 BaseActivity 的
	 * onRequestPermissionsResult 回答。callback 可为 null。
	 */
	public static void requrestPermission(Context context, String permission, PermissionCallback callback) {
		if (Build.VERSION.SDK_INT < 23
				|| context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
			if (callback != null) {
				callback.OnPermissionCallback(true);
			}
			return;
		}
		BaseActivity.permissionCallback = callback;
		((Activity) context).requestPermissions(new String[]{permission}, Constants.PERMISSION_REQUEST_CODE);
	}

	/**
	 * 删除文件；是文件夹时递归删除其中的内容，文件夹本身保留
	 */
	public static void deleteFile(File file) {
		if (file == null || !file.exists()) {
			return;
		}
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					deleteFile(child);
					child.delete();
				}
			}
		} else {
			file.delete();
		}
	}

	/**
	 * 解压 zip 到 outDir：fromAssets 为 true 时 zip 是 assets 中的文件名，否则是文件路径
	 */
	public static void unZip(Context context, String zip, String outDir, boolean fromAssets) throws IOException {
		InputStream in = fromAssets ? context.getAssets().open(zip) : new FileInputStream(zip);
		ZipInputStream zin = new ZipInputStream(in);
		try {
			ZipEntry entry;
			while ((entry = zin.getNextEntry()) != null) {
				File out = new File(outDir, entry.getName());
				if (entry.isDirectory()) {
					out.mkdirs();
					continue;
				}
				out.getParentFile().mkdirs();
				OutputStream os = new FileOutputStream(out);
				try {
					copy(zin, os);
				} finally {
					os.close();
				}
			}
		} finally {
			zin.close();
		}
	}

	/**
	 * 把 in 的内容全部写入 out，两者都不关闭
	 */
	public static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
		}
	}

	/**
	 * 当前是否有可用的网络连接
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * 下载 url 到 path；失败时删除不完整的文件
	 */
	public static void download(String url, String path) {
		File file = new File(path);
		file.getParentFile().mkdirs();
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(60000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + conn.getResponseCode());
			}
			InputStream in = conn.getInputStream();
			OutputStream os = new FileOutputStream(file);
			try {
				copy(in, os);
			} finally {
				os.close();
				in.close();
			}
		} catch (IOException e) {
			Log.e("Utils", "下载失败：" + url, e);
			file.delete();
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	public static String Bitmap2StrByBase64(String localId, String name) throws IOException {
		return Bitmap2StrByBase64(localId, name, true, 500, 500);
	}

	/**
	 * 压缩图片：长边不超过 cameraPixels（distinct 为 false 时 albumPixels），
	 * 存入图片文件夹，返回 "file:" + 路径
	 */
	public static String Bitmap2StrByBase64(String localId, String name, boolean distinct,
			int cameraPixels, int albumPixels) throws IOException {
		String path = localId.replaceFirst("^file:(//)?", "");
		int max = distinct ? cameraPixels : albumPixels;
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		int longer = Math.max(opts.outWidth, opts.outHeight);
		opts.inJustDecodeBounds = false;
		// 先按 2 的幂缩小读入，省内存
		opts.inSampleSize = 1;
		while (longer / (opts.inSampleSize * 2) >= max) {
			opts.inSampleSize *= 2;
		}
		Bitmap bitmap = BitmapFactory.decodeFile(path, opts);
		if (bitmap == null) {
			throw new IOException("无法读取图片：" + localId);
		}
		longer = Math.max(bitmap.getWidth(), bitmap.getHeight());
		if (longer > max) {
			float scale = (float) max / longer;
			Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
					Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
			bitmap.recycle();
			bitmap = scaled;
		}
		File out = new File(WeexApplication.saveImagesFilePath, "cpr_" + name + ".jpg");
		FileOutputStream os = new FileOutputStream(out);
		try {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, os);
		} finally {
			os.close();
			bitmap.recycle();
		}
		return "file:" + out.getPath();
	}

	/**
	 * 取 map 中 key 的值，没有时返回 ""
	 */
	public static Object getValueOfMap(Map<String, Object> map, String key) {
		Object value = map.get(key);
		return value == null ? "" : value;
	}

	/**
	 * JSONObject 转 Map，内层的对象和数组也转成 Map 和 List
	 */
	public static Map<String, Object> jsonToMap(JSONObject json) {
		Map<String, Object> map = new HashMap<>();
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			map.put(key, toPlain(json.opt(key)));
		}
		return map;
	}

	private static Object toPlain(Object value) {
		if (value instanceof JSONObject) {
			return jsonToMap((JSONObject) value);
		}
		if (value instanceof JSONArray) {
			JSONArray array = (JSONArray) value;
			List<Object> list = new ArrayList<>();
			for (int i = 0; i < array.length(); i++) {
				list.add(toPlain(array.opt(i)));
			}
			return list;
		}
		return value == JSONObject.NULL ? null : value;
	}

	public static String getCurrentTimes(String pattern) {
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date());
	}

	/**
	 * 打开本应用详情设置页的 Intent
	 */
	public static Intent getAppDetailSettingIntent(Context context) {
		return new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
				Uri.fromParts("package", context.getPackageName(), null));
	}

	/**
	 * 生成 size x size 的黑白二维码图片
	 */
	public static Bitmap createQRCode(String content, int size) throws WriterException {
		Map<EncodeHintType, Object> hints = new HashMap<>();
		hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
		BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size, hints);
		int[] pixels = new int[size * size];
		for (int y = 0; y < size; y++) {
			for (int x = 0; x < size; x++) {
				pixels[y * size + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
			}
		}
		return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888);
	}
}
