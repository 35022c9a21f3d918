/*
 * Scans barcodes through the camera and hands the text back to the script side through
 * Constants.jscallback, in one of two modes chosen by the GET_ORDER intent extra. In query mode
 * the first decoded text goes into resultMap and the activity finishes. In order mode each new
 * code is sent to the deliveryDistribute request, and the returned ORDER_NUM is appended to
 * currentOrderList, which is saved under the currentOrderList storage key; scanning then restarts
 * through reInitView 2000 ms later. The camera opens from onResume when the surface already
 * exists, or else from surfaceCreated. onPause and reInitView quit the decode handler before
 * closing the camera driver.
 */
package com.tordador.ui;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.tordador.R;
import com.tordador.module.WXEventModule;
import com.tordador.module.WXStorageModule;
import com.tordador.soap.AbSoapListener;
import com.tordador.utils.Constants;
import com.tordador.utils.CustomDialogButtonClickListener;
import com.tordador.utils.DialogUtil;
import com.tordador.utils.PermissionCallback;
import com.tordador.utils.QsNetUtil;
import com.tordador.utils.Utils;
import com.tordador.zxing.camera.CameraManager;
import com.tordador.zxing.decoding.CaptureActivityHandler;
import com.tordador.zxing.decoding.InactivityTimer;
import com.tordador.zxing.view.ViewfinderView;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 这个activity打开相机扫描条形码，绘制取景框来帮助正确地对准条形码，并处理扫描结果
 * 
 */
public class MipcaActivityCapture extends Activity implements
		SurfaceHolder.Callback {
	private Context mContext;
	/**
	 * Non-null only while a camera session is decoding; onPause and reInitView set it to null and
	 * doinitCamera builds a new one.
	 */
	private CaptureActivityHandler handler;
	private ViewfinderView viewfinderView;
	/**
	 * Set by surfaceCreated and cleared by surfaceDestroyed; onResume reads it to choose between
	 * opening the camera at once and waiting for the surface callback.
	 */
	private boolean hasSurface;
	private Vector<BarcodeFormat> decodeFormats;
	private String characterSet;
	private InactivityTimer inactivityTimer;
	private MediaPlayer mediaPlayer;
	private boolean playBeep;
	private static final float BEEP_VOLUME = 0.10f;
	private boolean vibrate;
	private static final long VIBRATE_DURATION = 200L;
	private SurfaceHolder surfaceHolder;
	/**
	 * Every exit path passes this map to Constants.jscallback; it starts with an empty resultStr,
	 * so leaving without a scan reports an empty result.
	 */
	private Map<String, Object> resultMap;
	private Intent intent;
	private JSONArray jsonArray;
	private TextView tv_count2,title_middle,tv_reset,tv_ok;
	private WXStorageModule wXStorageModule;
	private Map<String, Object> object;
	/**
	 * Holds one object per collected order, each with a single code key, and is written back to
	 * storage after every add.
	 */
	private JSONArray currentOrderList;
	private String portName = "idExchangeNow";
	private Dialog loading;
	private LinearLayout ll_tips;
	private boolean getOrder = false;
	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capture_js);
		mContext = this;
		resultMap = new HashMap<String, Object>();
		resultMap.put("resultStr", "");
		// Runs before any CameraManager.get() call that this activity makes.
		CameraManager.init(getApplication());
		viewfinderView = findViewById(R.id.viewfinder_view);
		ll_tips = findViewById(R.id.ll_tips);
		tv_count2 = findViewById(R.id.tv_count2);
		tv_reset = findViewById(R.id.tv_reset);
		tv_ok = findViewById(R.id.tv_ok);
		title_middle = findViewById(R.id.title_middle);
		if (wXStorageModule == null) {
			wXStorageModule = new WXStorageModule();
		}
		//读取存下来的单据
		object = wXStorageModule.getItem("currentOrderList", null);
		try {
			// A success result means the data string holds the saved order array; any other result
			// starts an empty list, so orders kept from earlier sessions are counted.
			if("success".equals(object.get("result").toString())){
				currentOrderList = new JSONArray(object.get("data").toString());
			}else{
				currentOrderList = new JSONArray();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		tv_count2.setText(currentOrderList.length()+"");
		jsonArray = new JSONArray();
		intent = getIntent();
		getOrder = intent.getBooleanExtra("GET_ORDER", false);
		if(getOrder){
			title_middle.setText("面单领取");
		}else{
			title_middle.setText("扫码查询");
		}
		// The tips panel, with its reset and confirm buttons, shows only in order mode once at
		// least one order is held.
		if(getOrder&&currentOrderList.length()>0){
			ll_tips.setVisibility(View.VISIBLE);
		}else{
			ll_tips.setVisibility(View.GONE);
		}
		findViewById(R.id.title_left).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
            	Constants.jscallback.invoke(resultMap);
                finish();
            }
        });
		tv_reset.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				DialogUtil.showHintDialog(mContext, false, "",
							"确认清空吗？", "no", "取消", "确认",
							new CustomDialogButtonClickListener() {
								@Override
								public void leftButtonOnClickListener(Dialog dialog) {
									dialog.dismiss();
								}

								@Override
								public void rightButtonOnClickListener(Dialog dialog) {
									// Clears both the in-memory list and its stored copy, so a
									// later onCreate also starts empty.
									currentOrderList = new JSONArray();
									wXStorageModule.removeItem("currentOrderList", null);
									ll_tips.setVisibility(View.GONE);
									dialog.dismiss();
								}
							});
				
			}
		});
		tv_ok.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				DialogUtil.showHintDialog(mContext, false, "",
						"确认领取吗？", "no", "取消", "确认",
						new CustomDialogButtonClickListener() {
							@Override
							public void leftButtonOnClickListener(Dialog dialog) {
								dialog.dismiss();
							}

							@Override
							public void rightButtonOnClickListener(Dialog dialog) {
								dialog.dismiss();
								// The confirmed orders stay in storage and are not copied into
								// resultMap; only errMsg marks the exit as confirmed.
								resultMap.put("errMsg", "ok");
				            	Constants.jscallback.invoke(resultMap);
				                finish();
							}
						});
				
			}
		});
		hasSurface = false;
		inactivityTimer = new InactivityTimer(this);
	}

	@Override
	public Resources getResources() {
		// Resets the configuration to defaults on every call, including the one in initBeepSound,
		// so the system font scale never enlarges text here.
		Resources res = super.getResources();
		// 使用默认配置，忽略系统字体大小设置
		Configuration config = new Configuration();
		config.setToDefaults();
		res.updateConfiguration(config, res.getDisplayMetrics());
		return res;
	}

	@Override
	protected void onResume() {
		super.onResume();
		SurfaceView surfaceView = findViewById(R.id.preview_view);
		surfaceHolder = surfaceView.getHolder();
		if (hasSurface) {
			
			// The activity was paused but not stopped, so the surface still
			// exists. Therefore
			// surfaceCreated() won't be called, so init the camera here.
			initCamera(surfaceHolder);
		} else {
			// Install the callback and wait for surfaceCreated() to init the
			// camera.
			surfaceHolder.addCallback(this);
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
		// Cleared on each resume, so each new handler is built with null formats and a null
		// charset.
		decodeFormats = null;
		characterSet = null;

		playBeep = true;
		AudioManager audioService = (AudioManager) getSystemService(AUDIO_SERVICE);
		// The beep plays only in normal ringer mode; silent and vibrate modes mute it, but
		// vibration stays on.
		if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
			playBeep = false;
		}
		// The player persists across resumes, so it is created only on the first resume that
		// allows a beep.
		initBeepSound();
		vibrate = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (handler != null) {
			// The decode handler is stopped before the camera driver closes, so decoding does not
			// outlive the camera.
			handler.quitSynchronously();
			handler = null;
		}
		CameraManager.get().closeDriver();
	}

	@Override
	protected void onDestroy() {
		inactivityTimer.shutdown();
		if (mediaPlayer != null) {
			mediaPlayer.release();
		}
		super.onDestroy();
	}
	/**
	 * Linear scan that returns false as soon as a stored code, after trimming, equals the
	 * argument. An empty list returns true. For example, with [{"code":" A1"}], canAdd("A1") is
	 * false. A malformed entry shows a toast and the scan goes on to the next one.
	 */
	public boolean canAdd(String code){
		boolean flag = true;
		for(int i = 0;i<currentOrderList.length();i++){
			try {
				if(currentOrderList.getJSONObject(i).getString("code").trim().equals(code)){
					flag = false;
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(mContext, "扫描出错!", Toast.LENGTH_LONG).show();
			}
		}
		return flag;
	}
	/**
	 * 处理扫描结果
	 * 
	 * @param result
	 * @param barcode
	 *            位图
	 */
	public void handleDecode(Result result, Bitmap barcode) {
		// In order mode a code is checked twice: the scanned text before the request, and the
		// returned ORDER_NUM before it is added. Decoding stays stopped until one of the delayed
		// reInitView calls.
		inactivityTimer.onActivity();
		playBeepSoundAndVibrate();
		
		String resultString = result.getText().trim();
		jsonArray = new JSONArray();
		if(getOrder){
			if(canAdd(resultString)){
				// The courier, company and token values sent with the request come from storage
				// under the keys courierid, companyid and TOKEN.
				String userid = wXStorageModule.getItem("courierid",null).get("data").toString();
				String subcompanyid = wXStorageModule.getItem("companyid",null).get("data").toString();
				String token = wXStorageModule.getItem("TOKEN",null).get("data").toString();
		    	
		    	QsNetUtil.requestDate(mContext, "deliveryDistribute",QsNetUtil.deliveryDistribute(mContext,resultString,userid,subcompanyid,token,"search"), new AbSoapListener() {
			    	@Override
			    	public void onSuccess(int statusCode, String content) {
			    		// Scanning restarts 2000 ms after any reply, success or error code, unless
			    		// code 100 has finished the activity by then.
			    		new Handler().postDelayed(new Runnable() {

			                @Override
			                public void run() {
			                    reInitView();
			                }
			            }, 2000);
			    	    try {
							JSONObject jsonobject = new JSONObject(content);
							int code = jsonobject.getInt("code");
							// Code 0 adds the order, code 100 returns to login.js and finishes,
							// and any other code shows the server message in a dialog.
							if(code == 0){
								JSONObject json = new JSONObject();
								JSONObject details = jsonobject.getJSONObject("details");
								String order = details.getString("ORDER_NUM");
								// An ORDER_NUM already in the list is ignored without a message.
								if(canAdd(order)){
									json.put("code", order);
									currentOrderList.put(json);
									
									// The whole array is saved as one string after each add, which
									// is what onCreate reads back.
									wXStorageModule.setItem("currentOrderList",currentOrderList.toString(), null);
									tv_count2.setText(currentOrderList.length()+"");
									if(getOrder&&currentOrderList.length()>0){
										ll_tips.setVisibility(View.VISIBLE);
									}else{
										ll_tips.setVisibility(View.GONE);
									}
								}
								
							}else if(code == 100){
								Toast.makeText(mContext, jsonobject.getString("message"), Toast.LENGTH_LONG).show();
								WXEventModule.backKey("","login.js",false);
			    	        	finish();
							}else{
								DialogUtil.showHintCodeDialog(mContext, true, "",
										jsonobject.getString("message"), "我知道了",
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
						} catch (JSONException e) {
							e.printStackTrace();
						}
			    	}
					@Override
			    	public void onFailure(int statusCode, String content,
			    			Throwable error) {
						// A transport failure shows the response content as a toast and restarts
						// scanning after the same 2000 ms delay.
						Toast.makeText(mContext, content, Toast.LENGTH_LONG).show();
						new Handler().postDelayed(new Runnable() {

			                @Override
			                public void run() {
			                    reInitView();
			                }
			            }, 2000);
			    		
					}
				});
			}else{
				// A repeated code is rejected before any request is sent.
				Toast.makeText(mContext, "此码已扫描!", Toast.LENGTH_LONG).show();
				new Handler().postDelayed(new Runnable() {

	                @Override
	                public void run() {
	                    reInitView();
	                }
	            }, 2000);
			}
		}else{
			// Query mode returns the first decoded text and ends the activity, with no list or
			// request involved.
			resultMap.put("resultStr", resultString);
			resultMap.put("errMsg", "ok");
        	Constants.jscallback.invoke(resultMap);
            finish();
		}
    }

    /**
     * Does the same teardown as onPause, then reopens the camera on the holder kept from onResume.
     * Once paused or finishing, the camera stays closed; onResume reopens it.
     */
    private void reInitView() {
        if (handler == null || isFinishing()) {
            return;
        }
        handler.quitSynchronously();
        handler = null;
        CameraManager.get().closeDriver();

        initCamera(surfaceHolder);
    }

	/**
	 * From API 23 the camera opens only after the CAMERA permission is granted; a refusal shows a
	 * toast and finishes. Earlier versions open it directly.
	 */
	private void initCamera(final SurfaceHolder surfaceHolder) {
		
		if(Build.VERSION.SDK_INT>=23){
			Utils.requrestPermission(mContext,Manifest.permission.CAMERA,new PermissionCallback() {
				@Override
				public void OnPermissionCallback(boolean hasPer) {
					if(hasPer){
			        	doinitCamera(surfaceHolder);
					}else{
						Toast.makeText(mContext, "您拒绝了访问“相机”权限，请在设置中打开", Toast.LENGTH_LONG).show();
						finish();
					}
				}
			});
		}else{
	        doinitCamera(surfaceHolder);
		}
	}
	/**
	 * Opens the camera driver on the given holder and then creates the decode handler. If
	 * openDriver throws an IOException, handler stays null and nothing decodes until the next
	 * resume.
	 */
	private void doinitCamera(SurfaceHolder surfaceHolder){
		try {
			CameraManager.get().openDriver(surfaceHolder);
		} catch (IOException ioe) {
			return;
		} catch (RuntimeException e) {
			Toast.makeText(mContext, "请在设置中允许应用访问“相机”权限", Toast.LENGTH_LONG).show();
			Intent intent = Utils.getAppDetailSettingIntent(mContext);
			startActivity(intent);
			finish();
		}
		// Only one handler is created per open camera session.
		if (handler == null) {
			handler = new CaptureActivityHandler(this, decodeFormats,
					characterSet);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The flag makes sure only one camera open happens for each surface lifetime.
		if (!hasSurface) {
			hasSurface = true;
			initCamera(holder);
		}

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// With the flag cleared, the next onResume waits for surfaceCreated instead of opening the
		// camera at once.
		hasSurface = false;

	}

	public ViewfinderView getViewfinderView() {
		return viewfinderView;
	}

	public Handler getHandler() {
		// Returns null while the camera is closed.
		return handler;
	}

	public void drawViewfinder() {
		viewfinderView.drawViewfinder();

	}

	/**
	 * Loads the raw beep resource into a reusable player. If loading fails with an IOException,
	 * the player is released and set to null, so playBeepSoundAndVibrate skips the sound.
	 */
	private void initBeepSound() {
		if (playBeep && mediaPlayer == null) {
			// Play the beep on the music stream.
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setOnCompletionListener(beepListener);

			AssetFileDescriptor file = getResources().openRawResourceFd(
					R.raw.beep);
			try {
				mediaPlayer.setDataSource(file.getFileDescriptor(),
						file.getStartOffset(), file.getLength());
				file.close();
				// Both channels play at 10% of the stream volume.
				mediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
				mediaPlayer.prepare();
			} catch (IOException e) {
				mediaPlayer.release();
				mediaPlayer = null;
				try {
					file.close();
				} catch (IOException closed) {
				}
			}
		}
	}

	private void playBeepSoundAndVibrate() {
		if (playBeep && mediaPlayer != null) {
			mediaPlayer.start();
		}
		if (vibrate) {
			Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			// Each decode vibrates for 200 ms, because vibrate is set to true on every resume.
			vibrator.vibrate(VIBRATE_DURATION);
		}
	}

	/**
	 * When the beep has finished playing, rewind to queue up another one.
	 */
	private final MediaPlayer.OnCompletionListener beepListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mediaPlayer) {
			// Rewinding to 0 lets the next start() play the beep again from the beginning.
			mediaPlayer.seekTo(0);
		}
	};
	@Override
		public boolean onKeyUp(int keyCode, KeyEvent event) {
			// Release of any key, not only back, reports resultMap and closes the scanner.
			Constants.jscallback.invoke(resultMap);
            finish();
		    return true;
		}
}
