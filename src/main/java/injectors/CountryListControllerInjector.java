/*
 * Members injector for CountryListController; its nested Builder is the AndroidInjector factory.
 */
package injectors;

import dagger.android.AndroidInjector;

import app.country.select.CountryListController;

public interface CountryListControllerInjector extends AndroidInjector<CountryListController> {

    interface Builder extends AndroidInjector.Factory<CountryListController> {
    }
}
