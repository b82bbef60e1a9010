/*
 * Members injector for ControllerActivity; its nested Builder is the AndroidInjector factory for
 * it.
 */
package injectors;

import dagger.android.AndroidInjector;

import io.parking.core.ui.activities.controller.ControllerActivity;

public interface ControllerActivityInjector extends AndroidInjector<ControllerActivity> {

    interface Builder extends AndroidInjector.Factory<ControllerActivity> {
    }
}
