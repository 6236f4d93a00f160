/*
 * Opens a consented media-sharing session in a locked-down WebView. onCreate builds the screen and
 * reads the saved session token. A background thread then trades that token for a share token and
 * loads the share page with the share token in the URL fragment. allowed limits navigation to that
 * page. Camera and microphone requests from the page go through permissions and grantAllowed,
 * which tie them to Android runtime permissions. Pausing (unless a permission dialog is open),
 * stopping or destroying the activity calls closeShare, which tears down the WebView once and ends
 * the remote session.
 */
package com.norlania.tracker;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONObject;

public class ShareActivity extends Activity {
    /**
     * closed is set once and never cleared. permissionPending stays true while a system permission
     * dialog is open. pending holds at most one web permission request.
     */
    WebView web; TextView status; String shareToken; boolean closed = false, permissionPending = false; PermissionRequest pending;
    @Override public void onCreate(Bundle state) {
        // FLAG_SECURE blocks screenshots and display on non-secure screens, and the screen is kept
        // on.
        super.onCreate(state); getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_SECURE); getWindow().setStatusBarColor(Color.rgb(11, 18, 32));
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(Color.rgb(11, 18, 32));
        Button back = new Button(this); back.setText("ENCERRAR E VOLTAR AO APLICATIVO"); back.setOnClickListener(v -> finish()); root.addView(back);
        status = new TextView(this); status.setTextColor(Color.WHITE); status.setPadding(20, 15, 20, 15); status.setText("Preparando compartilhamento autorizado…"); root.addView(status);
        web = new WebView(this); root.addView(web, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f)); setContentView(root);
        WebSettings settings = web.getSettings(); settings.setJavaScriptEnabled(true); settings.setDomStorageEnabled(false); settings.setAllowFileAccess(false); settings.setAllowContentAccess(false); settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW); settings.setMediaPlaybackRequiresUserGesture(true); settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
        web.setWebViewClient(new WebViewClient() {
            // Returning true cancels the navigation. Both overloads are overridden so older and
            // newer WebView versions apply the same check.
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) { return !allowed(request.getUrl().toString()); }
            @Override public boolean shouldOverrideUrlLoading(WebView view, String url) { return !allowed(url); }
        });
        web.setWebChromeClient(new WebChromeClient() {
            // Handling is moved to the UI thread, where pending and the other fields are used.
            @Override public void onPermissionRequest(PermissionRequest request) { runOnUiThread(() -> permissions(request)); }
            // The state is cleared only when the canceled request is the one being held.
            @Override public void onPermissionRequestCanceled(PermissionRequest request) { if (pending == request) { pending = null; permissionPending = false; } }
        });
        String sessionToken = getSharedPreferences("tracker", MODE_PRIVATE).getString("token", null);
        // Without a saved session token, no network request is made.
        if (sessionToken == null) { status.setText("Vincule o aparelho antes de compartilhar."); return; }
        new Thread(() -> { try {
            // Posts consent=true with the session token and takes the reply's token field as the
            // share token.
            JSONObject request=new JSONObject(); request.put("consent",true); String token=Net.post("/api/media/open",request,sessionToken).getString("token");
            // If the activity closed while the request was in flight, the new session is ended at
            // once instead of loaded.
            runOnUiThread(() -> { shareToken=token; if(closed){endRemote(token);return;} status.setText("Sessão visível • câmera e microfone começam desligados"); web.loadUrl("https://share-host.example/share.html#" + token); });
        } catch (Exception exception) { runOnUiThread(() -> { if(!closed) status.setText("Não foi possível abrir: " + exception.getMessage()); }); } }).start();
    }
    /**
     * The URL must be https on the expected host, on the default port or 443, with the exact path
     * /share.html. Query and fragment are not checked, so the token fragment passes. A parse
     * failure means not allowed.
     */
    boolean allowed(String url) { try { Uri target=Uri.parse(url); return "https".equals(target.getScheme()) && "share-host.example".equals(target.getHost()) && (target.getPort()==-1 || target.getPort()==443) && "/share.html".equals(target.getPath()); } catch(Exception exception) { return false; } }
    void permissions(PermissionRequest request) {
        // Denies the request if the activity is closed, the origin is not the share host (with or
        // without a trailing slash), the WebView is gone, or the current page is no longer
        // allowed.
        if(closed || !("https://share-host.example".equals(request.getOrigin().toString()) || "https://share-host.example/".equals(request.getOrigin().toString())) || web==null || !allowed(web.getUrl())) { request.deny(); return; }
        // A second request while one is held is denied.
        if(pending!=null) { request.deny(); return; }
        // Any resource other than video or audio capture denies the whole request. For example,
        // [VIDEO, AUDIO] with only the camera permission held gives missing = [RECORD_AUDIO].
        ArrayList<String> missing=new ArrayList<>(); for(String resource:request.getResources()){String permission=PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)?Manifest.permission.CAMERA:PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)?Manifest.permission.RECORD_AUDIO:null;if(permission==null){request.deny();return;} if(checkSelfPermission(permission)!=PackageManager.PERMISSION_GRANTED) missing.add(permission);}
        // Request code 17 is the one onRequestPermissionsResult checks.
        pending=request; if(missing.isEmpty()) grantAllowed(); else {permissionPending=true; requestPermissions(missing.toArray(new String[0]),17);}
    }
    /**
     * Grants only the resources whose Android permission is held now. If the user refuses the
     * microphone, only video is granted; if nothing is held, the request is denied.
     */
    void grantAllowed() { PermissionRequest request=pending; pending=null; permissionPending=false; if(request==null) return; if(closed){request.deny();return;} ArrayList<String> granted=new ArrayList<>(); for(String resource:request.getResources()){if((PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)&&checkSelfPermission(Manifest.permission.CAMERA)==PackageManager.PERMISSION_GRANTED)||(PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)&&checkSelfPermission(Manifest.permission.RECORD_AUDIO)==PackageManager.PERMISSION_GRANTED))granted.add(resource);} if(granted.isEmpty())request.deny(); else request.grant(granted.toArray(new String[0])); }
    @Override public void onRequestPermissionsResult(int code,String[] permissions,int[] results){super.onRequestPermissionsResult(code,permissions,results); if(code==17) grantAllowed();}
    /**
     * Runs on its own thread and ignores failures, so closing never waits on the network.
     */
    void endRemote(String token){new Thread(()->{try{Net.post("/api/media/device/end",new JSONObject(),token);}catch(Exception ignored){}}).start();}
    void closeShare(){
        // The closed guard makes the repeated calls from onPause, onStop and onDestroy no-ops.
        if(closed)return; closed=true; if(pending!=null){pending.deny();pending=null;}
        // After the WebView is destroyed, web is null, so later permission requests are denied.
        if(web!=null){web.stopLoading();web.loadUrl("about:blank");web.onPause();web.removeAllViews();web.destroy();web=null;}
        if(shareToken!=null)endRemote(shareToken);
    }
    /**
     * The system permission dialog itself pauses the activity, so closing is skipped while it is
     * open.
     */
    @Override protected void onPause(){super.onPause();if(permissionPending)return;closeShare(); if(!isFinishing())finish();}
    /**
     * onStop always closes, even while a permission dialog is pending.
     */
    @Override protected void onStop(){super.onStop();closeShare(); if(!isFinishing())finish();}
    @Override protected void onDestroy(){closeShare();super.onDestroy();}
}
