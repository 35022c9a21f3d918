/*
 * Checks the page modules through the calls a page would make. These are WXStorageModule's key
 * store; WXEventModule's camera, album, upload, code-image, push, version and key-clearing calls;
 * and the registered qrcode component and image adapter. Callbacks land in an Answers collector,
 * and the tests check its last entry. Files pass through the folders in WeexApplication and the
 * gateway folder. QR images are read back with the ZXing reader, and the nested Media provider
 * serves a fixed media store to the album screen.
 */
package com.tordador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static java.util.Arrays.asList;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.GridView;
import android.widget.ImageView;

import com.baidu.android.pushservice.PushManager;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXComponentProp;
import com.tordador.module.WXEventModule;
import com.tordador.module.WXStorageModule;
import com.tordador.ui.AlbumPickActivity;
import com.tordador.ui.WeexApplication;
import com.tordador.utils.Constants;
import com.tordador.utils.DataConfig;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Page modules: JCStorage, photos, push, version and components. */
public class PageModulesTest extends AppTest {

    @Test
    public void storageLastsAndLoginPageClearsKeys() {
        startApp();
        WXStorageModule storage = new WXStorageModule();
        // Tying the module to the main page's instance lets its callbacks be answered.
        storage.mWXSDKInstance = instanceOf(main);
        Answers answers = new Answers();
        storage.setItem("TOKEN", "t-1", answers);
        storage.setItem("courierid", "42", answers);
        // Each setItem answers result success.
        assertEquals(map("result", "success"), answers.last());
        assertEquals("t-1", storage.getItem("TOKEN", answers).get("data"));
        storage.removeItem("TOKEN", answers);
        storage.getItem("TOKEN", answers);
        // Reading a removed key answers result failed with data undefined.
        assertEquals(map("result", "failed", "data", "undefined"), answers.last());

        // Destroying the main page and starting again shows that stored values outlive the page.
        mainController.pause().stop().destroy();
        startApp();
        assertEquals("42", new WXStorageModule().getItem("courierid", null).get("data"));

        // clearCurrentKey names keys to drop on the main page's next resume. A key that was not
        // named, such as courierInfo set after the call, survives.
        module().clearCurrentKey(asList("courierid", "TOKEN"));
        storage.setItem("courierInfo", "{}", null);
        mainController.pause().resume();
        assertEquals("failed", storage.getItem("courierid", null).get("result"));
        assertEquals("{}", storage.getItem("courierInfo", null).get("data"));
    }

    @Test
    public void cameraAndAlbumAnswerLocalIds() {
        startApp();
        Answers answers = new Answers();
        // With count 1 and no canchoose, chooseImage opens the camera directly and points its
        // output at a content Uri under the app's provider authority.
        module().chooseImage(map("count", "1"), answers);
        Intent camera = nextStarted(main);
        assertEquals("com.tordador.provider", ((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getAuthority());
        // An OK result answers the capture Uri as the only local id, with errMsg ok.
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals(map("localIds", asList(WeexApplication.mImageCaptureUri.toString()), "errMsg", "ok"),
                answers.last());
        // A cancelled result answers null.
        shadowOf(main).receiveResult(camera, Activity.RESULT_CANCELED, null);
        assertNull(answers.got.get(answers.got.size() - 1));

        // Registering Media under the media store authority gives the album screen three images,
        // listed as c, b, a.
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        // canchoose yes shows a choice dialog whose album button opens AlbumPickActivity. count 2
        // caps the selection.
        module().chooseImage(map("canchoose", "yes", "count", "2"), answers);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_user_Album).performClick();
        Intent pick = nextStarted(main);
        assertEquals(AlbumPickActivity.class.getName(),
                main.getPackageManager().resolveActivity(pick, 0).activityInfo.name);
        AlbumPickActivity album = Robolectric.buildActivity(AlbumPickActivity.class, new Intent(pick)).setup().get();
        GridView grid = album.findViewById(R.id.gv_album);
        // Positions 2 and 0 pick a.jpg and then c.jpg. The third pick, at position 1 (b.jpg), goes
        // over the cap of 2 and only shows a toast.
        grid.performItemClick(null, 2, 2);
        grid.performItemClick(null, 0, 0);
        grid.performItemClick(null, 1, 1);
        assertEquals("最多选择2张图片", ShadowToast.getTextOfLatestToast());
        album.findViewById(R.id.btn_album_ok).performClick();
        // The album's result is handed back to the main page by hand. The ids come back as file
        // Uris in pick order, a before c.
        shadowOf(main).receiveResult(pick, shadowOf(album).getResultCode(), shadowOf(album).getResultIntent());
        assertEquals(asList("file:///sdcard/DCIM/a.jpg", "file:///sdcard/DCIM/c.jpg"),
                answers.last().get("localIds"));
    }

    @Test
    public void uploadScalesImagesAndCodeImageDecodes() throws Exception {
        startApp();
        // The courier info sets two widths, 300 and 120. The first upload, cpr_0, is scaled to 300
        // wide and the second, cpr_1, to 120.
        new WXStorageModule().setItem("courierInfo", "{\"CPR_IMG_SIZE\":\"300\",\"CPR_IMGN_SIZE\":\"120\"}", null);
        // localIds is a JSON array in a string. The first id has the file scheme and the second is
        // a bare path, so both forms must be read.
        Map<String, Object> param = map("localIds", "[\"file://" + png(1000, 600, "a") + "\",\"" + png(800, 400, "b")
                + "\"]", "types", "[\"review\",\"free-car-qm\"]", "CUST_ID", "c1", "TOKEN", "t-1", "TASK_ID", "9");
        Answers answers = new Answers();
        module().uploadImage(param, answers);
        // The upload answers from another thread, so the test waits for the answer.
        waitFor(() -> !answers.got.isEmpty());
        assertEquals(map("errMsg", "ok"), answers.last());
        assertEquals(300, BitmapFactory.decodeFile(gatewayFiles + "/uploads/cpr_0.jpg").getWidth());
        assertEquals(120, BitmapFactory.decodeFile(gatewayFiles + "/uploads/cpr_1.jpg").getWidth());
        // With an empty token the upload answers errMsg lose, which is the second answer.
        param.put("TOKEN", "");
        module().uploadImage(param, answers);
        waitFor(() -> answers.got.size() == 2);
        assertEquals(map("errMsg", "lose"), answers.last());

        module().makeCodeImage(map("code", "ORDER-123"), answers);
        assertEquals("ORDER-123", decode(BitmapFactory.decodeFile(((String) answers.last().get("image")).substring(7))));
        // Pointing the bitmap folder at a missing directory makes the write fail. The call still
        // answers once, with an empty map, which makes four answers in all.
        WeexApplication.saveBitmapFilePath = new java.io.File(gatewayFiles, "none");
        module().makeCodeImage(map("code", "ORDER-124"), answers);
        assertEquals("a failed write answers once, without an image", 4, answers.got.size());
        assertEquals(map(), answers.last());
    }

    @Test
    public void pushVersionQrcodeAndPageImages() throws Exception {
        startApp();
        WXEventModule module = module();
        // Setting a second customer id replaces the first one's push tag.
        module.setPushUserid(map("custId", "c1"));
        module.setPushUserid(map("custId", "c2"));
        assertTrue(PushManager.getTags().contains("c2"));
        assertFalse(PushManager.getTags().contains("c1"));
        // bdpush answers the saved push message with errMsg ok added. After clearPushMessage the
        // message reads as {} and bdpush answers nothing, so the count stays at 1.
        new DataConfig(main).setPushMessage("{\"ORDER_ID\":\"9\"}");
        new DataConfig(main).deleteCustomerCar(new org.json.JSONObject());
        Answers pushed = new Answers();
        module.bdpush(pushed);
        assertEquals(map("ORDER_ID", "9", "errMsg", "ok"), pushed.last());
        assertEquals("{\"ORDER_ID\":\"9\"}", module.getPushMessage());
        module.clearPushMessage();
        assertEquals("{}", module.getPushMessage());
        module.bdpush(pushed);
        assertEquals(1, pushed.got.size());
        module.getAppVersion(pushed);
        assertEquals("3.4.5", pushed.last().get("version"));

        // The qrcode component is built by reflection, and its value is set through the setter
        // annotated as the value property.
        Class<? extends WXComponent> type = WXSDKEngine.getComponent("qrcode");
        WXComponent<?> qrcode = type.getConstructor(WXSDKInstance.class).newInstance(instanceOf(main));
        for (Method m : type.getMethods()) {
            WXComponentProp prop = m.getAnnotation(WXComponentProp.class);
            if (prop != null && prop.name().equals("value")) {
                m.invoke(qrcode, "ORDER-9");
            }
        }
        // Its host view then shows a bitmap that decodes to the value that was set.
        assertEquals("ORDER-9", decode(((BitmapDrawable) ((ImageView) qrcode.getHostView()).getDrawable()).getBitmap()));

        // A 40 by 30 red image is placed in the gateway folder. The image adapter loads it through
        // the app's network url, and the centre pixel (20, 15) reads red.
        png(40, 30, gatewayFiles + "/red.png");
        ImageView view = new ImageView(main);
        WXSDKEngine.getConfig().getImgAdapter().setImage(Constants.WXNETURL + "/red.png", view, null, null);
        waitFor(() -> view.getDrawable() instanceof BitmapDrawable);
        assertEquals(Color.RED, ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(20, 15));
    }

    /** A red PNG; a bare name goes to the images folder. */
    private static String png(int w, int h, String name) throws IOException {
        // A name containing a slash is used as the full path; any other name becomes
        // src_<name>.png in the images folder.
        String path = name.contains("/") ? name : WeexApplication.saveImagesFilePath + "/src_" + name + ".png";
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(path)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return path;
    }

    /**
     * Copies the bitmap's ARGB pixels into a luminance source and decodes one QR code. ZXing
     * throws if it finds none.
     */
    private static String decode(Bitmap b) throws Exception {
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(b.getWidth(), b.getHeight(), px)))).getText();
    }

    /**
     * Keys and values alternate; each key must be a String, and a trailing key with no value
     * throws.
     */
    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            map.put((String) kv[i], kv[i + 1]);
        }
        return map;
    }

    /** The device's media store, holding three images. */
    public static class Media extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] columns, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(columns);
            cursor.addRow(new Object[]{"/sdcard/DCIM/c.jpg"});
            cursor.addRow(new Object[]{"/sdcard/DCIM/b.jpg"});
            cursor.addRow(new Object[]{"/sdcard/DCIM/a.jpg"});
            return cursor;
        }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }
}
