/*
 * Holds app-wide static state: activity request codes, server endpoints, session values and shared
 * UI and callback references. The endpoint fields stay null until initURL or initTestURL runs.
 * Both methods set the same fields, one with live hosts and one with test hosts, so whichever ran
 * last decides where requests go. When local is true, both point WXURL at the locally saved script
 * bundle.
 */
package com.tordador.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.taobao.weex.bridge.JSCallback;
import com.tordador.ui.WeexApplication;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class Constants {
	public final static int PERMISSION_REQUEST_CODE = 500;// 处理申请wx权限设置后返回的code

	/**
	 * The request codes 100 to 500 are all distinct, so a result handler can tell which request
	 * came back.
	 */
	public final static int CHOOSE_TAKE_PHOTO_REQUEST_CODE = 100;

	public final static int CHOOSE_IMAGE_REQUEST_CODE = 200;

	public final static int DELETE_IMAGE_REQUEST_CODE = 300;

	public final static int CHOOSE_MIP_REQUEST_CODE = 400;

	public final static String RED = "http://butest.courier-site.example/";

	public final static String PICKER_HTML = "/p0210hongbao.html";

	public static int AD_TIME;

	public static FrameLayout crtContainer;

	public static Context crtContext;

	public static JSONObject jsonAD;

	public static String URL;

	public static String URL_SMSCODE;

	public static String CARLOG_URL;

	public static String NAME_SPACE = "http://webservice.corp.com/";

	public static String URL_UPLOAD;

	public static String WXURL;

	public static String WXNETURL;

	/**
	 * Defaults to true, so unless it is cleared first, both init methods replace the remote WXURL
	 * with a file path.
	 */
	public static boolean local = true;

	public static boolean loaddata = false;

	public static String webViewURLHe;

	public static String webViewURL;

	public static String CITY_CODE = "210";

	public static final String METHOD_NAME = "call";

	/**
	 * Computed once at class load from NAME_SPACE's initial value plus "call". Later assignments
	 * to NAME_SPACE do not update it.
	 */
	public static final String SOAPACTION = NAME_SPACE + METHOD_NAME;

	public static boolean showDialog = true;

	/**
	 * These session values start as empty strings rather than null.
	 */
	public static String USER_TOKEN = "";

	public static String HEAD_IMG = "";

	public static String CUST_ID = "";

	public static String ISFIRST = "";

	public static Map<String, String> CAR_LIST;// 大陆车辆简称

	public static Map<String, String> ADDR_LIST;// 省份简称

	public static Dialog loading;

	public static Map<String, Activity> activityMap;

	public static Map<String, Dialog> dialogMap;

	public static List<Activity> activityList;

	public static boolean refresh = false;

	public static boolean refreshKey = true;

	public static DialogCallBack dCallBack;

	public static JSCallback jscallback;

	public static JSCallback pushcallback;

	public static RelativeLayout RL_LOAD;

    public static void initURL() {
        URL = "http://eps.courier-site.example:51518/express-ws/GateService?wsdl";
        URL_SMSCODE = "http://www.courier-site.example:51518/daappgate/validatenum.jpg?cust_id="; // 短信验证码
        NAME_SPACE = "http://webservice.corp.com/";
        webViewURLHe = "http://m.courier-site.example/";
        webViewURL = "http://ecar.courier-site.example/";
        WXURL = "http://me.courier-site.example/courier/courier/build/view/courier/login.js";
        // Replaces the remote WXURL with a file URL. WeexApplication.saveJsFilePath must already
        // be set, or calling toString on it throws.
        if (local) {
            WXURL = "file://" + WeexApplication.saveJsFilePath.toString() + "/courier/build/view/courier/login.js";
        }
        WXNETURL = "http://me.courier-site.example/courier";
        URL_UPLOAD = "http://eps.courier-site.example:51518/express-ws";
        // AD_TIME is 600000 here, against 5000 in initTestURL.
        AD_TIME = 600000;
    }
    /**
     * Sets the same fields as initURL, field for field, but with test hosts, so callers should run
     * exactly one of the two.
     */
    public static void initTestURL() {
    URL = "http://tester.courier-site.example:51518/express-ws/GateService?wsdl";
    URL_SMSCODE = "http://tester.courier-site.example:51518/daappgate/validatenum.jpg?cust_id="; // 短信验证码
    NAME_SPACE = "http://webservice.corp.com/";
    webViewURLHe = "http://mtest.courier-site.example/";
    webViewURL = "http://ecartest.courier-site.example/";
    WXURL = "http://ecartest.courier-site.example/courier/courier/build/view/courier/login.js";
	WXNETURL = "http://ecartest.courier-site.example/courier";
	if (Constants.local){
		WXURL = "file://"+WeexApplication.saveJsFilePath.toString()+"/courier/build/view/courier/login.js";
	}
    URL_UPLOAD = "http://tester.courier-site.example:51518/express-ws";
	AD_TIME = 5000;
}
}
