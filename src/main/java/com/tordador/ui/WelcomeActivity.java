package com.tordador.ui;

import android.Manifest;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.tordador.utils.PermissionCallback;
import com.tordador.utils.Utils;

public class WelcomeActivity extends BaseActivity{
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // From API 23 the main screen opens only after storage access is granted. A refusal
        // finishes this screen and ends the process once the toast has shown.
        if(Build.VERSION.SDK_INT>=23){
			Utils.requrestPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE,new PermissionCallback() {
				@Override
				public void OnPermissionCallback(boolean hasPer) {
					if(hasPer){
						gomain();
					}else{
						Toast.makeText(WelcomeActivity.this, "您拒绝了存储权限，请在设置中打开", Toast.LENGTH_SHORT).show();
						finish();
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								System.exit(0);
							}
						}, 2000);
					}
				}
			});
		}else{
			gomain();
		}
    }
	private void gomain(){
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
		finish();
	}
}
