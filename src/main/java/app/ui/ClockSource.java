/*
 * Supplies the current time as a long from one of three clocks, picked by clockType.
 */
package app.ui;

import android.os.SystemClock;

import java.util.function.LongSupplier;

public final class ClockSource implements LongSupplier {
  public final int clockType;

  public ClockSource(int clockType) {
    this.clockType = clockType;
  }

  @Override
  public long getAsLong() {
    // 0: epoch seconds, 1: uptime millis, otherwise epoch millis.
    return switch (clockType) {
      // Integer division truncates, so a time 1999 ms past a whole second still reports that
      // second.
      case 0 -> System.currentTimeMillis() / 1000;
      case 1 -> SystemClock.uptimeMillis();
      default -> System.currentTimeMillis();
    };
  }
}
