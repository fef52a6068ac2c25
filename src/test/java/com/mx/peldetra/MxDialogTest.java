/*
 * Tests MxDialog end to end. Each test serves a JSON config from a local HTTP server, starts
 * ExampleActivity pointing at it, then checks the dialog's child views, the intent or toast from
 * its positive button, or that no dialog appears. AsyncTask work goes to a paused executor, so
 * show() runs the fetch at a known point before idling the main looper.
 */
package com.mx.peldetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mx.example.ExampleActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MxDialogTest {

    /**
     * Queued AsyncTasks wait here until runAll, so no fetch runs on a thread the test doesn't
     * control.
     */
    private final PausedExecutorService executor = new PausedExecutorService();
    private HttpServer server;
    private String url;
    private byte[] body;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the OS pick a free port; the real port is read back for the URL once the
        // server is running.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/config.json", exchange -> {
            // The handler reads body when each request arrives, so show() must set it before
            // starting the activity.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/config.json";
        ShadowPausedAsyncTask.overrideExecutor(executor);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** The sample config.json of the repo root. */
    private static JSONObject config() throws Exception {
        // The path is relative to the working directory, so tests must run from the directory that
        // holds config.json.
        return new JSONObject(new String(Files.readAllBytes(Paths.get("config.json")), StandardCharsets.UTF_8));
    }

    /** Starts the example app on this config; the dialog's view, or null when none shows. */
    private ViewGroup show(JSONObject config) {
        body = config.toString().getBytes(StandardCharsets.UTF_8);
        activity = Robolectric.buildActivity(ExampleActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                .setup().get();
        // runAll runs the queued fetch now, and idling the main looper then delivers its result;
        // without both, no dialog would exist yet.
        executor.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Tests read the children by index: 0 icon, 1 app name, 2 version, 3 title, 4 message, 5
        // neutral, 6 negative and 7 positive button.
        return dialog == null ? null : (ViewGroup) shadowOf(dialog).getView();
    }

    private static String text(ViewGroup view, int index) {
        return ((TextView) view.getChildAt(index)).getText().toString();
    }

    @Test
    public void showsConfiguredDialog() throws Exception {
        // A zero-length plugin file stands for a copy that was cut short; the final assertion
        // expects it to be rewritten with content.
        File stale = new File(RuntimeEnvironment.getApplication().getFilesDir(), "plugin/MxRalneRo.apk");
        stale.getParentFile().mkdirs();
        stale.createNewFile(); // a plugin truncated by an interrupted copy
        ViewGroup view = show(config().put("中立按钮", false).put("点击外部关闭弹窗", true));

        assertNotNull(((ImageView) view.getChildAt(0)).getDrawable());
        assertEquals("示例应用", text(view, 1));
        assertEquals("1.2(3)", text(view, 2));
        assertEquals("新版本公告", text(view, 3));
        assertEquals("欢迎使用！\n本次更新修复了已知问题。", text(view, 4));
        // The neutral button is gone because the config set 中立按钮 to false.
        assertEquals(View.GONE, view.getChildAt(5).getVisibility());
        assertEquals("退出", text(view, 6));
        assertEquals("知道了", text(view, 7));
        assertEquals(Color.parseColor("#FF4081"), ((TextView) view.getChildAt(7)).getCurrentTextColor());
        // Cancelable because 点击外部关闭弹窗 was set to true.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).isCancelable());
        assertTrue(stale.length() > 0);
    }

    @Test
    public void showsNoDialogWhenOffBrokenOrUnreachable() throws Exception {
        // Three ways to get no dialog: 总开关 off, the required 确定按钮事件 key removed, and the server
        // stopped so the fetch fails.
        assertNull(show(config().put("总开关", false)));
        JSONObject missingKey = config();
        missingKey.remove("确定按钮事件");
        assertNull(show(missingKey));
        server.stop(0);
        assertNull(show(config()));
    }

    /** Shows the dialog with this event on its positive button and clicks it. */
    private void click(String event) throws Exception {
        // Index 7 is the positive button; performClick runs the configured event.
        show(config().put("确定按钮事件", event)).getChildAt(7).performClick();
    }

    private void assertViews(String event, String expectedUrl) throws Exception {
        click(event);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(expectedUrl, started.getDataString());
    }

    @Test
    public void buttonEventsOpenTheirUrls() throws Exception {
        assertViews("访问https://example.com/", "https://example.com/");
        // QQ events add their number to fixed mqqapi or mqqwpa templates; QQ群10002 ends the URL
        // with uin=10002, while the card URL puts uin before card_type.
        assertViews("QQ名片10001",
                "mqqapi://card/show_pslcard?src_type=internal&version=1&uin=10001&card_type=person&source=qrcode");
        assertViews("QQ群10002",
                "mqqapi://card/show_pslcard?src_type=internal&version=1&card_type=group&source=qrcode&uin=10002");
        assertViews("QQ咨询10003", "mqqwpa://im/chat?chat_type=wpa&uin=10003");
    }

    @Test
    public void buttonEventsFinishToastOrFallBack() throws Exception {
        // 无 does nothing, 退出 finishes the activity, 提示感谢支持 toasts the text after the 提示 prefix,
        // and an unknown event toasts the config-error message.
        click("无");
        assertFalse(activity.isFinishing());
        assertNull(ShadowToast.getLatestToast());
        click("退出");
        assertTrue(activity.isFinishing());
        click("提示感谢支持");
        assertEquals("感谢支持", ShadowToast.getTextOfLatestToast());
        click("随便");
        assertEquals("糟糕，弹窗配置错误！", ShadowToast.getTextOfLatestToast());

        // With checkActivities(true), startActivity throws ActivityNotFoundException when nothing
        // resolves the intent, like a device with no browser or QQ, so each event shows its
        // fallback toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        click("访问https://example.com/");
        assertEquals("未安装浏览器或安装的版本不支持", ShadowToast.getTextOfLatestToast());
        for (String event : new String[]{"QQ名片10001", "QQ群10002", "QQ咨询10003"}) {
            // Reset so the assertion sees this click's toast and not the one left by the previous
            // click.
            ShadowToast.reset();
            click(event);
            assertEquals("未安装手Q或安装的版本不支持", ShadowToast.getTextOfLatestToast());
        }
    }
}
