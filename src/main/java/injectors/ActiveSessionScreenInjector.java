/*
 * Members injector for ActiveSessionScreen; its nested Builder is the AndroidInjector factory.
 */
package injectors;

import dagger.android.AndroidInjector;

import app.session.active.ActiveSessionScreen;

public interface ActiveSessionScreenInjector extends AndroidInjector<ActiveSessionScreen> {

    interface Builder extends AndroidInjector.Factory<ActiveSessionScreen> {
    }
}
