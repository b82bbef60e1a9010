package app.injection;

import android.content.Context;

import androidx.fragment.app.Fragment;

import androidinjection.InjectorHolder;

import dagger.android.AndroidInjector;
import dagger.android.DispatchingAndroidInjector;

public abstract class InjectableFragment extends Fragment implements InjectorHolder {
    DispatchingAndroidInjector<Object> androidInjector;

    @Override
    public AndroidInjector<Object> getAndroidInjector() {
        return androidInjector;
    }

    @Override
    public void onAttach(Context context) {
        // Injection runs before super.onAttach, so fields are set before any attach-time code
        // reads them.
        FragmentInjection.inject(this);
        super.onAttach(context);
    }
}
