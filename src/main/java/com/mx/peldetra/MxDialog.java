/*
 * Fetches a JSON configuration over HTTP on a background thread and, when its master switch is on,
 * shows a themed dialog built from a layout inside an APK bundled in the app's assets. init stores
 * the activity in a static field and starts the task, and doInBackground downloads the text.
 * onPostExecute then runs on the UI thread: it parses the text, copies the APK into the files
 * directory, adds that path to the activity's class loader and to a fresh AssetManager, and
 * inflates the layout. The same task instance listens for button clicks and maps each clicked view
 * id to an event string saved from the config. sActivity is read by every method, so init must run
 * before any of them.
 */
package com.mx.peldetra;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mx.ralnero.utils.AppUtil;
import com.mx.ralnero.view.FeatureButton;
import com.mx.ralnero.view.FeatureLinearLayout;

import dalvik.system.BaseDexClassLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class MxDialog extends AsyncTask<String, Void, String> implements View.OnClickListener {

    /**
     * Shared by every instance and by the static helper, and set only by init, so copyFileToSD and
     * the click handlers depend on init having run first.
     */
    private static Activity sActivity;

    /**
     * Each call replaces the stored activity and starts a new task; an AsyncTask instance can be
     * executed only once, hence a new MxDialog per call.
     */
    public static void init(Activity activity, String configUrl) {
        sActivity = activity;
        new MxDialog().execute(configUrl);

    }

    @Override
    protected String doInBackground(String... params) {
        // Only the first argument is used as the URL; any extra arguments are ignored.
        return getConfig(params[0]);
    }

    /**
     * Reads the whole response body into memory in 1024-byte chunks and decodes it as UTF-8. Any
     * failure is caught: a bad URL, a connect or read exceeding 8000 ms, or an error status that
     * makes getInputStream throw. The exception's text is then returned instead of a body, which
     * is not a JSON object, so the parse in onPostExecute fails and no dialog is shown.
     */
    private String getConfig(String urlString) {
        HttpURLConnection conn = null;
        InputStream is = null;
        ByteArrayOutputStream baos = null;
        String result = null;
        try {
            URL url = new URL(urlString);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            conn.setRequestProperty("accept", "*/*");
            conn.setRequestProperty("connection", "Keep-Alive");
            conn.setRequestProperty("user-agent",
                    "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1;SV1)");
            is = conn.getInputStream();
            baos = new ByteArrayOutputStream();
            int len = -1;
            byte[] buf = new byte[1024];
            // read returns -1 only at end of stream; writing just len bytes keeps a short final
            // chunk from carrying stale bytes left in buf.
            while ((len = is.read(buf)) != -1) {
                baos.write(buf, 0, len);
            }
            baos.flush();
            result = new String(baos.toByteArray(), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            result = e.toString();
        } finally {
            if (is != null) {
                try {
                    is.close();
                    is = null;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (baos != null) {
                try {
                    baos.close();
                    baos = null;
                } catch (IOException e) {
                    e.toString();
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
        return result;
    }

    /**
     * 执行子线程请求之前, UI线程执行
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * 子线程执行执行完毕, UI线程执行
     *
     * @param result
     */
    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        // Every key below is required: a missing key or a value of the wrong type throws
        // JSONException, which is caught at the end, and then no dialog is shown.
        String themeColor, title, desc, neutralText, negativeText, positiveText;
        boolean totalSwitch, btn_neutralSwitch, btn_negativeSwitch, btn_positiveSwitch, cancelEnable;
        try {
            JSONObject config = new JSONObject(result);
            totalSwitch = config.getBoolean("总开关");
            cancelEnable = config.getBoolean("点击外部关闭弹窗");
            title = config.getString("标题");
            desc = config.getString("信息");
            themeColor = config.getString("主题颜色");
            btn_neutralSwitch = config.getBoolean("中立按钮");
            neutralText = config.getString("中立按钮文本");
            neutralButtonEvent = config.getString("中立按钮事件");
            btn_negativeSwitch = config.getBoolean("取消按钮");
            negativeText = config.getString("取消按钮文本");
            negativeButtonEvent = config.getString("取消按钮事件");
            btn_positiveSwitch = config.getBoolean("确定按钮");
            positiveText = config.getString("确定按钮文本");
            positiveButtonEvent = config.getString("确定按钮事件");
            // When the master switch is false nothing further happens, not even the asset copy.
            if (totalSwitch == true) {
                // The APK must be on disk before its path is handed to the asset manager and class
                // loader below; copyFileToSD swallows its own errors, so a failed copy only
                // surfaces later as an exception in this block.
                MxDialog.copyFileToSD(sActivity);
                try {
                    String apkPath = sActivity.getFilesDir().getAbsolutePath() + File.separator
                            + "plugin" + File.separator + "MxRalneRo.apk";

                    // A fresh AssetManager holding just the plugin path makes the Resources below
                    // resolve identifiers and layouts from that APK rather than the host app,
                    // while display metrics and configuration still come from the activity.
                    AssetManager assetManager = AssetManager.class.newInstance();
                    Method addAssetPath = assetManager.getClass().getDeclaredMethod("addAssetPath", String.class);
                    addAssetPath.setAccessible(true);
                    addAssetPath.invoke(assetManager, apkPath);
                    Resources resources = new Resources(assetManager, sActivity.getResources().getDisplayMetrics(), sActivity.getResources().getConfiguration());

                    // The package name read from the archive is the namespace for every
                    // getIdentifier call; if the archive cannot be parsed, pkgInfo is null and the
                    // lookups throw into the catch below.
                    PackageInfo pkgInfo = sActivity.getPackageManager().getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES);
                    BaseDexClassLoader pathClassLoader = (BaseDexClassLoader) sActivity.getClassLoader();
                    // Appending the APK to the activity's own class loader lets classes from it be
                    // found through that loader when the plugin layout is inflated.
                    Method addDexPath = BaseDexClassLoader.class.getMethod("addDexPath", String.class);
                    addDexPath.invoke(pathClassLoader, apkPath);
                    int icon = resources.getIdentifier("icon", "id", pkgInfo.packageName);
                    int tv_title = resources.getIdentifier("tv_title", "id", pkgInfo.packageName);
                    int tv_name = resources.getIdentifier("tv_name", "id", pkgInfo.packageName);
                    int tv_message = resources.getIdentifier("tv_message", "id", pkgInfo.packageName);
                    int tv_desc = resources.getIdentifier("tv_desc", "id", pkgInfo.packageName);
                    int root_linear = resources.getIdentifier("root_linear", "id", pkgInfo.packageName);
                    // The three button ids go into fields rather than locals because onClick
                    // compares the clicked view's id against them after this method has returned.
                    btn_positiveId = resources.getIdentifier("btn_positive", "id", pkgInfo.packageName);
                    btn_neutralId = resources.getIdentifier("btn_neutral", "id", pkgInfo.packageName);
                    btn_negativeId = resources.getIdentifier("btn_negative", "id", pkgInfo.packageName);

                    // Passing a parser instead of a layout id lets the activity's inflater build
                    // views from the plugin's compiled XML; the parser is closed right after
                    // inflation since the view tree no longer needs it.
                    XmlResourceParser xmlParser = resources.getXml(resources.getIdentifier("dialog_mx_common", "layout", pkgInfo.packageName));
                    View view = LayoutInflater.from(sActivity).inflate(xmlParser, null);
                    xmlParser.close();
                    FeatureLinearLayout root_layout = view.findViewById(root_linear);
                    ImageView iv_icon = view.findViewById(icon);
                    TextView tv_name_ = view.findViewById(tv_name);
                    TextView tv_desc_ = view.findViewById(tv_desc);
                    TextView tv_title_ = view.findViewById(tv_title);
                    TextView tv_message_ = view.findViewById(tv_message);
                    FeatureButton btn_neutral = view.findViewById(btn_neutralId);
                    FeatureButton btn_negative = view.findViewById(btn_negativeId);
                    FeatureButton btn_positive = view.findViewById(btn_positiveId);
                    // Icon, name and the version line describe the host app through AppUtil, while
                    // the title and message come from the config and are rendered as HTML.
                    iv_icon.setImageBitmap(AppUtil.getBitmap(sActivity));
                    tv_name_.setText(AppUtil.getAppName(sActivity));
                    tv_desc_.setText(
                            AppUtil.getVersionName(sActivity) + "(" + AppUtil.getVersionCode(sActivity) + ")"
                    );
                    tv_title_.setText(Html.fromHtml(title));
                    tv_message_.setText(Html.fromHtml(desc));
                    // A disabled button is hidden with GONE so it takes no space; its listener is
                    // still attached below, but a gone view receives no clicks.
                    if (btn_neutralSwitch == true) {
                        btn_neutral.setText(neutralText);
                    } else {
                        btn_neutral.setVisibility(View.GONE);
                    }
                    if (btn_negativeSwitch == true) {
                        btn_negative.setText(negativeText);
                    } else {
                        btn_negative.setVisibility(View.GONE);
                    }
                    if (btn_positiveSwitch == true) {
                        btn_positive.setText(positiveText);
                    } else {
                        btn_positive.setVisibility(View.GONE);
                    }
                    // One theme color string from the config is applied to the root layout and to
                    // all three buttons.
                    root_layout.setColor(themeColor);
                    btn_neutral.setColor(themeColor);
                    btn_negative.setColor(themeColor);
                    btn_positive.setColor(themeColor);
                    btn_neutral.setOnClickListener(this);
                    btn_negative.setOnClickListener(this);
                    btn_positive.setOnClickListener(this);
                    AlertDialog.Builder builder = new AlertDialog.Builder(sActivity);
                    // setCancelable decides whether back and outside touches dismiss the dialog;
                    // no click handler dismisses it.
                    AlertDialog dialog = builder.setView(view).setCancelable(cancelEnable).show();
                    // Replaces the default window background with a white rectangle with corner
                    // radius 25 and a zero-width transparent stroke.
                    dialog.getWindow().setBackgroundDrawable(getShapeDrawable(Color.WHITE, Color.TRANSPARENT, 0, 0, 0, 25));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Filled in by onPostExecute before the listeners are attached, and read by onClick on the UI
     * thread.
     */
    private int btn_neutralId, btn_negativeId, btn_positiveId;
    private String neutralButtonEvent, negativeButtonEvent, positiveButtonEvent;

    @Override
    public void onClick(View v) {
        // getIdentifier returns 0 when a name is not found; the neutral id is checked first, so if
        // two lookups produced the same id the earlier branch wins.
        if (v.getId() == btn_neutralId) {
            onClickEvent(neutralButtonEvent);
        } else if (v.getId() == btn_negativeId) {
            onClickEvent(negativeButtonEvent);
        } else if (v.getId() == btn_positiveId) {
            onClickEvent(positiveButtonEvent);
        }
    }

    /**
     * Exact matches are tested first, then markers found anywhere in the text, with replace
     * stripping the marker to leave the payload; a marker followed by 12345 leaves 12345. A string
     * holding several markers goes to the first matching branch, and text matching none shows an
     * error toast.
     */
    private void onClickEvent(String buttonEvent) {
        if (buttonEvent.equals("无")) {
            //do Nothing
        } else if (buttonEvent.equals("退出")) {
            sActivity.finish();
        } else if (buttonEvent.contains("访问")) {
            String url = buttonEvent.replace("访问", "");
            try {
                // startActivity throws when no app handles the URI; the catch turns that into a
                // toast instead of a crash.
                sActivity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(sActivity, "未安装浏览器或安装的版本不支持", Toast.LENGTH_SHORT).show();
            }
        } else if (buttonEvent.contains("提示")) {
            String str = buttonEvent.replace("提示", "");
            Toast.makeText(sActivity, str, Toast.LENGTH_SHORT).show();
        } else if (buttonEvent.contains("QQ名片")) {
            String str = buttonEvent.replace("QQ名片", "");
            // The payload is placed between the fixed prefix and suffix, so payload 12345 gives a
            // URI ending in uin=12345&card_type=person&source=qrcode.
            String url = new StringBuffer()
                    .append(new StringBuffer()
                            .append("mqqapi://card/show_pslcard?src_type=internal&version=1&uin=")
                            .append(str).toString())
                    .append("&card_type=person&source=qrcode").toString();
            try {
                sActivity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(sActivity, "未安装手Q或安装的版本不支持", Toast.LENGTH_SHORT).show();
            }
        } else if (buttonEvent.contains("QQ群")) {
            String str = buttonEvent.replace("QQ群", "");
            // Here uin is the last parameter, so the payload is simply appended to the fixed
            // prefix.
            String url = new StringBuffer()
                    .append("mqqapi://card/show_pslcard?src_type=internal&version=1&card_type=group&source=qrcode&uin=")
                    .append(str).toString();
            try {
                sActivity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(sActivity, "未安装手Q或安装的版本不支持", Toast.LENGTH_SHORT).show();
            }
        } else if (buttonEvent.contains("QQ咨询")) {
            String str = buttonEvent.replace("QQ咨询", "");
            // Same pattern with a different scheme: the payload becomes the uin of a chat URI, and
            // a missing handler is again reported by toast.
            String url = new StringBuffer()
                    .append("mqqwpa://im/chat?chat_type=wpa&uin=")
                    .append(str).toString();
            try {
                sActivity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(sActivity, "未安装手Q或安装的版本不支持", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(sActivity, "糟糕，弹窗配置错误！", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Used only for the dialog window background; a dashWidth of 0 gives a solid stroke rather
     * than a dashed one.
     */
    private Drawable getShapeDrawable(int color, int strokeColor, int strokeWidth, float dashWidth, float dashGap, float radius) {
        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.RECTANGLE);
        gd.setCornerRadius(radius);
        gd.setColor(color);
        gd.setStroke(strokeWidth, strokeColor, dashWidth, dashGap);
        return gd;
    }

    /**
     * Copies the bundled asset to filesDir/plugin/MxRalneRo.apk, the same path onPostExecute
     * builds, overwriting any earlier copy on each call. The directory comes from sActivity rather
     * than the context argument, so init must have run. Any I/O error is printed and swallowed.
     */
    public static void copyFileToSD(Context context) {
        try {
            InputStream is = context.getAssets().open("MxRalneRo.apk");
            File file = new File(new StringBuffer()
                    .append(new StringBuffer()
                            .append(sActivity.getFilesDir())
                            .append(File.separator).toString())
                    .append("plugin").toString());
            // exists is checked first so mkdirs runs only when the directory is missing; if it can
            // neither be found nor created, nothing is copied.
            if (file.exists() || file.mkdirs()) {
                FileOutputStream fos = new FileOutputStream(new StringBuffer()
                        .append(new StringBuffer()
                                .append(file.getAbsolutePath())
                                .append(File.separator).toString())
                        .append("MxRalneRo.apk").toString());
                byte[] buffer = new byte[1024];
                int byteCount = 0;
                while ((byteCount = is.read(buffer)) != -1) {
                    fos.write(buffer, 0, byteCount);
                }
                fos.flush();
                is.close();
                fos.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
