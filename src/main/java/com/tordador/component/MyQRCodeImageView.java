package com.tordador.component;

import android.content.Context;
import android.widget.ImageView;

import com.google.zxing.WriterException;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXComponentProp;
import com.tordador.utils.DisplayUtil;
import com.tordador.utils.Utils;

/**
 * 页面的 qrcode 组件：显示 value 的二维码
 */
public class MyQRCodeImageView extends WXComponent<ImageView> {

	public MyQRCodeImageView(WXSDKInstance instance) {
		super(instance);
	}

	@Override
	protected ImageView initComponentHostView(Context context) {
		return new ImageView(context);
	}

	@WXComponentProp(name = "value")
	public void setValue(String value) {
		ImageView view = getHostView();
		if (value == null || value.length() == 0) {
			view.setImageBitmap(null);
			return;
		}
		try {
			view.setImageBitmap(Utils.createQRCode(value, DisplayUtil.dip2px(getContext(), 200)));
		} catch (WriterException e) {
			e.printStackTrace();
			view.setImageBitmap(null);
		}
	}
}
