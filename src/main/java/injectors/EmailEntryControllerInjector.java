/*
 * Members injector for EmailEntryController; its nested Builder is the AndroidInjector factory.
 */
package injectors;

import dagger.android.AndroidInjector;

import login.EmailEntryController;

public interface EmailEntryControllerInjector extends AndroidInjector<EmailEntryController> {

    interface Builder extends AndroidInjector.Factory<EmailEntryController> {
    }
}
