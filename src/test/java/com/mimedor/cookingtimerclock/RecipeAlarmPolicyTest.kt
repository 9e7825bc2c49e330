/*
 * Tests RecipeAlarmPolicy against in-memory fakes. The records map holds the stored Records by
 * identifier, and the scheduled map holds each armed alarm's time. Any identifier in failing makes
 * the fake Alarms throw an IllegalStateException whose message is that identifier.
 */
package com.mimedor.cookingtimerclock

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class RecipeAlarmPolicyTest {
  private val records = linkedMapOf<String, RecipeAlarmPolicy.Record>()
  private val scheduled = linkedMapOf<String, Long>()
  private val failing = mutableSetOf<String>()
  private val policy = RecipeAlarmPolicy(
    object : RecipeAlarmPolicy.Store {
      // Returns a copy, so records the policy removes while it walks the result do not disturb the
      // iteration.
      override fun all() = LinkedHashMap(records)
      override fun get(identifier: String) = records[identifier]
      override fun set(identifier: String, r: RecipeAlarmPolicy.Record) { records[identifier] = r }
      override fun remove(identifier: String) { records.remove(identifier) }
    },
    object : RecipeAlarmPolicy.Alarms {
      override fun schedule(identifier: String, token: String, at: Long) {
        if (identifier in failing) throw IllegalStateException(identifier)
        scheduled[identifier] = at
      }
      override fun cancel(identifier: String) { scheduled.remove(identifier) }
    },
  )
  /**
   * Builds an armed record with boot "boot" and the given deadline.
   */
  private fun record(deadline: Long) = RecipeAlarmPolicy.Record(mapOf("recipeId" to "1"), "boot", "token", deadline, true)

  @Test
  fun failedSchedulingRollsBackRecordAndAlarm() {
    failing += "recipe-timer:a"
    // A schedule that fails must undo itself, leaving neither the record nor an alarm behind.
    assertThrows(IllegalStateException::class.java) { policy.schedule("recipe-timer:a", mapOf(), "boot", "token", 100) }
    assertTrue(records.isEmpty())
    assertTrue(scheduled.isEmpty())
  }

  @Test
  fun rearmGoesOnPastAFailingTimerAndThrowsTheFirstFailure() {
    for (id in listOf("recipe-timer:a", "recipe-timer:b", "recipe-timer:c")) records[id] = record(100)
    failing += listOf("recipe-timer:a", "recipe-timer:b")
    // The clock reads 50, before every deadline of 100. Timers a and b fail, c is rearmed at 100
    // and stays armed, and the failed records are removed. The first failure is thrown, and the
    // second is attached to it as suppressed.
    val thrown = assertThrows(IllegalStateException::class.java) { policy.rearmAfterPermissionGrant("boot") { 50 } }
    assertEquals("recipe-timer:a", thrown.message)
    assertEquals("recipe-timer:b", thrown.suppressed.single().message)
    assertEquals(mapOf("recipe-timer:c" to 100L), scheduled)
    assertEquals(setOf("recipe-timer:c"), records.keys)
    assertTrue(records.getValue("recipe-timer:c").armed)
  }

  @Test
  fun invalidateAllLeavesOtherKeys() {
    val other = record(100)
    records["recipe-timer:a"] = record(100)
    records["other"] = other
    scheduled["recipe-timer:a"] = 100
    // The recipe-timer record and its alarm go. The record under "other" stays, as the very same
    // instance.
    policy.invalidateAll()
    assertSame(other, records.values.single())
    assertTrue(scheduled.isEmpty())
  }
}
