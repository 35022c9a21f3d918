/*
 * Runs a decode loop across two threads: the main-thread handler asks CameraManager for one
 * preview frame, which arrives on a handler bound to its own "decode" thread. That thread rotates
 * the frame if portrait, crops it to the framing square and decodes it, then posts success or
 * failure back to the main thread. Failure requests the next frame, so only one frame is in
 * flight; success stops the loop through running and passes the result and a thumbnail to the
 * activity. CameraManager must be initialised and previewing before construction, and
 * quitSynchronously ends the thread.
 */
package com.tordador.zxing.decoding;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.tordador.ui.MipcaActivityCapture;
import com.tordador.zxing.camera.CameraManager;

import java.util.EnumMap;
import java.util.Map;
import java.util.Vector;

/**
 * 扫码页的 Handler：向相机要预览帧，在解码线程里用 ZXing 解码，解出后交给页面的 handleDecode
 */
public final class CaptureActivityHandler extends Handler {
	private static final int DECODE = 1;
	private static final int DECODE_SUCCEEDED = 2;
	private static final int DECODE_FAILED = 3;

	private final MipcaActivityCapture activity;
	private final MultiFormatReader reader = new MultiFormatReader();
	private final HandlerThread decodeThread;
	private final Handler decodeHandler;
	private boolean running = true;

	public CaptureActivityHandler(MipcaActivityCapture activity, Vector<BarcodeFormat> decodeFormats,
			String characterSet) {
		// Bound to the main looper, so handleMessage and the activity calls run on the UI thread
		// whichever thread builds this handler.
		super(Looper.getMainLooper());
		this.activity = activity;
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		// 没指定格式时 ZXing 试全部格式
		if (decodeFormats != null && !decodeFormats.isEmpty()) {
			hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
		}
		if (characterSet != null) {
			hints.put(DecodeHintType.CHARACTER_SET, characterSet);
		}
		reader.setHints(hints);
		decodeThread = new HandlerThread("decode");
		decodeThread.start();
		decodeHandler = new Handler(decodeThread.getLooper()) {
			@Override
			public void handleMessage(Message message) {
				if (message.what == DECODE) {
					decode((byte[]) message.obj, message.arg1, message.arg2);
				}
			}
		};
		// The first request starts the loop; every later one comes from a DECODE_FAILED message.
		CameraManager.get().requestPreviewFrame(decodeHandler, DECODE);
		activity.drawViewfinder();
	}

	@Override
	public void handleMessage(Message message) {
		// After a success or quitSynchronously, results still queued or arriving late are ignored.
		if (!running) {
			return;
		}
		if (message.what == DECODE_SUCCEEDED) {
			running = false;
			Result result = (Result) message.obj;
			activity.handleDecode(result, (Bitmap) message.getData().getParcelable("barcode"));
		} else if (message.what == DECODE_FAILED) {
			CameraManager.get().requestPreviewFrame(decodeHandler, DECODE);
		}
	}

	/**
	 * 解码线程里执行：解取景框内的一帧 NV21 数据（只用亮度部分），竖屏时先转 90 度
	 */
	private void decode(byte[] data, int width, int height) {
		if (CameraManager.get().isPortrait()) {
			// Only the first width*height bytes, the luminance plane of NV21, are copied; chroma
			// is dropped.
			byte[] rotated = new byte[width * height];
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					// Turns the image 90 degrees clockwise: pixel (x, y) goes to row x, column
					// height-1-y of a frame height wide. Example with width 4, height 2: (0,0)
					// lands at index 1 and (3,1) at index 6.
					rotated[x * height + height - 1 - y] = data[y * width + x];
				}
			}
			data = rotated;
			// Swapped so the crop and the luminance source see the rotated frame's dimensions.
			int tmp = width;
			width = height;
			height = tmp;
		}
		Rect rect = CameraManager.get().getFramingRectInPreview(width, height);
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height,
				rect.left, rect.top, rect.width(), rect.height(), false);
		Result result = null;
		try {
			result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
		} catch (ReaderException e) {
			// 这一帧没有可解的码
		} finally {
			// Reset in finally so state kept by decodeWithState never carries over to the next
			// frame, whether or not decoding threw.
			reader.reset();
		}
		if (result == null) {
			obtainMessage(DECODE_FAILED).sendToTarget();
			return;
		}
		Message message = obtainMessage(DECODE_SUCCEEDED, result);
		// The thumbnail is rendered from the cropped luminance source only, not the whole frame.
		message.getData().putParcelable("barcode", Bitmap.createBitmap(source.renderThumbnail(),
				source.getThumbnailWidth(), source.getThumbnailHeight(), Bitmap.Config.ARGB_8888));
		message.sendToTarget();
	}

	/**
	 * 停掉解码线程并丢掉还没处理的消息
	 */
	public void quitSynchronously() {
		// Cleared first so a result posted while the thread is stopping is already ignored.
		running = false;
		decodeThread.quit();
		try {
			// Waits at most 500 ms; on interrupt the flag is restored and the pending messages are
			// still removed.
			decodeThread.join(500L);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		removeMessages(DECODE_SUCCEEDED);
		removeMessages(DECODE_FAILED);
	}
}
