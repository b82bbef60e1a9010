/*
 * Members injector for WalletOnboardingController; its nested Builder is the AndroidInjector
 * factory for it.
 */
package injectors;

import dagger.android.AndroidInjector;

import app.wallet.onboarding.WalletOnboardingController;

public interface WalletOnboardingControllerInjector extends AndroidInjector<WalletOnboardingController> {

    interface Builder extends AndroidInjector.Factory<WalletOnboardingController> {
    }
}
