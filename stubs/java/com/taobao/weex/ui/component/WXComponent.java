/* Stand-in for the Weex SDK (not served): a page element shown by a native view. */
package com.taobao.weex.ui.component;

import android.content.Context;
import android.view.View;

import com.taobao.weex.WXSDKInstance;

public abstract class WXComponent<T extends View> {
    private final WXSDKInstance instance;
    private T hostView;

    public WXComponent(WXSDKInstance instance) {
        this.instance = instance;
    }

    protected abstract T initComponentHostView(Context context);

    public Context getContext() {
        return instance.getContext();
    }

    public T getHostView() {
        // Built lazily here; in Weex the host view is set while rendering.
        if (hostView == null) {
            hostView = initComponentHostView(getContext());
        }
        return hostView;
    }
}
