/* Stand-in for the Weex SDK (not served): base of the native modules a page calls. */
package com.taobao.weex.common;

import com.taobao.weex.WXSDKInstance;

public abstract class WXModule {
    public WXSDKInstance mWXSDKInstance;
}
