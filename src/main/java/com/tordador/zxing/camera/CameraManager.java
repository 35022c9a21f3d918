/*
 * Keeps one process-wide camera holder: init must run before get, openDriver opens the camera,
 * binds the surface, picks the rotation from the screen's shape and starts preview, and
 * closeDriver releases everything. Frames are handed out one at a time: requestPreviewFrame stores
 * a handler and message number and arms a one-shot callback, and that callback posts the frame and
 * clears the handler. The framing square is recomputed from display metrics on every call, and
 * getFramingRectInPreview scales it into frame coordinates so the drawn square and the decoded
 * area match.
 */
package com.tordador.zxing.camera;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * 管理相机：打开/关闭、预览画面、按需取一帧预览数据，以及取景框的位置
 */
public final class CameraManager {
	/**
	 * Set only by the first init call; get returns null until then.
	 */
	private static CameraManager cameraManager;

	private final Context context;
	private Camera camera;
	private boolean previewing;
	/** 竖屏时预览画面转 90 度显示，解码前也要把数据转过来 */
	private boolean portrait;
	private int previewWidth;
	private int previewHeight;
	/** 收下一帧的 Handler 和消息号，交出一帧后清空（一次一帧） */
	private Handler previewHandler;
	private int previewMessage;

	private final Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
		@Override
		public void onPreviewFrame(byte[] data, Camera cam) {
			// Read and clear before posting, so a late or repeated callback after closeDriver or a
			// delivered frame posts nothing.
			Handler h = previewHandler;
			previewHandler = null;
			if (h != null) {
				// Width and height are the camera's preview size read in openDriver, unrotated;
				// the receiver must rotate when portrait.
				h.obtainMessage(previewMessage, previewWidth, previewHeight, data).sendToTarget();
			}
		}
	};

	public static void init(Context context) {
		if (cameraManager == null) {
			cameraManager = new CameraManager(context);
		}
	}

	public static CameraManager get() {
		return cameraManager;
	}

	private CameraManager(Context context) {
		this.context = context;
	}

	/**
	 * 打开相机，把预览放到 SurfaceView 上并开始预览
	 */
	public void openDriver(SurfaceHolder holder) throws IOException {
		if (camera == null) {
			camera = Camera.open();
			if (camera == null) {
				throw new IOException("no camera");
			}
		}
		camera.setPreviewDisplay(holder);
		// 扫码页的 getResources() 会把 Configuration 重置为默认值，方向从屏幕宽高判断
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// A square screen counts as landscape and gets no rotation.
		portrait = dm.heightPixels > dm.widthPixels;
		camera.setDisplayOrientation(portrait ? 90 : 0);
		Camera.Size size = camera.getParameters().getPreviewSize();
		previewWidth = size.width;
		previewHeight = size.height;
		camera.startPreview();
		previewing = true;
	}

	public void closeDriver() {
		if (camera != null) {
			previewHandler = null;
			camera.setOneShotPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
			previewing = false;
		}
	}

	/**
	 * 取下一帧预览：handler 收到 what 消息，obj 为 NV21 数据，arg1/arg2 为宽/高
	 */
	public void requestPreviewFrame(Handler handler, int what) {
		// Without an open, previewing camera no handler is stored, so the caller gets no frame and
		// no message.
		if (camera != null && previewing) {
			previewHandler = handler;
			previewMessage = what;
			camera.setOneShotPreviewCallback(previewCallback);
		}
	}

	public boolean isPortrait() {
		return portrait;
	}

	/**
	 * 取景框：屏幕中间的正方形，边长为屏幕短边的 5/8
	 */
	public Rect getFramingRect() {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// Example: a 1080x1920 screen gives side 1080*5/8 = 675, left (1080-675)/2 = 202, top
		// (1920-675)/2 = 622.
		int side = Math.min(dm.widthPixels, dm.heightPixels) * 5 / 8;
		int left = (dm.widthPixels - side) / 2;
		int top = (dm.heightPixels - side) / 2;
		return new Rect(left, top, left + side, top + side);
	}

	/**
	 * 取景框换算到（竖屏时已转正的）预览画面上的位置
	 */
	public Rect getFramingRectInPreview(int frameWidth, int frameHeight) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		Rect rect = getFramingRect();
		// Each edge is scaled per axis by frame size over screen size, truncating; for a 720x1280
		// frame on that 1080x1920 screen, left 202 becomes 202*720/1080 = 134.
		return new Rect(rect.left * frameWidth / dm.widthPixels, rect.top * frameHeight / dm.heightPixels,
				rect.right * frameWidth / dm.widthPixels, rect.bottom * frameHeight / dm.heightPixels);
	}
}
