/*
 * Base activity that has Dagger Android inject it during creation and exposes the injected
 * dispatching injector to fragments looking for one.
 */
package app.injection;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import dagger.android.AndroidInjection;
import dagger.android.HasAndroidInjector;
import dagger.android.AndroidInjector;
import dagger.android.DispatchingAndroidInjector;

public abstract class InjectableActivity extends AppCompatActivity implements HasAndroidInjector {
    DispatchingAndroidInjector<Object> androidInjector;

    @Override
    public AndroidInjector<Object> androidInjector() {
        return androidInjector;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Injection runs before super.onCreate, so fields are set before restored fragments, which
        // may ask this activity for its injector, are created.
        AndroidInjection.inject(this);
        super.onCreate(savedInstanceState);
    }
}
