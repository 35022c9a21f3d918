/*
 * Native Android module that Weex pages call for navigation, dialogs, a loading spinner, network
 * requests, camera and album picking, QR scanning and QR image saving, Baidu push tags and stored
 * push messages, and image compression and upload. The methods share static state in Constants:
 * crtContext is the current context, activityList and activityMap form the page stack that push
 * and backKey work on, and jscallback is a single callback slot. Scanning, picking and uploading
 * all overwrite jscallback, so only the most recent of those calls can receive a result. Camera
 * and album results come back through startActivityForResult request codes, together with the file
 * URI kept in WeexApplication.mImageCaptureUri.
 */
package com.tordador.module;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.baidu.android.pushservice.PushManager;
import com.baidu.mapapi.model.LatLng;
import com.google.zxing.WriterException;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tordador.R;
import com.tordador.soap.AbSoapListener;
import com.tordador.ui.MainActivity;
import com.tordador.ui.MipcaActivityCapture;
import com.tordador.ui.WeexApplication;
import com.tordador.utils.AbStrUtil;
import com.tordador.utils.BackCall;
import com.tordador.utils.CompressAsyncTask;
import com.tordador.utils.CompressCallback;
import com.tordador.utils.Constants;
import com.tordador.utils.CustomDialogButtonClickListener;
import com.tordador.utils.DataConfig;
import com.tordador.utils.DialogUtil;
import com.tordador.utils.DisplayUtil;
import com.tordador.utils.FileUploadAsyncTask;
import com.tordador.utils.PermissionCallback;
import com.tordador.utils.QsNetUtil;
import com.tordador.utils.UploadCallback;
import com.tordador.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WXEventModule extends WXModule {


  public static final String ACTION_PICK = "zhuofu.ACTION_PICK";

  public static final String ACTION_MULTIPLE_PICK = "zhuofu.ACTION_MULTIPLE_PICK";



  private WXStorageModule wXStorageModule;
  private Dialog alertDialog;
  /**
   * Result map shared by request, alert, getAppVersion and makeCodeImage. Most of these assign a
   * fresh map, but getAppVersion clears and reuses whatever map is already here.
   */
  private Map<String,Object> resultMap;

  private DataConfig dConfig;
  private IWXAPI api;
  /**
   * Time in milliseconds of the last push or pop attempt. Rejected attempts also update it, so
   * taps arriving every second keep being dropped until a gap longer than 1500 ms occurs.
   */
  private long pushTime = 0;
  private long curTime = 0;
  private static final int CAMERA_PERMISSION_REQUEST_CODE = 1;
  private final static int SDK_PAY_FLAG = 1;
  private final static int SDK_CHECK_FLAG = 2;
  private static final String WEEX_ACTION = "com.taobao.android.intent.action.WEEX";
  private static final String WEEX_CATEGORY = "com.taobao.android.intent.category.WEEX";

  private double myLatitude; // 用户的纬度
  private double myLongitude; // 用户的经度
  private LatLng myLocation;// 用户位置
  private LatLng terminalLocation;// 送货终端位置

  private String mResultStatus;
  /**
   * Kept in a field while CompressAsyncTask runs; it forwards the compressed files to upload, or
   * reports failure.
   */
  private CompressCallback compresscallback;
  @JSMethod(uiThread = true)
  public void pop(Map<String, Object> param){
    // Debounce. The first call ever is accepted because pushTime is 0. A second call 1000 ms later
    // is dropped, while one 2000 ms later goes through.
    curTime = new Date().getTime();
    if(pushTime!=0L && curTime-pushTime<=1500){
      pushTime = curTime;
      return;
    }
    pushTime = curTime;
    String index = Utils.getValueOfMap(param, "index")+"";
    String backdepart = Utils.getValueOfMap(param, "backdepart")+"";
    String session = Utils.getValueOfMap(param, "session")+"";
    // Only the exact string "yes" turns on refresh; any other value, or a missing one, leaves it
    // false.
    boolean refresh = "yes".equals(Utils.getValueOfMap(param, "refresh")+"");
    // Created lazily and then reused; the five-argument backKey uses it only to remove the session
    // keys.
    if(wXStorageModule == null){
      wXStorageModule = new WXStorageModule();
    }
    backKey(index, backdepart,refresh,wXStorageModule,session);
  }

  @JSMethod(uiThread = true)
  public void push(Map<String, Object> param){
    // Uses the Weex instance's context only when no current context has been recorded yet.
    if(null == Constants.crtContext) {
      Constants.crtContext = mWXSDKInstance.getContext();
    }
    dConfig = new DataConfig(Constants.crtContext);
    String url = Utils.getValueOfMap(param, "url")+"";
    String index = Utils.getValueOfMap(param, "index")+"";
    String backdepart = Utils.getValueOfMap(param, "backdepart")+"";
    String refresh = Utils.getValueOfMap(param, "refresh")+"";
    String session = Utils.getValueOfMap(param, "session")+"";
    // An empty url does nothing: no page opens and pushTime is left unchanged.
    if(!TextUtils.isEmpty(url)) {
      String scheme = Uri.parse(url).getScheme();
      StringBuilder builder = new StringBuilder();
      // 不是 http、https 或 file 的地址，补上 http: 前缀
      if( !TextUtils.equals("http", scheme) && !TextUtils.equals("https", scheme) && !TextUtils.equals("file", scheme)) {
        builder.append("http:");
        builder.append( url);
      } else {
        // 打开 远程 或者 sdcard 上的js
        builder.append(url);
      }

      if(Constants.WXURL.contains(builder.toString().substring(builder.toString().lastIndexOf("/")+1)) && Constants.activityList.size()>1){
        backKey("",builder.toString().substring(builder.toString().lastIndexOf("/")+1),true);
      }else{
        // The debounce applies only on this path, where a new page is opened; going back to an
        // existing page is never throttled.
        curTime = new Date().getTime();
        if(pushTime!=0L && curTime-pushTime<=1500){
          pushTime = curTime;
          return;
        }
        pushTime = curTime;
        // Every extra is passed as a string, including refresh, which is not converted to a
        // boolean here.
        Intent intent = new Intent(Constants.crtContext, MainActivity.class);
        intent.putExtra("Uri", builder.toString());
        intent.putExtra("index", index);
        intent.putExtra("backdepart", backdepart);
        intent.putExtra("refresh", refresh);
        intent.putExtra("session", session);
        Constants.crtContext.startActivity(intent);
      }
    }
  }

  @JSMethod(uiThread = true)
  public void bdpush(JSCallback callback){
    // Stored statically so later push deliveries can reach the page; any message already saved is
    // delivered right away through bdpushcback.
    Constants.pushcallback = callback;
    DataConfig dConfig = new DataConfig(Constants.crtContext);
    bdpushcback(dConfig);
  }


  @JSMethod(uiThread = true)
  public void request(Map<String, Object> param, final JSCallback callback) {
    String code = Utils.getValueOfMap(param, "CODE")+"";
    String params = Utils.getValueOfMap(param, "PARAMS")+"";
    // Success and failure both report to the same callback, as {ok, data}, with data holding the
    // raw response content.
    AbSoapListener abSoapListener = new AbSoapListener() {
      @Override
      public void onSuccess(int statusCode, String content) {
        resultMap = new HashMap<>();
        resultMap.put("ok",true);
        resultMap.put("data",content);
        callback.invoke(resultMap);
      }

      @Override
      public void onFailure(int statusCode, String content, Throwable error) {
        resultMap = new HashMap<>();
        resultMap.put("ok",false);
        resultMap.put("data",content);
        callback.invoke(resultMap);
      }
    };
    QsNetUtil.requestDate(Constants.crtContext, code, params, abSoapListener);
  }

  @JSMethod(uiThread = true)
  public void alert(Map<String, Object> param,final JSCallback callback){
    resultMap = new HashMap<>();
    String title = Utils.getValueOfMap(param, "title")+"";
    String message = Utils.getValueOfMap(param, "message")+"";
    String okTitle = Utils.getValueOfMap(param, "okTitle")+"";
    String cancelTitle = Utils.getValueOfMap(param, "cancelTitle")+"";
    String left = Utils.getValueOfMap(param, "left")+"";
    String attribute = Utils.getValueOfMap(param, "attribute")+"";
    // Only the two-button alert is tracked in alertDialog, so a new call can close an earlier
    // confirm dialog that is still showing.
    if(alertDialog != null && alertDialog.isShowing()){
      alertDialog.dismiss();
    }
    // An empty attribute gives a confirm dialog that reports "cancel" or "ok". Any other value
    // gives an informational dialog whose buttons only dismiss it; in that case the callback is
    // never invoked.
    if(AbStrUtil.isEmpty(attribute)){
      alertDialog = DialogUtil.showHintDialog(Constants.crtContext,
              false, title,message,left, cancelTitle,okTitle,
              new CustomDialogButtonClickListener() {
                @Override
                public void leftButtonOnClickListener(Dialog dialog) {
                  resultMap.put("result","cancel");
                  callback.invoke(resultMap);
                  dialog.dismiss();
                }

                @Override
                public void rightButtonOnClickListener(Dialog dialog) {
                  resultMap.put("result","ok");
                  callback.invoke(resultMap);
                  dialog.dismiss();
                }
              });
    }else{
      DialogUtil.showHintDialog(Constants.crtContext, false, title,message, left, okTitle,
              new CustomDialogButtonClickListener() {
                @Override
                public void leftButtonOnClickListener(Dialog dialog) {
                  dialog.dismiss();
                }

                @Override
                public void rightButtonOnClickListener(Dialog dialog) {
                  dialog.dismiss();
                }
              });
    }
  }

  /**
   * Runs off the UI thread, so the dialog work is posted to the current Activity. loaddata is set
   * before that, so the flag is already true when the call returns.
   */
  @JSMethod(uiThread = false)
  public void loading(Map<String,Object> params){
    Constants.loaddata = true;
    ((Activity)Constants.crtContext).runOnUiThread(new Runnable() {
      @Override
      public void run() {
        load(null);
      }
    });
  }

  /**
   * Dismisses any existing loading dialog first, so at most one is referenced. The new dialog is
   * shown only while the Constants.RL_LOAD view is gone.
   */
  public static void load(Map<String,Object> params){
    if(Constants.loading != null){
      Constants.loading.dismiss();
    }
    Constants.loading = DialogUtil.showLoadingDialog(Constants.crtContext, "");
    if(Constants.RL_LOAD.getVisibility() == View.GONE){
      Constants.loading.show();
    }
  }

  @JSMethod(uiThread = false)
  public void rmloading(){
    Constants.loaddata = false;
    if(Constants.loading != null){
      Constants.loading.dismiss();
    }
  }


  public static void bdpushcback(DataConfig dConfig){
    try {
      // clearPushMessage stores "{}", so a cleared message counts as absent and is not delivered
      // again. A stored message gets errMsg "ok" added before it is converted to a map.
      if(!AbStrUtil.isEmpty(dConfig.getPushMessage()) && !"{}".equals(dConfig.getPushMessage())) {
        JSONObject json = new JSONObject(dConfig.getPushMessage());
        json.put("errMsg", "ok");
        if(Constants.pushcallback != null) {
          Constants.pushcallback.invoke(Utils.jsonToMap(json));
        }
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * getOrderList
   */
  @JSMethod(uiThread = true)
  public void getOrderList(JSCallback callback) {
    // The callback is only stored in the shared slot; this method never invokes it. GET_ORDER is
    // the only difference from scanQRCode.
    Constants.jscallback = callback;
    if(Constants.crtContext != null){
      final Intent intent = new Intent(Constants.crtContext,MipcaActivityCapture.class);
      intent.putExtra("GET_ORDER",true);
      // From API 23 the camera permission is requested at runtime. Below that, the capture
      // activity is started directly.
      if (Build.VERSION.SDK_INT >= 23) {
        Utils.requrestPermission(Constants.crtContext, Manifest.permission.CAMERA, new PermissionCallback() {
          @Override
          public void OnPermissionCallback(boolean hasPer) {
            if (hasPer) {
              Constants.crtContext.startActivity(intent);
            } else {
              Toast.makeText(Constants.crtContext,"您拒绝了访问“相机”权限，请在设置中打开",Toast.LENGTH_LONG).show();
            }
          }
        });
      }else{
        Constants.crtContext.startActivity(intent);
      }
    }
  }

  /**
   * 扫描二维码
   */
  @JSMethod(uiThread = true)
  public void scanQRCode(JSCallback callback) {
    // Same flow as getOrderList, except the capture intent carries no extra.
    Constants.jscallback = callback;
    if(Constants.crtContext != null){
      if (Build.VERSION.SDK_INT >= 23) {
        Utils.requrestPermission(Constants.crtContext, Manifest.permission.CAMERA, new PermissionCallback() {
          @Override
          public void OnPermissionCallback(boolean hasPer) {
            if (hasPer) {
              Constants.crtContext.startActivity(new Intent(Constants.crtContext, MipcaActivityCapture.class));
            } else {
              Toast.makeText(Constants.crtContext,"您拒绝了访问“相机”权限，请在设置中打开",Toast.LENGTH_LONG).show();
            }
          }
        });
      }else{
        Constants.crtContext.startActivity(new Intent(Constants.crtContext, MipcaActivityCapture.class));
      }
    }
  }



  /**
   * getAppVersion
   */
  @JSMethod(uiThread = true)
  public void getAppVersion(JSCallback callback) {
    PackageManager manager = Constants.crtContext.getPackageManager();
    if(resultMap == null){
      resultMap = new HashMap<>();
    }
    // Clearing removes keys left in the shared map by earlier calls. If the package lookup fails,
    // the callback receives an empty map.
    resultMap.clear();
    try {
      PackageInfo info = manager.getPackageInfo(Constants.crtContext.getPackageName(), 0);
      resultMap.put("version",info.versionName);
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
    callback.invoke(resultMap);
  }

  /**
   * chooseImage
   */
  @JSMethod(uiThread = true)
  public void chooseImage(Map<String,Object> param, JSCallback callback) {
    // Stored only for later delivery; the photo or album result arrives through onActivityResult
    // with the request codes used below.
    Constants.jscallback = callback;
    if(Constants.crtContext != null){
      // Defaults: type "more", count "0", canchoose empty. So with no parameters, the method goes
      // straight to the camera.
      final String type;
      if(param.get("type")!=null){
         type=param.get("type")+"";
      }else{
        type = "more";
      }
      String count;
      if(param.get("count")!=null){
        count = param.get("count")+"";
      }else{
        count = "0";
      }
      String canchoose;
      if(param.get("canchoose")!=null){
        canchoose = param.get("canchoose")+"";
      }else{
        canchoose ="";
      }
      // count is parsed as a decimal integer, so "3" gives 3; it is passed to the album picker as
      // its pathSize limit.
      final int cnt = Integer.parseInt(count);
      // Only "yes" shows the camera or album choice dialog; any other value opens the camera
      // directly, after the SD card check.
      if(!AbStrUtil.isEmpty(canchoose) && "yes".equals(canchoose)){
        DialogUtil.showUserPhotoDialog(Constants.crtContext, new BackCall(){
                public void deal(int which_button, Object... args) {
                  switch (which_button) {
                    case R.id.dialog_user_photo://拍照
                      ((Dialog)args[0]).dismiss();
                      // Photos are written to external storage, so the camera path requires it to
                      // be mounted.
                      if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
                        requestPhotoPermission((Activity) Constants.crtContext);
                      }else{
                        Toast.makeText(mWXSDKInstance.getContext(),"请检查手机是否有SD卡", Toast.LENGTH_LONG).show();
                      }
                      break;
                    case R.id.dialog_user_Album://相册
                      ((Dialog)args[0]).dismiss();
                      pickImage(cnt,type,((Activity) Constants.crtContext));
                      break;
                  }
                }
      },null);
    }else{
      if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
        requestPhotoPermission((Activity) Constants.crtContext);
      }else{
        Toast.makeText(mWXSDKInstance.getContext(),"请检查手机是否有SD卡", Toast.LENGTH_LONG).show();
      }
    }
    }
  }


  /**
   * On API 23 and above, the permission result decides whether the camera opens. Below API 23,
   * opening and releasing the camera serves as the check: if Camera.open throws, a dialog offers
   * the app's settings page.
   */
  private void requestPhotoPermission(Activity activity) {
    if (Build.VERSION.SDK_INT >= 23) {
      Utils.requrestPermission(activity, Manifest.permission.CAMERA, new PermissionCallback() {
        @Override
        public void OnPermissionCallback(boolean hasPer) {
          if (hasPer) {
            takePhoto(activity);
          } else {
            Toast.makeText(activity, "您拒绝了访问“相机”权限，请在设置中打开", Toast.LENGTH_LONG).show();
          }
        }
      });
    } else {
      try {
        //打开相机，适配手机权限
        Camera ca = Camera.open();
        ca.release();
        takePhoto(activity);
      } catch (Exception e) {
        DialogUtil.showHintNewDialog(Constants.crtContext,
                false, "请在设置中允许应用访问“相机”权限", "","确定" ,new CustomDialogButtonClickListener() {
                  @Override
                  public void rightButtonOnClickListener(Dialog dialog) {
                    dialog.dismiss();
                    Intent intent = Utils.getAppDetailSettingIntent(Constants.crtContext);
                    Constants.crtContext.startActivity(intent);
                  }
                  @Override
                  public void leftButtonOnClickListener(Dialog dialog) {

                  }
                });
      }
    }
  }

  //拍照
  private void takePhoto(Activity activity) {
    // The file is named IMG_ plus a yyyyMMdd_HHmmss timestamp plus .png, inside
    // saveImagesFilePath. Two captures within the same second therefore use the same name.
    String timeStamp = Utils.getCurrentTimes("yyyyMMdd_HHmmss");
    File file = new File(WeexApplication.saveImagesFilePath, "IMG_" + timeStamp + ".png");
    WeexApplication.mImageCaptureUri = Uri.fromFile(file);
    // The authority is the package name plus ".provider". It must match a FileProvider declared in
    // the manifest, or getUriForFile throws.
    Uri uriForFile = FileProvider.getUriForFile(activity, activity.getApplicationContext()
            .getPackageName() + ".provider", file);
    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    intent.putExtra("return-data", true);
    intent.putExtra(MediaStore.EXTRA_OUTPUT,
            Build.VERSION.SDK_INT < Build.VERSION_CODES.N ? WeexApplication.mImageCaptureUri : uriForFile);
    activity.startActivityForResult(intent, Constants.CHOOSE_TAKE_PHOTO_REQUEST_CODE);
  }

  private void pickImage(int count,String type,Activity activity) {
    // Implicit intent resolved by whichever activity handles this action. It receives the count
    // limit as pathSize plus the type, and replies with CHOOSE_IMAGE_REQUEST_CODE.
    Intent intent = new Intent("tordador.ACTION_MULTIPLE_PICK");
    intent.putExtra("pathSize",count);
    intent.putExtra("type",type);
    activity.startActivityForResult(intent, Constants.CHOOSE_IMAGE_REQUEST_CODE);
  }

  /**
   * setPushUserid
   */
  @JSMethod(uiThread = true)
  public void setPushUserid(Map<String,Object> param) {
    // The stored customer id is removed as a push tag before the new one is tagged and saved. For
    // example, stored "A" and new "B" give delTags [A], then setTags [B]. If the ids are equal,
    // the tag is removed and then added again.
    if(dConfig == null) {
      dConfig = new DataConfig(Constants.crtContext);
    }
    String custId = Utils.getValueOfMap(param,"custId")+"";

    List<String> tags = new ArrayList<String>();
    if(!AbStrUtil.isEmpty(dConfig.getCustId())) {
      tags.add(dConfig.getCustId());
      PushManager.delTags(Constants.crtContext, tags);
    }
    tags.clear();
    tags.add(custId);
    dConfig.saveCustId(custId);
    PushManager.setTags(Constants.crtContext, tags);
  }

  /**
   * getPushMessage
   */
  @JSMethod(uiThread = true)
  public String getPushMessage() {
    // Returned synchronously to JavaScript; with nothing stored, it returns "{}" rather than an
    // empty string.
    if(dConfig == null) {
      dConfig = new DataConfig(Constants.crtContext);
    }
    String pushmessage = dConfig.getPushMessage();
    if(!AbStrUtil.isEmpty(pushmessage)) {
      return pushmessage;
    } else {
      return new JSONObject().toString();
    }
  }

  /**
   * clearPushMessage
   */
  @JSMethod(uiThread = true)
  public void clearPushMessage() {
    if(dConfig == null) {
      dConfig = new DataConfig(Constants.crtContext);
    }
    // Writes "{}", which bdpushcback treats as having no message.
    dConfig.setPushMessage(new JSONObject().toString());
  }

  /**
   * Uploads the images one at a time by recursion. Each success with code 0 starts index i+1, and
   * success at the last index hides loading and reports "ok". With three ids, 0 leads to 1, then
   * 2, and then the report.
   */
  private void uploadImg(final JSONArray localids, final int i, final String REVIEW_ID, final String cust_id, final String token) {
    try {
      QsNetUtil.requestDateUpdateImage(Constants.crtContext, "commonImageUpload", QsNetUtil.commonImageUploadHtml(Constants.crtContext, cust_id, token,
              REVIEW_ID, "review", "png", Utils.Bitmap2StrByBase64(localids.getString(i), ""+i).replace("file:", ""), ""), new AbSoapListener() {
        @Override
        public void onSuccess(int statusCode, String content) {
          try {
            JSONObject returnInfo = new JSONObject(content);
            // A response without a code field counts as 1, which falls through to the generic
            // error toast.
            int returnCode = returnInfo.optInt("code", 1);
            if (returnCode == 0) {
              if(localids.length()-1==i){
                rmloading();
                JSONObject json = new JSONObject();
                json.put("errMsg","ok");
                Constants.jscallback.invoke(Utils.jsonToMap(json));
              }else{
                uploadImg(localids,i+1,REVIEW_ID,cust_id,token);
              }
            } else if( returnCode == 100 ) {
              // Code 100 returns to the login page instead of continuing with the next image.
              backKey("","login.js",false);
              Toast.makeText(Constants.crtContext, "令牌失效，请重新登录", Toast.LENGTH_LONG).show();
            }else{
              rmloading();
              Toast.makeText(Constants.crtContext, returnInfo.optString("message"), Toast.LENGTH_LONG).show();
            }
          } catch (JSONException e) {
            e.printStackTrace();
          }
        }

        @Override
        public void onFailure(int statusCode, String content, Throwable error) {
          // Status 900 resends the same index with unchanged arguments; any other failure stops
          // the chain with a toast.
          if( statusCode == 900 ) {
            uploadImg(localids,i,REVIEW_ID,cust_id,token);
          } else {
            rmloading();
            Toast.makeText(Constants.crtContext, content, Toast.LENGTH_LONG).show();
          }
        }
        @Override
        public void onTokenFail() {
          backKey("","login.js",false);
          Toast.makeText(Constants.crtContext, "令牌失效，请重新登录", Toast.LENGTH_LONG).show();

        }
      });
    } catch (IOException e1) {
      e1.printStackTrace();
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   *uploadImage
   */
  @JSMethod(uiThread = true)
  public void uploadImage(Map<String,Object> param, JSCallback callback){
    Constants.jscallback = callback;
    // The callback goes into the shared slot before the asynchronous compression starts, because
    // both compress and upload report through it.
    compress(param);
  }

  private void compress(Map<String,Object> param) {
    final Map<String, Object> map = new HashMap<>();
    try {
      final JSONArray localids = new JSONArray(param.get("localIds").toString());
      final JSONArray types = new JSONArray(param.get("types").toString());
      final Map<String, String> params = new HashMap<>();
      final JSONObject jsonObject = new JSONObject();
      // COURIER_ID is filled from CUST_ID too. TYPES holds the whole types array, sent alongside
      // the files as the form field "params".
      jsonObject.put("CUST_ID", param.get("CUST_ID").toString());
      jsonObject.put("COURIER_ID", param.get("CUST_ID").toString());
      jsonObject.put("TOKEN", param.get("TOKEN").toString());
      jsonObject.put("TASK_ID",param.get("TASK_ID").toString());
      jsonObject.put("TYPES",types);
      params.put("params", jsonObject.toString());

      ArrayList<Boolean> distincts = new ArrayList<>();
      ArrayList<String>  pathStringList= new ArrayList<>();
      // Builds one flag per type, true unless the type is one of the three free-car values. For
      // example, ["a", "free-car-qm"] gives [true, false], and the list is passed to
      // CompressAsyncTask next to the paths.
      for(int i=0;i<types.length();i++){
        String type = (String) types.get(i);
        if(!type.equals("free-car-others") && !type.equals("free-car-qm") && !type.equals("free-car-qm-repaired")) {
          distincts.add(true);
        } else {
          distincts.add(false);
        }
      }
      // The array elements are cast to String, so every local id must be a JSON string.
      for(int i=0;i<localids.length();i++){
        pathStringList.add((String) localids.get(i));
      }
      compresscallback = new CompressCallback() {
        @Override
        public void compressCallback(Boolean success, List<File> outList) {
          // Success hands the compressed files on to upload; failure reports errMsg "fail" through
          // the shared callback.
          if (success) {
            upload(params,outList);
          } else {
            map.put("errMsg","fail");
            Constants.jscallback.invoke(map);
          }
        }

        @Override
        public void compressCallback(String url) {

        }
      };
      new CompressAsyncTask(Constants.crtContext,pathStringList,distincts, compresscallback).execute();
    } catch (JSONException e) {
      e.printStackTrace();
      map.put("errMsg","fail");
      Constants.jscallback.invoke(map);
    }
  }

  private void upload(Map<String, String> params,List<File> files){
    final Map<String, Object> map = new HashMap<>();
    // The list is copied into an array because AsyncTask.execute takes varargs.
    File[] files1 = new File[files.size()];
      for(int i=0;i<files.size();i++){
        files1[i]=files.get(i);
      }
      UploadCallback cback = new UploadCallback() {
        @Override
        public void postCallback(final String vals,String url) {
          // Empty or "fail" maps to errMsg "fail". Code 0 maps to "ok", code 100 maps to "lose",
          // and any other code maps to "fail", as does an unparsable body.
          if(AbStrUtil.isEmpty(vals) || vals.equals("fail")){
            map.put("errMsg", "fail");
            Constants.jscallback.invoke(map);
          }else {
            try {
              if (new JSONObject(vals).optInt("code", -1) == 0) {
                map.put("errMsg", "ok");
                Constants.jscallback.invoke(map);
              } else if (new JSONObject(vals).optInt("code", -1) == 100) {
                map.put("errMsg", "lose");
                Constants.jscallback.invoke(map);
              } else {
                map.put("errMsg", "fail");
                Constants.jscallback.invoke(map);
              }
            }catch (JSONException e){
              e.printStackTrace();
              map.put("errMsg", "fail");
              Constants.jscallback.invoke(map);
            }
          }
        }

        @Override
        public void postCallback(String vals) {

        }
      };
      new FileUploadAsyncTask(Constants.crtContext,params, cback).execute(files1);
    }

  /**
   * 保存二维码图片到本地
   * @param param 含二维码内容 code
   * @param callback 回传图片地址 image
   */
  @JSMethod(uiThread = true)
  public void makeCodeImage(Map<String,Object> param, JSCallback callback) {
    // Reads code with toString, so a request without a code key fails before anything is written.
    String code = param.get("code").toString();
    resultMap = new HashMap<>();
    try {
      // The QR code is drawn at 290 dp converted to pixels for this screen, so its bitmap size
      // depends on the display density.
      Bitmap bitmap = Utils.createQRCode(code, DisplayUtil.dip2px(Constants.crtContext, 290));
      String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
      // Saved under saveBitmapFilePath as IMG_ plus a timestamp plus .png. The static capture URI
      // is overwritten, the same field takePhoto uses.
      WeexApplication.mImageCaptureUri = Uri.fromFile(new File(WeexApplication.saveBitmapFilePath, "IMG_" + timeStamp + ".png"));
      FileOutputStream out = new FileOutputStream(WeexApplication.mImageCaptureUri.toString().replace("file://", ""));
      try {
        // PNG is lossless, so the quality value 90 has no effect. The finally block closes the
        // stream even when compress or flush throws.
        bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
        out.flush();
      } finally {
        out.close();
      }
    } catch (WriterException e) {
      // On any failure, the callback still fires, with an empty map that has no image key.
      e.printStackTrace();
      callback.invoke(resultMap);
      return;
    } catch (IOException e) {
      e.printStackTrace();
      callback.invoke(resultMap);
      return;
    }
    resultMap.put("image",WeexApplication.mImageCaptureUri.toString());
    callback.invoke(resultMap);
  }

  @JSMethod(uiThread = true)
  public void clearCurrentKey(List<String> keys) {
    // Only stores the list in a static field; nothing in this module reads it.
    WeexApplication.clearCurrentKey = keys;
  }

  @JSMethod(uiThread = true)
  public void clearFocus() {
    // Making the container focusable and requesting focus takes focus away from the currently
    // focused child, such as an input field.
    Constants.crtContainer.setFocusable(true);
    Constants.crtContainer.setFocusableInTouchMode(true);
    Constants.crtContainer.requestFocus();
    Constants.crtContainer.requestFocusFromTouch();
  }




  @JSMethod(uiThread = true)
  public void phone(Map<String,Object> param) {
    final String tel = Utils.getValueOfMap(param, "tel")+"";
    // Confirmation dialog with Cancel on the left and Call on the right; the number is shown as
    // the message.
    DialogUtil.showHintDialog(Constants.crtContext, true, "拨打电话",tel,"", "取消", "拨打",
    new CustomDialogButtonClickListener() {
      @Override
      public void leftButtonOnClickListener(Dialog dialog) {
        dialog.dismiss();
      }
      @Override
      public void rightButtonOnClickListener(Dialog dialog) {
        dialog.dismiss();
        try {
          // ACTION_CALL dials without the dialer's confirmation and requires the CALL_PHONE
          // permission. If startActivity throws, for example because that permission is missing, a
          // dialog offers the app's settings page.
          Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + tel));
          Constants.crtContext.startActivity(intent);
        } catch (Exception e) {
          DialogUtil.showHintNewDialog(Constants.crtContext,
                  false, "请在设置中允许应用访问“通话”权限", "","确定" ,new CustomDialogButtonClickListener() {
                    @Override
                    public void rightButtonOnClickListener(Dialog dialog) {
                      dialog.dismiss();
                      Intent intent = Utils.getAppDetailSettingIntent(Constants.crtContext);
                      Constants.crtContext.startActivity(intent);
                    }

                    @Override
                    public void leftButtonOnClickListener(Dialog dialog) {
                    }
                  });
        }
      }
    });
  }


  /**
   * Does nothing while only one page is open, and never reopens pages. refresh can only set
   * Constants.refresh to true; it is never reset here.
   */
  public static void backKey(String index,String url,boolean refresh){
    if(Constants.activityList.size()>1) {
      if (refresh) {
        Constants.refresh = refresh;
      }
      // Default is one page. A non-empty index is negated, so "-2" closes two pages and a positive
      // value closes none. A url found in activityMap overrides the index: with five pages and the
      // target at position 1, cnt = 4 - 1 = 3, which leaves the target on top.
      int cnt = 1;
      if(!TextUtils.isEmpty(index.trim())){
        cnt = -Integer.parseInt(index);
      }
      if(!TextUtils.isEmpty(url.trim()) && Constants.activityMap.containsKey(url)){
        cnt = (Constants.activityList.size()-1)-Constants.activityList.indexOf(Constants.activityMap.get(url));
      }
      // Each round finishes the top activity and drops it from the list, so the list shrinks by
      // one per pass. A count past the open pages stops at the bottom page.
      for(int i=0;i<cnt && Constants.activityList.size()>1;i++) {
        Constants.activityList.get(Constants.activityList.size() - 1).finish();
        // values().remove drops one map entry pointing at the finished activity, keeping
        // activityMap in step with activityList.
        Constants.activityMap.values().remove(Constants.activityList.get(Constants.activityList.size() - 1));
        Constants.activityList.remove(Constants.activityList.size() - 1);
      }
    }
  }
  /**
   * Session keys are removed from storage before navigating. "a" removes key a, and "a,b" removes
   * a and b. An empty session skips this step.
   */
  public static void backKey(String index,String url,boolean refresh,WXStorageModule wXStorageModule,String session){
    if(!TextUtils.isEmpty(session)) {
      if(session.indexOf(",")<0){
        wXStorageModule.removeItem(session,null);
      }else{
        String[] sessions = session.split(",");
        for(int i=0;i<sessions.length;i++){
          wXStorageModule.removeItem(sessions[i],null);
        }
      }
    }
    backKey(index,url,refresh);
  }
}
