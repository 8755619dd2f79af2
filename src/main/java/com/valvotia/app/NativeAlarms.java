/*
 * Keeps user and website-driven alarms as JSON strings in one private preferences file and arms
 * each through AlarmManager.setAlarmClock with a broadcast to AlarmReceiver. Saving runs schedule
 * or saveWebsite, then write, then arm. A delivered broadcast goes through claim, which checks its
 * token and time, advances or clears the stored alarm, re-arms it and records an "active" entry
 * with a fresh activeToken. Snooze and dismiss act only when given that activeToken, and restore
 * recomputes times and re-arms every stored alarm. The mutating entry points are synchronized on
 * the class, so their read-modify-write steps on the preferences never interleave.
 */
package com.valvotia.app;

import android.app.ActivityOptions;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

final class NativeAlarms {
  static final String CHANNEL = "tilawah_ringing_alarms";
  static final String RING = "com.valvotia.app.RING";
  static final String SNOOZE = "com.valvotia.app.SNOOZE";
  static final String DISMISS = "com.valvotia.app.DISMISS";
  static final String CHANGED = "com.valvotia.app.ALARM_CHANGED";
  static final int NOTIFICATION = 6100;
  /**
   * 10 × 60,000 = 600,000 ms, added to the current time when snoozing.
   */
  static final long SNOOZE_MS = 10 * 60_000L;

  /**
   * Every piece of state lives in this one file: the "alarm:<id>" entries, "active",
   * "website_profile", "primary_suppressed", "lastError" and "lastWebsiteSync".
   */
  static SharedPreferences prefs(Context c) { return c.getSharedPreferences("native_alarms", Context.MODE_PRIVATE); }

  static boolean exact(Context c) {
    // Below API 31 exact alarms need no runtime grant, so true is returned without asking
    // AlarmManager.
    return Build.VERSION.SDK_INT < 31 || c.getSystemService(AlarmManager.class).canScheduleExactAlarms();
  }

  static boolean fullScreen(Context c) {
    // The full-screen intent permission is only queried from API 34; earlier versions report true.
    return Build.VERSION.SDK_INT < 34 || c.getSystemService(NotificationManager.class).canUseFullScreenIntent();
  }

  static void channel(Context c) {
    NotificationChannel alarm = new NotificationChannel(CHANNEL, "Tilawah IQ ringing alarms", NotificationManager.IMPORTANCE_HIGH);
    alarm.setDescription("User-set alarms with Snooze and Dismiss. Alarm audio is played by the app.");
    // A null sound with alarm-usage attributes plus disabled vibration makes notifications on this
    // channel silent by themselves.
    alarm.setSound(null, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build());
    alarm.enableVibration(false);
    alarm.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    c.getSystemService(NotificationManager.class).createNotificationChannel(alarm);
  }

  /**
   * Creates the channel first, then throws a user-facing message when exact alarms are refused or
   * Notifications.blockReason returns a reason, so nothing is written when the device cannot ring.
   */
  static void requireReady(Context c) {
    channel(c);
    if (!exact(c)) throw new IllegalStateException("Allow Alarms & reminders in Alarm settings, then save the alarm again.");
    String notificationBlock = Notifications.blockReason(c, CHANNEL);
    if (notificationBlock != null) throw new IllegalStateException(notificationBlock);
  }

  static String key(int id) {
    // Every read, write and cancel passes through here, so ids outside 1000–4999 never reach the
    // preferences; 1001 gives "alarm:1001", while 5000 throws.
    if (id < 1000 || id > 4999) throw new IllegalArgumentException("Unsupported alarm identifier.");
    return "alarm:" + id;
  }

  /**
   * Absent and unparsable entries both give null, as does an out-of-range id, because key throws
   * inside the try.
   */
  static JSONObject get(Context c, int id) {
    try {
      String raw = prefs(c).getString(key(id), null);
      return raw == null ? null : new JSONObject(raw);
    } catch (Exception ignored) {
      return null;
    }
  }

  static JSONObject active(Context c) {
    try {
      String raw = prefs(c).getString("active", null);
      return raw == null ? null : new JSONObject(raw);
    } catch (Exception ignored) {
      return null;
    }
  }

  static boolean activeToken(Context c, String token) {
    JSONObject active = active(c);
    // An active record without activeToken yields "", and the isEmpty test means an empty token
    // never matches it.
    return active != null && active.optString("activeToken").equals(token) && !token.isEmpty();
  }

  static void write(Context c, JSONObject alarm) throws Exception {
    // commit is synchronous and returns false on failure, which turns a failed save into an
    // exception.
    if (!prefs(c).edit().putString(key(alarm.getInt("id")), alarm.toString()).commit()) {
      throw new IllegalStateException("The phone could not save this alarm.");
    }
  }

  static PendingIntent operation(Context c, int id, boolean snooze, String token, long at) {
    // The data URI keeps the clock and snooze intents of one alarm distinct.
    Intent receiver = new Intent(c, AlarmReceiver.class)
        .setData(Uri.parse("tilawah-alarm:" + id + (snooze ? "/snooze" : "/clock")))
        .putExtra("id", id).putExtra("snooze", snooze).putExtra("token", token).putExtra("at", at);
    // PendingIntent matching ignores extras, so cancel calls elsewhere can pass an empty token and
    // 0 and still reach the armed alarm for the same id and kind.
    return PendingIntent.getBroadcast(c, id, receiver, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  static PendingIntent activity(Context c, Intent intent, int requestCode) {
    Bundle options = null;
    if (Build.VERSION.SDK_INT >= 34) {
      ActivityOptions allowed = ActivityOptions.makeBasic();
      // From API 34 the creator opts in to background activity starts; API 36 and later use
      // ALLOW_ALWAYS, while 34–35 use ALLOWED.
      allowed.setPendingIntentCreatorBackgroundActivityStartMode(Build.VERSION.SDK_INT >= 36
          ? 3 /* ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOW_ALWAYS */
          : ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED);
      options = allowed.toBundle();
    }
    return PendingIntent.getActivity(c, requestCode, intent,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE, options);
  }

  static void arm(Context c, JSONObject alarm, boolean snooze) throws Exception {
    long at = alarm.optLong(snooze ? "snoozeAt" : "at");
    // Zero or missing means nothing is pending for this kind, so any broadcast already armed is
    // left as it is.
    if (at <= 0) return;
    if (!exact(c)) throw new IllegalStateException("Exact alarm access is off. Open Alarm settings.");
    Intent editor = new Intent(c, AlarmSettingsActivity.class);
    PendingIntent info = activity(c, editor, 6101);
    // The trigger is clamped to at least 100 ms ahead, because schedule accepts times up to 5 s in
    // the past. The intent still carries the unclamped value, so claim's equality check against
    // the stored time passes.
    c.getSystemService(AlarmManager.class).setAlarmClock(new AlarmManager.AlarmClockInfo(Math.max(System.currentTimeMillis() + 100, at), info),
        operation(c, alarm.getInt("id"), snooze, alarm.getString(snooze ? "snoozeToken" : "token"), at));
  }

  static synchronized void schedule(Context c, JSONObject alarm) throws Exception {
    requireReady(c);
    // Token and snoozeAt are added to a copy so the caller's object stays untouched.
    JSONObject copy = new JSONObject(alarm.toString());
    int id = copy.getInt("id");
    key(id);
    if (copy.getLong("at") < System.currentTimeMillis() - 5000) throw new IllegalArgumentException("Choose an alarm time in the future.");
    // The result is discarded; the call runs so that a repeating alarm without hour or minute
    // throws before anything is written.
    if (copy.optBoolean("repeats")) ReminderTime.next(System.currentTimeMillis(), ZoneId.systemDefault(), copy.getInt("hour"), copy.getInt("minute"), copy.optInt("weekday"));
    // At 128 stored alarms only replacing an existing id is allowed.
    if (entries(c).size() >= 128 && get(c, id) == null) throw new IllegalStateException("Delete an alarm before adding another.");
    // A new token makes claim reject any broadcast still carrying the old one.
    copy.put("token", UUID.randomUUID().toString()).put("snoozeAt", 0);
    // The previous entry is read before the write so a failed arm can restore it, or remove the
    // new entry when there was none.
    JSONObject previous = get(c, id);
    write(c, copy);
    try {
      arm(c, copy, false);
    } catch (Exception error) {
      if (previous == null) prefs(c).edit().remove(key(id)).commit();
      else write(c, previous);
      throw error;
    }
    AlarmManager alarms = c.getSystemService(AlarmManager.class);
    // snoozeAt was reset, so any pending snooze broadcast is dropped; the clock broadcast was
    // already replaced by arm.
    alarms.cancel(operation(c, id, true, "", 0));
    JSONObject active = active(c);
    // Saving an alarm that is ringing stops it.
    if (active != null && active.optInt("id") == id) dismiss(c, active.optString("activeToken"));
    changed(c);
  }

  static boolean primaryProtected(Context c) {
    try {
      JSONObject profile = new JSONObject(prefs(c).getString("website_profile", "{}"));
      // "daily" counts as true when absent. The time pattern checks shape only; syncWebsite
      // applies the stricter hour range before storing.
      return profile.optBoolean("notifications_enabled")
          && profile.optBoolean("alarm_style")
          && profile.optBoolean("daily", true)
          && !"silent".equals(profile.optString("reminder_sound"))
          && profile.optString("reminder_time").matches("[0-2][0-9]:[0-5][0-9](:[0-5][0-9])?");
    } catch (Exception ignored) {
      return false;
    }
  }

  static synchronized void saveWebsite(Context c, JSONObject alarm) throws Exception {
    channel(c);
    // When not ready, the alarm is stored with waiting=true and nothing is armed. Both kinds of
    // broadcast are cancelled so an earlier armed version cannot fire.
    if (!exact(c) || Notifications.blockReason(c, CHANNEL) != null) {
      JSONObject copy = new JSONObject(alarm.toString());
      int id = copy.getInt("id");
      key(id);
      if (copy.getLong("at") < System.currentTimeMillis() - 5000) throw new IllegalArgumentException("Choose a future alarm time.");
      if (entries(c).size() >= 128 && get(c, id) == null) throw new IllegalStateException("Delete an alarm before adding another.");
      copy.put("token", UUID.randomUUID().toString()).put("snoozeAt", 0).put("waiting", true);
      write(c, copy);
      AlarmManager alarms = c.getSystemService(AlarmManager.class);
      alarms.cancel(operation(c, id, false, "", 0));
      alarms.cancel(operation(c, id, true, "", 0));
      // restore removes this message once access returns by matching its "Website alarm saved"
      // prefix, so the two texts must keep that start.
      error(c, "Website alarm saved on this phone. Enable alarm access in Ringing alarms to activate it.");
      changed(c);
      return;
    }
    schedule(c, alarm);
  }

  static synchronized JSONObject syncWebsite(Context c, String account, JSONObject profile, boolean satisfied) throws Exception {
    // Exactly 36 hex digits or hyphens, the length of UUID text.
    if (!account.matches("[a-fA-F0-9-]{36}")) throw new IllegalArgumentException("Invalid website account.");
    JSONObject previous = new JSONObject(prefs(c).getString("website_profile", "{}"));
    JSONObject merged = new JSONObject(previous.toString());
    if (!account.equals(merged.optString("account"))) {
      // The profile is removed before cancel(1001), so primaryProtected is false there and no
      // suppression is set for the new account.
      prefs(c).edit().remove("website_profile").remove("primary_suppressed").commit();
      cancel(c, 1001);
      merged = new JSONObject().put("account", account);
    }
    // Only these five keys are merged, so partial updates keep earlier values.
    for (String key : new String[] { "reminder_time", "notifications_enabled", "alarm_style", "reminder_sound", "daily" }) {
      if (profile.has(key)) merged.put(key, profile.get(key));
    }
    boolean complete = merged.has("reminder_time") && merged.has("notifications_enabled") && merged.has("alarm_style");
    // Returns without saving the merged profile.
    if (!complete) return new JSONObject().put("waiting", false).put("incomplete", true);
    String time = merged.optString("reminder_time", "");
    // Empty or "null" times pass here, then fail primaryProtected's pattern, so alarm 1001 gets
    // cancelled.
    if (!time.isEmpty() && !"null".equals(time) && !time.matches("(?:[01][0-9]|2[0-3]):[0-5][0-9](:[0-5][0-9])?")) {
      throw new IllegalArgumentException("Invalid website alarm time.");
    }
    boolean unchanged = merged.toString().equals(previous.toString());
    prefs(c).edit().putString("website_profile", merged.toString()).putLong("lastWebsiteSync", System.currentTimeMillis()).commit();
    // A changed profile or satisfied=true clears suppression, so a website edit brings back a
    // primary alarm removed on the phone.
    if (!unchanged || satisfied) prefs(c).edit().remove("primary_suppressed").commit();
    if (!primaryProtected(c)) {
      cancel(c, 1001);
      return new JSONObject().put("enabled", false).put("waiting", false);
    }
    WebsiteNotifications.clearPrimaryReminder(c);
    // Set by cancel(1001) while the profile was protected.
    if (prefs(c).getBoolean("primary_suppressed", false)) {
      return new JSONObject().put("removedOnPhone", true).put("waiting", false);
    }
    if (get(c, 1001) == null || !unchanged || satisfied) {
      // The time was validated above; "06:30:00" gives hour 6 and minute 30, and seconds are
      // ignored.
      String[] parts = time.split(":");
      int hour = Integer.parseInt(parts[0]);
      int minute = Integer.parseInt(parts[1]);
      long next = ReminderTime.next(System.currentTimeMillis(), ZoneId.systemDefault(), hour, minute, 0);
      saveWebsite(c, new JSONObject()
          .put("id", 1001).put("at", next).put("hour", hour).put("minute", minute).put("weekday", 0).put("repeats", true)
          .put("title", "Time for tilawah").put("body", "Your daily alarm from Tilawah IQ website settings.")
          .put("url", "https://app.reader-alarms.example/").put("websitePrimary", true));
    } else {
      // An unchanged profile with a stored alarm only needs re-arming.
      restore(c, false, false);
    }
    JSONObject saved = get(c, 1001);
    return new JSONObject().put("enabled", true)
        .put("waiting", saved != null && saved.optBoolean("waiting"))
        .put("at", saved == null ? 0L : saved.optLong("at"));
  }

  static List<JSONObject> entries(Context c) {
    ArrayList<JSONObject> out = new ArrayList<>();
    for (Map.Entry<String, ?> entry : prefs(c).getAll().entrySet()) {
      if (!entry.getKey().startsWith("alarm:")) continue;
      try {
        out.add(new JSONObject(String.valueOf(entry.getValue())));
      } catch (Exception ignored) { }
    }
    // Sorts by effective next ring: snoozeAt when set, otherwise at. An alarm at 9:00 snoozed to
    // 8:10 sorts as 8:10.
    out.sort(Comparator.comparingLong(alarm -> alarm.optLong("snoozeAt") > 0 ? alarm.optLong("snoozeAt") : alarm.optLong("at")));
    return out;
  }

  static synchronized JSONObject claim(Context c, int id, boolean snooze, String token, long scheduled) throws Exception {
    JSONObject alarm = get(c, id);
    String scheduledKey = snooze ? "snoozeAt" : "at";
    String tokenKey = snooze ? "snoozeToken" : "token";
    long now = System.currentTimeMillis();
    // Null is returned for a removed alarm, a stale token, a time that no longer matches the
    // stored one, zero, or a delivery more than 1.5 s early.
    if (alarm == null || token.isEmpty() || !token.equals(alarm.optString(tokenKey)) || scheduled != alarm.optLong(scheduledKey) || scheduled <= 0 || scheduled > now + 1500) return null;
    if (!snooze) {
      // A repeating alarm advances from now + 1 s so the minute that just fired is not picked
      // again; a one-shot gets 0. The new token rejects duplicate deliveries.
      alarm.put("at", alarm.optBoolean("repeats") ? ReminderTime.next(now + 1000, ZoneId.systemDefault(), alarm.getInt("hour"), alarm.getInt("minute"), alarm.optInt("weekday")) : 0L);
      alarm.put("token", UUID.randomUUID().toString());
    }
    // With snoozeAt at 0, a repeated snooze delivery fails the check above because its scheduled
    // time cannot equal 0.
    alarm.put("snoozeAt", 0);
    write(c, alarm);
    c.getSystemService(AlarmManager.class).cancel(operation(c, id, true, "", 0));
    boolean armed = true;
    try {
      // A failure to arm the next occurrence is recorded in lastError, and the current ring still
      // goes ahead.
      arm(c, alarm, false);
    } catch (Exception error) {
      armed = false;
      error(c, error.getMessage());
    }
    // More than 900,000 ms (15 minutes) late: the alarm is already advanced, so this firing is
    // reported as missed and does not ring.
    if (now - scheduled > 900000L) {
      error(c, "An alarm was missed while Android could not deliver it.");
      changed(c);
      return null;
    }
    JSONObject activeAlarm = new JSONObject(alarm.toString());
    activeAlarm.put("activeToken", UUID.randomUUID().toString()).put("firedAt", now);
    // lastError is cleared in the same commit that stores the active record, unless arming the
    // next occurrence just failed.
    SharedPreferences.Editor edit = prefs(c).edit().putString("active", activeAlarm.toString());
    if (armed) edit.remove("lastError");
    if (!edit.commit()) return null;
    changed(c);
    return activeAlarm;
  }

  static synchronized void snooze(Context c, String token) throws Exception {
    if (!activeToken(c, token)) return;
    // Readiness is checked before any change, so a failure leaves the alarm ringing.
    requireReady(c);
    JSONObject alarm = get(c, active(c).getInt("id"));
    if (alarm == null) throw new IllegalStateException("This alarm was removed.");
    alarm.put("snoozeAt", System.currentTimeMillis() + SNOOZE_MS).put("snoozeToken", UUID.randomUUID().toString());
    write(c, alarm);
    arm(c, alarm, true);
    // Cleared after arming; since snoozeAt is now above 0, clearActive keeps even a one-shot
    // entry.
    clearActive(c, token);
    c.stopService(new Intent(c, AlarmService.class));
  }

  static synchronized void dismiss(Context c, String token) {
    if (!activeToken(c, token)) return;
    clearActive(c, token);
    c.stopService(new Intent(c, AlarmService.class));
  }

  private static void clearActive(Context c, String token) {
    JSONObject active = active(c);
    // The token is checked again because cancel and restore call this path indirectly.
    if (active == null || !active.optString("activeToken").equals(token)) return;
    prefs(c).edit().remove("active").commit();
    JSONObject alarm = get(c, active.optInt("id"));
    // Both times at 0 means a one-shot that fired and was not snoozed, so its entry is deleted.
    if (alarm != null && alarm.optLong("at") == 0 && alarm.optLong("snoozeAt") == 0) {
      prefs(c).edit().remove(key(alarm.optInt("id"))).commit();
    }
    changed(c);
  }

  static synchronized void cancel(Context c, int id) {
    key(id);
    // Marks the website alarm as removed on the phone so syncWebsite does not recreate it until
    // the profile changes or satisfied is passed.
    if (id == 1001 && primaryProtected(c)) {
      prefs(c).edit().putBoolean("primary_suppressed", true).commit();
    }
    JSONObject active = active(c);
    // Dismissed first while the entry still exists; the removal below runs either way.
    if (active != null && active.optInt("id") == id) dismiss(c, active.optString("activeToken"));
    AlarmManager alarms = c.getSystemService(AlarmManager.class);
    alarms.cancel(operation(c, id, false, "", 0));
    alarms.cancel(operation(c, id, true, "", 0));
    prefs(c).edit().remove(key(id)).commit();
    changed(c);
  }

  static synchronized void restore(Context c, boolean releaseDueAlarms, boolean clearActiveAlarm) {
    if (clearActiveAlarm) prefs(c).edit().remove("active").commit();
    long now = System.currentTimeMillis();
    for (JSONObject alarm : entries(c)) {
      try {
        long at = alarm.optLong("at");
        // A past one-shot becomes 0. With releaseDueAlarms, repeating alarms move forward even
        // when not yet due, and they get a new token.
        if ((at > 0 && at <= now) || (releaseDueAlarms && alarm.optBoolean("repeats"))) {
          alarm.put("at", alarm.optBoolean("repeats") ? ReminderTime.next(now, ZoneId.systemDefault(), alarm.getInt("hour"), alarm.getInt("minute"), alarm.optInt("weekday")) : 0L);
          alarm.put("token", UUID.randomUUID().toString());
        }
        // An expired snooze is dropped.
        if (alarm.optLong("snoozeAt") > 0 && alarm.optLong("snoozeAt") <= now) alarm.put("snoozeAt", 0);
        write(c, alarm);
        // Nothing pending and not ringing: cancel deletes the entry and broadcasts. A ringing one
        // is kept so clearActive can remove it later.
        if (alarm.optLong("at") == 0 && alarm.optLong("snoozeAt") == 0 && (active(c) == null || active(c).optInt("id") != alarm.getInt("id"))) {
          cancel(c, alarm.getInt("id"));
          continue;
        }
        // Readiness is checked per alarm; when not ready the entry is only flagged waiting.
        boolean ready = exact(c) && Notifications.blockReason(c, CHANNEL) == null;
        alarm.put("waiting", !ready);
        write(c, alarm);
        if (ready) {
          arm(c, alarm, false);
          // Both calls are made unconditionally; arm skips whichever time is 0.
          arm(c, alarm, true);
        }
      } catch (Exception error) {
        // One failing alarm records an error and the loop continues with the rest.
        error(c, "Some alarms could not be restored. Open Alarm settings.");
      }
    }
    if (exact(c) && Notifications.blockReason(c, CHANNEL) == null
        && prefs(c).getString("lastError", "").startsWith("Website alarm saved")) {
      prefs(c).edit().remove("lastError").apply();
    }
  }

  static void error(Context c, String message) {
    // apply writes in the background; a null message is replaced by a default text.
    prefs(c).edit().putString("lastError", message == null ? "The alarm could not start." : message).apply();
  }

  static void changed(Context c) {
    // setPackage keeps the broadcast inside this app.
    c.sendBroadcast(new Intent(CHANGED).setPackage(c.getPackageName()));
  }
}
