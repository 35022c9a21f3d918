package com.tordador.module;

import android.content.Context;
import android.content.SharedPreferences;

import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;
import com.tordador.utils.Constants;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 页面存储 JCStorage：键值存在应用的 SharedPreferences 文件里，重启后仍可读回。
 * 原生代码 new WXStorageModule() 时没有 mWXSDKInstance，改用 Constants.crtContext。
 */
public class WXStorageModule extends WXModule {

  private SharedPreferences spf() {
    Context context = mWXSDKInstance != null ? mWXSDKInstance.getContext() : Constants.crtContext;
    return context.getApplicationContext().getSharedPreferences("JCStorage", Context.MODE_PRIVATE);
  }

  @JSMethod(uiThread = false)
  public Map<String, Object> getItem(String key, JSCallback callback) {
    Map<String, Object> map = new HashMap<>();
    String value = spf().getString(key, null);
    if (value != null) {
      map.put("result", "success");
      map.put("data", value);
    } else {
      map.put("result", "failed");
      map.put("data", "undefined");
    }
    answer(callback, map);
    return map;
  }

  @JSMethod(uiThread = false)
  public void setItem(String key, String value, JSCallback callback) {
    answer(callback, result(spf().edit().putString(key, value).commit()));
  }

  @JSMethod(uiThread = false)
  public void removeItem(String key, JSCallback callback) {
    answer(callback, result(spf().edit().remove(key).commit()));
  }

  /** 登录页恢复时清掉页面用 clearCurrentKey 登记的键 */
  public void clearCurrentInfor(List<String> keys) {
    if (keys == null || keys.isEmpty()) {
      return;
    }
    SharedPreferences.Editor editor = spf().edit();
    for (String key : keys) {
      editor.remove(key);
    }
    editor.commit();
  }

  private static Map<String, Object> result(boolean ok) {
    Map<String, Object> map = new HashMap<>();
    map.put("result", ok ? "success" : "failed");
    return map;
  }

  private static void answer(JSCallback callback, Map<String, Object> map) {
    if (callback != null) {
      callback.invoke(map);
    }
  }
}
