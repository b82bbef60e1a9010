/*
 * Members injector for TermsAcceptController; its nested Builder is the AndroidInjector factory.
 */
package injectors;

import dagger.android.AndroidInjector;

import terms.accept.TermsAcceptController;

public interface TermsAcceptControllerInjector extends AndroidInjector<TermsAcceptController> {

    interface Builder extends AndroidInjector.Factory<TermsAcceptController> {
    }
}
