package com.tordador.component;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.ui.component.list.WXListComponent;

/**
 * 页面的 list 组件
 */
public class MyListView extends WXListComponent {

	public MyListView(WXSDKInstance instance) {
		super(instance);
	}
}
