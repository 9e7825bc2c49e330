/*
 * Routes each broadcast to CookingTimerAlarms by its action: an exact-alarm permission change
 * rearms timers, and a boot or app update drops those of older ones.
 */
package com.mimedor.cookingtimerclock

import android.app.AlarmManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Fires recipe timer alarms, and rearms or drops timers on the system's events. */
class CookingTimerReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    // Any other action fires a timer. It returns without doing anything if the identifier or token
    // extra is missing.
    when (intent.action) {
      AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED -> CookingTimerAlarms.rearmAfterPermissionGrant(context)
      Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED -> CookingTimerAlarms.invalidateOlderBootsOrUpdates(context)
      else -> CookingTimerAlarms.fire(context, intent.getStringExtra("identifier") ?: return, intent.getStringExtra("token") ?: return)
    }
  }
}
