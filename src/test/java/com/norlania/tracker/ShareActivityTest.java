/*
 * The share screen: a linked device opens a session at the stand-in, shows the share page and
 * ends the session when it closes; an unlinked one asks to link first. Then the rules for
 * navigation and for the page's camera and microphone requests.
 */
package com.norlania.tracker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.PermissionRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest extends TestSupport {
    @Test public void linkedDeviceOpensAndEndsASession() throws Exception {
        link();
        ActivityController<ShareActivity> controller = Robolectric.buildActivity(ShareActivity.class).setup();
        ShareActivity activity = controller.get();
        // The session is opened off the main thread, so the test waits for shareToken before
        // reading the status.
        until(() -> activity.shareToken != null);
        assertEquals("Sessão visível • câmera e microfone começam desligados", activity.status.getText().toString());
        assertEquals("https://share-host.example/share.html#" + activity.shareToken, shadowOf(activity.web).getLastLoadedUrl());
        assertTrue(server.shares.containsKey(activity.shareToken));
        // Pausing, stopping and destroying the screen ends the session; the end arrives
        // asynchronously, hence the wait until the server holds no shares.
        controller.pause().stop().destroy();
        until(() -> server.shares.isEmpty());
    }
    @Test public void unlinkedDeviceAsksToLinkAndSendsNothing() {
        ShareActivity activity = Robolectric.buildActivity(ShareActivity.class).setup().get();
        assertEquals("Vincule o aparelho antes de compartilhar.", activity.status.getText().toString());
        // Without a token the screen only asks to link, and the server's request counter stays at
        // 0.
        assertEquals(0, server.requests.get());
    }

    /** A page request that records what it was answered. */
    static class Request extends PermissionRequest {
        /**
         * granted keeps the exact array passed to grant, so a partial grant can be compared
         * element by element; denied records that deny was called.
         */
        final String origin; final String[] resources; String[] granted; boolean denied;
        Request(String origin, String... resources) { this.origin = origin; this.resources = resources; }
        @Override public Uri getOrigin() { return Uri.parse(origin); }
        @Override public String[] getResources() { return resources; }
        @Override public void grant(String[] resources) { granted = resources; }
        @Override public void deny() { denied = true; }
    }
    @Test public void navigationAndMediaRules() {
        // Only create runs here, so the rules are checked on a screen that has not resumed.
        ShareActivity activity = Robolectric.buildActivity(ShareActivity.class).create().get();
        // allowed accepts only https on share-host.example at the default port with the path
        // /share.html, whatever the fragment; a different host, scheme, port or path is each
        // refused.
        assertTrue(activity.allowed("https://share-host.example/share.html#abc"));
        assertFalse(activity.allowed("https://other.example/share.html"));
        assertFalse(activity.allowed("http://share-host.example/share.html"));
        assertFalse(activity.allowed("https://share-host.example:8443/share.html"));
        assertFalse(activity.allowed("https://share-host.example/other.html"));

        activity.web.loadUrl("https://share-host.example/share.html#abc");
        // CAMERA is granted to the app beforehand, so the answer below names only RECORD_AUDIO.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Request wrongOrigin = new Request("https://other.example", PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        activity.permissions(wrongOrigin);
        assertTrue(wrongOrigin.denied);
        Request media = new Request("https://share-host.example", PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        activity.permissions(media);
        // Answering the audio request as denied leaves the page with video alone: the granted
        // array holds RESOURCE_VIDEO_CAPTURE and nothing else.
        activity.onRequestPermissionsResult(17, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        assertArrayEquals(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE}, media.granted);
        // A resource other than camera or microphone is denied even from the page's own origin.
        Request other = new Request("https://share-host.example", PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID);
        activity.permissions(other);
        assertTrue(other.denied);
    }
}
