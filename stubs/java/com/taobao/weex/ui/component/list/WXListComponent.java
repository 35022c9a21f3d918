/* Stand-in for the Weex SDK (not served): the list element of a page. */
package com.taobao.weex.ui.component.list;

import android.content.Context;
import android.widget.ListView;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.ui.component.WXComponent;

public class WXListComponent extends WXComponent<ListView> {
    public WXListComponent(WXSDKInstance instance) {
        super(instance);
    }

    @Override
    protected ListView initComponentHostView(Context context) {
        // A ListView here; Weex lists use a RecyclerView-based view.
        return new ListView(context);
    }
}
