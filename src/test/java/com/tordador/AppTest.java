/*
 * Base for Robolectric tests of the whole app: each test gets a temporary copy of
 * stubs/gateway/files served by GatewayServer, and the app's three URL constants are pointed at it
 * before anything starts. The test App resets process-wide statics before
 * WeexApplication.onCreate, so every test begins like a fresh launch. startApp grants permissions,
 * runs the launcher, starts MainActivity with the intent the launcher produced and loops until the
 * page has rendered. waitFor, idleFor, module and Answers let subclasses drive the looper and call
 * a module as the page would.
 */
package com.tordador;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;
import com.tordador.module.WXEventModule;
import com.tordador.ui.BaseActivity;
import com.tordador.ui.MainActivity;
import com.tordador.ui.WeexApplication;
import com.tordador.ui.WelcomeActivity;
import com.tordador.utils.Constants;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import gateway.GatewayServer;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Starts the app as its users do: storage mounted, the gateway stand-in on a free loopback port
 * with the app's URL settings pointed at it, then the launcher activity on to the main page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppTest.App.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {

    /** A fresh process: storage mounted, the process-wide state as at a new start. */
    public static class App extends WeexApplication {
        @Override
        public void onCreate() {
            // Storage is marked mounted and statics reset before super.onCreate, so the app's
            // startup code reads these values.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            newProcess();
            super.onCreate();
        }
    }

    /** The process-wide state as a new start of the app has it. */
    protected static void newProcess() {
        // Also called by restart, between destroying the old page and starting the new one.
        WeexApplication.updateToast = true;
        WeexApplication.OutTime = false;
        WeexApplication.clearCurrentKey = null;
        BaseActivity.permissionCallback = null;
        Constants.activityList = null;
        Constants.activityMap = null;
        Constants.crtContext = null;
        Constants.loading = null;
        Constants.refresh = false;
        Constants.refreshKey = true;
    }

    protected GatewayServer gateway;
    protected File gatewayFiles;
    protected ActivityController<MainActivity> mainController;
    protected MainActivity main;

    @Before
    public void startGateway() throws IOException {
        // A per-test copy lets tests add or delete files in gatewayFiles without touching the
        // stubs.
        gatewayFiles = Files.createTempDirectory("gateway").toFile();
        Path from = Paths.get("stubs/gateway/files");
        try (Stream<Path> paths = Files.walk(from)) {
            // Files.walk yields a directory before its contents, so each directory is created
            // before files are copied into it.
            for (Path p : (Iterable<Path>) paths::iterator) {
                Path to = gatewayFiles.toPath().resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(to);
                } else {
                    Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        gateway = new GatewayServer(gatewayFiles);
        // The value start returns is used as the port of the base address.
        String base = "http://127.0.0.1:" + gateway.start(0);
        // Set before startApp so every request and update check of the app goes to this test's
        // server.
        Constants.URL = base + "/express-ws/GateService?wsdl";
        Constants.URL_UPLOAD = base + "/express-ws";
        Constants.WXNETURL = base + "/courier";
    }

    @After
    public void stopGateway() throws IOException {
        gateway.stop();
        try (Stream<Path> paths = Files.walk(gatewayFiles.toPath())) {
            // Reverse order visits children before their parents, since File.delete does not
            // remove a non-empty directory.
            paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
    }

    /** Grants access, starts the launcher activity and follows it to the rendered main page. */
    protected MainActivity startApp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CALL_PHONE);
        // MainActivity is built from the intent the launcher started, so it receives the same
        // action and extras.
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        mainController = Robolectric.buildActivity(MainActivity.class,
                shadowOf(welcome).getNextStartedActivity()).setup();
        main = mainController.get();
        waitForPage(main);
        return main;
    }

    /** Closes the app and starts it again: stored data and files stay. */
    protected MainActivity restart() {
        // Only the page and statics are reset; the application's stored data and files remain for
        // the second start.
        mainController.pause().stop().destroy();
        newProcess();
        return startApp();
    }

    /** Runs the main looper until the page has rendered or failed. */
    protected void waitForPage(Activity page) {
        // Done when either the empty view shows or the container holds a rendered child.
        waitFor(() -> page.findViewById(R.id.re_emty).getVisibility() == android.view.View.VISIBLE
                || ((android.view.ViewGroup) page.findViewById(R.id.container)).getChildCount() > 0);
    }

    /** Runs the main looper (and background work) until the condition holds, 10 s at most. */
    protected static void waitFor(BooleanSupplier condition) {
        // The limit is 10 s of wall time; each round runs posted tasks, then sleeps so background
        // threads can post their results.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets the main looper's clock run on, for timers and delayed posts. */
    protected static void idleFor(long millis) {
        // Advances the looper's clock, so delayed posts and timers run without waiting in real
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The page's own Weex instance, as the engine hands it to a module of that page. */
    protected static WXSDKInstance instanceOf(MainActivity page) {
        try {
            // Read reflectively from the private field; an AssertionError is thrown if it is
            // missing.
            Field f = MainActivity.class.getDeclaredField("mWeexInstance");
            f.setAccessible(true);
            return (WXSDKInstance) f.get(page);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A module bound to the running main page. */
    protected WXEventModule module() {
        WXEventModule module = new WXEventModule();
        // The module is bound to the running page's instance, as the engine would bind a module of
        // that page.
        module.mWXSDKInstance = instanceOf(main);
        return module;
    }

    /** A page's callback: keeps what it is answered. */
    protected static class Answers implements JSCallback {
        public final List<Object> got = new ArrayList<>();

        @Override
        public void invoke(Object data) {
            got.add(data);
        }

        @SuppressWarnings("unchecked")
        public Map<String, Object> last() {
            // Null when nothing was answered; the cast assumes the last answer is a map.
            return got.isEmpty() ? null : (Map<String, Object>) got.get(got.size() - 1);
        }
    }

    protected static Intent nextStarted(Activity activity) {
        // Robolectric removes the intent it returns, so each call yields the next one and null
        // once none are left.
        return shadowOf(activity).getNextStartedActivity();
    }
}
