/*
 * Keeps, per user agent, the set of UTC days on which a heartbeat was recorded, plus the last day
 * a global heartbeat was allowed, in one private SharedPreferences file per persistence key.
 * record adds today to an agent's set. getEntries reads every set back as a sorted list, and clear
 * drops them. cleanUp trims days outside the 30-day window, and shouldSendGlobal gates a
 * once-per-day send. Every stored day comes from day(), so the sorting and comparing rely on its
 * fixed yyyy-MM-dd text.
 */
package app.components;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;

/**
 * Heartbeat days (UTC yyyy-MM-dd) per user agent, kept in SharedPreferences.
 */
public final class HeartbeatLog {
  private static final String AGENT = "agent.";
  private static final String GLOBAL = "last-global";
  /**
   * 30 days is 2,592,000,000 ms, which is above the int maximum of 2,147,483,647, so the L keeps
   * the product from overflowing.
   */
  private static final long KEEP_MS = 30L * 24 * 60 * 60 * 1000;

  private final SharedPreferences prefs;

  public HeartbeatLog(Context context, String persistenceKey) {
    prefs = context.getSharedPreferences("heartbeats." + persistenceKey, Context.MODE_PRIVATE);
  }

  private static String day(long millis) {
    // A new formatter on each call, because SimpleDateFormat is not thread-safe; UTC and Locale.US
    // give the same ASCII day string on any device.
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    return format.format(new Date(millis));
  }

  public void record(String agent, long now) {
    // Copied because the set that getStringSet returns must not be modified in place.
    Set<String> dates = new HashSet<>(prefs.getStringSet(AGENT + agent, new HashSet<>()));
    // Writes only when today is new, so a second record on the same day touches nothing.
    if (dates.add(day(now))) {
      prefs.edit().putStringSet(AGENT + agent, dates).commit();
    }
  }

  public ArrayList<HeartbeatEntry> getEntries() {
    ArrayList<HeartbeatEntry> entries = new ArrayList<>();
    for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
      // Empty sets, which cleanUp can leave behind, are skipped; the TreeSet sorts yyyy-MM-dd
      // strings, and their text order is the chronological order.
      if (entry.getKey().startsWith(AGENT) && !((Set<?>) entry.getValue()).isEmpty()) {
        entries.add(new HeartbeatEntry(entry.getKey().substring(AGENT.length()),
            new ArrayList<>(new TreeSet<>((Set<String>) entry.getValue()))));
      }
    }
    return entries;
  }

  /**
   * Forgets every agent's days; the last global send day stays.
   */
  public void clear() {
    SharedPreferences.Editor editor = prefs.edit();
    for (String key : prefs.getAll().keySet()) {
      if (key.startsWith(AGENT)) {
        editor.remove(key);
      }
    }
    editor.commit();
  }

  public boolean shouldSendGlobal(long now) {
    String today = day(now);
    if (today.equals(prefs.getString(GLOBAL, null))) {
      return false;
    }
    // Today is stored before returning, so a second call on the same UTC day returns false.
    prefs.edit().putString(GLOBAL, today).commit();
    return true;
  }

  /**
   * Drops days older than 30 days.
   */
  public void cleanUp() {
    String oldest = day(System.currentTimeMillis() - KEEP_MS);
    SharedPreferences.Editor editor = prefs.edit();
    for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
      if (entry.getKey().startsWith(AGENT)) {
        Set<String> dates = new HashSet<>((Set<String>) entry.getValue());
        // Text comparison is chronological here; a day exactly 30 days back equals oldest and is
        // kept.
        dates.removeIf(date -> date.compareTo(oldest) < 0);
        editor.putStringSet(entry.getKey(), dates);
      }
    }
    editor.commit();
  }
}
