/*
 * Capacitor plugin that opens ForumWebActivity from the web layer and resolves the call when the
 * activity closes. openLogin accepts only listed origins. openEditor accepts only a new-thread
 * editor URL and derives the origin from it.
 */
package com.telreza.app;

import android.content.Intent;
import android.net.Uri;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Arrays;
import java.util.List;

@CapacitorPlugin(name = "ForumWeb")
public class ForumWebPlugin extends Plugin {
    /**
     * Compared as exact strings, so a trailing slash, a port or different letter case is rejected.
     */
    private static final List<String> LOGIN_ORIGINS = Arrays.asList(
        "https://forum-one.example",
        "https://www.forum-one.example",
        "https://forum-two.example",
        "https://www.forum-two.example",
        "https://forum-three.example",
        "https://forum-four.example"
    );

    @PluginMethod
    public void openLogin(PluginCall call) {
        String origin = call.getString("origin");
        if (!LOGIN_ORIGINS.contains(origin)) {
            call.reject("unsupported_login_origin");
            return;
        }
        Intent intent = new Intent(getContext(), ForumWebActivity.class);
        intent.putExtra("origin", origin);
        startActivityForResult(call, intent, "onLoginClosed");
    }

    @PluginMethod
    public void openEditor(PluginCall call) {
        Uri editor = Uri.parse(call.getString("url", ""));
        // Requires https, a host, no user info or port, path /forum.php, mod=post,
        // action=newthread, and fid as a positive integer without a leading zero: fid=12 passes,
        // fid=07 fails. The contains test keeps the fid read non-null.
        if (!"https".equals(editor.getScheme())
                || editor.getHost() == null
                || editor.getUserInfo() != null
                || editor.getPort() != -1
                || !"/forum.php".equals(editor.getPath())
                || !"post".equals(editor.getQueryParameter("mod"))
                || !"newthread".equals(editor.getQueryParameter("action"))
                || !editor.getQueryParameterNames().contains("fid")
                || !editor.getQueryParameter("fid").matches("[1-9][0-9]*")) {
            call.reject("invalid_editor_url");
            return;
        }
        Intent intent = new Intent(getContext(), ForumWebActivity.class);
        // With no port or user info allowed, the encoded authority is just the host.
        intent.putExtra("origin", "https://" + editor.getEncodedAuthority());
        intent.putExtra("editorUrl", editor.toString());
        startActivityForResult(call, intent, "onEditorClosed");
    }

    @ActivityCallback private void onLoginClosed(PluginCall call, ActivityResult result) {
        if (call == null) return;
        JSObject value = new JSObject();
        // completed is true only after the done button set RESULT_OK; cancel or back gives false.
        value.put("completed", result.getResultCode() == android.app.Activity.RESULT_OK);
        call.resolve(value);
    }

    @ActivityCallback private void onEditorClosed(PluginCall call, ActivityResult result) {
        // Resolves with no data, whatever the result.
        if (call != null) call.resolve();
    }
}
