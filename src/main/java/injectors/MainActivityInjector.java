/*
 * Members injector for MainActivity; its Builder is the AndroidInjector factory.
 */
package injectors;

import dagger.android.AndroidInjector;

import io.parking.core.ui.activities.main.MainActivity;

public interface MainActivityInjector extends AndroidInjector<MainActivity> {

    interface Builder extends AndroidInjector.Factory<MainActivity> {
    }
}
