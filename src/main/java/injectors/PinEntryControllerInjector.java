/*
 * Members injector for PinEntryController; its Builder is the AndroidInjector factory.
 */
package injectors;

import dagger.android.AndroidInjector;

import pin.ui.PinEntryController;

public interface PinEntryControllerInjector extends AndroidInjector<PinEntryController> {

    interface Builder extends AndroidInjector.Factory<PinEntryController> {
    }
}
