/*
 * Keeps per-user settings in the SharedPreferences instance it is given, each accessor pairing
 * with one key constant below. Every write goes through edit().apply(), so the new value is
 * visible to readers at once and reaches the disk in the background. Plain values fall back to
 * defaults when their key is absent, while the last used card reports absence as null. Onboarding
 * and rate-picker flags are kept per user or per zone by appending the id to a key prefix.
 */
package io.parking.core.data.usersettings;

import android.content.SharedPreferences;

import androidx.annotation.Nullable;

/**
 * The user's settings kept on the device. Written in Java so that callers may use the accessors
 * as Kotlin properties or as functions.
 */
public class UserSettingsProvider {
    private static final String USER_EMAIL = "user_email";
    private static final String USER_PHONE = "user_phone";
    private static final String LAST_USED_CARD = "last_used_card";
    /**
     * A prefix: for user 42 the key becomes onboarding_flow_completed_42, so each account on the
     * device keeps its own flag.
     */
    private static final String ONBOARDING_FLOW_COMPLETED = "onboarding_flow_completed_";
    private static final String RATE_PICKER_HINT_SHOWN = "rate_picker_hint_shown_";

    private final SharedPreferences preferences;

    public UserSettingsProvider(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public String getUserEmail() {
        return preferences.getString(USER_EMAIL, "");
    }

    public void setUserEmail(String email) {
        preferences.edit().putString(USER_EMAIL, email).apply();
    }

    public String getUserPhone() {
        return preferences.getString(USER_PHONE, "");
    }

    public void setUserPhone(String phone) {
        preferences.edit().putString(USER_PHONE, phone).apply();
    }

    @Nullable
    public Long getLastUsedCard() {
        // contains is checked first because getLong needs a default; without the check, a missing
        // card would read as id 0 instead of null.
        return preferences.contains(LAST_USED_CARD) ? preferences.getLong(LAST_USED_CARD, 0L) : null;
    }

    public void setLastUsedCard(@Nullable Long cardId) {
        // Null removes the key rather than storing a value, so the getter reports it as absent
        // again.
        if (cardId == null) preferences.edit().remove(LAST_USED_CARD).apply();
        else preferences.edit().putLong(LAST_USED_CARD, cardId).apply();
    }

    public boolean getOnboardingFlowCompleted(long userId) {
        return preferences.getBoolean(ONBOARDING_FLOW_COMPLETED + userId, false);
    }

    public void setOnboardingFlowCompleted(long userId, boolean completed) {
        preferences.edit().putBoolean(ONBOARDING_FLOW_COMPLETED + userId, completed).apply();
    }

    /** Whether the rate picker's hint was shown for the zone; showEachTime makes it never count as shown. */
    public boolean getRatePickerHintShown(long zoneId, @Nullable Boolean showEachTime) {
        // When showEachTime is TRUE, the stored flag is not read and false is returned; null or
        // FALSE falls through to the stored per-zone flag, which defaults to false.
        return !Boolean.TRUE.equals(showEachTime) && preferences.getBoolean(RATE_PICKER_HINT_SHOWN + zoneId, false);
    }

    public void setRatePickerHintShown(long zoneId, @Nullable Boolean showEachTime) {
        preferences.edit().putBoolean(RATE_PICKER_HINT_SHOWN + zoneId, true).apply();
    }
}
