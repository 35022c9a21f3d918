package com.tordador.ui;

import android.app.Activity;
import android.content.pm.PackageManager;

import com.tordador.utils.PermissionCallback;

/**
 * 动态权限申请的结果交给 Utils.requrestPermission 传入的回调
 */
public class BaseActivity extends Activity {
	public static PermissionCallback permissionCallback;

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		PermissionCallback callback = permissionCallback;
		permissionCallback = null;
		if (callback != null) {
			callback.OnPermissionCallback(grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED);
		}
	}
}
