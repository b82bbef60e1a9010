/*
 * Injects SmsPreferencesFragment's dependencies through dagger-android; the nested Builder creates
 * the injector.
 */
package injectors;

import dagger.android.AndroidInjector;

import app.sms.SmsPreferencesFragment;

public interface SmsPreferencesFragmentInjector extends AndroidInjector<SmsPreferencesFragment> {

    /**
     * Dagger calls this factory with each fragment instance to get its injector.
     */
    interface Builder extends AndroidInjector.Factory<SmsPreferencesFragment> {
    }
}
