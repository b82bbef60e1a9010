/*
 * Members injector for PaymentMethodController; its nested Builder is the AndroidInjector factory.
 */
package injectors;

import dagger.android.AndroidInjector;

import rate.PaymentMethodController;

public interface PaymentMethodControllerInjector extends AndroidInjector<PaymentMethodController> {

    interface Builder extends AndroidInjector.Factory<PaymentMethodController> {
    }
}
