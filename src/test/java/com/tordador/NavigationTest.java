/*
 * Checks how pages stack as MainActivity instances. Push opens a new page from the one on top, and
 * pop closes pages by count or by name. The back key closes a page, or on the root page only
 * warns. A long time in the background closes the pushed pages and reloads the start page. Pages
 * share state through Constants (the current context, the activity list and the refresh flag) and
 * through WeexApplication.OutTime, which the tests read after each step. Calls are spaced 1.6
 * seconds apart because a second push within 1.5 seconds is dropped.
 */
package com.tordador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import com.tordador.module.WXEventModule;
import com.tordador.module.WXStorageModule;
import com.tordador.ui.MainActivity;
import com.tordador.ui.WeexApplication;
import com.tordador.utils.Constants;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Pages opened and closed through push, pop and the back key; the background timeout. */
public class NavigationTest extends AppTest {

    /**
     * Builds a map from alternating keys and values; an odd count throws, because the last key has
     * no value after it.
     */
    private static Map<String, Object> params(String... pairs) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put(pairs[i], pairs[i + 1]);
        }
        return map;
    }

    /** Pushes a page from the page on top and opens it as the system would. */
    private ActivityController<MainActivity> push(WXEventModule module, String name, String... extras)
            throws InterruptedException {
        // Sleeping 1.6 seconds clears the 1.5 second window in which a further push is dropped.
        Thread.sleep(1600);
        Map<String, Object> param = params(extras);
        // The url has no scheme here, but it has to come back with http: in the intent's Uri
        // extra.
        param.put("url", "//127.0.0.1/courier/build/view/courier/" + name);
        module.push(param);
        // The started intent is read from the page on top, which is the page held in
        // Constants.crtContext.
        Intent intent = nextStarted((MainActivity) Constants.crtContext);
        assertEquals("http://127.0.0.1/courier/build/view/courier/" + name, intent.getStringExtra("Uri"));
        // Building the page from that intent puts it on top, so the next push starts from it.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    @Test
    public void pushAndPopFollowThePagesOpen() throws InterruptedException {
        startApp();
        WXEventModule module = module();
        ActivityController<MainActivity> aPage = push(module, "a.js");
        MainActivity a = aPage.get();
        // This push comes right after a's and falls inside the 1.5 second window, so nothing
        // starts.
        module.push(params("url", "http://127.0.0.1/b.js"));
        assertNull("a second push within 1.5 s is dropped", nextStarted(a));
        MainActivity b = push(module, "b.js").get();
        MainActivity c = push(module, "c.js").get();

        Thread.sleep(1600);
        // Index -1 closes one page, the top page c, and leaves b open.
        module.pop(params("index", "-1"));
        assertTrue(c.isFinishing());
        assertFalse(b.isFinishing());
        MainActivity d = push(module, "d.js").get();

        // Two keys are stored so the next pop can clear them by name.
        WXStorageModule storage = new WXStorageModule();
        storage.setItem("k1", "1", null);
        storage.setItem("k2", "2", null);
        Thread.sleep(1600);
        // Naming c.js, which is already closed, closes only d on top. The comma-separated session
        // list removes both stored keys.
        module.pop(params("backdepart", "c.js", "session", "k1,k2"));
        assertTrue(d.isFinishing());
        assertFalse("a closed page's name closes only the page on top", b.isFinishing());
        assertEquals("failed", storage.getItem("k1", null).get("result"));
        assertEquals("failed", storage.getItem("k2", null).get("result"));

        Thread.sleep(1600);
        // Popping back to a.js closes b above it. refresh yes sets the shared flag, and a's next
        // resume clears it.
        module.pop(params("backdepart", "a.js", "refresh", "yes"));
        assertTrue(b.isFinishing());
        assertFalse(a.isFinishing());
        assertTrue(Constants.refresh);
        aPage.pause().resume();
        assertFalse(Constants.refresh);
        // Two pages remain: the main page and a.
        assertEquals(2, Constants.activityList.size());

        Thread.sleep(1600);
        // Asking to close five pages closes a, but the bottom page always stays.
        module.pop(params("index", "-5"));
        assertTrue(a.isFinishing());
        assertEquals("the bottom page stays", 1, Constants.activityList.size());
    }

    @Test
    public void backKeyPopsPagesAndAsksTwiceOnTheRoot() throws InterruptedException {
        startApp();
        MainActivity a = push(module(), "a.js", "refresh", "yes").get();
        // The back key on a pushed page closes it. The refresh given when a was pushed is carried
        // into the shared flag.
        assertTrue(a.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertTrue(a.isFinishing());
        assertTrue(Constants.refresh);
        // On the root page the first back press only shows the press-again toast and keeps the
        // page open.
        assertTrue(main.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertEquals("再按一次返回键退出", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
    }

    @Test
    public void backgroundTimeoutClosesPagesAndReloadsLogin() throws InterruptedException {
        startApp();
        ActivityController<MainActivity> a = push(module(), "a.js");
        // Sending the page to the background and idling one second past Constants.AD_TIME marks
        // the app as timed out.
        a.pause().stop();
        idleFor(Constants.AD_TIME + 1000);
        assertTrue(WeexApplication.OutTime);
        // When the pushed page comes back, it closes itself.
        a.restart().start().resume();
        assertTrue(a.get().isFinishing());
        // The main page's resume clears the flag, shows the splash again and reloads, so the
        // container ends up with a single rendered child.
        mainController.pause().resume();
        assertFalse(WeexApplication.OutTime);
        assertEquals(View.VISIBLE, main.findViewById(R.id.rl_load).getVisibility());
        waitFor(() -> ((android.view.ViewGroup) main.findViewById(R.id.container)).getChildCount() == 1);
    }
}
