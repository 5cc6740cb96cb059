/*
 * Calls AuthPrefs.clearStaleSessions when the accessToken or refreshToken preference changes;
 * other keys, including null, are ignored.
 */
package app.ui;

import android.content.SharedPreferences;

@SuppressWarnings("Convert2Lambda")
public final class PrefsChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
  @Override
  public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
    if ("accessToken".equals(key) || "refreshToken".equals(key))
      AuthPrefs.clearStaleSessions();
  }
}
