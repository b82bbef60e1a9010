/*
 * Members injector for CountrySelectFragment; its nested Builder is the AndroidInjector factory.
 */
package injectors;

import dagger.android.AndroidInjector;

import app.country.select.CountrySelectFragment;

public interface CountrySelectFragmentInjector extends AndroidInjector<CountrySelectFragment> {

    interface Builder extends AndroidInjector.Factory<CountrySelectFragment> {
    }
}
