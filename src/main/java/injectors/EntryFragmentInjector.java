/*
 * Members injector for EntryFragment; its Builder is the AndroidInjector factory.
 */
package injectors;

import dagger.android.AndroidInjector;

import parking.reducer.EntryFragment;

public interface EntryFragmentInjector extends AndroidInjector<EntryFragment> {

    interface Builder extends AndroidInjector.Factory<EntryFragment> {
    }
}
