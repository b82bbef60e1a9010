/*
 * Members injector for AppReviewDialog; its Builder is the AndroidInjector factory.
 */
package injectors;

import dagger.android.AndroidInjector;

import app.review.AppReviewDialog;

public interface AppReviewDialogInjector extends AndroidInjector<AppReviewDialog> {

    interface Builder extends AndroidInjector.Factory<AppReviewDialog> {
    }
}
