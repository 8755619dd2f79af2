/*
 * Keeps page-requested reminders as JSON in the "website_reminders" preferences under
 * "reminder:<id>" and fires them through AlarmManager broadcasts to WebsiteReminderReceiver.
 * schedule checks a whole batch before storing or arming anything, then stores and arms ordinary
 * reminders while handing alarm-channel items to NativeAlarms. deliver posts a due reminder and
 * re-arms or deletes it; restore walks every stored entry to advance, move or re-arm it; cancel
 * clears ids from both paths. A protected id 1001 is skipped by schedule and cancel.
 */
package com.valvotia.app;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class WebsiteNotifications {
  private static final String PREFS = "website_reminders";
  private static final Handler MAIN = new Handler(Looper.getMainLooper());

  private static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  private static String key(int id) { return "reminder:" + id; }

  /**
   * The id appears in the data URI and as request code, so each id gets its own broadcast;
   * identical arguments rebuild a matching intent for cancel.
   */
  private static PendingIntent alarm(Context context, int id) {
    final Intent intent = new Intent(context, WebsiteReminderReceiver.class).setData(Uri.parse("valvotia-reminder:" + id)).putExtra("id", id);
    return PendingIntent.getBroadcast(context, id, intent,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  static boolean channelAllowed(String id) {
    // matches needs the whole string, so exactly four ids pass: alarm or reminder, each default or
    // silent.
    return id != null && id.matches("tilawah_(?:alarm|reminder)_(?:default|silent)");
  }

  static void createChannel(Context context, JSONObject o) throws Exception {
    final String channelId = o.getString("id");
    if (!channelAllowed(channelId)) throw new IllegalArgumentException("Unsupported notification channel.");
    // Silent channels get low importance, no vibration and no sound; the name depends only on
    // whether the id contains "_alarm_".
    final boolean silent = channelId.endsWith("_silent");
    final NotificationChannel channel = new NotificationChannel(
        channelId, channelId.contains("_alarm_") ? "Tilawah IQ alarms" : "Tilawah IQ reminders",
        silent ? NotificationManager.IMPORTANCE_LOW : NotificationManager.IMPORTANCE_DEFAULT);
    channel.setDescription("Tilawah IQ reminders you enable in the app");
    channel.enableVibration(!silent);
    if (silent) channel.setSound(null, null);
    context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
  }

  static JSONObject schedule(Context context, JSONArray notifications) throws Exception {
    // Any invalid entry throws before storing or arming, though channels created for earlier
    // entries remain.
    if (notifications.length() > 64) throw new IllegalArgumentException("Too many reminders.");
    final ArrayList<JSONObject> saved = new ArrayList<>();
    final ArrayList<Integer> preserved = new ArrayList<>();
    final long now = System.currentTimeMillis();
    for (int index = 0; index < notifications.length(); index += 1) {
      final JSONObject input = notifications.getJSONObject(index);
      final JSONObject schedule = input.optJSONObject("schedule");
      final int id = input.getInt("id");
      if (id == 1001 && NativeAlarms.primaryProtected(context)) {
        // A protected primary alarm is left untouched but still reported as scheduled.
        preserved.add(id);
        continue;
      }
      if (id < 1_000 || id > 2_999) throw new IllegalArgumentException("Unsupported reminder identifier.");
      final String channel = input.optString("channelId", "tilawah_reminder_default");
      if (!channelAllowed(channel)) throw new IllegalArgumentException("Unsupported notification channel.");
      // Alarm-channel items use NativeAlarms' channel; other channels are created and must not be
      // blocked, otherwise the block reason is thrown.
      if ("tilawah_alarm_default".equals(channel)) NativeAlarms.channel(context);
      if (!"tilawah_alarm_default".equals(channel)) createChannel(context, new JSONObject().put("id", channel));
      if (!"tilawah_alarm_default".equals(channel)) {
        final String block = Notifications.blockReason(context, channel);
        if (block != null) throw new IllegalStateException(block);
      }
      // Time comes from on via ReminderTime.next, else an ISO-8601 instant in at, else now.
      JSONObject on = schedule == null ? null : schedule.optJSONObject("on");
      boolean repeats = schedule != null && schedule.optBoolean("repeats", false);
      long at;
      int hour = 0;
      int minute = 0;
      int weekday = 0;
      if (on != null) {
        hour = on.getInt("hour");
        minute = on.optInt("minute", 0);
        weekday = on.optInt("weekday", 0);
        at = ReminderTime.next(now, ZoneId.systemDefault(), hour, minute, weekday);
      } else if (schedule != null && schedule.has("at")) {
        at = Instant.parse(schedule.getString("at")).toEpochMilli();
      } else at = now;
      // Alarms over five seconds past are refused; past ordinary reminders are kept and arm fires
      // them shortly.
      if ("tilawah_alarm_default".equals(channel) && at < now - 5_000L) {
        throw new IllegalArgumentException("Choose an alarm time in the future.");
      }
      if (repeats && on == null) throw new IllegalArgumentException("Repeating reminders need a clock time.");
      final JSONObject extra = input.optJSONObject("extra");
      String rawLink = extra == null ? "https://app.example/" : extra.optString("link", "https://app.example/");
      // Site-relative paths are resolved against the app's origin.
      if (rawLink.startsWith("/") && !rawLink.startsWith("//")) rawLink = "https://app.example" + rawLink;
      // Only trusted links without auth material are kept; anything else opens the home page.
      final boolean websiteLink = MainActivity.trusted(Uri.parse(rawLink)) && !OAuthReturn.containsAuthMaterial(rawLink);
      // A link starting with // is never prefixed, so it is kept only if it passes the check as
      // written.
      final String link = websiteLink ? rawLink : "https://app.example/";
      // hour, minute, weekday and repeats are stored so deliver and restore can compute later
      // occurrences.
      saved.add(new JSONObject().put("id", id)
          .put("title", QuranAudio.limit(input.optString("title", "Tilawah IQ"), 160))
          .put("body", QuranAudio.limit(input.optString("body", ""), 2_000))
          .put("url", link)
          .put("channel", channel)
          .put("at", at).put("repeats", repeats).put("hour", hour)
          .put("minute", minute).put("weekday", weekday));
    }

    // Preferences are written before arming, because arm can post a delivery 100 ms later that
    // reads the stored entry.
    final SharedPreferences.Editor editor = prefs(context).edit();
    final JSONArray scheduledIds = new JSONArray();
    // Preserved ids are reported too, so the caller sees every requested id as scheduled.
    for (int id : preserved) scheduledIds.put(new JSONObject().put("id", id));
    for (JSONObject item : saved) {
      final int id = item.getInt("id");
      if ("tilawah_alarm_default".equals(item.optString("channel"))) editor.remove(key(id));
      else editor.putString(key(id), item.toString());
      scheduledIds.put(new JSONObject().put("id", id));
    }
    editor.apply();
    for (JSONObject item : saved) {
      final int id = item.getInt("id");
      if ("tilawah_alarm_default".equals(item.optString("channel"))) {
        // An id changing paths has its broadcast cancelled before NativeAlarms takes it, and its
        // NativeAlarms copy cancelled before a broadcast is armed.
        context.getSystemService(AlarmManager.class).cancel(alarm(context, id));
        NativeAlarms.saveWebsite(context, item);
      } else {
        NativeAlarms.cancel(context, id);
        arm(context, item);
      }
    }
    int waitingForAccess = 0;
    for (JSONObject item : saved) {
      final JSONObject snapshot = NativeAlarms.get(context, item.optInt("id"));
      if (snapshot != null && snapshot.optBoolean("waiting")) waitingForAccess += 1;
    }
    return new JSONObject().put("notifications", scheduledIds).put("pendingAlarmAccess", waitingForAccess);
  }

  private static void arm(Context context, JSONObject item) throws JSONException {
    final int id = item.getInt("id");
    // Never sooner than 100 ms from now; setAndAllowWhileIdle is inexact and may be deferred while
    // idle.
    final long at = Math.max(System.currentTimeMillis() + 100, item.getLong("at"));
    context.getSystemService(AlarmManager.class).setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at,
        alarm(context, id));
    // Reminders due within five seconds are also delivered from the main looper.
    final long delay = at - System.currentTimeMillis();
    // Both the alarm and this post may fire; deliver copes with the second call.
    if (delay <= 5_000) {
      final Context app = context.getApplicationContext();
      MAIN.postDelayed(() -> deliver(app, id), Math.max(100, delay));
    }
  }

  /**
   * synchronized so the post and the broadcast deliver once: the first call removes or advances
   * the entry, the second finds it missing or not due. Unknown ids do nothing.
   */
  static synchronized void deliver(Context context, int id) {
    final String raw = prefs(context).getString(key(id), null);
    if (raw == null) return;
    try {
      final JSONObject item = new JSONObject(raw);
      // Stored alarm-channel items are never posted here; restore moves them or reports an error.
      if ("tilawah_alarm_default".equals(item.optString("channel"))) {
        restore(context);
        return;
      }
      final long now = System.currentTimeMillis();
      // Up to 100 ms early counts as due, matching arm's minimum delay.
      if (item.getLong("at") > now + 100) return;
      context.getSystemService(AlarmManager.class).cancel(alarm(context, id));
      if (item.optBoolean("repeats")) {
        // Searching from one second ahead skips the slot just fired: firing at 06:59:59.950 for
        // 07:00, next(now) would return 07:00 again, next(now + 1000) a later day.
        item.put("at", ReminderTime.next(now + 1_000, ZoneId.systemDefault(), item.getInt("hour"), item.getInt("minute"), item.getInt("weekday")));
        prefs(context).edit().putString(key(id), item.toString()).apply();
        arm(context, item);
      } else prefs(context).edit().remove(key(id)).apply();
      Notifications.post(context, item.optString("title", "Tilawah IQ"), item.optString("body"),
          item.optString("url", "https://app.example/"), id, item.getString("channel"));
    } catch (Exception ignored) {
      // Unparseable or incomplete entries are dropped rather than retried.
      prefs(context).edit().remove(key(id)).apply();
    }
  }

  static void clearPrimaryReminder(Context context) {
    context.getSystemService(AlarmManager.class).cancel(
        alarm(context, 1001));
    // commit writes synchronously, so the removal is stored when this returns.
    prefs(context).edit().remove(key(1001)).commit();
  }

  /**
   * Ids are checked in order, so entries before an invalid id are already cancelled when it
   * throws.
   */
  static void cancel(Context context, JSONArray notifications) throws JSONException {
    if (notifications.length() > 64) throw new IllegalArgumentException("Too many reminders.");
    for (int index = 0; index < notifications.length(); index += 1) {
      final int id = notifications.getJSONObject(index).getInt("id");
      if (id < 1_000 || id > 2_999) throw new IllegalArgumentException("Unsupported reminder identifier.");
      // A protected primary alarm is not cancelled here.
      if (id == 1001 && NativeAlarms.primaryProtected(context)) continue;
      context.getSystemService(AlarmManager.class).cancel(alarm(context, id));
      NativeAlarms.cancel(context, id);
      prefs(context).edit().remove(key(id)).apply();
    }
  }

  static void restore(Context context) {
    for (Map.Entry<String, ?> entry : prefs(context).getAll().entrySet()) {
      try {
        final JSONObject item = new JSONObject(String.valueOf(entry.getValue()));
        final long now = System.currentTimeMillis();
        // Past one-shot entries are dropped; past repeating ones advance from now and are saved.
        if (item.getLong("at") <= now) {
          if (!item.optBoolean("repeats")) {
            prefs(context).edit().remove(entry.getKey()).apply();
            continue;
          }
          item.put("at", ReminderTime.next(now, ZoneId.systemDefault(),
              item.getInt("hour"), item.getInt("minute"), item.getInt("weekday")));
          prefs(context).edit().putString(entry.getKey(), item.toString()).apply();
        }
        if ("tilawah_alarm_default".equals(item.optString("channel"))) {
          // Moves to NativeAlarms only with exact-alarm access and notifications allowed;
          // otherwise the broadcast is cancelled, the entry stays stored and an error is recorded.
          if (NativeAlarms.exact(context) && Notifications.allowed(context)) {
            NativeAlarms.saveWebsite(context, item);
            context.getSystemService(AlarmManager.class).cancel(
                alarm(context, item.getInt("id")));
            prefs(context).edit().remove(entry.getKey()).apply();
          } else {
            context.getSystemService(AlarmManager.class).cancel(
                alarm(context, item.getInt("id")));
            NativeAlarms.error(context, "Saved website alarms need Alarms & reminders access. Open Alarm settings.");
          }
        } else arm(context, item);
      } catch (Exception ignored) {
        // The bad entry stays stored, so each restore reports it again.
        NativeAlarms.error(context, "Some website reminders need to be saved again.");
      }
    }
  }
}
