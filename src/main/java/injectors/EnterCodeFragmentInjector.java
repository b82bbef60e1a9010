/*
 * Members injector for EnterCodeFragment; its Builder is the AndroidInjector factory.
 */
package injectors;

import dagger.android.AndroidInjector;

import app.auth.EnterCodeFragment;

public interface EnterCodeFragmentInjector extends AndroidInjector<EnterCodeFragment> {

    interface Builder extends AndroidInjector.Factory<EnterCodeFragment> {
    }
}
