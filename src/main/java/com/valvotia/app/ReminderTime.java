/*
 * Finds the first moment after a given time at which a wall-clock hour and minute occur in a zone,
 * optionally only on one weekday.
 */
package com.valvotia.app;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;

final class ReminderTime {
  /**
   * weekday 0 means any day. Scanning nine days always finds a weekly slot. Example: at Monday
   * 10:00 asking for 09:00 any day, today is past, so Tuesday 09:00 returns.
   */
  static long next(long nowMs, ZoneId zone, int hour, int minute, int weekday) {
    if (hour < 0 || hour > 23 || minute < 0 || minute > 59 || weekday < 0 || weekday > 7) {
      throw new IllegalArgumentException("Invalid reminder time.");
    }
    final ZonedDateTime now = Instant.ofEpochMilli(nowMs).atZone(zone);
    final LocalDate startDate = now.toLocalDate();
    for (int index = 0; index < 9; index += 1) {
      final ZonedDateTime candidate = startDate.plusDays(index).atTime(hour, minute).atZone(zone);
      // 1 = Sunday ... 7 = Saturday
      final int dayOfWeek = candidate.getDayOfWeek().getValue() % 7 + 1;
      if (weekday != 0 && weekday != dayOfWeek) continue;
      final long candidateMs = candidate.toInstant().toEpochMilli();
      if (candidateMs > nowMs) return candidateMs;
    }
    throw new IllegalArgumentException("Invalid reminder day.");
  }
}
