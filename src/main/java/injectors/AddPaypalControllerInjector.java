/*
 * Members injector for AddPaypalController; its Builder is the AndroidInjector factory.
 */
package injectors;

import dagger.android.AndroidInjector;

import paypal.AddPaypalController;

public interface AddPaypalControllerInjector extends AndroidInjector<AddPaypalController> {

    interface Builder extends AndroidInjector.Factory<AddPaypalController> {
    }
}
