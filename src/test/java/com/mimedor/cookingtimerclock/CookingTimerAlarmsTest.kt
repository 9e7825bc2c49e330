/*
 * Drives CookingTimerAlarms under Robolectric, both through its public calls and through
 * broadcasts to the app's receiver. It checks three things: the stored timer list, the alarms held
 * by the shadow AlarmManager, and the notifications posted. Every test starts with exact alarms
 * allowed and a boot count of 1 in Settings.Global, which boot() reports as "android:1". A timer's
 * payload comes from data(), and its recipeId and scheme reappear in the deep link that the posted
 * notification opens.
 */
package com.mimedor.cookingtimerclock

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class CookingTimerAlarmsTest {
  private val context: Context = RuntimeEnvironment.getApplication()
  private val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
  private val notifications = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
  /**
   * Type, recipeId and scheme are always present, and name is added only when one is given.
   */
  private fun data(recipe: String, name: String? = null) =
    mapOf("type" to "recipe_timer", "recipeId" to recipe, "scheme" to "cookbook") + (name?.let { mapOf("name" to it) } ?: emptyMap())
  /**
   * Reads the stored timers back as their identifier strings.
   */
  private fun ids() = CookingTimerAlarms.list(context).map { it["identifier"] as String }
  private fun alarms() = shadowOf(alarmManager).scheduledAlarms
  /**
   * Setting the package makes the broadcast reach the app's own receiver. Idling the main looper
   * delivers it before the assertions run.
   */
  private fun broadcast(action: String) {
    context.sendBroadcast(Intent(action).setPackage(context.packageName))
    shadowOf(Looper.getMainLooper()).idle()
  }

  @Before
  fun grant() {
    ShadowAlarmManager.setCanScheduleExactAlarms(true)
    Settings.Global.putInt(context.contentResolver, Settings.Global.BOOT_COUNT, 1)
  }

  @Test
  fun scheduledTimerFiresThroughTheReceiverIntoANotificationThatOpensTheRecipe() {
    CookingTimerAlarms.schedule(context, "recipe-timer:a", data("42", "Pasta"), 60_000.0)
    CookingTimerAlarms.schedule(context, "recipe-timer:b", data("7"), 120_000.0)
    // Scheduling an existing identifier again replaces that timer, so three calls leave two timers
    // and two alarms.
    CookingTimerAlarms.schedule(context, "recipe-timer:a", data("42", "Pasta"), 60_000.0)
    assertEquals(listOf("recipe-timer:a", "recipe-timer:b"), ids().sorted())
    assertEquals(2, alarms().size)

    val alarm = shadowOf(alarmManager).peekNextScheduledAlarm()!!
    // The earliest alarm belongs to timer a. Delivering it before its deadline has passed posts
    // nothing, so a fire that comes too early is ignored.
    alarm.operation!!.send()
    shadowOf(Looper.getMainLooper()).idle()
    assertTrue(shadowOf(notifications).allNotifications.isEmpty())
    ShadowSystemClock.advanceBy(Duration.ofMinutes(1))
    // One minute on, timer a is due, and firing it posts a single notification titled with its
    // name.
    shadowOf(alarmManager).fireAlarm(alarm)
    shadowOf(Looper.getMainLooper()).idle()
    val posted = shadowOf(notifications).allNotifications.single()
    assertEquals("Pasta", posted.extras.getString(Notification.EXTRA_TITLE))
    val opened = shadowOf(posted.contentIntent).savedIntent
    // The link is built from scheme, recipeId and the identifier. The identifier is URL-encoded
    // into the timer query, so "recipe-timer:a" becomes "recipe-timer%3Aa".
    assertEquals(Uri.parse("cookbook://cook/42?timer=recipe-timer%3Aa"), opened.data)
    assertEquals(MainActivity::class.java.name, opened.component!!.className)
    // Firing removes the timer from the stored list and leaves b in place.
    assertEquals(listOf("recipe-timer:b"), ids())

    notifications.cancelAll()
    // Delivering the same alarm again after its timer is gone posts nothing.
    alarm.operation!!.send()
    shadowOf(Looper.getMainLooper()).idle()
    assertTrue(shadowOf(notifications).allNotifications.isEmpty())
  }

  @Test
  fun scheduleRefusesWithoutPermissionRecipeOrBootCount() {
    // Each refusal must leave no alarm and no stored timer behind. A missing permission and a
    // missing recipeId throw IllegalArgumentException, and a boot count of -1 throws
    // IllegalStateException.
    ShadowAlarmManager.setCanScheduleExactAlarms(false)
    assertThrows(IllegalArgumentException::class.java) { CookingTimerAlarms.schedule(context, "recipe-timer:a", data("42"), 1000.0) }
    ShadowAlarmManager.setCanScheduleExactAlarms(true)
    assertThrows(IllegalArgumentException::class.java) { CookingTimerAlarms.schedule(context, "recipe-timer:a", data("42") - "recipeId", 1000.0) }
    Settings.Global.putInt(context.contentResolver, Settings.Global.BOOT_COUNT, -1)
    assertThrows(IllegalStateException::class.java) { CookingTimerAlarms.schedule(context, "recipe-timer:a", data("42"), 1000.0) }
    assertTrue(alarms().isEmpty())
    assertTrue(ids().isEmpty())
  }

  @Test
  fun cancelRemovesTheTimerAndItsAlarm() {
    CookingTimerAlarms.schedule(context, "recipe-timer:a", data("42"), 60_000.0)
    // Cancel rejects the bare "a" with IllegalArgumentException but accepts the full identifier.
    assertThrows(IllegalArgumentException::class.java) { CookingTimerAlarms.cancel(context, "a") }
    CookingTimerAlarms.cancel(context, "recipe-timer:a")
    assertTrue(ids().isEmpty())
    assertTrue(alarms().isEmpty())
  }

  @Test
  fun permissionGrantRearmsLiveTimersAndDropsExpiredOnes() {
    CookingTimerAlarms.schedule(context, "recipe-timer:short", data("1"), 1_000.0)
    CookingTimerAlarms.schedule(context, "recipe-timer:long", data("2"), 600_000.0)
    // The deadline is fixed when the timer is scheduled. A rearm must keep it rather than start
    // the countdown again.
    val deadline = SystemClock.elapsedRealtime() + 600_000
    // Revoking the permission drops every exact alarm.
    alarms().forEach { alarmManager.cancel(it.operation!!) }
    // After one minute, the 1 000 ms timer has expired and the ten-minute one has nine minutes
    // left.
    ShadowSystemClock.advanceBy(Duration.ofMinutes(1))
    broadcast(AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED)
    // The rearmed alarm triggers at the original deadline, and the expired timer is dropped from
    // the list.
    assertEquals(deadline, alarms().single().triggerAtTime)
    assertEquals(listOf("recipe-timer:long"), ids())
  }

  @Test
  fun bootCompletedDropsTimersOfAnOlderBoot() {
    CookingTimerAlarms.schedule(context, "recipe-timer:a", data("42"), 60_000.0)
    // Raising the boot count to 2 makes the stored timer belong to an older boot, so
    // BOOT_COMPLETED deletes both it and its alarm.
    Settings.Global.putInt(context.contentResolver, Settings.Global.BOOT_COUNT, 2)
    broadcast(Intent.ACTION_BOOT_COMPLETED)
    assertTrue(alarms().isEmpty())
    assertTrue(ids().isEmpty())
  }

  @Test
  fun statusReportsPermissionBootAndMutedChannel() {
    assertTrue(CookingTimerAlarms.canSchedule(context))
    assertEquals("android:1", CookingTimerAlarms.boot(context))
    assertTrue(CookingTimerAlarms.notificationsEnabled(context))
    // Giving the cooking_timers channel importance none makes notificationsEnabled report false.
    notifications.createNotificationChannel(NotificationChannel("cooking_timers", "Cooking timers", NotificationManager.IMPORTANCE_NONE))
    assertFalse(CookingTimerAlarms.notificationsEnabled(context))
    Settings.Global.putInt(context.contentResolver, Settings.Global.BOOT_COUNT, -1)
    // A negative boot count gives no boot identity. It returns null here, and schedule throws
    // IllegalStateException on it, as tested above.
    assertNull(CookingTimerAlarms.boot(context))
  }
}
