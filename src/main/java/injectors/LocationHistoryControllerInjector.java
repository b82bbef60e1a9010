/*
 * Members injector for LocationHistoryController; its nested Builder is the AndroidInjector
 * factory for it.
 */
package injectors;

import dagger.android.AndroidInjector;

import app.sms.LocationHistoryController;

public interface LocationHistoryControllerInjector extends AndroidInjector<LocationHistoryController> {

    interface Builder extends AndroidInjector.Factory<LocationHistoryController> {
    }
}
