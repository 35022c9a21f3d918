/*
 * Tests WXEventModule's dialogs on the started main page. alert fills title, message and both
 * buttons and answers "cancel" or "ok" through the callback; a new alert closes one still open,
 * and one with an attribute shows only the right button and answers nothing. loading shows only
 * while Constants.RL_LOAD is gone, and phone shows the number and starts ACTION_CALL from the
 * right button, or offers the app's settings when the call is refused. Each test calls startApp
 * first so module() has a page instance.
 */
package com.tordador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.tordador.module.WXEventModule;
import com.tordador.utils.Constants;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The page's dialogs: alert, loading, phone. */
public class DialogJobsTest extends AppTest {

    private static Map<String, Object> params(String... kv) {
        Map<String, Object> map = new HashMap<>();
        // Arguments are key, value pairs; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < kv.length; i += 2) map.put(kv[i], kv[i + 1]);
        return map;
    }

    /** The text a dialog shows in that view, null when the view is hidden. */
    private static String shown(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // Null for a hidden view, so tests can assert that a button is not shown at all.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private static Dialog click(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Every click is expected to close its dialog.
        dialog.findViewById(id).performClick();
        assertFalse(dialog.isShowing());
        return dialog;
    }

    @Test
    public void alertAnswersCancelOrOkAndWithAttributeOnlyCloses() {
        startApp();
        WXEventModule module = module();
        Answers answers = new Answers();
        Map<String, Object> ask = params("title", "提示", "message", "确认删除？", "okTitle", "删除", "cancelTitle", "保留");
        module.alert(ask, answers);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("提示", shown(dialog, R.id.dialog_hint_title));
        assertEquals("确认删除？", shown(dialog, R.id.dialog_hint_message));
        assertEquals("保留", shown(dialog, R.id.dialog_hint_left));
        assertEquals("删除", shown(dialog, R.id.dialog_hint_right));
        // The left button carries cancelTitle and answers "cancel"; the right one carries okTitle
        // and answers "ok".
        click(R.id.dialog_hint_left);
        assertEquals("cancel", answers.last().get("result"));
        module.alert(ask, answers);
        click(R.id.dialog_hint_right);
        assertEquals("ok", answers.last().get("result"));

        module.alert(ask, answers);
        Dialog open = ShadowDialog.getLatestDialog();
        // Opening this alert while another is showing must close the earlier one.
        module.alert(params("message", "已提交", "okTitle", "知道了", "attribute", "info"), answers);
        assertFalse(open.isShowing());
        Dialog one = ShadowDialog.getLatestDialog();
        assertNull(shown(one, R.id.dialog_hint_left));
        assertEquals("知道了", shown(one, R.id.dialog_hint_right));
        click(R.id.dialog_hint_right);
        // Still only the two answers from the first clicks: neither the closed alert nor the
        // attribute alert's button adds one.
        assertEquals(2, answers.got.size());
    }

    @Test
    public void loadingShowsOnlyWithSplashGone() {
        startApp();
        WXEventModule module = module();
        Constants.RL_LOAD.setVisibility(View.VISIBLE);
        // With the splash view visible the loading dialog is created but stays hidden.
        module.loading(null);
        assertFalse(Constants.loading.isShowing());
        Constants.RL_LOAD.setVisibility(View.GONE);
        module.loading(null);
        // Held in a local so the same dialog can be checked after rmloading.
        Dialog loading = Constants.loading;
        assertTrue(loading.isShowing());
        module.rmloading();
        assertFalse(loading.isShowing());
    }

    @Test
    public void phoneCallsTheNumberGiven() {
        startApp();
        module().phone(params("tel", "10086"));
        assertEquals("10086", shown(ShadowDialog.getLatestDialog(), R.id.dialog_hint_message));
        click(R.id.dialog_hint_left);
        // The cancel button starts no activity.
        assertNull(nextStarted(main));
        module().phone(params("tel", "10086"));
        click(R.id.dialog_hint_right);
        Intent call = nextStarted(main);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:10086", call.getDataString());
    }

    @Test
    public void phoneWithoutPermissionOffersSettings() {
        startApp();
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CALL_PHONE);
        // As the system does (Robolectric does not): ACTION_CALL without CALL_PHONE is refused.
        Constants.crtContext = new ContextWrapper(main) {
            @Override
            public void startActivity(Intent intent) {
                if (Intent.ACTION_CALL.equals(intent.getAction())
                        && checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    throw new SecurityException("CALL_PHONE");
                }
                super.startActivity(intent);
            }
        };
        module().phone(params("tel", "10086"));
        click(R.id.dialog_hint_right);
        // The refused call leads to a second dialog; its right button opens this app's details in
        // system settings.
        assertEquals("请在设置中允许应用访问“通话”权限", shown(ShadowDialog.getLatestDialog(), R.id.dialog_hint_title));
        click(R.id.dialog_hint_right);
        Intent settings = nextStarted(main);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.tordador", settings.getDataString());
    }
}
