/*
 * Hosts a WebView for one forum site in two modes chosen by intent extras. Without editorUrl it
 * opens the mobile login page, and a done button ends with RESULT_OK. With editorUrl it opens the
 * thread editor, serves uploads through the system document picker and asks before leaving a
 * new-thread page. Top-level navigation stays on HTTPS at the origin's authority. The pending
 * upload callback is shared by the chooser, the picker results and onDestroy; finishPicking
 * answers and clears it.
 */
package com.telreza.app;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ForumWebActivity extends ComponentActivity {
    private WebView page;
    /**
     * At most one WebView upload request waits here. Each is answered once, with files or with
     * null for cancel.
     */
    private ValueCallback<Uri[]> fileChooserCallback;
    /**
     * Registered while the activity is constructed, as the result API requires. A single choice is
     * wrapped into a list, and a cancel becomes an empty list.
     */
    private final ActivityResultLauncher<String[]> pickOne =
        registerForActivityResult(
            new ActivityResultContracts.OpenDocument(),
            uri -> finishPicking(uri == null ? Collections.emptyList() : Collections.singletonList(uri))
        );
    private final ActivityResultLauncher<String[]> pickMany =
        registerForActivityResult(
            new ActivityResultContracts.OpenMultipleDocuments(),
            this::finishPicking
        );

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keep the page out of screenshots and the Recents snapshot.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        String origin = getIntent().getStringExtra("origin");
        String editorUrl = getIntent().getStringExtra("editorUrl");
        boolean editor = editorUrl != null;
        Uri site = Uri.parse(origin);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        ViewCompat.setOnApplyWindowInsetsListener(layout, (view, insets) -> {
            Insets bars =
                insets.getInsets(
                    WindowInsetsCompat.Type.systemBars()
                        | WindowInsetsCompat.Type.displayCutout()
                        | WindowInsetsCompat.Type.ime()
                );
            view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });
        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        Button cancel = new Button(this);
        // Cancel in login mode finishes with no result set, which the plugin reports as not
        // completed.
        cancel.setText(editor ? "返回版块" : "取消");
        cancel.setOnClickListener(ignored -> {
            if (editor) leaveEditor();
            else finish();
        });
        bar.addView(cancel);

        TextView title = new TextView(this);
        title.setText(site.getHost());
        title.setGravity(Gravity.CENTER);
        bar.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        Button done = new Button(this);
        done.setText("完成登录");
        done.setOnClickListener(ignored -> {
            // Persist the login cookies before reporting success.
            CookieManager.getInstance().flush();
            setResult(RESULT_OK);
            finish();
        });
        // Only login mode shows the done button, so only a login can end with RESULT_OK.
        if (!editor) bar.addView(done);
        layout.addView(bar);

        page = new WebView(this);
        WebSettings settings = page.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        page.setWebViewClient(
            new WebViewClient() {
                @Override public boolean shouldOverrideUrlLoading(
                    WebView view, WebResourceRequest request) {
                    Uri target = request.getUrl();
                    // Returning true cancels the load. A main-frame target that is not https, or
                    // whose authority differs from the origin's, is blocked; the same host on
                    // another explicit port is one example. Subframes are not checked.
                    return request.isForMainFrame()
                        && (!"https".equals(target.getScheme())
                        || !site.getEncodedAuthority().equals(target.getEncodedAuthority()));
                }
            }
        );
        if (editor) {
            page.setWebChromeClient(
                new WebChromeClient() {
                    @Override public boolean onShowFileChooser(
                        WebView view,
                        ValueCallback<Uri[]> callback,
                        FileChooserParams params) {
                        // A new chooser opened while one is pending first answers the older
                        // callback with null, so that callback is not left waiting.
                        if (fileChooserCallback != null) fileChooserCallback.onReceiveValue(null);
                        fileChooserCallback = callback;
                        List<String> types = new ArrayList<>();
                        // An accept list such as ".jpg, image/png" is split on commas, and only
                        // entries with a slash are kept, which gives image/png. If none remain,
                        // any type may be picked.
                        for (String accept : params.getAcceptTypes()) {
                            for (String type : accept.split(",")) {
                                type = type.trim();
                                if (type.contains("/")) types.add(type);
                            }
                        }
                        if (types.isEmpty()) types.add("*/*");
                        try {
                            (params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE
                                    ? pickMany
                                    : pickOne)
                                .launch(types.toArray(new String[0]));
                        } catch (ActivityNotFoundException error) {
                            // With no picker app, the request is answered as cancelled before the
                            // toast is shown.
                            finishPicking(Collections.emptyList());
                            Toast.makeText(ForumWebActivity.this, "设备上没有可用的文件选择器", Toast.LENGTH_LONG).show();
                        }
                        return true;
                    }
                }
            );
            // In editor mode, back goes through the same leave check as the button.
            getOnBackPressedDispatcher().addCallback(
                this,
                new OnBackPressedCallback(true) {
                    @Override public void handleOnBackPressed() {
                        leaveEditor();
                    }
                }
            );
        }
        layout.addView(page, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(layout);
        // restoreState returns null when nothing could be restored. The page then starts at the
        // editor URL or at the origin's mobile login page.
        if (savedInstanceState == null || page.restoreState(savedInstanceState) == null) {
            page.loadUrl(editor ? editorUrl : origin + "/member.php?mod=logging&action=login&mobile=2");
        }
    }

    private void leaveEditor() {
        // A null URL is treated as empty, which has no action parameter, so the activity finishes
        // without asking.
        Uri current = Uri.parse(page.getUrl() == null ? "" : page.getUrl());
        if (current.isHierarchical() && "newthread".equals(current.getQueryParameter("action"))) {
            new AlertDialog.Builder(this)
                .setMessage("离开发帖页？尚未发布的内容可能丢失。")
                .setNegativeButton("继续编辑", null)
                .setPositiveButton("离开", (dialog, which) -> finish())
                .show();
        } else {
            finish();
        }
    }

    private void finishPicking(List<Uri> picked) {
        // Results that arrive after the callback was answered are dropped.
        if (fileChooserCallback == null) return;
        List<Uri> permitted = new ArrayList<>();
        for (Uri uri : picked) {
            // Only content URIs with an authority that this process may read are kept; the rest
            // are skipped without notice.
            if (uri == null || !"content".equals(uri.getScheme()) || uri.getAuthority() == null) {
                continue;
            }
            if (checkUriPermission(
                    uri,
                    android.os.Process.myPid(),
                    android.os.Process.myUid(),
                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                )
                != PackageManager.PERMISSION_GRANTED) {
                continue;
            }
            // Files served by this app's own providers are never handed to the page.
            ProviderInfo provider =
                getPackageManager().resolveContentProvider(uri.getAuthority(), 0);
            // An authority that resolves to no provider is still allowed; only one owned by this
            // app's uid excludes the URI.
            if (provider == null
                    || provider.applicationInfo.uid != android.os.Process.myUid()) {
                permitted.add(uri);
            }
        }
        // The field is cleared before the callback runs, so a chooser opened from inside it finds
        // an empty slot.
        ValueCallback<Uri[]> callback = fileChooserCallback;
        fileChooserCallback = null;
        // An empty result goes out as null, which the WebView treats as a cancelled choice.
        callback.onReceiveValue(permitted.isEmpty() ? null : permitted.toArray(new Uri[0]));
    }

    @Override protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        page.saveState(outState);
    }

    @Override protected void onDestroy() {
        // A pending upload is answered as cancelled first, and the WebView is detached from its
        // parent before it is destroyed.
        finishPicking(Collections.emptyList());
        ((LinearLayout) page.getParent()).removeView(page);
        page.destroy();
        super.onDestroy();
    }
}
