/*
 * Schedules exact cooking-timer alarms and posts a notification when one fires. Each call builds a
 * fresh RecipeAlarmPolicy over two adapters: a SharedPreferences store of JSON records and an
 * AlarmManager wrapper, so the only state they share is in preferences. schedule validates
 * permissions, input and boot identity, then passes a random token and an elapsed-realtime
 * deadline to the policy. fire gives the policy the identifier, the token and the current
 * generation, and notifies only when the policy returns the timer data. list and the rearm and
 * invalidate entry points also pass the generation from alarmGeneration.
 */
package com.mimedor.cookingtimerclock

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.provider.Settings
import java.util.UUID
import kotlin.math.ceil
import org.json.JSONObject

internal object CookingTimerAlarms {
  private const val PREFERENCES = "cooking_timer_alerts"
  private const val CHANNEL = "cooking_timers"

  /**
   * Deadlines are elapsedRealtime milliseconds, matching ELAPSED_REALTIME_WAKEUP. cancel builds
   * the PendingIntent with an empty token. That still matches the scheduled one, because
   * PendingIntent matching ignores extras and compares the per-identifier data URI.
   */
  private class Alarms(private val context: Context) : RecipeAlarmPolicy.Alarms {
    private val manager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    override fun schedule(identifier: String, token: String, deadline: Long) {
      manager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, deadline, operation(context, identifier, token))
    }
    override fun cancel(identifier: String) = manager.cancel(operation(context, identifier, ""))
  }

  private class Store(context: Context) : RecipeAlarmPolicy.Store {
    private val prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
    /**
     * A record is one JSON string keyed by identifier, and its data field holds string values
     * only. A missing field makes JSONObject throw a JSONException rather than return null.
     */
    private fun decode(value: String): RecipeAlarmPolicy.Record {
      val json = JSONObject(value)
      val data = json.getJSONObject("data")
      val map = buildMap { for (key in data.keys()) put(key, data.getString(key)) }
      return RecipeAlarmPolicy.Record(map, json.getString("boot"), json.getString("token"), json.getLong("deadline"), json.getBoolean("armed"))
    }
    override fun get(identifier: String): RecipeAlarmPolicy.Record? = prefs.getString(identifier, null)?.let(::decode)
    /**
     * Any preference value that is not a String fails the whole call with an
     * IllegalStateException.
     */
    override fun all(): Map<String, RecipeAlarmPolicy.Record> = prefs.all.mapValues { (_, value) -> decode(value as? String ?: error("Invalid alert metadata")) }
    override fun set(identifier: String, record: RecipeAlarmPolicy.Record) {
      val json = JSONObject().put("data", JSONObject(record.data)).put("boot", record.boot).put("token", record.token).put("deadline", record.deadline).put("armed", record.armed)
      // commit writes synchronously and returns false on failure, which check turns into an
      // IllegalStateException.
      check(prefs.edit().putString(identifier, json.toString()).commit()) { "Could not save alert metadata" }
    }
    override fun remove(identifier: String) {
      check(prefs.edit().remove(identifier).commit()) { "Could not remove alert metadata" }
    }
  }

  /**
   * A BOOT_COUNT of -1, the default when it cannot be read, gives null. A count of 12 gives
   * "android:12".
   */
  fun boot(context: Context): String? =
    Settings.Global.getInt(context.contentResolver, Settings.Global.BOOT_COUNT, -1).takeIf { it >= 0 }?.let { "android:$it" }
  // Boot count plus the app's last update time; records from another generation are stale.
  private fun alarmGeneration(context: Context): String? =
    boot(context)?.let { "$it:${context.packageManager.getPackageInfo(context.packageName, 0).lastUpdateTime}" }
  private fun policy(context: Context) = RecipeAlarmPolicy(Store(context), Alarms(context))
  private fun operation(context: Context, identifier: String, token: String): PendingIntent {
    val intent = Intent(context, CookingTimerReceiver::class.java)
      .setData(Uri.Builder().scheme("shelves-cooking-timer").appendPath(identifier).build())
      .putExtra("identifier", identifier)
      .putExtra("token", token)
    return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
  }

  fun canSchedule(context: Context): Boolean {
    val manager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    return manager.canScheduleExactAlarms()
  }

  fun notificationsEnabled(context: Context): Boolean {
    val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    if (!manager.areNotificationsEnabled()) return false
    val channel = manager.getNotificationChannel(CHANNEL)
    // A channel that does not exist yet counts as enabled, because fire creates it on first use.
    return channel == null || channel.importance != NotificationManager.IMPORTANCE_NONE
  }

  fun list(context: Context): List<Map<String, Any>> = policy(context).list(alarmGeneration(context)).map { (identifier, record) ->
    mapOf("identifier" to identifier, "data" to record.data)
  }

  fun schedule(context: Context, identifier: String, data: Map<String, String>, remainingMs: Double) {
    require(canSchedule(context)) { "Exact alarm permission denied" }
    require(notificationsEnabled(context)) { "Cooking timer notifications are disabled" }
    // The upper bound keeps elapsedRealtime plus the rounded-up delay within Long. For example,
    // 1500.2 ms becomes a deadline 1501 ms from now.
    require(remainingMs.isFinite() && remainingMs > 0 && remainingMs < Long.MAX_VALUE - SystemClock.elapsedRealtime())
    require(data["type"] == "recipe_timer" && !data["recipeId"].isNullOrEmpty() && !data["scheme"].isNullOrEmpty())
    val generation = alarmGeneration(context) ?: error("Boot identity is unavailable")
    // Each schedule gets a new random token, which the receiver passes back to fire through the
    // intent extra.
    policy(context).schedule(identifier, data, generation, UUID.randomUUID().toString(), SystemClock.elapsedRealtime() + ceil(remainingMs).toLong())
  }

  fun cancel(context: Context, identifier: String) = policy(context).cancel(identifier)

  fun rearmAfterPermissionGrant(context: Context) {
    if (canSchedule(context)) {
      // The time is passed as a supplier, so the policy reads the clock when it needs to.
      policy(context).rearmAfterPermissionGrant(alarmGeneration(context)) { SystemClock.elapsedRealtime() }
    }
  }
  /**
   * The list result is discarded, so any effect comes from the policy's list itself.
   */
  fun invalidateOlderBootsOrUpdates(context: Context) { policy(context).list(alarmGeneration(context)) }

  fun fire(context: Context, identifier: String, token: String) {
    // A null result from the policy means nothing is shown.
    val data = policy(context).fire(identifier, token, alarmGeneration(context), SystemClock.elapsedRealtime()) ?: return
    if (!notificationsEnabled(context)) return
    val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // Creating a channel that already exists does not reset an importance the user has lowered.
    manager.createNotificationChannel(NotificationChannel(CHANNEL, "Cooking timers", NotificationManager.IMPORTANCE_HIGH))
    val recipe = data["recipeId"] ?: return
    val scheme = data["scheme"] ?: return
    val url = Uri.Builder().scheme(scheme).authority("cook").appendPath(recipe).appendQueryParameter("timer", identifier).build()
    val launch = context.packageManager.getLaunchIntentForPackage(context.packageName) ?: return
    launch.action = Intent.ACTION_VIEW
    launch.data = url
    launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
    // Because the URL differs per recipe and timer, request code 0 still yields distinct content
    // intents.
    val pending = PendingIntent.getActivity(context, 0, launch, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    val notification = Notification.Builder(context, CHANNEL)
      .setSmallIcon(context.applicationInfo.icon.takeIf { it != 0 } ?: android.R.drawable.ic_lock_idle_alarm)
      .setContentTitle(data["name"] ?: "Cooking timer")
      .setContentText("Timer finished")
      .setAutoCancel(true)
      .setContentIntent(pending)
      .setPriority(Notification.PRIORITY_HIGH)
      .setDefaults(Notification.DEFAULT_ALL)
      .build()
    // The identifier as tag with id 0 gives one notification per timer, and a repeat for the same
    // identifier replaces it.
    manager.notify(identifier, 0, notification)
  }
}
