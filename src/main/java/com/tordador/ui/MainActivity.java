/*
 * Hosts one Weex page per activity, rendering a JavaScript bundle URL into a container while a
 * splash/ad overlay and a loading dialog cover it until rendering succeeds. The first instance in
 * a process also unpacks the bundled scripts on first install, shows a three-page guide, rotates a
 * cached ad, and asks a server for script-bundle and APK updates, which flow through a download
 * thread, a zip handler and an install handler. Activities register themselves in shared lists in
 * Constants so back-key and timeout handling can unwind the stack. A background countdown started
 * in onPause and cancelled in onResume marks the session as timed out, which forces a return to
 * the first page and a fresh render.
 */
package com.tordador.ui;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.taobao.weex.IWXRenderListener;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.common.OnWXScrollListener;
import com.taobao.weex.common.WXRenderStrategy;
import com.tordador.R;
import com.tordador.checkupdate.ApkUtil;
import com.tordador.module.WXEventModule;
import com.tordador.module.WXStorageModule;
import com.tordador.soap.AbSoapListener;
import com.tordador.utils.AbStrUtil;
import com.tordador.utils.Constants;
import com.tordador.utils.CustomDialogButtonClickListener;
import com.tordador.utils.DataConfig;
import com.tordador.utils.DialogUtil;
import com.tordador.utils.QsNetUtil;
import com.tordador.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 显示Weex界面通用类
 *
 */
public class MainActivity extends BaseActivity {
    private static final int CAMERA_PERMISSION_REQUEST_CODE = 1;
    private Context mContext;
    private WXStorageModule wXStorageModule;
    protected WXSDKInstance mWeexInstance;//Weex管理核心类
    private FrameLayout mContainer;
    private ViewPager viewPager;
    /**
     * Guide pages inflated from views, in the same order, so index i of this list is the page
     * built from views[i]; MyPagerAdapter reads it directly.
     */
    private List<View> data = new ArrayList<View>();
    private int[] views = {R.layout.pager_nav_1, R.layout.pager_nav_2, R.layout.pager_nav_3};//导航图片
    private TextView jump1;
    private TextView jump2;
    private TextView jump3;
    private RelativeLayout pager3;
    private View viewd;
    private RelativeLayout rl_load;//加载图片
    private ImageView iv_ecar_top;
    private DataConfig dConfig;//存取变量接口
    private Boolean misScrolled;
    private ApkUtil apkUtil;
    private String apk_name;
    private Handler mHandler;
    private String adInfo;
    /**
     * Ad entries parsed from the stored ad info; together with mod it selects the one ad shown
     * this launch, and the click listener reads the same entry later.
     */
    private JSONArray ja = null;
    /**
     * Index of the chosen ad within ja.
     */
    private int mod;
    private TextView tv_look_emty;//重新加载按钮;
    private RelativeLayout re_emty;
    /**
     * Splash countdown; the ad click handler cancels it when it hides the splash early.
     */
    private MyCountAD mcAD;
    private TextView tv_pass;
    private ConnectionChangeReceiver mNetworkStateReceiver;//检测网络的类
    /**
     * Filled by the update listener before zipnetworkTask starts, and read by that thread as the
     * download source.
     */
    private String UPDATE_MESSAGE_H5;//js下载包地址
    /**
     * Saved as the script version only after the downloaded zip unpacks without an IOException.
     */
    private String UPDATE_VERSION_H5;//js版本号
    private String mUri;
    /**
     * Launch intent, kept so onKeyUp can read the index, backdepart, refresh and session extras
     * passed by the caller.
     */
    private Intent intent;
    private Map<String, Object> object;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // activityList is still null only when no MainActivity has been created in this process,
        // so the NoActionBar theme is applied just to later pages.
        if (Constants.activityList != null) {
            setTheme(R.style.NoActionBar);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mContext = this;
        Constants.crtContext = mContext;
        // initview has not run yet here, so this publishes the field's value as it is at this
        // point; onResume publishes it again once the container has been looked up.
        Constants.crtContainer = mContainer;
        if (wXStorageModule == null) {
            wXStorageModule = new WXStorageModule();
        }
        initview();
        intent = getIntent();
        //支持在原生中浏览H5页面
        mUri = intent.getStringExtra("Uri");
        // Without a Uri extra the page is the app's start URL, and the splash overlay is shown
        // only when that start page is the login script.
        if (mUri == null) {
            mUri = Constants.WXURL;
            if (mUri.contains("login.js")) {
                rl_load.setVisibility(View.VISIBLE);
            } else {
                rl_load.setVisibility(View.GONE);
            }
        } else {
            rl_load.setVisibility(View.GONE);
        }
        dConfig = new DataConfig(mContext);
        // updateToast is cleared below, so this block (ads, first-install unpacking, update check,
        // permission requests) runs once per process, in the first activity created.
        if (WeexApplication.updateToast) {
            try {
                Constants.jsonAD = new JSONObject(dConfig.getADInfo());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            AD();
            // On first install any unpacked scripts are removed and replaced from the bundled zip
            // before the guide pages are shown; goMain clears the flag.
            if (dConfig.getIsFirst()) {
                Utils.deleteFile(WeexApplication.saveJsFilePath);
                firstUpZip();
                initNavigation();
            }
            // Created once per process; onPause starts it and onResume cancels it, so it only
            // finishes when the app has stayed in the background for Constants.AD_TIME ms.
            WeexApplication.mcBackstage = (new MyCountBackstage(Constants.AD_TIME, 1000));
            apkUtil = new ApkUtil();
            // Built only in this first-run block; it receives the APK download progress messages
            // that MyHandler turns into dialogs.
            mHandler = new MyHandler();
            QsNetUtil.requestDate(mContext, "courierProgramUpdate", QsNetUtil.androidProgramUpdate(mContext), abSoapUpdateListener);
            WeexApplication.updateToast = false;
            if (Build.VERSION.SDK_INT >= 23) {
                Utils.requrestPermission(mContext, Manifest.permission.CAMERA, null);
                Utils.requrestPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE, null);
                Utils.requrestPermission(mContext, Manifest.permission.CALL_PHONE, null);
            }
        }
        initWeex();
        if (Constants.activityList == null) {
            Constants.activityList = new ArrayList<>();
        }
        Constants.activityList.add(this);
        if (Constants.activityMap==null){
            Constants.activityMap=new HashMap<>();
        }
        // Registers this activity under the last path segment of its URL, e.g.
        // ".../pages/login.js" becomes "login.js"; a second page with the same file name replaces
        // the earlier entry.
        Constants.activityMap.put(mUri.substring(mUri.lastIndexOf("/") + 1), this);

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Touches are swallowed while the splash overlay is visible so nothing underneath can be
        // tapped before rendering finishes.
        if (rl_load.getVisibility() == View.VISIBLE) {
            return false;
        }
        return super.dispatchTouchEvent(ev);
    }

    private void firstUpZip() {
        try {
            // The version string is stored before extraction, so it is recorded even when unZip
            // throws.
            dConfig.saveJsVersion("3.4.5_05");
            Utils.deleteFile(WeexApplication.saveJsFilePath);
            Utils.unZip(mContext, "courier.zip", WeexApplication.saveJsFilePath.toString(), true);
        } catch (IOException e) {
            e.printStackTrace();
            Log.i("!!!!!!!!!!", "解压出错！");
        }
    }

    private void initview() {
        rl_load = findViewById(R.id.rl_load);
        Constants.RL_LOAD = rl_load;
        mContainer = findViewById(R.id.container);
        re_emty = findViewById(R.id.re_emty);
        tv_look_emty = findViewById(R.id.tv_look_emty);
        tv_pass = findViewById(R.id.tv_pass);
        iv_ecar_top = findViewById(R.id.iv_ecar_top);
        // Retry button on the empty page: it re-renders only when the network is up and refreshKey
        // has been set by a render exception, and clears refreshKey so repeated taps cannot start
        // several renders.
        tv_look_emty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utils.isNetworkAvailable(mContext)) {
                    if (Constants.refreshKey) {
                        Constants.refreshKey = false;
                        if (mUri.contains("login.js")) {
                            rl_load.setVisibility(View.VISIBLE);
                        }
                        re_emty.setVisibility(View.GONE);
                        initWeex();
                    }
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //从系统相册中获取
        if (requestCode == Constants.CHOOSE_IMAGE_REQUEST_CODE && resultCode == RESULT_OK) {
            String[] all_path = data.getStringArrayExtra("all_path");
            Map<String, Object> map = new HashMap<String, Object>();
            List<String> list = new ArrayList<String>();
            for (String string : all_path) {
                String filePathString = "file://" + string;
                list.add(filePathString);
            }
            map.put("localIds", list);
            map.put("errMsg", "ok");
            Constants.jscallback.invoke(map);
        } else if (requestCode == Constants.CHOOSE_TAKE_PHOTO_REQUEST_CODE && resultCode == RESULT_OK) {
            // 照相返回
            String filePath = null;
            // A camera app may return no intent at all; the image then lives at the URI prepared
            // before the capture.
            if (data == null) {
                filePath = WeexApplication.mImageCaptureUri.toString();
            } else {
                // 通过android的文档可以知道，当使用data返回时，在intent的data中会存储path
                final Uri uri = data.getData();
                if (uri != null) {
                    // The media store's DATA column gives the file path for the returned content
                    // URI; when the query yields nothing, the prepared capture URI is used
                    // instead.
                    final Cursor cursor = mContext.getContentResolver().query(uri,
                            new String[]{MediaStore.Images.Media.DATA}, null, null, null);
                    if (cursor != null && cursor.moveToFirst() && !TextUtils.isEmpty(cursor.getString(0))) {
                        filePath = "file://" + cursor.getString(0);
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                if (TextUtils.isEmpty(filePath)) {
                    filePath = WeexApplication.mImageCaptureUri.toString();
                }
            }
            Map<String, Object> map = new HashMap<String, Object>();
            List<String> list = new ArrayList<String>();
            list.add(filePath);
            map.put("localIds", list);
            map.put("errMsg", "ok");
            Constants.jscallback.invoke(map);
        } else if (requestCode == Constants.CHOOSE_TAKE_PHOTO_REQUEST_CODE && resultCode == RESULT_CANCELED) {
            // Only a cancelled camera capture notifies the script, with null; a cancelled gallery
            // pick sends no callback.
            Constants.jscallback.invoke(null);
        }
    }

    /**
     * 关闭加载滚动条
     */
    public void dismiss() {
        if (Constants.loading != null) {
            Constants.loading.dismiss();
        }
    }

    /**
     * 加载js
     */
    public void initWeex() {
        if (Constants.loading != null) {
            dismiss();
        }
        // A fresh loading dialog is created on every render but shown only when the splash is
        // hidden, since the splash already covers the page.
        Constants.loading = DialogUtil.showLoadingDialog(this, "");
        if (rl_load.getVisibility() == View.GONE) {
            Constants.loading.show();
        }
        // Destroying the old instance and clearing its views keeps a re-render from stacking a
        // second page on top of the first.
        if (mWeexInstance != null) {
            mWeexInstance.destroy();
            mContainer.removeAllViews();
        }
        re_emty.setVisibility(View.GONE);
        //创建Weex
        mWeexInstance = new WXSDKInstance(mContext);
        mWeexInstance.registerOnWXScrollListener(new OnWXScrollListener() {
            @Override
            public void onScrolled(View view, int i, int i1) {
            }

            @Override
            public void onScrollStateChanged(View view, int i, int i1, int i2) {

            }
        });
        mWeexInstance.registerRenderListener(new IWXRenderListener() {
            @Override
            public void onViewCreated(WXSDKInstance wxsdkInstance, View view) {
                if (mContainer != null) {
                    // Weex hands over its root view here; adding it to the container is what makes
                    // the page visible.
                    mContainer.addView(view);
                }
            }

            @Override
            public void onRenderSuccess(WXSDKInstance wxsdkInstance, int i, int i1) {
                //加载完毕
                dismiss();
                // The splash is hidden one second after rendering completes, on top of the ad
                // countdown, which may hide it earlier.
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        rl_load.setVisibility(View.GONE);
                    }
                }, 1000);
            }

            @Override
            public void onRefreshSuccess(WXSDKInstance wxsdkInstance, int i, int i1) {
            }

            @Override
            public void onException(WXSDKInstance wxsdkInstance, String s, String s1) {
                // Only a network error swaps in the empty retry page; any exception re-arms the
                // retry button and closes the loading dialog.
                if (s.equals("wx_network_error")) {
                    re_emty.setVisibility(View.VISIBLE);
                    rl_load.setVisibility(View.GONE);
                }
                Constants.refreshKey = true;
                Constants.loading.dismiss();

            }
        });
        if (Constants.local) {
            if (mUri.contains(Constants.WXNETURL)) {
                mUri = mUri.replace(Constants.WXNETURL, "file://" + WeexApplication.saveJsFilePath.toString());
            }
            File file = new File(mUri.replace("file://", ""));
            if (!file.exists()) {
                mUri = mUri.replace("file://" + WeexApplication.saveJsFilePath.toString(), Constants.WXNETURL);
            }
        }
        mWeexInstance.renderByUrl("pageName", mUri,
                null, null, WXRenderStrategy.APPEND_ASYNC);
        // The map page needs permission to modify system settings; without it the settings screen
        // is opened and this page closes.
        if (mUri.contains("baiduMap.js")) {
            if (Build.VERSION.SDK_INT >= 23) {
                if (!Settings.System.canWrite(Constants.crtContext)) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + Constants.crtContext.getPackageName()));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    Constants.crtContext.startActivity(intent);
                    finish();
                }
            }
        }
    }

    /**
     * 首次启动的导航页，任一页的按钮进入首页
     */
    private void initNavigation() {
        // Shows the first-install guide over the page; each of the three pages has its own button,
        // and all three lead to goMain.
        findViewById(R.id.rl_navigation).setVisibility(View.VISIBLE);
        viewPager = findViewById(R.id.viewpager);
        for (int view : views) {
            data.add(getLayoutInflater().inflate(view, null));
        }
        jump1 = data.get(0).findViewById(R.id.jump1);
        jump2 = data.get(1).findViewById(R.id.jump2);
        jump3 = data.get(2).findViewById(R.id.jump3);
        View.OnClickListener toMain = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goMain();
            }
        };
        jump1.setOnClickListener(toMain);
        jump2.setOnClickListener(toMain);
        jump3.setOnClickListener(toMain);
        viewPager.setAdapter(new MyPagerAdapter());
    }

    /**
     * 去首页
     */
    public void goMain() {
        // Persisting the flag means the next launch skips both the guide and the first-install
        // script unpacking.
        dConfig.setIsFirst(false);
        findViewById(R.id.rl_navigation).setVisibility(View.GONE);
    }

    /**
     * Picks one ad from the stored ad info, loads its cached image onto the splash and starts the
     * countdown that hides the splash; it does nothing unless the splash is visible.
     */
    private void AD() {
        if (rl_load.getVisibility() == View.VISIBLE) {
            // Three seconds unless the chosen ad gives AD_TIMEOUT; a JSON error drops it to zero
            // so the splash goes at once.
            int ad_time = 3;
            try {
                ja = new JSONArray(Constants.jsonAD.optString("AD_CONTENT"));
                if (ja == null) {
                    mod = 0;
                    ad_time = 0;
                } else {
                    // A random digit 0 to 9 folded onto the array length, e.g. a draw of 7 with 3
                    // ads picks index 7 % 3 = 1.
                    mod = (int) (Math.random() * 10) % ja.length();
                    //adTime差异化
                    if (!AbStrUtil.isEmpty(ja.getJSONObject(mod).optString("AD_TIMEOUT"))) {
                        ad_time = Integer.parseInt(ja.getJSONObject(mod).optString("AD_TIMEOUT"));
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
                ad_time = 0;
            }
            try {
                JSONObject jsonAD = new JSONObject(dConfig.getADInfo());
                String adver = jsonAD.optString("UPDATE_VERSION_AD");
                String adUrl="";
                if (ja != null) {
                    adUrl = ja.getJSONObject(mod).optString("AD_URL");
                }
                // GIF ads get one extra second, so an AD_TIMEOUT of "5" with a .gif URL gives a
                // 6000 ms countdown.
                if(adUrl.contains(".gif")){
                    ad_time=ad_time+1;
                }
                mcAD = new MyCountAD(ad_time * 1000, 1000);
                if (!AbStrUtil.isEmpty(adUrl)) {
                    // Cached ad files are named by ad version, index and the URL's extension, e.g.
                    // version "2", index 1 and ".png" give saveADFilePath + "/ad_2_1.png"; the
                    // image is loaded only if that file is already on disk.
                    String path = WeexApplication.saveADFilePath
                            + "/ad_" + adver + "_" + mod + adUrl.substring(adUrl.lastIndexOf("."));
                    File file = new File(path);
                    if (file.exists()) {
                        Glide.with(mContext).load(file).
                                into(new GlideDrawableImageViewTarget(iv_ecar_top, 1));
                    }
                }
                if (ja != null) {
                    if (!AbStrUtil.isEmpty(ja.getJSONObject(mod).optString("AD_URL_HREF"))) {
                        iv_ecar_top.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Taps count only while the splash is up; "external" opens the
                                // link in a viewer app, while "in_static" and "in_function" both
                                // stop the countdown and reveal the page.
                                if (rl_load.getVisibility() == View.VISIBLE) {
                                    try {

                                        if (ja != null && ja.getJSONObject(mod).
                                                optString("AD_URL_HREF_TYPE").equals("external")) {//外拦
                                            try {
                                                Intent intent = new Intent();
                                                intent.setAction(Intent.ACTION_VIEW);
                                                Uri content_url =
                                                        Uri.parse(ja.getJSONObject(mod).optString("AD_URL_HREF"));
                                                intent.setData(content_url);
                                                startActivity(intent);
                                            } catch (Exception e) {

                                            }

                                        } else if (ja != null && ja.getJSONObject(mod).
                                                optString("AD_URL_HREF_TYPE").equals("in_static")) {//内加载静态页面
                                            mcAD.cancel();
                                            rl_load.setVisibility(View.GONE);
                                        } else if (ja != null && ja.getJSONObject(mod).
                                                optString("AD_URL_HREF_TYPE").equals("in_function")) {//内加载方法调用
                                            mcAD.cancel();
                                            rl_load.setVisibility(View.GONE);
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Shows the seconds label that MyCountAD updates on every tick.
            tv_pass.setVisibility(View.VISIBLE);
            mcAD.start();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        mContainer.setFocusable(true);
        mContainer.setFocusableInTouchMode(true);
        mContainer.requestFocus();
        mContainer.requestFocusFromTouch();
        // Whichever page is in front becomes the shared context and container used by the modules.
        Constants.crtContext = mContext;
        Constants.crtContainer = mContainer;
        WeexApplication.mcBackstage.cancel();
        // After a background timeout, a stack of several pages is unwound back to the first one,
        // and this method returns so the first page handles the timeout on its own resume; a lone
        // page resets the splash image and renders again.
        if (WeexApplication.OutTime) {
            if (Constants.activityList.size()>1){
                WXEventModule.backKey(-(Constants.activityList.size()-1)+"","",false);
                return;
            }else {
                WeexApplication.OutTime = false;
                Glide.with(mContext).load(R.mipmap.ecar_start).
                        into(iv_ecar_top);
                rl_load.setVisibility(View.VISIBLE);
                initWeex();
            }
        }
        // Returning to the login page clears the stored session data named by clearCurrentKey.
        if (mUri.contains("login.js")) {
            if (wXStorageModule == null) {
                wXStorageModule = new WXStorageModule();
            }
            wXStorageModule.clearCurrentInfor(WeexApplication.clearCurrentKey);
        }
        // Another part of the app can request a one-off re-render by setting Constants.refresh; it
        // is reset after use.
        if (Constants.refresh) {
            initWeex();
            Constants.refresh = false;
        }
        // Checked on every resume, so the settings screen is opened again each time the user comes
        // back without granting write-settings access.
        if (Build.VERSION.SDK_INT >= 23) {
            if (!Settings.System.canWrite(mContext)) {
                Toast.makeText(mContext, "请打开允许修改系统权限", Toast.LENGTH_LONG).show();
                WeexApplication.PERMISSION_SET_REQUEST = false;
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:com.tordador"));
                startActivity(intent);
            }

        }

        if (mWeexInstance != null) {
            mWeexInstance.onActivityResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Begins the background timeout; if the app is not resumed within Constants.AD_TIME ms,
        // OutTime is set.
        WeexApplication.mcBackstage.start();
        if (mWeexInstance != null) {
            mWeexInstance.onActivityPause();
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mWeexInstance != null) {
            mWeexInstance.onActivityStop();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mWeexInstance != null) {
            mWeexInstance.onActivityDestroy();
        }
    }

    /**
     * Time of the last back press on the start page, used for the 800 ms double-press exit.
     */
    private long firstTime = 0;
    //控制APP点击返回键退出应用主界面
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean mIsBackEvent = false;
        if (keyCode == KeyEvent.KEYCODE_BACK && !mUri.contains("error.js")) {//mUri为跳转页面
            // A page counts as the start page when its URL's last 8 characters match those of
            // Constants.WXURL; both URLs must be at least 8 characters long. There a first press
            // shows a hint, and a second within 800 ms closes every page and ends the process.
            if (Constants.WXURL.substring(Constants.WXURL.length() - 8).equals(mUri.substring(mUri.length() - 8))) {
                long secondTime = System.currentTimeMillis();
                if (secondTime - firstTime > 800) {
                    Toast.makeText(mContext, "再按一次返回键退出", Toast.LENGTH_LONG).show();
                    firstTime = secondTime;
                    mIsBackEvent = true;
                } else {
                    if(Constants.activityList.size()>1) {
                        WXEventModule.backKey(-1 * Constants.activityList.size() + "", "", false);
                    }
                    //继承Application结束进程；异步处理时产生进程，返回不能重走
                    System.exit(0);
                }
            } else {
                if (wXStorageModule == null) {
                    wXStorageModule = new WXStorageModule();
                }
                if (mUri.contains("login.js")) {
                    // Back from the login page pops every page above the first one.
                    WXEventModule.backKey(-1 * (Constants.activityList.size() - 1) + "", "", true);
                    mIsBackEvent = true;
                } else {
                    String backdepart = "";
                    String refresh = "";
                    String session = "";
                    String index = "";
                    // Other pages go back according to the extras they were opened with; a refresh
                    // extra of "yes" is passed on as true so the target page can reload.
                    if (intent.getStringExtra("index") != null) {
                        index = intent.getStringExtra("index");
                    }
                    if (intent.getStringExtra("backdepart") != null) {
                        backdepart = intent.getStringExtra("backdepart");
                    }
                    if (intent.getStringExtra("refresh") != null) {
                        refresh = intent.getStringExtra("refresh");
                        if("yes".equals(refresh)){
                            mIsBackEvent=true;
                        }
                    }
                    if (intent.getStringExtra("session") != null) {
                        session = intent.getStringExtra("session");
                    }
                    WXEventModule.backKey(index,backdepart, mIsBackEvent, wXStorageModule, session);
                    mIsBackEvent = true;
                }

            }
            return mIsBackEvent;
        }
        return mIsBackEvent;
    }

    /**
     * Splash countdown; ticks show whole seconds left, e.g. 5999 ms left shows "5秒", and finishing
     * hides the label and zooms the splash out.
     */
    class MyCountAD extends CountDownTimer {

        public MyCountAD(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            tv_pass.setText(millisUntilFinished / 1000 + "秒");
        }

        @Override
        public void onFinish() {
            tv_pass.setText("0秒");
            tv_pass.setVisibility(View.GONE);
            Animation toBigAnim = AnimationUtils.loadAnimation(mContext, R.anim.anim_to_big);
            toBigAnim.setFillAfter(true);
            toBigAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    rl_load.clearAnimation();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            // The animation runs only if the splash is still showing, since an ad tap or a
            // completed render may already have hidden it.
            if (rl_load.getVisibility() == View.VISIBLE) {
                rl_load.clearAnimation();
                rl_load.startAnimation(toBigAnim);
                rl_load.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Receives ApkUtil's download messages on the main thread; DOWN_TOTAL and DOWN_PROGRESS carry
     * a long byte count in obj, and DOWN_DONE installs the file named by apk_name, which is set
     * when the user accepts the update.
     */
    class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case ApkUtil.DOWN_TOTAL://显示进度
                    Constants.loading.dismiss();
                    // The total length sizes the progress dialog that DOWN_PROGRESS then advances.
                    long file_net_length = (long) msg.obj;
                    DialogUtil.showProgressBarDialog(mContext,
                            getString(R.string.version_down),
                            true,
                            file_net_length);
                    break;
                case ApkUtil.DOWN_PROGRESS://更新进度
                    long downLoadFileSize = (long) msg.obj;
                    DialogUtil.progressBarDialog.setDProgress(downLoadFileSize);
                    break;
                case ApkUtil.DOWN_DONE://安装apk
                    DialogUtil.closeProgressBarDialog();
                    apkUtil.install_apk(mContext, apk_name);
                    break;
                case ApkUtil.DOWN_FAIL://通知下载失败
                    Constants.loading.dismiss();
                    DialogUtil.closeProgressBarDialog();
                    DialogUtil.showAlertMsg(mContext, getString(
                            R.string.common_prompt_title), getString(R.string.version_down_fail),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(
                                        DialogInterface dialog, int which) {

                                }
                            });
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Background timeout timer; ticks do nothing and finishing only raises OutTime, which onResume
     * acts on.
     */
    public class MyCountBackstage extends CountDownTimer {

        public MyCountBackstage(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }
        @Override
        public void onFinish() {
            WeexApplication.OutTime = true;
        }
    }

    /**
     * Serves the pre-inflated guide pages; each page view is also its own key object, which is why
     * isViewFromObject compares references.
     */
    public final class MyPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return data.size();
        }

        //是否等于
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        //销毁position位置的界面
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(data.get(position));
        }

        //初始化position位置的界面
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The page is inserted at index 0 and returned, so destroyItem can remove the same
            // view from the data list by position.
            container.addView(data.get(position), 0);
            return data.get(position);
        }

    }

    /**
     * 下载完成后解压js压缩包
     */
    Handler ziphandler = new Handler() {//更新逻辑，将压缩包解压好的js文件更新到文件夹中

        @Override
        public void handleMessage(Message msg) {

            super.handleMessage(msg);

            // The value only appears in the log; the message itself is the signal that the
            // download ended.
            String val = msg.getData().getString("value");

            Log.i("mylog", "请求结果为-->" + val);
            try {
                // Unpacks the downloaded zip into the directory it was saved in; saveJsVersion is
                // reached only if unZip does not throw.
                Utils.unZip(mContext,
                        WeexApplication.saveJsFilePath.toString() + "/courier.zip",
                        WeexApplication.saveJsFilePath.toString(), false);
                dConfig.saveJsVersion(UPDATE_VERSION_H5);
                Log.i("!!!!!!!!!!", "数据更新成功！");
            } catch (IOException e) {//处理异常
                e.printStackTrace();
                Log.i("!!!!!!!!!!", "下载数据更新失败，解压出错！" + e);
            }
        }
    };
    //Runnable线程实现异步资源的下载
    Runnable zipnetworkTask = new Runnable() {//异步线程进行下载逻辑

        @Override
        public void run() {
            // 在这里进行 http request.网络请求相关操作

            Utils.deleteFile(WeexApplication.saveJsFilePath);
            // No download result is checked here, so ziphandler is always posted and relies on
            // unZip failing if the zip is missing or bad.
            Utils.download(UPDATE_MESSAGE_H5,
                    WeexApplication.saveJsFilePath.toString() + "/courier.zip");
            Message msg = new Message();

            Bundle data = new Bundle();

            data.putString("value", "请求结果");

            msg.setData(data);

            ziphandler.sendMessage(msg);

        }
    };

    /**
     * 本app软件信息更新监听
     */
    AbSoapListener abSoapUpdateListener = new AbSoapListener() {
        /*返回成功时，取得下载的APK地址*/
        @Override
        public void onSuccess(int statusCode, String content) {
            try {
                JSONObject returnInfoUpdate = new JSONObject(content);
                int returnCodeUpdate = returnInfoUpdate.getInt("code");
                if (returnCodeUpdate == 0 || returnCodeUpdate == 1 || returnCodeUpdate == 2) {//更新JS文件
                    // A non-empty UPDATE_MESSAGE_H5 is the download address; both fields are
                    // stored before the thread starts because zipnetworkTask and ziphandler read
                    // them.
                    if (!AbStrUtil.isEmpty(returnInfoUpdate.optJSONObject("details").optString("UPDATE_MESSAGE_H5"))) {
                        UPDATE_MESSAGE_H5 = returnInfoUpdate.optJSONObject("details").optString("UPDATE_MESSAGE_H5");
                        UPDATE_VERSION_H5 = returnInfoUpdate.optJSONObject("details").optString("UPDATE_VERSION_H5");
                        new Thread(zipnetworkTask).start();
                    }
                }
                if (returnCodeUpdate == 0) {
                    if (AbStrUtil.isEmpty(returnInfoUpdate.optJSONObject("details").optString("UPDATE_MESSAGE"))) {

                    } else {
                        // A BIG_VERSION update opens the dialog with false instead of true and an
                        // empty left label, whose click does nothing, so only the upgrade button
                        // acts; other updates offer "暂不升级", which just closes the dialog.
                        if (returnInfoUpdate.optJSONObject("details").has("BIG_VERSION")
                                && returnInfoUpdate.optJSONObject("details").optBoolean("BIG_VERSION", false)) {
                            DialogUtil.showUpdateDialog(mContext, false,
                                    "最新版本:" + returnInfoUpdate.optJSONObject("details").optString("VERSION"),
                                    returnInfoUpdate.optJSONObject("details").optString("UPDATE_MESSAGE"), "", "立即升级",
                                    new CustomDialogButtonClickListener() {
                                        @Override
                                        public void rightButtonOnClickListener(Dialog dialog) {
                                            dialog.dismiss();
                                            Resources resources = mContext.getResources();
                                            // apk_name is stored here because MyHandler installs
                                            // that name when DOWN_DONE arrives; the download URL
                                            // falls back to an empty string when missing.
                                            apk_name = resources.getString(R.string.apk_name);
                                            Constants.loading.show();
                                            JSONObject detailsUpdate = returnInfoUpdate.optJSONObject("details");
                                            apkUtil.down_apk(mContext, detailsUpdate.optString("URL", ""), apk_name, mHandler);
                                        }

                                        @Override
                                        public void leftButtonOnClickListener(Dialog dialog) {

                                        }
                                    });
                        } else {
                            DialogUtil.showUpdateDialog(mContext, true,
                                    "最新版本:" + returnInfoUpdate.optJSONObject("details").optString("VERSION"),
                                    returnInfoUpdate.optJSONObject("details").optString("UPDATE_MESSAGE"), "暂不升级", "立即升级",
                                    new CustomDialogButtonClickListener() {
                                        @Override
                                        public void rightButtonOnClickListener(Dialog dialog) {
                                            dialog.dismiss();
                                            Resources resources = mContext.getResources();
                                            apk_name = resources.getString(R.string.apk_name);
                                            Constants.loading.show();
                                            JSONObject detailsUpdate = returnInfoUpdate.optJSONObject("details");
                                            apkUtil.down_apk(mContext, detailsUpdate.optString("URL", ""), apk_name, mHandler);
                                        }

                                        @Override
                                        public void leftButtonOnClickListener(Dialog dialog) {
                                            dialog.dismiss();
                                        }
                                    });
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onStart() {

        }

        @Override
        public void onFailure(int statusCode, String content,
                              Throwable error) {
            // The failure content from the request is shown to the user as is.
            Toast.makeText(mContext, content, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onFinish() {
        }
    };
}
