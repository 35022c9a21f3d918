/*
 * Tests the gateway client through WXEventModule.request, and the update check the app runs at
 * start against files a test places in gatewayFiles before startApp. Per the tests,
 * courier-3.4.0.apk and courier-3.4.5_05.zip count as nothing newer, a newer _NN zip is downloaded
 * and unpacked into saveJsFilePath silently, a 3.5.0 apk gives a cancelable update dialog and a
 * 4.0.0 apk a forced one. The install intent, the downloaded apk's content and the failure message
 * when the apk is gone are checked.
 */
package com.tordador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.support.v4.content.FileProvider;
import android.widget.TextView;

import com.tordador.ui.WeexApplication;
import com.tordador.utils.DataConfig;
import com.tordador.utils.QsNetUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The gateway client: request() from pages and the update check at the start. */
public class GatewayJobsTest extends AppTest {
    /**
     * A page path inside the H5 zip, read back after unpacking to prove the newer zip was applied.
     */
    private static final String LOGIN = "courier/build/view/courier/login.js";

    private Answers send(String waybill, String token) {
        Map<String, Object> param = new HashMap<>();
        param.put("CODE", "deliveryDistribute");
        // The request's PARAMS come from QsNetUtil for the given waybill and token, with fixed
        // values for the other fields.
        param.put("PARAMS", QsNetUtil.deliveryDistribute(main, waybill, "c1", "s1", token, "search"));
        Answers answers = new Answers();
        module().request(param, answers);
        return answers;
    }

    private Map<String, Object> distribute(String waybill, String token) throws Exception {
        Answers answers = send(waybill, token);
        // request answers asynchronously, so this loops until the first answer arrives.
        waitFor(() -> !answers.got.isEmpty());
        return answers.last();
    }

    private static JSONObject data(Map<String, Object> answer) throws Exception {
        // Asserts the request succeeded and parses its data string as JSON.
        assertEquals(true, answer.get("ok"));
        return new JSONObject((String) answer.get("data"));
    }

    @Test
    public void requestDeliveryDistribute() throws Exception {
        startApp();
        JSONObject held = data(distribute("7100123456798", "tok"));
        assertEquals(0, held.getInt("code"));
        assertEquals("7100123456798", held.getJSONObject("details").getString("ORDER_NUM"));
        JSONObject unknown = data(distribute("999", "tok"));
        // An unknown waybill gives a code other than 0 and 100, with a message naming the number.
        assertTrue(unknown.getInt("code") != 0 && unknown.getInt("code") != 100);
        assertTrue(unknown.getString("message").contains("999"));
        // Sent without waiting; a second request completes meanwhile, and the first must still get
        // exactly one answer, with code 0.
        Answers first = send("7100123456798", "tok");
        assertTrue(data(distribute("998", "tok")).getString("message").contains("998"));
        waitFor(() -> !first.got.isEmpty());
        assertEquals(1, first.got.size());
        assertEquals(0, data(first.last()).getInt("code"));
        // An empty token yields code 100.
        assertEquals(100, data(distribute("7100123456798", "")).getInt("code"));
        gateway.stop();
        Map<String, Object> down = distribute("7100123456798", "tok");
        // With the server stopped the answer has ok false and a non-empty data message.
        assertEquals(false, down.get("ok"));
        assertFalse(((String) down.get("data")).isEmpty());
    }

    private void hold(String name, byte[] content) throws IOException {
        Files.write(new File(gatewayFiles, name).toPath(), content);
    }

    /** The update dialog, once the start's check has answered with one. */
    private static Dialog updateDialog() {
        // Waits for a dialog that has the right button, since the latest dialog may be another
        // one.
        waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_hint_right) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("立即升级", ((TextView) dialog.findViewById(R.id.dialog_hint_right)).getText().toString());
        return dialog;
    }

    @Test
    public void newerH5AndApkAreFetched() throws Exception {
        // _06 is a real zip holding the login page; _04 is a single byte, so only picking _06 can
        // make the unpack below succeed.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(gatewayFiles, "courier-3.4.5_06.zip")))) {
            zip.putNextEntry(new ZipEntry(LOGIN));
            zip.write("// page 06".getBytes(StandardCharsets.UTF_8));
        }
        hold("courier-3.4.5_04.zip", new byte[]{1});
        hold("courier-3.5.0.apk", "apk 3.5.0".getBytes(StandardCharsets.UTF_8));
        startApp();
        Dialog dialog = updateDialog();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.dialog_hint_left).getVisibility());
        assertTrue(shadowOf(dialog).isCancelable());
        DataConfig config = new DataConfig(main);
        // The stored H5 version changes only once the newer zip has been applied.
        waitFor(() -> "3.4.5_06".equals(config.getJsVersion()));
        assertEquals("// page 06", new String(Files.readAllBytes(new File(WeexApplication.saveJsFilePath, LOGIN).toPath()),
                StandardCharsets.UTF_8));

        // FileProvider keeps the storage root of the first test that used it; each test has its own.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        dialog.findViewById(R.id.dialog_hint_right).performClick();
        Intent[] install = new Intent[1];
        // Each nextStarted call consumes an intent, so other started intents are skipped until one
        // with ACTION_VIEW appears.
        waitFor(() -> {
            Intent next = nextStarted(main);
            if (next != null && Intent.ACTION_VIEW.equals(next.getAction())) install[0] = next;
            return install[0] != null;
        });
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        // The install intent must let the installer read the file through the app's FileProvider.
        assertTrue((install[0].getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("com.tordador.provider", install[0].getData().getAuthority());
        File apk = new File(WeexApplication.saveADFilePath, main.getString(R.string.apk_name));
        assertTrue(install[0].getData().getPath().endsWith(apk.getName()));
        assertEquals("apk 3.5.0", new String(Files.readAllBytes(apk.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void nothingNewerShowsNothing() throws Exception {
        hold("courier-3.4.0.apk", new byte[]{1});
        hold("courier-3.4.5_05.zip", new byte[]{1});
        startApp();
        // Nothing appears to wait for, so this runs 50 rounds of 20 ms on the looper clock plus 20
        // ms of real sleep, giving the start's check time to answer.
        for (int i = 0; i < 50; i++) {
            idleFor(20);
            Thread.sleep(20);
        }
        Dialog latest = ShadowDialog.getLatestDialog();
        // Either no dialog at all, or one without the update dialog's right button.
        assertTrue(latest == null || latest.findViewById(R.id.dialog_hint_right) == null);
        assertEquals("3.4.5_05", new DataConfig(main).getJsVersion());
    }

    @Test
    public void newerMajorVersionIsForced() throws Exception {
        hold("courier-4.0.0.apk", new byte[]{1});
        startApp();
        Dialog dialog = updateDialog();
        // A forced update hides the left button and cannot be cancelled.
        assertEquals(View.GONE, dialog.findViewById(R.id.dialog_hint_left).getVisibility());
        assertFalse(shadowOf(dialog).isCancelable());
    }

    @Test
    public void missingApkFailsTheDownload() throws Exception {
        hold("courier-3.5.0.apk", new byte[]{1});
        startApp();
        Dialog dialog = updateDialog();
        // Deleted after the dialog appears, so the check has seen the apk but the download then
        // fails.
        assertTrue(new File(gatewayFiles, "courier-3.5.0.apk").delete());
        dialog.findViewById(R.id.dialog_hint_right).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.version_down_fail), shadowOf(alert).getMessage().toString());
    }
}
