/*
 * Members injector for AboutController; its Builder is the AndroidInjector factory.
 */
package injectors;

import dagger.android.AndroidInjector;

import about.AboutController;

public interface AboutControllerInjector extends AndroidInjector<AboutController> {

    interface Builder extends AndroidInjector.Factory<AboutController> {
    }
}
