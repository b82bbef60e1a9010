/*
 * Members injector for ScreenController; its Builder is the AndroidInjector factory.
 */
package injectors;

import dagger.android.AndroidInjector;

import base.ScreenController;

public interface ScreenControllerInjector extends AndroidInjector<ScreenController> {

    interface Builder extends AndroidInjector.Factory<ScreenController> {
    }
}
