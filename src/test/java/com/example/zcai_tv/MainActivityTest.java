/*
 * Robolectric tests that drive MainActivity through its real lifecycle, views, key and touch
 * events, and the main looper's fake clock. Each test builds an activity with start(), then calls
 * idle() to move the clock forward so delayed work runs, such as the network check, the timed
 * hiding of the buttons and the restart after clearing data. State that carries from one activity
 * to the next within a test lives in the "zcai" and "cookie" SharedPreferences files and in the
 * CookieManager singleton. Paths that call System.exit are wrapped in assertExits so the test JVM
 * keeps running.
 */
package com.example.zcai_tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.security.Permission;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Host under which the cookie tests set and read cookies, so a value written here can be
     * compared with what the activity saves and restores.
     */
    private static final String DOMAIN = "www.webapp.example";

    @Test
    public void startShowsButtonsTurnsPageAndLoadsIt() {
        MainActivity activity = start();
        WebView web = activity.findViewById(R.id.text_WebView);
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_xz).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_ykq).getVisibility());
        // At 90 degrees the layout size is swapped: the width takes the screen height and the
        // height takes the screen width.
        assertTurned(web, 90, metrics.heightPixels, metrics.widthPixels);

        // The page only loads after one second of clock time, so an immediate check would find no
        // URL.
        idle(1);
        assertEquals(MainActivity.url_zcai, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void networkCheckRetriesEveryFiveSecondsThenGivesUp() {
        // A null active network makes the check see the device as offline from its first run.
        shadowOf(connectivity()).setActiveNetworkInfo(null);
        MainActivity activity = start();
        TextView message = activity.findViewById(R.id.button_txet);

        idle(1);
        assertEquals(View.VISIBLE, message.getVisibility());
        // Timing expected here: the first message appears at 1 s, the second at 6 s, and by 21 s
        // the retries stop with the final message, and no page has loaded.
        assertEquals("网络未连接，重新请求第1次！", message.getText().toString());
        idle(5);
        assertEquals("网络未连接，重新请求第2次！", message.getText().toString());
        idle(15);
        assertTrue(message.getText().toString().startsWith("\n网络未连接,请检查网络"));
        assertNull(shadowOf((WebView) activity.findViewById(R.id.text_WebView)).getLastLoadedUrl());
    }

    @Test
    public void networkCheckLoadsPageWhenNetworkComesBack() {
        // Keeps the default online NetworkInfo so it can be restored once the activity has started
        // offline.
        NetworkInfo online = connectivity().getActiveNetworkInfo();
        shadowOf(connectivity()).setActiveNetworkInfo(null);
        MainActivity activity = start();
        TextView message = activity.findViewById(R.id.button_txet);
        idle(1);

        // Restoring the network between two checks means the next check, 5 s later, hides the
        // message and loads the page.
        shadowOf(connectivity()).setActiveNetworkInfo(online);
        idle(5);
        assertEquals(View.GONE, message.getVisibility());
        assertEquals(MainActivity.url_zcai,
                shadowOf((WebView) activity.findViewById(R.id.text_WebView)).getLastLoadedUrl());
    }

    @Test
    public void rotateAppliesTheLabelledRotationSavesItAndTakesCenterKeyOnlyWhileShown() {
        MainActivity activity = start();
        WebView web = activity.findViewById(R.id.text_WebView);
        Button rotate = activity.findViewById(R.id.button_xz);
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();

        // Each label names the angle the next press applies: from 90 a click goes to 270, and the
        // label then holds the 90 text.
        rotate.performClick();
        assertTurned(web, 270, metrics.heightPixels, metrics.widthPixels);
        assertEquals("旋转90度", rotate.getText().toString());
        assertEquals(MainActivity.url_zcai, shadowOf(web).getLastLoadedUrl());
        SharedPreferences saved = activity.getSharedPreferences("zcai", Context.MODE_PRIVATE);
        assertEquals(270, saved.getInt("Rotation", -1));
        assertEquals("旋转90度", saved.getString("Rotation_text", null));

        // A second activity in the same test reads the saved "zcai" values, so it starts at 270
        // with the matching label.
        MainActivity next = start();
        assertEquals(270f, ((WebView) next.findViewById(R.id.text_WebView)).getRotation(), 0f);
        assertEquals("旋转90度", ((Button) next.findViewById(R.id.button_xz)).getText().toString());

        assertTrue(press(activity, KeyEvent.KEYCODE_DPAD_CENTER));
        // The center key follows the same cycle as a click: 270 goes to 90, then 90 goes to 0,
        // where the layout keeps the unswapped screen size.
        assertTurned(web, 90, metrics.heightPixels, metrics.widthPixels);
        assertEquals("不旋转", rotate.getText().toString());
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTurned(web, 0, metrics.widthPixels, metrics.heightPixels);
        assertEquals("旋转270度", rotate.getText().toString());

        // A touch hides the buttons, so this center press is ignored and the rotation stays 0
        // instead of moving on to 270.
        touch(web);
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(0f, web.getRotation(), 0f);
    }

    @Test
    public void touchTogglesButtonsAndShownButtonsHideAfterThirtySeconds() {
        MainActivity activity = start();
        WebView web = activity.findViewById(R.id.text_WebView);
        View rotate = activity.findViewById(R.id.button_xz);
        View clear = activity.findViewById(R.id.button_ykq);

        // The buttons start out shown, so the first touch hides them and the second shows them
        // again.
        touch(web);
        assertEquals(View.GONE, rotate.getVisibility());
        assertEquals(View.GONE, clear.getVisibility());
        touch(web);
        assertEquals(View.VISIBLE, rotate.getVisibility());
        assertEquals(View.VISIBLE, clear.getVisibility());
        idle(30);
        assertEquals(View.GONE, rotate.getVisibility());
        assertEquals(View.GONE, clear.getVisibility());
    }

    @Test
    public void clearDataEmptiesSettingsAndCookiesThenRestarts() {
        MainActivity activity = start();
        // Clicking rotate first saves a rotation, so the emptiness check below has something to
        // clear.
        activity.findViewById(R.id.button_xz).performClick();
        CookieManager.getInstance().setCookie(DOMAIN, "user=1");

        touch(activity.findViewById(R.id.button_ykq));
        assertTrue(activity.getSharedPreferences("zcai", Context.MODE_PRIVATE).getAll().isEmpty());
        assertNull(CookieManager.getInstance().getCookie(DOMAIN));
        WebView web = activity.findViewById(R.id.text_WebView);
        assertEquals("javascript:clearCookiesALL()", shadowOf(web).getLastLoadedUrl());
        assertEquals("清除数据完成,马上重启APP...",
                ((TextView) activity.findViewById(R.id.button_txet)).getText().toString());

        // The exit and the restart Intent come 3 s after the clear.
        assertExits(() -> idle(3));
        Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // With the settings cleared, a new activity falls back to 90 degrees.
        assertEquals(90f, ((WebView) start().findViewById(R.id.text_WebView)).getRotation(), 0f);
    }

    @Test
    public void downKeyClearsDataOnlyWhileButtonsShow() {
        MainActivity activity = start();
        TextView message = activity.findViewById(R.id.button_txet);

        // After this touch the buttons are hidden, so the down key must leave the message
        // untouched.
        touch(activity.findViewById(R.id.text_WebView));
        press(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(View.GONE, message.getVisibility());
        touch(activity.findViewById(R.id.text_WebView));
        assertTrue(press(activity, KeyEvent.KEYCODE_DPAD_DOWN));
        assertEquals("清除数据完成,马上重启APP...", message.getText().toString());
    }

    @Test
    public void cookiesSavedOnStopAreSetBackOnReload() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        View rotate = controller.get().findViewById(R.id.button_xz);
        CookieManager cookies = CookieManager.getInstance();
        // No stop has happened yet, so nothing is saved and this reload sets no cookie.
        rotate.performClick();
        assertNull(cookies.getCookie(DOMAIN));

        cookies.setCookie(DOMAIN, "user=1");
        // A value that itself contains '=' and a bare name with no '=' test that the saved string
        // survives the round trip unchanged.
        cookies.setCookie(DOMAIN, "token=a=b");
        cookies.setCookie(DOMAIN, "flag");
        String before = cookies.getCookie(DOMAIN);
        // Stopping the activity is what writes the whole cookie string under "cookies".
        controller.pause().stop();
        assertEquals(before, controller.get().getSharedPreferences("cookie", Context.MODE_PRIVATE)
                .getString("cookies", null));

        cookies.removeAllCookie();
        // A click reloads the page, and the reload sets the saved cookies back after they were
        // wiped.
        rotate.performClick();
        assertEquals(before, cookies.getCookie(DOMAIN));
    }

    @Test
    public void backEndsProcessWithHistoryElseFinishes() {
        MainActivity activity = start();
        press(activity, KeyEvent.KEYCODE_BACK);
        // With no history, a down press followed by an up press of BACK is expected to finish the
        // activity.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());

        MainActivity browsed = start();
        WebView web = browsed.findViewById(R.id.text_WebView);
        // Two history entries let the WebView go back, and in that case BACK is expected to end
        // the process.
        shadowOf(web).pushEntryToHistory(MainActivity.url_zcai);
        shadowOf(web).pushEntryToHistory("https://www.webapp.example/next");
        assertExits(() -> press(browsed, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void sslErrorCancelsLoad() {
        WebView web = start().findViewById(R.id.text_WebView);
        SslErrorHandler handler = Shadow.newInstanceOf(SslErrorHandler.class);
        // The SslError argument is null, so only the call to cancel on the handler is checked.
        shadowOf(web).getWebViewClient().onReceivedSslError(web, handler, null);
        assertTrue(shadowOf(handler).wasCancelCalled());
    }

    private static MainActivity start() {
        // setup() runs create, start, resume and visible, so views, listeners and scheduled tasks
        // exist on return.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static void idle(int seconds) {
        // Moves the main looper's clock forward and runs every task that falls due within that
        // span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static ConnectivityManager connectivity() {
        return (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private static boolean press(MainActivity activity, int keyCode) {
        // Sends only ACTION_DOWN and returns whether the activity consumed it.
        return activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    private static void touch(View view) {
        long now = SystemClock.uptimeMillis();
        // Sends a single ACTION_DOWN at (1,1) with no matching up event, which is enough for a
        // down-triggered handler.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
    }

    /**
     * Checks the rotation and the exact layout size, since a 90 or 270 degree turn must swap width
     * and height to fill the screen.
     */
    private static void assertTurned(WebView web, int degrees, int width, int height) {
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) web.getLayoutParams();
        assertEquals(degrees, web.getRotation(), 0f);
        assertEquals(width, params.width);
        assertEquals(height, params.height);
    }

    /** System.exit would end the test JVM: a security manager turns it into an exception. */
    private static void assertExits(Runnable action) {
        System.setSecurityManager(new SecurityManager() {
            // An empty permission check lets every other operation pass, so only exit is blocked.
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("System.exit(" + status + ")");
            }
        });
        try {
            assertThrows(SecurityException.class, action::run);
        } finally {
            // Clearing the manager in finally means a failed assertion cannot leave exit blocked
            // for later tests.
            System.setSecurityManager(null);
        }
    }
}
