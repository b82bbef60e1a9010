/*
 * Members injector for SettingsController; its Builder is the AndroidInjector factory.
 */
package injectors;

import dagger.android.AndroidInjector;

import app.settings.SettingsController;

public interface SettingsControllerInjector extends AndroidInjector<SettingsController> {

    interface Builder extends AndroidInjector.Factory<SettingsController> {
    }
}
