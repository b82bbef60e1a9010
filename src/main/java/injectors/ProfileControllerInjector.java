/*
 * Members injector for ProfileController; its Builder is the AndroidInjector factory.
 */
package injectors;

import dagger.android.AndroidInjector;

import app.profile.ProfileController;

public interface ProfileControllerInjector extends AndroidInjector<ProfileController> {

    interface Builder extends AndroidInjector.Factory<ProfileController> {
    }
}
