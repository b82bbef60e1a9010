// Stand-in for the remote config SDK (not served by any registry at a version that works here):
// the settings given to setConfigSettingsAsync. The stand-in fetches from a local file, so no
// setting changes what it does.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigSettings {
    private FirebaseRemoteConfigSettings() {
    }

    public static class Builder {
        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings();
        }
    }
}
