/*
 * Base support fragment that has Dagger Android inject it on attach and exposes its dispatching
 * injector to child fragments.
 */
package app.injection;

import android.content.Context;

import androidx.fragment.app.Fragment;

import dagger.android.HasAndroidInjector;
import dagger.android.AndroidInjector;
import dagger.android.DispatchingAndroidInjector;
import dagger.android.support.AndroidSupportInjection;

public abstract class InjectableFragment extends Fragment implements HasAndroidInjector {
    DispatchingAndroidInjector<Object> androidInjector;

    @Override
    public AndroidInjector<Object> androidInjector() {
        return androidInjector;
    }

    @Override
    public void onAttach(Context context) {
        // Injecting before super.onAttach means the fields are filled before any attach-time work;
        // AndroidSupportInjection finds the injector on a parent fragment, the activity or the
        // application.
        AndroidSupportInjection.inject(this);
        super.onAttach(context);
    }
}
