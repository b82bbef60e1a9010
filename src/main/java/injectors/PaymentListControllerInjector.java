/*
 * Members injector for the payments PaymentListController; its Builder is the AndroidInjector
 * factory.
 */
package injectors;

import dagger.android.AndroidInjector;

import app.payments.PaymentListController;

public interface PaymentListControllerInjector extends AndroidInjector<PaymentListController> {

    interface Builder extends AndroidInjector.Factory<PaymentListController> {
    }
}
