/*
 * Members injector for AddCardController; its Builder is the AndroidInjector factory.
 */
package injectors;

import dagger.android.AndroidInjector;

import app.cards.AddCardController;

public interface AddCardControllerInjector extends AndroidInjector<AddCardController> {

    interface Builder extends AndroidInjector.Factory<AddCardController> {
    }
}
