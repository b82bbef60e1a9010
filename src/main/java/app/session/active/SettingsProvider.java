package app.session.active;

import android.content.Context;

import app.settings.AppSettingsRepository;

/**
 * What a session card reads from its page: the settings and the location label.
 */
public interface SettingsProvider {
  AppSettingsRepository getSettingsRepository();

  String getZoneNameOrDefault(Context context);
}
