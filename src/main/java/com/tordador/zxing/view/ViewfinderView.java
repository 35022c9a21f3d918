/*
 * Draws over the camera preview using CameraManager's framing square: four mask rectangles cover
 * everything outside the square, and four strips BORDER pixels wide draw its edge just inside it.
 * The square is fetched again on every onDraw, so CameraManager must be initialised before the
 * view draws, and drawViewfinder only schedules a redraw.
 */
package com.tordador.zxing.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.tordador.R;
import com.tordador.zxing.camera.CameraManager;

/**
 * 盖在预览上的取景框：框外变暗，框内透明，四周画边框
 */
public final class ViewfinderView extends View {
	private static final int BORDER = 4;

	private final Paint paint = new Paint();
	private final int maskColor;
	private final int frameColor;

	public ViewfinderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		maskColor = getResources().getColor(R.color.viewfinder_mask);
		frameColor = getResources().getColor(R.color.viewfinder_frame);
	}

	@Override
	public void onDraw(Canvas canvas) {
		Rect frame = CameraManager.get().getFramingRect();
		int width = getWidth();
		int height = getHeight();
		paint.setColor(maskColor);
		// Top and bottom bands span the full width and the side bands only the square's height, so
		// the masked areas never overlap and a translucent mask is not darkened twice.
		canvas.drawRect(0, 0, width, frame.top, paint);
		canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
		canvas.drawRect(frame.right, frame.top, width, frame.bottom, paint);
		canvas.drawRect(0, frame.bottom, width, height, paint);
		paint.setColor(frameColor);
		// The border strips lie inside the square, covering its outer BORDER pixels rather than
		// widening it.
		canvas.drawRect(frame.left, frame.top, frame.right, frame.top + BORDER, paint);
		canvas.drawRect(frame.left, frame.top, frame.left + BORDER, frame.bottom, paint);
		canvas.drawRect(frame.right - BORDER, frame.top, frame.right, frame.bottom, paint);
		canvas.drawRect(frame.left, frame.bottom - BORDER, frame.right, frame.bottom, paint);
	}

	public void drawViewfinder() {
		invalidate();
	}
}
