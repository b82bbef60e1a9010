package injectors;

import dagger.android.AndroidInjector;

import app.welronor.WelroNorFragment;

/**
 * Members injector for WelroNorFragment; its Builder creates the AndroidInjector.
 */
public interface WelroNorFragmentInjector extends AndroidInjector<WelroNorFragment> {

    interface Builder extends AndroidInjector.Factory<WelroNorFragment> {
    }
}
