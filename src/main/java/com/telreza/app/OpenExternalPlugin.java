/*
 * Opens a URL from the web layer in whichever external app handles it. It resolves with success
 * and method "intent", or rejects on a missing URL, no handler or any thrown error.
 */
package com.telreza.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "OpenExternal", permissions = {})
public class OpenExternalPlugin extends Plugin {

    @PluginMethod public void open(PluginCall call) {
        String rawUrl = call.getString("url");
        if (rawUrl == null || rawUrl.isEmpty()) {
            call.reject("URL is required");
            return;
        }

        try {
            Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(rawUrl));
            // NEW_TASK lets startActivity run from the plugin's context, which need not be an
            // activity.
            view.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            view.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            Context context = getContext();
            // resolveActivity returns null when no installed app matches the URI, and then the
            // call is rejected with the URL.
            if (view.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(view);
                JSObject result = new JSObject();
                result.put("success", true);
                result.put("method", "intent");
                call.resolve(result);
                return;
            }
            call.reject("No app found to handle URL: " + rawUrl);
        } catch (Exception error) {
            call.reject("Failed to open URL: " + error.getMessage());
        }
    }
}
