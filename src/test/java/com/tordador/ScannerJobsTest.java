/*
 * Runs the scanner screen, MipcaActivityCapture, as opened by scanQRCode or by getOrderList, and
 * feeds the Robolectric camera one generated frame at a time so the app's own decoding reads it.
 * openScanner starts the app and gives media a length so the scan sound can play. It then builds
 * the scanner from the intent the module started and tells the preview surface's callbacks that
 * the surface exists. Each test then checks answers, the title, the counters, toasts and dialogs.
 * A 2 second idle comes before each further scan.
 */
package com.tordador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.tordador.module.WXStorageModule;
import com.tordador.ui.MipcaActivityCapture;
import com.tordador.zxing.camera.CameraManager;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** scanQRCode and getOrderList: the camera shadow is the device; frames go through the real decoder. */
public class ScannerJobsTest extends AppTest {
    /**
     * JUnit makes a new test object for each test, so each test collects its own answers.
     */
    private final Answers answers = new Answers();
    private ActivityController<MipcaActivityCapture> screen;
    private MipcaActivityCapture scanner;

    private void openScanner(boolean collect) {
        startApp();
        // Any media source reports a length of 150 ms, so the scan sound can play and finish.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(150, 0));
        if (collect) {
            module().getOrderList(answers);
        } else {
            module().scanQRCode(answers);
        }
        screen = Robolectric.buildActivity(MipcaActivityCapture.class, nextStarted(main)).setup();
        scanner = screen.get();
        SurfaceView preview = scanner.findViewById(R.id.preview_view);
        // Each callback is told by hand that the surface exists, which lets the scanner's surface
        // work run.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
    }

    /** Shows the camera one NV21 frame with a QR code of the text in its middle. */
    private void show(String text) throws Exception {
        // The camera is read from the private field of the CameraManager singleton, so the frame
        // matches the preview size the camera was set up with.
        Camera camera = ReflectionHelpers.getField(CameraManager.get(), "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        // An NV21 frame holds width times height luma bytes followed by half as many chroma bytes;
        // at 640 by 480 that is 307200 + 153600 = 460800. Filling with 0xFF makes the luma white.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, (byte) 0xFF);
        // The 200 pixel code is centred, and each dark module sets a luma byte to 0.
        int left = (size.width - 200) / 2, top = (size.height - 200) / 2;
        for (int y = 0; y < 200; y++) {
            for (int x = 0; x < 200; x++) {
                if (qr.get(x, y)) {
                    frame[(top + y) * size.width + left + x] = 0;
                }
            }
        }
        shadowOf(camera).invokePreviewCallback(frame);
    }

    private String text(int id) {
        return ((TextView) scanner.findViewById(id)).getText().toString();
    }

    private static void clickDialog(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
    }

    @Test
    public void scanAnswersTheCodeAndCloses() throws Exception {
        openScanner(false);
        assertEquals("扫码查询", text(R.id.title_middle));
        // The decoded text comes back as resultStr with errMsg ok, and the screen closes.
        show("https://example.org/q?id=42");
        waitFor(() -> answers.last() != null);
        assertEquals("https://example.org/q?id=42", answers.last().get("resultStr"));
        assertEquals("ok", answers.last().get("errMsg"));
        assertTrue(scanner.isFinishing());
    }

    @Test
    public void backAnswersEmptyResult() {
        openScanner(false);
        // The title's left button answers an empty resultStr and closes the screen.
        scanner.findViewById(R.id.title_left).performClick();
        assertEquals("", answers.last().get("resultStr"));
        assertTrue(scanner.isFinishing());
    }

    @Test
    public void closesAfterFiveIdleMinutes() {
        openScanner(false);
        // One second short of five minutes the screen is still open; the last second closes it.
        idleFor(5 * 60 * 1000 - 1000);
        assertFalse(scanner.isFinishing());
        idleFor(1000);
        assertTrue(scanner.isFinishing());
    }

    @Test
    public void collectsHeldWaybills() throws Exception {
        openScanner(true);
        WXStorageModule storage = new WXStorageModule();
        // A token and the courier and company ids are stored before any code is scanned.
        storage.setItem("TOKEN", "t-1", null);
        storage.setItem("courierid", "c-1", null);
        storage.setItem("companyid", "s-1", null);
        assertEquals("面单领取", text(R.id.title_middle));
        View tips = scanner.findViewById(R.id.ll_tips);
        assertEquals(View.GONE, tips.getVisibility());

        // Each new code raises the count and shows the tips bar. The codes are kept as a JSON list
        // under currentOrderList, in scan order.
        show("7100123456781");
        waitFor(() -> "1".equals(text(R.id.tv_count2)));
        idleFor(2000);
        show("7100123456798");
        waitFor(() -> "2".equals(text(R.id.tv_count2)));
        assertEquals(View.VISIBLE, tips.getVisibility());
        assertEquals("[{\"code\":\"7100123456781\"},{\"code\":\"7100123456798\"}]",
                storage.getItem("currentOrderList", null).get("data"));

        idleFor(2000);
        // A repeated code only shows a toast and is not counted.
        show("7100123456781");
        waitFor(() -> "此码已扫描!".equals(ShadowToast.getTextOfLatestToast()));
        idleFor(2000);
        Dialog before = ShadowDialog.getLatestDialog();
        // This code brings up a new hint dialog that names it instead of being counted, so the
        // count stays at 2.
        show("7100999999999");
        waitFor(() -> ShadowDialog.getLatestDialog() != before);
        Dialog hint = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) hint.findViewById(R.id.dialog_hint_message)).getText().toString()
                .contains("7100999999999"));
        assertEquals("2", text(R.id.tv_count2));
        clickDialog(R.id.dialog_hint_right);

        // Reset, once confirmed, hides the tips and removes the stored list.
        scanner.findViewById(R.id.tv_reset).performClick();
        clickDialog(R.id.dialog_hint_right);
        assertEquals(View.GONE, tips.getVisibility());
        assertEquals("failed", storage.getItem("currentOrderList", null).get("result"));

        idleFor(2000);
        show("7100123456804");
        waitFor(() -> tips.getVisibility() == View.VISIBLE);
        assertEquals("1", text(R.id.tv_count2));
        // OK, once confirmed, answers errMsg ok and closes the screen.
        scanner.findViewById(R.id.tv_ok).performClick();
        clickDialog(R.id.dialog_hint_right);
        assertEquals("ok", answers.last().get("errMsg"));
        assertTrue(scanner.isFinishing());
        // After pausing and idling, the manager's camera field is null, and it stays null after
        // the close.
        screen.pause();
        idleFor(2000);
        assertNull("the camera stays closed", ReflectionHelpers.getField(CameraManager.get(), "camera"));
    }
}
