/*
 * Produces an ID string from the uptime at the first call combined with a random salt chosen once,
 * so every call on one instance returns the same value.
 */
package com.galsario.remote.filemanager;

import android.os.SystemClock;

import com.galsario.remote.utils.ByteUtils;
import com.galsario.remote.utils.retry.backoff.BackoffCalculator;

public class UniqueIdGenerator {
  private Long  startTime;
  private Integer salt;

  public final String nextId() {
    if(startTime == null) {
      startTime = SystemClock.uptimeMillis();
    }

    if(salt == null) {
      salt = BackoffCalculator.valueBetween(0, 9999);
    }

    // combine the salt, shifted by 16 bits, with the start time
    int rshift = salt << 16;

    // Example: salt 3 gives 3 << 16 = 196608; with startTime 1000 the OR yields 197608, which
    // ByteUtils.encode then turns into the returned string.
    long id = startTime | (long)rshift;

    return String.valueOf(ByteUtils.encode(id));
  }
}
