/*
 * Sets up process-wide state when the application starts. It creates four folders on external
 * storage, then loads URLs through Constants.initURL. It then starts the Weex engine with
 * ImageAdapter, registers the native modules and components that the script pages call by name,
 * and configures the Universal Image Loader singleton. Other classes share the public static
 * fields.
 */
package com.tordador.ui;

import android.app.Application;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.widget.TextView;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.taobao.weex.InitConfig;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.common.WXException;
import com.tordador.R;
import com.tordador.adapter.ImageAdapter;
import com.tordador.component.MyListView;
import com.tordador.component.MyQRCodeImageView;
import com.tordador.module.WXEventModule;
import com.tordador.module.WXStorageModule;
import com.tordador.utils.Constants;

import java.io.File;
import java.util.List;

/**
 * The static fields are shared across the process and hold folder locations and flags.
 */
public class WeexApplication extends Application {

    public static Uri mImageCaptureUri;
    public static File saveImagesFilePath;
    public static File saveADFilePath;
    public static File saveBitmapFilePath;
    public static File saveJsFilePath;
    public static MainActivity.MyCountBackstage mcBackstage;
    public static TextView myHost;
    public static boolean updateToast=true;
    public static boolean WX_PAY_PASS = false;
    public static boolean OutTime = false;
    public static boolean PERMISSION_SET_REQUEST = true;
    // 需要清空的值
    public static List<String> clearCurrentKey;

    @Override
    public void onCreate() {
        super.onCreate();
        // Each folder is made only when external storage is mounted; otherwise its static File
        // field stays null.
        createSDCardFile();
        createADFilePath();
        CreateSDCardBitmapFile();
        createJsFilePath();
        Constants.initURL();
        
        InitConfig.Builder builder = new InitConfig.Builder();
        builder.setImgAdapter(new ImageAdapter());
        InitConfig iconfig = builder.build();
        // Modules and components are registered after the engine is initialized with the image
        // adapter.
        WXSDKEngine.initialize(this, iconfig);
        try {
        	// WXEventModule is registered under four names, so script calls on wxevent, navigator,
        	// JCExtra or JCModal all reach the same class.
        	WXSDKEngine.registerModule("wxevent", WXEventModule.class);
        	WXSDKEngine.registerModule("JCStorage", WXStorageModule.class);
        	WXSDKEngine.registerModule("navigator", WXEventModule.class);
        	WXSDKEngine.registerModule("JCExtra", WXEventModule.class);
        	WXSDKEngine.registerModule("JCModal", WXEventModule.class);
        	WXSDKEngine.registerComponent("list", MyListView.class);
        	WXSDKEngine.registerComponent("qrcode", MyQRCodeImageView.class);
        } catch (WXException e) {
            e.printStackTrace();
        }
        
        // Failed loads show a placeholder. RGB_565 uses 2 bytes per pixel, half of ARGB_8888. The
        // loader below runs 3 threads at priority NORM_PRIORITY - 2 = 3, with a 10 s connect
        // timeout and a 60 s read timeout. It keeps a weak memory cache with one size per image
        // and a 50 * 1024 * 1024 = 52,428,800 byte disk cache named by MD5. Disk copies are
        // resized to fit 480 by 800, and the newest requests run first (LIFO).
        DisplayImageOptions options = new DisplayImageOptions.Builder()
        .showImageOnFail(R.mipmap.loading_empty_square)
        .cacheInMemory(true)
        .cacheOnDisk(true)
        .imageScaleType(ImageScaleType.EXACTLY)
        .bitmapConfig(Bitmap.Config.RGB_565)
        .considerExifParams(true)
        .build();
//初始化配置文件
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
        .threadPoolSize(3)
        .memoryCache(new WeakMemoryCache())
        .imageDownloader(new BaseImageDownloader(getApplicationContext(),10*1000,60*1000))
        .threadPriority(Thread.NORM_PRIORITY - 2)
        .denyCacheImageMultipleSizesInMemory()
        .diskCacheFileNameGenerator(new Md5FileNameGenerator())
        .diskCacheSize(50 * 1024 * 1024)
        .diskCacheExtraOptions(480, 800, null)
        .tasksProcessingOrder(QueueProcessingType.LIFO)
        .defaultDisplayImageOptions(options)
        .build();
//执行配置
        ImageLoader.getInstance().init(config);

    }
    // 判断SD卡上的文件夹是否存在，不存在则创建
	public static void createSDCardFile() {
		// mkdirs creates any missing parent folders, and its result is not checked.
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			// 获得SD卡的路径
			File sdcardDir = Environment.getExternalStorageDirectory();
			// The images folder sits directly under the external storage root; the next three
			// methods follow the same pattern with their own paths and fields.
			String Path = sdcardDir.getPath() + "/deeshaCommunity/Images/";
			// 然后建立文件夹
			saveImagesFilePath = new File(Path);
			if (!saveImagesFilePath.exists()) {
				saveImagesFilePath.mkdirs();
			}
		}
	}
    // 判断SD卡上的文件夹是否存在，不存在则创建
  	public static void createADFilePath() {
  		if (Environment.MEDIA_MOUNTED.equals(Environment
  				.getExternalStorageState())) {
  			// 获得SD卡的路径
  			File sdcardDir = Environment.getExternalStorageDirectory();
  			String Path = sdcardDir.getPath() + "/ecarexpress/";
  			// 然后建立文件夹
  			saveADFilePath = new File(Path);
  			if (!saveADFilePath.exists()) {
  				saveADFilePath.mkdirs();
  			}
  		}
  	}
    // 判断SD卡上的文件夹是否存在，不存在则创建
  	public static void CreateSDCardBitmapFile() {
  		if (Environment.MEDIA_MOUNTED.equals(Environment
  				.getExternalStorageState())) {
  			// 获得SD卡的路径
  			File sdcardDir = Environment.getExternalStorageDirectory();
  			String Path = sdcardDir.getPath() + "/Merchant/Bitmap/";
  			// 然后建立文件夹
  			saveBitmapFilePath = new File(Path);
  			if (!saveBitmapFilePath.exists()) {
  				saveBitmapFilePath.mkdirs();
  			}
  		}
  	}
    // 判断SD卡上的文件夹是否存在，不存在则创建
  	public static void createJsFilePath() {
  		if (Environment.MEDIA_MOUNTED.equals(Environment
  				.getExternalStorageState())) {
  			// 获得SD卡的路径
  			File sdcardDir = Environment.getExternalStorageDirectory();
  			String Path = sdcardDir.getPath() + "/expressjs/";
  			// 然后建立文件夹
  			saveJsFilePath = new File(Path);
  			if (!saveJsFilePath.exists()) {
  				saveJsFilePath.mkdirs();
  			}
  		}
  	}
}
