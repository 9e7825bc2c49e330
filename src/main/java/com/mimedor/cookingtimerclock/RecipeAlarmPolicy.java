/*
 * Keeps a store of recipe timer records and the platform alarms in step, with every operation
 * serialized on one static lock. schedule writes a disarmed record, replaces the alarm, then marks
 * the record armed; fire consumes a record only when its boot, token and deadline all match. list,
 * rearmAfterPermissionGrant and invalidateAll sweep the store, deleting both record and alarm for
 * entries they treat as stale. Keys without the "recipe-timer:" prefix are rejected by checkId or
 * skipped by the sweeps.
 */
package com.mimedor.cookingtimerclock;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.LongSupplier;

/** Synchronized lifecycle policy for recipe timer alarms. */
public final class RecipeAlarmPolicy {
  /**
   * The lock is static, so two policies over different stores still block each other.
   */
  private static final Object LOCK = new Object();
  public interface Store { Map<String, Record> all(); Record get(String identifier); void set(String identifier, Record r); void remove(String identifier); }
  public interface Alarms { void schedule(String identifier, String token, long at); void cancel(String identifier); }
  public static final class Record {
    /**
     * armed is false while an alarm call is in progress, and the sweeps delete any unarmed record
     * as stale.
     */
    public final Map<String,String> data; public final String boot, token; public final long deadline; public final boolean armed;
    public Record(Map<String,String> data, String boot, String token, long deadline, boolean armed) {
      // Copying data keeps later changes to the caller's map out of the stored record.
      this.data = new LinkedHashMap<>(data); this.boot = boot; this.token = token; this.deadline = deadline; this.armed = armed;
    }
  }
  private final Store store; private final Alarms alarms;
  public RecipeAlarmPolicy(Store store, Alarms alarms) { this.store = store; this.alarms = alarms; }
  private static void checkId(String id) { if (id == null || !id.startsWith("recipe-timer:")) throw new IllegalArgumentException("Not a recipe timer alert"); }

  public void schedule(String identifier, Map<String,String> data, String boot, String token, long deadline) {
    checkId(identifier);
    if (boot == null || boot.isEmpty() || token == null || token.isEmpty() || deadline <= 0) throw new IllegalArgumentException("Missing clock or alarm identity");
    synchronized (LOCK) {
      // Saving the record disarmed first means a failure before the armed write leaves an entry
      // that list or rearm will remove rather than trust.
      store.set(identifier, new Record(data, boot, token, deadline, false));
      try {
        // Cancelling first means rescheduling the same identifier replaces its alarm instead of
        // adding a second one.
        alarms.cancel(identifier); alarms.schedule(identifier, token, deadline); store.set(identifier, new Record(data, boot, token, deadline, true));
      } catch (RuntimeException e) {
        // Rollback clears both alarm and record so neither survives alone; rollback errors ride on
        // the original exception as suppressed.
        try { alarms.cancel(identifier); } catch (RuntimeException c) { e.addSuppressed(c); }
        try { store.remove(identifier); } catch (RuntimeException c) { e.addSuppressed(c); }
        throw e;
      }
    }
  }

  public void cancel(String identifier) { checkId(identifier); synchronized (LOCK) { store.remove(identifier); alarms.cancel(identifier); } }
  public Map<String,Record> list(String boot) {
    synchronized (LOCK) { Map<String,Record> out = new LinkedHashMap<>(); for (Map.Entry<String,Record> e : store.all().entrySet()) {
      String id = e.getKey(); if (!id.startsWith("recipe-timer:")) continue; Record r = e.getValue();
      // A null boot removes every recipe timer, since none can match it.
      if (boot == null || !r.armed || !boot.equals(r.boot)) { store.remove(id); alarms.cancel(id); }
      else out.put(id, r);
    } return out; }
  }
  public Map<String,String> fire(String identifier, String token, String boot, long now) {
    checkId(identifier); synchronized (LOCK) {
      Record r = store.get(identifier);
      // Example: with deadline 1000, now 999 returns null and keeps the record; now 1000 with
      // matching boot and token removes it and returns a copy of its data, so firing again returns
      // null.
      if (r == null || boot == null || !boot.equals(r.boot) || !r.token.equals(token) || now < r.deadline) return null;
      store.remove(identifier); return new LinkedHashMap<>(r.data);
    }
  }
  public void rearmAfterPermissionGrant(String boot, LongSupplier now) {
    synchronized (LOCK) {
      RuntimeException failure = null;
      for (Map.Entry<String,Record> e : store.all().entrySet()) {
        String id = e.getKey(); if (!id.startsWith("recipe-timer:")) continue; Record r = e.getValue();
        try {
          // now is read once per record, and a deadline equal to now counts as expired here,
          // although fire accepts it.
          if (boot == null || !r.armed || !boot.equals(r.boot) || r.deadline <= now.getAsLong()) { store.remove(id); alarms.cancel(id); }
          else { store.set(id, new Record(r.data, r.boot, r.token, r.deadline, false)); alarms.schedule(id, r.token, r.deadline); store.set(id, new Record(r.data, r.boot, r.token, r.deadline, true)); }
        } catch (RuntimeException inner) {
          // One bad recipe timer must not prevent cleanup/rearming of unrelated timers.
          try { store.remove(id); } catch (RuntimeException c) { inner.addSuppressed(c); }
          try { alarms.cancel(id); } catch (RuntimeException c) { inner.addSuppressed(c); }
          // The first failure is rethrown after the loop, carrying later ones as suppressed.
          if (failure == null) failure = inner; else failure.addSuppressed(inner);
        }
      }
      if (failure != null) throw failure;
    }
  }
  /**
   * Unlike the other sweeps, this removes recipe timers regardless of boot or armed state.
   */
  public void invalidateAll() { synchronized (LOCK) { for (String id : store.all().keySet()) if (id.startsWith("recipe-timer:")) { store.remove(id); alarms.cancel(id); } } }
}
