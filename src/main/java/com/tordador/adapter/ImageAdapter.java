package com.tordador.adapter;

import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.taobao.weex.adapter.IWXImgLoaderAdapter;
import com.taobao.weex.common.WXImageStrategy;
import com.taobao.weex.dom.WXImageQuality;

/**
 * 页面图片交给 Universal Image Loader 加载（WeexApplication 中完成配置）
 */
public class ImageAdapter implements IWXImgLoaderAdapter {

	@Override
	public void setImage(String url, ImageView view, WXImageQuality quality, WXImageStrategy strategy) {
		ImageLoader.getInstance().displayImage(url, view);
	}
}
