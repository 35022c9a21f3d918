/* Stand-in for the Baidu push SDK (not served): keeps the device's tag set in memory. */
package com.baidu.android.pushservice;

import android.content.Context;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class PushManager {
    private static final Set<String> tags = new LinkedHashSet<>();

    public static void setTags(Context context, List<String> list) {
        // Only kept in memory here, whereas the Baidu SDK sends tags to its server.
        tags.addAll(list);
    }

    public static void delTags(Context context, List<String> list) {
        tags.removeAll(list);
    }

    public static Set<String> getTags() {
        return tags;
    }
}
