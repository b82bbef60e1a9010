/*
 * Members injector for EditWalletController; its nested Builder is the AndroidInjector factory.
 */
package injectors;

import dagger.android.AndroidInjector;

import app.wallet.edit.EditWalletController;

public interface EditWalletControllerInjector extends AndroidInjector<EditWalletController> {

    interface Builder extends AndroidInjector.Factory<EditWalletController> {
    }
}
