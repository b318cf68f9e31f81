/*
 * Drives the ForumWeb plugin's login and editor screens end to end. A plugin call is posted
 * through the bridge, and the ForumWebActivity intent it starts for a result is built into a real
 * activity. The test then acts on that screen's buttons, dialogs and WebView clients, and feeds
 * the screen's result back to MainActivity so the plugin's answer can be read. Views are found by
 * position: the content root's first child is a layout with the button bar at index 0 and the
 * WebView at index 1, so any change to that layout breaks the bar and page helpers. One test swaps
 * in a context shadow that decides which content URIs the app may read.
 */
package com.telreza.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContextImpl;

public class ForumWebPluginTest extends BridgeTestCase {
    private static final String ORIGIN = "https://forum-one.example";
    /**
     * The one URL shape that openEditor is shown accepting: https, the bare forum host, /forum.php
     * with mod=post, action=newthread and a numeric fid other than 0.
     * editorRejectsUrlsOtherThanNewThread changes each of these parts in turn.
     */
    private static final String EDITOR = ORIGIN + "/forum.php?mod=post&action=newthread&fid=2";

    /**
     * The login screen loads the origin's mobile login page and titles its bar with the bare host.
     * Its WebViewClient lets the page navigate only to https URLs on that same host. Clicking the
     * third bar button finishes the screen, and the plugin then answers completed true.
     */
    @Test public void loginOpensOriginAndDoneAnswersCompleted() throws Exception {
        String id = send("ForumWeb", "openLogin", new JSONObject().put("origin", ORIGIN));
        Intent started = startedForResult();
        assertEquals(ForumWebActivity.class.getName(), started.getComponent().getClassName());
        ForumWebActivity screen = open(started);
        LinearLayout bar = bar(screen);
        assertEquals("取消", ((Button) bar.getChildAt(0)).getText().toString());
        assertEquals("forum-one.example", ((TextView) bar.getChildAt(1)).getText().toString());
        WebView page = page(screen);
        assertEquals(ORIGIN + "/member.php?mod=logging&action=login&mobile=2", shadowOf(page).getLastLoadedUrl());

        WebViewClient client = shadowOf(page).getWebViewClient();
        // Returning false lets the WebView load the URL itself, while true means the client took
        // it over. So same-origin https stays inside the page, and both a foreign host and the
        // http scheme are kept out.
        assertFalse(client.shouldOverrideUrlLoading(page, request(ORIGIN + "/forum.php", true, "GET")));
        assertTrue(client.shouldOverrideUrlLoading(page, request("https://other.example/", true, "GET")));
        assertTrue(client.shouldOverrideUrlLoading(page, request("http://forum-one.example/", true, "GET")));

        Button done = (Button) bar.getChildAt(2);
        assertEquals("完成登录", done.getText().toString());
        done.performClick();
        // The answer only arrives once MainActivity has received the finished screen's result, so
        // close has to run after the click.
        assertEquals("{\"completed\":true}", close(id, started, screen).getJSONObject("data").toString());
    }

    @Test public void loginRejectsOriginsOffTheList() throws Exception {
        // Only an exact origin passes. A trailing slash or a path fails just as a foreign host or
        // the http scheme does, and each failure is answered with the error code instead of a
        // started screen.
        for (String origin : new String[] {"https://other.example", ORIGIN + "/", ORIGIN + "/forum.php", "http://forum-one.example"}) {
            assertEquals(origin, "unsupported_login_origin",
                error(call("ForumWeb", "openLogin", new JSONObject().put("origin", origin))));
        }
    }

    @Test public void cancelOrBackAnswersNotCompleted() throws Exception {
        // The same kind of screen is closed in two ways, by the first bar button and by the back
        // dispatcher, and both must produce a result that the plugin reads as completed false.
        // Each round sends a fresh call, so the callback ids differ.
        for (boolean back : new boolean[] {false, true}) {
            String id = send("ForumWeb", "openLogin", new JSONObject().put("origin", ORIGIN));
            Intent started = startedForResult();
            ForumWebActivity screen = open(started);
            if (back) screen.getOnBackPressedDispatcher().onBackPressed();
            else bar(screen).getChildAt(0).performClick();
            assertEquals("{\"completed\":false}", close(id, started, screen).getJSONObject("data").toString());
        }
    }

    @Test public void editorRejectsUrlsOtherThanNewThread() throws Exception {
        String query = "/forum.php?mod=post&action=newthread&fid=";
        // Each URL breaks exactly one rule of EDITOR: it is empty, uses http, has user info, has a
        // port, names another script, has another mod or action, has no fid, has a non-numeric
        // fid, or has fid 0.
        for (String url : new String[] {
                "", "http://forum-one.example" + query + "2", "https://user@forum-one.example" + query + "2",
                "https://forum-one.example:8443" + query + "2", ORIGIN + "/home.php?mod=post&action=newthread&fid=2",
                ORIGIN + "/forum.php?mod=view&action=newthread&fid=2", ORIGIN + "/forum.php?mod=post&action=reply&fid=2",
                ORIGIN + "/forum.php?mod=post&action=newthread", ORIGIN + query + "x2", ORIGIN + query + "0"}) {
            assertEquals(url, "invalid_editor_url", error(call("ForumWeb", "openEditor", new JSONObject().put("url", url))));
        }
    }

    /**
     * The editor screen receives the origin taken from the URL as an intent extra and shows a
     * two-button bar. While the new-thread page is loaded, it asks for confirmation before
     * leaving.
     */
    @Test public void editorAsksBeforeLeavingNewThreadPageAndAnswersOnClose() throws Exception {
        String id = send("ForumWeb", "openEditor", new JSONObject().put("url", EDITOR));
        Intent started = startedForResult();
        // The extra holds only the scheme and host of EDITOR; the path and query are dropped.
        assertEquals(ORIGIN, started.getStringExtra("origin"));
        ForumWebActivity screen = open(started);
        LinearLayout bar = bar(screen);
        assertEquals(2, bar.getChildCount());
        Button back = (Button) bar.getChildAt(0);
        assertEquals("返回版块", back.getText().toString());
        WebView page = page(screen);
        assertEquals(EDITOR, shadowOf(page).getLastLoadedUrl());

        // The bar button and system back both raise the same confirmation. The negative button
        // keeps the screen open, the positive one finishes it, and the plugin then answers
        // success.
        back.performClick();
        tap(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(screen.isFinishing());
        screen.getOnBackPressedDispatcher().onBackPressed();
        tap(DialogInterface.BUTTON_POSITIVE);
        assertTrue(screen.isFinishing());
        assertTrue(close(id, started, screen).getBoolean("success"));

        // Off the new-thread page, leaving needs no confirmation.
        screen = open(started);
        // Reusing the same started intent builds a second screen, and loading a forum listing
        // takes it off the new-thread page.
        page(screen).loadUrl(ORIGIN + "/forum.php?mod=forumdisplay&fid=2");
        // The latest dialog is remembered before back is pressed. Finding the same instance
        // afterwards shows that no new confirmation was shown.
        AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
        screen.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(screen.isFinishing());
        assertTrue(asked == ShadowAlertDialog.getLatestAlertDialog());
    }

    /**
     * DeviceGrants replaces the context's URI permission check for this test only, so whether a
     * picked URI is readable depends on its path.
     */
    @Test @Config(shadows = DeviceGrants.class)
    public void fileChooserHandsThePageOnlyReadableFilesOfOtherApps() throws Exception {
        // The chooser is reached through the editor screen's WebChromeClient; this call's plugin
        // answer is never read.
        send("ForumWeb", "openEditor", new JSONObject().put("url", EDITOR));
        ForumWebActivity screen = open(startedForResult());
        WebView page = page(screen);
        WebChromeClient chrome = shadowOf(page).getWebChromeClient();
        List<Uri[]> given = new ArrayList<>();

        // A true return means the screen has taken the callback. given collects every array that
        // the callback receives, including null.
        assertTrue(chrome.onShowFileChooser(page, given::add, chooser(WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE, "image/png, .jpg", "image/gif")));
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        // Only accept entries that contain a slash become MIME types. "image/png, .jpg" is split
        // and yields image/png, ".jpg" is dropped and image/gif is kept, giving two types in
        // order.
        assertArrayEquals(new String[] {"image/png", "image/gif"}, pick.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        assertTrue(pick.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        Uri readable = Uri.parse("content://org.example.files/photo/1");
        ClipData picked = ClipData.newRawUri(null, readable);
        // Four URIs are picked, and only the first, a content URI under /photo, should reach the
        // page. The file URI, the /secret content URI and the URI on the app's own fileprovider
        // authority are all expected to be dropped.
        for (String other : new String[] {"file:///sdcard/a.png", "content://org.example.files/secret/2", "content://com.telreza.app.fileprovider/pictures/a.png"}) {
            picked.addItem(new ClipData.Item(Uri.parse(other)));
        }
        Intent result = new Intent();
        result.setClipData(picked);
        // receiveResult delivers the picker's result to the screen as Android would, and the
        // screen must pass it on to the stored callback.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, result);
        assertArrayEquals(new Uri[] {readable}, given.get(0));

        chrome.onShowFileChooser(page, given::add, chooser(WebChromeClient.FileChooserParams.MODE_OPEN, ".jpg"));
        pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertArrayEquals(new String[] {"*/*"}, pick.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        assertFalse(pick.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        // A cancelled pick must still invoke the callback, with null, so given grows to two
        // entries.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertEquals(2, given.size());
        assertNull(given.get(1));
    }

    /** The device grants this app read access to every content URI but those under /secret. */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class DeviceGrants extends ShadowContextImpl {
        /**
         * Under Robolectric this stands in for ContextImpl.checkUriPermission, ignoring pid, uid
         * and mode. "/secret/2" is denied, and every other path, including "/photo/1", is granted.
         */
        @Implementation protected int checkUriPermission(Uri uri, int pid, int uid, int modeFlags) {
            return uri.getPath().startsWith("/secret") ? PackageManager.PERMISSION_DENIED : PackageManager.PERMISSION_GRANTED;
        }
    }

    /**
     * These params report only a mode and the given accept types, and createIntent returns null.
     * The screen therefore has to build its own picker intent, as the ACTION_OPEN_DOCUMENT checks
     * expect.
     */
    private static WebChromeClient.FileChooserParams chooser(int mode, String... accept) {
        return new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return mode; }
            @Override public String[] getAcceptTypes() { return accept; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        };
    }

    /**
     * Fails unless the latest AlertDialog is showing. It then clicks the button chosen by its
     * DialogInterface constant and idles the main looper so the click's posted work runs before
     * the next assertion.
     */
    private static void tap(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Builds the screen from the intent that the plugin started, as Android would. */
    private static ForumWebActivity open(Intent started) {
        // setup runs create, start and resume with the started intent, so the screen reads its
        // extras just as it would when launched by the system.
        return Robolectric.buildActivity(ForumWebActivity.class, started).setup().get();
    }

    /** Hands the closed screen's result back to MainActivity and reads the plugin's answer. */
    private JSONObject close(String id, Intent started, ForumWebActivity screen) throws Exception {
        // The screen must already be finishing. Its recorded result code and intent are handed to
        // MainActivity under the original started intent, so the plugin's result handling runs and
        // answer(id) can find the callback.
        assertTrue(screen.isFinishing());
        shadowOf(activity).receiveResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        return answer(id);
    }

    private static LinearLayout bar(ForumWebActivity screen) {
        // The bar is the first child of the layout that holds the WebView.
        return (LinearLayout) ((ViewGroup) page(screen).getParent()).getChildAt(0);
    }

    private static WebView page(ForumWebActivity screen) {
        // android.R.id.content is the frame that holds the activity's content view. Its first
        // child is the screen's layout, in which the WebView comes after the bar.
        ViewGroup layout = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        return (WebView) layout.getChildAt(1);
    }
}
