package com.tordador.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Xml;

import com.tordador.soap.AbSoapListener;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

/**
 * 网关接口：向 Constants.URL 发送 SOAP 调用 call(code, params)，以及各接口的 params
 */
public class QsNetUtil {

	public static void requestDate(Context context, String code, String params, AbSoapListener listener) {
		call(code, params, listener, 30 * 1000);
	}

	/** 上传图片，数据较大，读超时放长 */
	public static void requestDateUpdateImage(Context context, String code, String params, AbSoapListener listener) {
		call(code, params, listener, 120 * 1000);
	}

	/**
	 * 子线程里 POST SOAP 报文，结果回到主线程：onStart，onSuccess(200, <return>) 或 onFailure，onFinish
	 */
	private static void call(final String code, final String params, final AbSoapListener listener, final int readTimeout) {
		final Handler main = new Handler(Looper.getMainLooper());
		final String url = Constants.URL;
		final String nameSpace = Constants.NAME_SPACE;
		main.post(new Runnable() {
			@Override
			public void run() {
				listener.onStart();
			}
		});
		new Thread(new Runnable() {
			@Override
			public void run() {
				int status = 0;
				String text = null;
				String message = null;
				Throwable error = null;
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setConnectTimeout(10 * 1000);
					conn.setReadTimeout(readTimeout);
					conn.setDoOutput(true);
					conn.setRequestMethod("POST");
					conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
					conn.setRequestProperty("SOAPAction", Constants.SOAPACTION);
					OutputStream out = conn.getOutputStream();
					out.write(envelope(nameSpace, code, params).getBytes("UTF-8"));
					out.close();
					status = conn.getResponseCode();
					if (status == HttpURLConnection.HTTP_OK) {
						InputStream in = conn.getInputStream();
						text = returnOf(in);
						in.close();
						if (text == null) {
							message = "服务器返回数据有误";
						}
					} else {
						message = "服务器出错(" + status + ")";
					}
					conn.disconnect();
				} catch (Exception e) {
					error = e;
					message = "网络连接失败，请检查网络";
				}
				final int s = status;
				final String t = text;
				final String m = message;
				final Throwable err = error;
				main.post(new Runnable() {
					@Override
					public void run() {
						if (t != null) {
							listener.onSuccess(s, t);
						} else {
							listener.onFailure(s, m, err);
						}
						listener.onFinish();
					}
				});
			}
		}).start();
	}

	private static String envelope(String nameSpace, String code, String params) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<v:Envelope xmlns:v=\"http://schemas.xmlsoap.org/soap/envelope/\"><v:Body>"
				+ "<n0:" + Constants.METHOD_NAME + " xmlns:n0=\"" + nameSpace + "\">"
				+ "<code>" + escape(code) + "</code><params>" + escape(params) + "</params>"
				+ "</n0:" + Constants.METHOD_NAME + "></v:Body></v:Envelope>";
	}

	private static String escape(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** 取返回报文中 <return> 的文本，没有时为 null */
	private static String returnOf(InputStream in) throws Exception {
		XmlPullParser parser = Xml.newPullParser();
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
		parser.setInput(in, "UTF-8");
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event == XmlPullParser.START_TAG && "return".equals(parser.getName())) {
				return parser.nextText();
			}
		}
		return null;
	}

	/** 成对的键、值组成 JSON 串，值为 null 的键不写 */
	private static String json(String... keyValues) {
		JSONObject json = new JSONObject();
		try {
			for (int i = 0; i < keyValues.length; i += 2) {
				json.put(keyValues[i], keyValues[i + 1]);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}

	/**
	 * 版本检查：本 app 的版本号及当前 js 包的版本号
	 */
	public static String androidProgramUpdate(Context context) {
		String version = "";
		try {
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return json("VERSION", version, "JS_VERSION", new DataConfig(context).getJsVersion());
	}

	/**
	 * 扫码派件：运单号 code
	 */
	public static String deliveryDistribute(Context context, String code, String userid, String subcompanyid,
											String token, String type) {
		return json("CODE", code, "USER_ID", userid, "SUBCOMPANY_ID", subcompanyid, "TOKEN", token, "TYPE", type);
	}

	/**
	 * 图片上传：path 处文件的内容以 base64 放在 IMAGE 中
	 */
	public static String commonImageUploadHtml(Context context, String custId, String token, String reviewId,
											   String kind, String ext, String path, String extra) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		FileInputStream in = new FileInputStream(path);
		try {
			Utils.copy(in, bytes);
		} finally {
			in.close();
		}
		return json("CUST_ID", custId, "TOKEN", token, "REVIEW_ID", reviewId, "KIND", kind, "EXT", ext,
				"IMAGE", Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP), "EXTRA", extra);
	}
}
