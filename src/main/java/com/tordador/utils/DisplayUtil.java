package com.tordador.utils;

import android.content.Context;

public class DisplayUtil {
	/**
	 * dp 转 px，按屏幕密度四舍五入
	 */
	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}
}
