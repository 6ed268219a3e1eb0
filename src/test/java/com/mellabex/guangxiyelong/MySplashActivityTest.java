/*
 * Launches the launcher activity under Robolectric and checks its consent flow against the
 * loopback PolicyServer. Consent is the "agree" flag in the "isAgree" preferences. With the flag
 * set, PandoraEntry opens after a delay. Without it, a fetch runs on a real thread and ends in a
 * consent dialog, or in a toast when it fails. Each test fills the shared server and activity
 * fields, and stopServer frees the port afterwards.
 */
package com.mellabex.guangxiyelong;

import static com.mellabex.guangxiyelong.Start.idleUntil;
import static com.mellabex.guangxiyelong.Start.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.ylsoft.dcloud.R;

import io.dcloud.PandoraEntry;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import policy.PolicyServer;

@RunWith(RobolectricTestRunner.class)
public class MySplashActivityTest {
    /**
     * Stays null in tests that start no server; otherwise it holds PolicyServer.PORT until
     * stopServer runs.
     */
    private HttpServer server;
    private Activity activity;

    @After
    public void stopServer() {
        // returningUserOpensMainScreenAfter200ms never starts a server, so the field can still be
        // null here.
        if (server != null) {
            server.stop(0);
        }
    }

    /** Launches with no consent stored against the policy server stand-in; returns the first dialog. */
    private Dialog firstDialog() throws Exception {
        // The server must be listening before launch, because launching starts the fetch.
        server = PolicyServer.start();
        activity = launch();
        // The fetch answers off the main thread, so the looper is idled in a loop. idleUntil gives
        // up after 20 s, and then null is returned.
        idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        return ShadowDialog.getLatestDialog();
    }

    private static CharSequence text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText();
    }

    /**
     * Reads through the activity's context. The false default means an absent key counts as no
     * consent.
     */
    private boolean agreed() {
        return activity.getSharedPreferences("isAgree", Activity.MODE_PRIVATE).getBoolean("agree", false);
    }

    private void assertMainScreenOpened() {
        assertTrue(agreed());
        // getNextStartedActivity removes the intent it returns, so only one check per test can
        // read it.
        assertEquals(PandoraEntry.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void returningUserOpensMainScreenAfter200ms() throws Exception {
        // commit writes synchronously, so consent is stored before the activity reads it on
        // launch.
        RuntimeEnvironment.getApplication().getSharedPreferences("isAgree", Activity.MODE_PRIVATE).edit().putBoolean("agree", true).commit();
        long launched = SystemClock.uptimeMillis();
        activity = launch();
        // Idles up to launched + 199 ms, one millisecond short of the 200 ms mark. Any uptime that
        // launch itself used is subtracted: if launch took 5 ms, this idles 194 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(launched + 199 - SystemClock.uptimeMillis()));
        // peek leaves the intent queued, so assertMainScreenOpened can still take it.
        assertNull(shadowOf(activity).peekNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertMainScreenOpened();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void firstLaunchShowsConsentDialogWithLinkedTitles() throws Exception {
        Dialog dialog = firstDialog();
        assertEquals("服务协议和隐私政策", text(dialog, R.id.tv_title).toString());
        Spanned content = (Spanned) text(dialog, R.id.tv_content);
        assertEquals("请你务必审慎阅读、充分理解\"服务协议\"和\"隐私政策\"各条款，包括但不限于：为了更好的向你提供服务，我们需要收集你的设备标识、操作日志等信息用于分析、优化应用性能。你可阅读《服务协议》、《隐私政策》了解详细信息。如果你同意，请点击下面按钮开始接受我们的服务。", content.toString());
        List<String> links = new ArrayList<>();
        // Collects the text under each ClickableSpan. The next assertion needs exactly the two
        // bracketed titles, in this order.
        for (ClickableSpan span : content.getSpans(0, content.length(), ClickableSpan.class)) {
            links.add(content.subSequence(content.getSpanStart(span), content.getSpanEnd(span)).toString());
        }
        assertEquals(Arrays.asList("《服务协议》", "《隐私政策》"), links);
        // The window draws its own transparent status bar, with the layout extending behind it and
        // dark status icons.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS) != 0);
        assertEquals(Color.TRANSPARENT, activity.getWindow().getStatusBarColor());
        assertEquals(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR,
                activity.getWindow().getDecorView().getSystemUiVisibility());
    }

    @Test
    public void failedFetchShowsToastAndNoDialog() throws Exception {
        // No server runs at this point, so the request fails and the error toast shows.
        activity = launch();
        idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("请求错误，请稍后重试", ShadowToast.getTextOfLatestToast());
        // An answer with no 101/102 entry is reported the same way.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PolicyServer.PORT), 0);
        server.createContext("/policy", exchange -> {
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("[]".getBytes());
            exchange.close();
        });
        server.start();
        activity = launch();
        // The first toast is still counted, so the wait is for a total of two.
        idleUntil(() -> ShadowToast.shownToastCount() == 2);
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("请求错误，请稍后重试", ShadowToast.getTextOfLatestToast());
        // Neither of the two launches showed a dialog.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void agreeStoresConsentAndOpensMainScreen() throws Exception {
        firstDialog().findViewById(R.id.btn_agree).performClick();
        assertMainScreenOpened();
    }

    @Test
    public void disagreeTwiceClosesAppWithoutConsent() throws Exception {
        // Disagreeing once does not finish the activity; it replaces the first dialog with a
        // warning dialog.
        firstDialog().findViewById(R.id.btn_disagree).performClick();
        Dialog second = ShadowDialog.getLatestDialog();
        assertEquals("温馨提示", text(second, R.id.tv_title).toString());
        assertEquals("进入应用前，您需先同意《服务协议》、《隐私政策》,否则将退出应用。", text(second, R.id.tv_content).toString());
        second.findViewById(R.id.btn_disagree).performClick();
        // The second refusal finishes the activity without storing consent and without starting
        // any screen.
        assertTrue(activity.isFinishing());
        assertFalse(agreed());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void agreeInSecondDialogStoresConsentAndOpensMainScreen() throws Exception {
        firstDialog().findViewById(R.id.btn_disagree).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_agree).performClick();
        assertMainScreenOpened();
    }

    @Test
    public void protocolTitleOpensItsText() throws Exception {
        Spanned content = (Spanned) text(firstDialog(), R.id.tv_content);
        int privacy = content.toString().indexOf("《隐私政策》");
        // Asking for spans over the first character of 《隐私政策》 picks out that title's span alone.
        content.getSpans(privacy, privacy + 1, ClickableSpan.class)[0].onClick(null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        // Builds WebViewActivity from the captured intent, so its "title" and "html" extras reach
        // onCreate.
        Activity screen = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        assertEquals("隐私政策", screen.getTitle().toString());
        // WebViewActivity sets a bare WebView as its content view, so the WebView is the only
        // child of android.R.id.content.
        WebView webView = (WebView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        // This must equal the "html" extra that the span's click put in the intent, because
        // WebViewActivity loads that extra unchanged.
        assertEquals("<h3>隐私政策</h3><p>我们收集设备标识、操作日志等信息，仅用于分析和优化应用性能。</p>",
                shadowOf(webView).getLastLoadDataWithBaseURL().data);
    }
}
