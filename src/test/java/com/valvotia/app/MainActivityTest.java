/*
 * Robolectric tests that launch MainActivity the way the launcher does and drive it through its
 * WebView clients, page bridge, dialogs and intents. They cover the header, skeleton and splash,
 * the options sheet, link and notification routing, bridge messages for reminders and alarms, the
 * Google sign-in return, and the page's microphone and camera requests. Each test gets a fresh
 * activity from the @Before method, which stores the controller, activity and main WebView in
 * fields. The helpers click dialog buttons, post bridge messages, fake navigations and feed audio,
 * and most of them drain the main looper so that posted work has run before a test asserts.
 */
package com.valvotia.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PageBridge.Feature.class, PageBridge.Compat.class}, instrumentedPackages = "androidx.webkit")
public class MainActivityTest {
    // The site's home page. The tests expect it as the first load, as the fallback load, and as
    // the base that relative notification links resolve against.
    private static final String HOME = "https://app.recitation.example/";
    // Read once when the test instance is built, and used for permissions, preferences, system
    // services and started activities in every test.
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView web;

    /** Starts the app the way the launcher does: the manifest's MAIN/LAUNCHER activity. */
    @Before public void launch() throws Exception {
        // An explicit MAIN/LAUNCHER intent scoped to this package, so the test fails if the
        // manifest stops naming MainActivity as the launcher entry.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(launcher, 0);
        assertEquals(MainActivity.class.getName(), info.activityInfo.name);
        // setup() takes the activity through create, start, postCreate, resume and visible, so the
        // views, WebView clients and first load already exist when a test begins.
        controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        activity = controller.get();
        // The main WebView is looked up under the same bridge name that page() posts to. The
        // splash WebView is found the same way under its own name.
        web = (WebView) PageBridge.VIEWS.get("TilawahBridge");
    }

    @Test public void startShowsHeaderOverTheSiteWithSkeletonAndSplash() {
        assertNotNull(activity.findViewById(R.id.app_logo));
        assertNotNull(activity.findViewById(R.id.app_options));
        assertEquals(HOME, shadowOf(web).getLastLoadedUrl());
        assertNotNull(find(activity.getWindow().getDecorView(), "Loading your page…"));
        WebView splash = (WebView) PageBridge.VIEWS.get("MihrabMotionBridge");
        assertEquals("https://appassets.androidplatform.net/assets/mihrab/index.html", shadowOf(splash).getLastLoadedUrl());

        // The page load is finished by calling the client directly, since no real network load
        // happens under Robolectric.
        shadowOf(web).getWebViewClient().onPageFinished(web, HOME);
        assertNull("skeleton leaves once the page has loaded", find(activity.getWindow().getDecorView(), "Loading your page…"));
        assertEquals("window.MihrabSplash&&window.MihrabSplash.markReady()", shadowOf(splash).getLastEvaluatedJavascript());
        // A "done" message from the asset origin is what removes the splash from its parent.
        PageBridge.post("MihrabMotionBridge", "https://appassets.androidplatform.net", "done");
        assertNull("splash leaves when its page is done", splash.getParent());
    }

    @Test public void skeletonOffersReloadAndPlayerAfterEightSeconds() {
        // Moving the main looper forward eight seconds fires the delayed offer while the page has
        // still not finished.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        View root = activity.getWindow().getDecorView();
        assertNotNull(find(root, "Still connecting. Retry or listen to Quran while you wait."));
        find(root, "Reload").performClick();
        assertEquals(1, shadowOf(web).getReloadInvocations());
        find(root, "Quran player").performClick();
        assertEquals(QuranPlayerActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void optionsRunTheAppsOwnParts() {
        option("Quran player");
        Intent player = shadowOf(app).getNextStartedActivity();
        assertEquals(QuranPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertFalse(player.getBooleanExtra("openDownloads", false));
        option("Saved recitations");
        assertTrue(shadowOf(app).getNextStartedActivity().getBooleanExtra("openDownloads", false));
        option("Alarm settings");
        assertEquals(AlarmSettingsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // A fresh activity per test keeps the reload count at exactly one here.
        option("Reload");
        assertEquals(1, shadowOf(web).getReloadInvocations());
        option("Microphone check");
        AlertDialog check = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Microphone check", shadowOf(check).getTitle().toString());
        // speak() runs the whole check, and the positive button's label then reads "Done", because
        // this check was opened from the menu and not from a recording request.
        speak(check);
        assertEquals("Done", check.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }

    @Test public void linksOpenOnlyTrustedPagesInTheApp() throws Exception {
        // Only https links pass, with the expected host in any letter case, no user info, and no
        // port other than the default 443. A host that merely begins with the expected name, and
        // null, are rejected.
        assertTrue(MainActivity.trusted(Uri.parse("https://app.example/surah/2")));
        assertTrue(MainActivity.trusted(Uri.parse("https://APP.recitation.example:443/x")));
        assertFalse(MainActivity.trusted(Uri.parse("http://app.example/")));
        assertFalse(MainActivity.trusted(Uri.parse("https://user@app.example/")));
        assertFalse(MainActivity.trusted(Uri.parse("https://app.example:8443/")));
        assertFalse(MainActivity.trusted(Uri.parse("https://app.example.evil.test/")));
        assertFalse(MainActivity.trusted(null));

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The posted notification carries a relative link and id 7. Its content intent is replayed
        // through newIntent just as a tap would deliver it.
        Notifications.show(app, "Continue", "Your page", "/library?tab=2", 7);
        Intent tap = shadowOf(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(7).contentIntent).getSavedIntent();
        controller.newIntent(tap);
        assertEquals(HOME + "library?tab=2", shadowOf(web).getLastLoadedUrl());
        // A view link whose fragment carries an access token is not loaded as given, and the
        // activity falls back to HOME.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/x#access_token=t")));
        assertEquals(HOME, shadowOf(web).getLastLoadedUrl());
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/read")));
        assertEquals("https://app.example/read", shadowOf(web).getLastLoadedUrl());

        // A link that passes the check returns false so the WebView loads it itself. Any other
        // link returns true and is handed to a browser through ACTION_VIEW.
        assertFalse(navigate("https://app.example/other"));
        assertTrue(navigate("https://elsewhere.test/page"));
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://elsewhere.test/page", browser.getDataString());
    }

    @Test public void pageBridgeSchedulesRemindersAndSyncsTheAlarm() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Exact alarms are allowed, so scheduling one reminder should leave exactly one alarm with
        // the AlarmManager shadow.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        assertEquals(true, page("{\"id\":\"1\",\"type\":\"createChannel\",\"channel\":{\"id\":\"tilawah_reminder_silent\"}}").get("result"));
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("tilawah_reminder_silent"));

        JSONObject scheduled = page("{\"id\":\"2\",\"type\":\"schedule\",\"notifications\":[{\"id\":1500,\"title\":\"Read\","
            + "\"schedule\":{\"at\":\"2099-01-01T06:00:00Z\"},\"extra\":{\"link\":\"/surah/1\"}}]}");
        // Each reply echoes the request's id so the page can match it to the call. Success comes
        // back under "result" and failure under "error".
        assertEquals("2", scheduled.getString("id"));
        assertEquals(1500, scheduled.getJSONObject("result").getJSONArray("notifications").getJSONObject(0).getInt("id"));
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        assertEquals(true, page("{\"id\":\"3\",\"type\":\"cancel\",\"notifications\":[{\"id\":1500}]}").get("result"));
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());

        JSONObject synced = page("{\"id\":\"4\",\"type\":\"syncAlarm\",\"account\":\"123e4567-e89b-12d3-a456-426614174000\","
            + "\"profile\":{\"reminder_time\":\"06:30\",\"notifications_enabled\":true,\"alarm_style\":true}}").getJSONObject("result");
        assertTrue(synced.getBoolean("enabled"));
        // The synced profile turns the alarm on and leaves an alarm stored under id 1001.
        assertNotNull(NativeAlarms.get(app, 1001));

        page("{\"id\":\"5\",\"type\":\"alarmAccess\"}");
        assertEquals(AlarmPermissionActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Unsupported app action.", page("{\"id\":\"6\",\"type\":\"share\"}").getString("error"));
        // The same cancel message is refused for id 5 though id 1500 was accepted, so not every
        // numeric id is taken.
        assertEquals("Unsupported reminder identifier.", page("{\"id\":\"7\",\"type\":\"cancel\",\"notifications\":[{\"id\":5}]}").getString("error"));
        // The same message from a foreign origin gets no reply at all, so received stays empty.
        assertTrue("other origins are not answered", PageBridge.post("TilawahBridge", "https://evil.test", "{\"id\":\"8\",\"type\":\"alarmAccess\"}").received.isEmpty());
    }

    @Test public void googleSignInRoundTrip() throws Exception {
        // Starting Google sign-in is taken over from the WebView and opened outside it. The opened
        // URL carries a fresh state value that is also saved as googleState.
        assertTrue(navigate(HOME + "~oauth/initiate?provider=google"));
        Uri start = shadowOf(app).getNextStartedActivity().getData();
        String state = start.getQueryParameter("state");
        // The assertions pin the state value's length and check that the same value appears in the
        // redirect URI's app_state and in the preference.
        assertEquals(43, state.length());
        assertEquals(HOME + "android-auth/callback?app_state=" + state, start.getQueryParameter("redirect_uri"));
        assertEquals(state, app.getSharedPreferences("app", 0).getString("googleState", null));

        // A callback whose app_state matches returns tokens in the fragment. The page is reloaded
        // at HOME with token_type and expires_in added, and the saved state is removed.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(HOME + "android-auth/callback?app_state=" + state + "#access_token=a1&refresh_token=r1")));
        assertEquals(HOME + "#access_token=a1&refresh_token=r1&token_type=bearer&expires_in=3600", shadowOf(web).getLastLoadedUrl());
        assertNull(app.getSharedPreferences("app", 0).getString("googleState", null));

        navigate(HOME + "~oauth/initiate?provider=google");
        // A mismatched app_state is refused with a toast, and HOME is loaded with no tokens.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(HOME + "android-auth/callback?app_state=forged#access_token=a&refresh_token=r")));
        assertEquals(app.getString(R.string.google_return_failed, "The sign-in response does not match the request. Please try again."), ShadowToast.getTextOfLatestToast());
        assertEquals(HOME, shadowOf(web).getLastLoadedUrl());

        navigate(HOME + "~oauth/initiate?provider=google");
        // Resuming while a sign-in is still pending brings up the return dialog. Its negative
        // button drops the saved state.
        controller.pause().resume();
        AlertDialog pending = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.google_return_title), shadowOf(pending).getTitle().toString());
        click(pending, AlertDialog.BUTTON_NEGATIVE);
        assertNull(app.getSharedPreferences("app", 0).getString("googleState", null));

        // With activity checking on, starting an activity that nothing resolves throws. The test
        // expects the browser-missing toast, and no state is left behind.
        shadowOf(app).checkActivities(true);
        navigate(HOME + "~oauth/initiate?provider=google");
        assertEquals(app.getString(R.string.google_browser_missing), ShadowToast.getTextOfLatestToast());
        assertNull(app.getSharedPreferences("app", 0).getString("googleState", null));
    }

    @Test public void recordingAsksForTheMicrophoneThenRunsTheCheck() {
        Request recording = new Request(HOME, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        shadowOf(web).getWebChromeClient().onPermissionRequest(recording);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.permission_setup_title), shadowOf(ask).getTitle().toString());
        click(ask, AlertDialog.BUTTON_POSITIVE);
        // Robolectric records the request but never answers it, so the test grants the permission
        // in the shadow and calls onRequestPermissionsResult itself.
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO}, asked);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity.onRequestPermissionsResult(MainActivity.REQUEST_MEDIA, asked, new int[] {PackageManager.PERMISSION_GRANTED});

        AlertDialog check = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Microphone check", shadowOf(check).getTitle().toString());
        // The page's request stays unanswered while the microphone check runs, and it is granted
        // only from the check's positive button.
        assertNull("not granted before the check answers", recording.granted);
        speak(check);
        assertEquals("Continue recording", check.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        click(check, AlertDialog.BUTTON_POSITIVE);
        assertArrayEquals(new String[] {PermissionRequest.RESOURCE_AUDIO_CAPTURE}, recording.granted);
    }

    @Test public void pagePermissionRefusals() {
        Request camera = new Request(HOME, PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        shadowOf(web).getWebChromeClient().onPermissionRequest(camera);
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        // A denied camera result opens the denied dialog. Its negative button then refuses the
        // page's request.
        activity.onRequestPermissionsResult(MainActivity.REQUEST_MEDIA, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
        AlertDialog denied = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.permission_setup_denied_title), shadowOf(denied).getTitle().toString());
        click(denied, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(camera.denied);

        Request media = new Request(HOME, PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID);
        shadowOf(web).getWebChromeClient().onPermissionRequest(media);
        // Protected media IDs are refused at once, with no dialog.
        assertTrue("only microphone and camera are served", media.denied);
        Request foreign = new Request("https://evil.test/", PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        shadowOf(web).getWebChromeClient().onPermissionRequest(foreign);
        assertTrue("only the site's origin may ask", foreign.denied);

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // commit() writes the preference synchronously, so the next request already sees the check
        // turned off.
        app.getSharedPreferences("app", 0).edit().putBoolean("mic_check_before_recording", false).commit();
        Request unchecked = new Request(HOME, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        shadowOf(web).getWebChromeClient().onPermissionRequest(unchecked);
        assertNotNull("with the check turned off an allowed microphone is granted at once", unchecked.granted);
    }

    // Runs every task now due on the main looper, without moving the clock forward.
    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Dialog buttons answer through the main looper. */
    private static void click(AlertDialog dialog, int button) {
        // The button's listener answers through the main looper, so idling afterward lets that
        // answer land before the caller asserts.
        dialog.getButton(button).performClick();
        idle();
    }

    private JSONObject page(String json) {
        // Posts as the site's origin, written with no trailing slash. last() gives the reply the
        // assertions read for id, result or error.
        return PageBridge.post("TilawahBridge", "https://app.recitation.example", json).last();
    }

    private void option(String title) {
        activity.findViewById(R.id.app_options).performClick();
        // The options sheet is the latest dialog. The clickable row is the grandparent of the text
        // view whose text equals the title.
        Dialog sheet = ShadowDialog.getLatestDialog();
        ((View) find(sheet.getWindow().getDecorView(), title).getParent().getParent()).performClick();
    }

    private boolean navigate(String url) {
        // Builds a main-frame GET request with a user gesture and no headers. It returns the
        // client's decision, where true means the app handled the URL itself.
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        });
    }

    /** Starts the check and feeds it speech until its verdict is shown. */
    private static void speak(AlertDialog check) {
        // Every read fills the buffer with samples alternating between +8000 and -8000, a loud
        // signal the check should accept as speech.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                for (int index = 0; index < size; index++) data[offset + index] = (short) (index % 2 == 0 ? 8000 : -8000);
                // The short sleep keeps the recording thread from spinning. An interrupt ends the
                // read by returning zero samples.
                try { Thread.sleep(5); } catch (InterruptedException e) { return 0; }
                return size;
            }
        });
        check.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // At most 300 rounds of 100 ms looper time, so up to 30 simulated seconds. The 10 ms real
        // sleep gives the recording thread time to deliver samples between rounds.
        for (int step = 0; step < 300 && !check.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled(); step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        assertTrue("the check finished", check.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
    }

    private static TextView find(View view, String text) {
        // Searches depth first and returns the first view whose whole text matches exactly. It
        // returns null when nothing matches, which the tests use to assert that a text is gone.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                TextView found = find(((ViewGroup) view).getChildAt(index), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The page's side of a permission request. */
    private static final class Request extends PermissionRequest {
        /**
         * granted stays null and denied stays false until the WebChromeClient answers the request,
         * so the tests read these fields to see which way it went.
         */
        private final Uri origin;
        private final String[] resources;
        String[] granted;
        boolean denied;
        Request(String origin, String... resources) { this.origin = Uri.parse(origin); this.resources = resources; }
        @Override public Uri getOrigin() { return origin; }
        @Override public String[] getResources() { return resources; }
        /**
         * Stores the array exactly as the client passes it, for comparison with assertArrayEquals.
         */
        @Override public void grant(String[] resources) { granted = resources; }
        @Override public void deny() { denied = true; }
    }
}
