/*
 * Members injector for HelpController; its Builder is the AndroidInjector factory.
 */
package injectors;

import dagger.android.AndroidInjector;

import help.HelpController;

public interface HelpControllerInjector extends AndroidInjector<HelpController> {

    interface Builder extends AndroidInjector.Factory<HelpController> {
    }
}
