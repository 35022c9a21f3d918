/*
 * Drives the app's launch under Robolectric: the welcome screen's storage-permission check and its
 * hand-off to the main page, the first-run unpacking of the page scripts and the one-time guide,
 * the error view and its network-gated reload, and a saved advert on the splash. Each test begins
 * from the shared setup of AppTest, mostly through startApp and restart. It then reads view
 * visibilities, toasts, started intents and the bundle rendered by the main page's Weex instance.
 */
package com.tordador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import com.tordador.ui.MainActivity;
import com.tordador.ui.WeexApplication;
import com.tordador.ui.WelcomeActivity;
import com.tordador.utils.DataConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.security.Permission;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** The start, the main page's load, splash, advert, error view and first start. */
public class MainPageTest extends AppTest {

    @Test
    public void startOpensMainPageWhichAsksForAccess() {
        // Granting storage up front lets the welcome screen skip its own request and go straight
        // to the main page, which then asks for the phone-call permission instead.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // The welcome screen finishes itself once it has started the next screen.
        assertTrue(welcome.isFinishing());
        Intent next = nextStarted(welcome);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The main page is built from the exact intent the welcome screen started, so it gets the
        // same extras a real launch would pass.
        MainActivity page = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertEquals(Manifest.permission.CALL_PHONE,
                shadowOf(page).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void refusedStorageShowsToastAndCloses() {
        // Nothing is granted here, so setup has to end with a storage request.
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(welcome).getLastRequestedPermission().requestedPermissions[0]);
        // The denied result ends the process; this security manager turns that exit into an
        // exception so the test JVM survives, and it allows every other permission check.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // The exit may come at once or within the two idle seconds after it. Either way the
            // catch block only checks that the status was 0.
            welcome.onRequestPermissionsResult(500, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    new int[]{PackageManager.PERMISSION_DENIED});
            idleFor(2000);
        } catch (SecurityException exited) {
            assertEquals("exit 0", exited.getMessage());
        } finally {
            // Removing the manager in finally restores normal exits and permission checks for
            // later tests, whether or not the exit happened.
            System.setSecurityManager(null);
        }
        // The toast is read after the exit because it was shown before the process tried to end.
        assertEquals("您拒绝了存储权限，请在设置中打开", ShadowToast.getTextOfLatestToast());
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void firstStartUnpacksPagesAndShowsGuideOnce() {
        startApp();
        // On first start the login page script must be unpacked into the app's script folder.
        File login = new File(WeexApplication.saveJsFilePath, "courier/build/view/courier/login.js");
        assertTrue(login.exists());
        // The page is rendered from the unpacked copy, whose text carries the marker checked here.
        assertTrue(instanceOf(main).getBundle().contains("随安装包"));
        // The script version is stored while unpacking.
        assertEquals("3.4.5_05", new DataConfig(main).getJsVersion());
        // Once the page has loaded the splash is hidden and the guide overlay shows. Clicking the
        // guide's button hides the overlay.
        assertEquals(View.GONE, main.findViewById(R.id.rl_load).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.rl_navigation).getVisibility());
        main.findViewById(R.id.jump1).performClick();
        assertEquals(View.GONE, main.findViewById(R.id.rl_navigation).getVisibility());

        // After a restart the guide stays hidden, and the unpacked scripts are still there and
        // still used, so unpacking does not run again over them.
        restart();
        assertEquals(View.GONE, main.findViewById(R.id.rl_navigation).getVisibility());
        assertTrue(login.exists());
        assertTrue(instanceOf(main).getBundle().contains("随安装包"));
    }

    @Test
    public void unreadablePageShowsErrorViewAndReloadsOnlyOnline() throws IOException {
        startApp();
        // Dismissing the guide first keeps its overlay out of the later checks.
        main.findViewById(R.id.jump1).performClick();
        // The login script is deleted from both the served gateway files and the local unpacked
        // copy, so after the restart the page has nowhere to load from. Its bytes are kept so it
        // can be restored.
        File served = new File(gatewayFiles, "courier/build/view/courier/login.js");
        byte[] bundle = Files.readAllBytes(served.toPath());
        assertTrue(served.delete());
        assertTrue(new File(WeexApplication.saveJsFilePath, "courier/build/view/courier/login.js").delete());
        restart();
        View error = main.findViewById(R.id.re_emty);
        assertEquals(View.VISIBLE, error.getVisibility());

        // Restoring the served file makes a reload possible. With no active network, though, the
        // reload click leaves the error view showing.
        Files.write(served.toPath(), bundle);
        ConnectivityManager cm = main.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(null);
        main.findViewById(R.id.tv_look_emty).performClick();
        // A short idle lets any posted work run, so the view still showing is not just a reload
        // that has not run yet.
        idleFor(100);
        assertEquals(View.VISIBLE, error.getVisibility());

        // With a connected Wi-Fi network the same click reloads the page.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        main.findViewById(R.id.tv_look_emty).performClick();
        // The reload finishes asynchronously. The rendered bundle then equals the restored file's
        // bytes read as UTF-8.
        waitFor(() -> instanceOf(main).getBundle() != null);
        assertEquals(View.GONE, error.getVisibility());
        assertEquals(new String(bundle, "UTF-8"), instanceOf(main).getBundle());
    }

    @Test
    public void savedAdvertShowsWhileCountingDown() throws IOException {
        // The advert info names version 7, with one entry whose timeout is 3 seconds and whose
        // link type is external. The image file ad_7_0.png pairs that version with the entry's
        // index 0.
        new DataConfig(RuntimeEnvironment.getApplication()).setADInfo("{\"UPDATE_VERSION_AD\":\"7\",\"AD_CONTENT\":"
                + "[{\"AD_URL\":\"http://ad/a.png\",\"AD_TIMEOUT\":\"3\",\"AD_URL_HREF\":\"http://ad/page\","
                + "\"AD_URL_HREF_TYPE\":\"external\"}]}");
        try (FileOutputStream out = new FileOutputStream(new File(WeexApplication.saveADFilePath, "ad_7_0.png"))) {
            // Any decodable image works here. A 4 by 4 PNG keeps the file small.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        startApp();
        View splash = main.findViewById(R.id.rl_load);
        assertEquals(View.VISIBLE, splash.getVisibility());
        // The countdown label is one digit from 0 to 3 followed by the seconds sign, since part of
        // the 3 second timeout may already have passed during startup.
        assertTrue(((android.widget.TextView) main.findViewById(R.id.tv_pass)).getText().toString().matches("[0-3]秒"));
        // Tapping the advert opens its link with a view intent.
        main.findViewById(R.id.iv_ecar_top).performClick();
        Intent link = nextStarted(main);
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://ad/page", link.getDataString());
        // After the full 3 seconds both the splash and its countdown label are gone.
        idleFor(3000);
        assertEquals(View.GONE, splash.getVisibility());
        assertFalse(main.findViewById(R.id.tv_pass).isShown());
    }
}
