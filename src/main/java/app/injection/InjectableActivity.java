package app.injection;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import androidinjection.ActivityInjection;
import androidinjection.InjectorHolder;

import dagger.android.AndroidInjector;
import dagger.android.DispatchingAndroidInjector;

public abstract class InjectableActivity extends AppCompatActivity implements InjectorHolder {
    DispatchingAndroidInjector<Object> androidInjector;

    @Override
    public AndroidInjector<Object> getAndroidInjector() {
        return androidInjector;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Injection runs before super.onCreate, so androidInjector is set before the framework
        // restores fragments that may ask for it.
        ActivityInjection.inject(this);
        super.onCreate(savedInstanceState);
    }
}
