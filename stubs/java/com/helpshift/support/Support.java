// Stand-in for the support-desk SDK (not served by any registry): plain dialogs in place of its
// screens. The FAQ screen lists a small local set of questions, each opening its answer, and offers
// contact-us when the config allows. Contact-us opens the app's own new-conversation form
// (app.feedback.ui.FeedbackDialog, drawn by its FeedbackFormView); the messages sent there make up
// the conversation, kept for as long as the process lives and shown above the form. The SDK
// language set by the app is shown with the titles.
package com.helpshift.support;

import android.app.Activity;
import android.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

import app.feedback.ui.FeedbackDialog;

public final class Support {
    private static final String[][] FAQS = {
            {"How do I add time to my parking?", "Open Active sessions and tap Add time on the session's card."},
            {"How do I get a receipt?", "Open the session and tap Email receipts. They go to your account's email address."},
            {"How do I stop parking early?", "Open the session and tap Stop parking, where the zone allows it."},
    };
    private static final List<String> conversation = new ArrayList<>();
    private static String language = "";

    public enum EnableContactUs {
        ALWAYS,
        NEVER
    }

    private Support() {
    }

    /** The language of the support-desk screens (a language code; "" for the device's). */
    public static void setSDKLanguage(String languageCode) {
        language = languageCode == null ? "" : languageCode;
    }

    private static String title(String title) {
        return language.isEmpty() ? title : title + " (" + language + ")";
    }

    public static void showFAQs(Activity activity, ApiConfig config) {
        String[] questions = new String[FAQS.length];
        for (int i = 0; i < FAQS.length; i++) questions[i] = FAQS[i][0];
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(title("FAQ"))
                .setItems(questions, (dialog, which) -> new AlertDialog.Builder(activity)
                        .setTitle(FAQS[which][0])
                        .setMessage(FAQS[which][1])
                        .setPositiveButton(android.R.string.ok, null)
                        .show())
                .setNegativeButton(android.R.string.cancel, null);
        if (config.enableContactUs != EnableContactUs.NEVER) {
            builder.setPositiveButton("Contact us", (dialog, which) -> showConversation(activity));
        }
        builder.show();
    }

    public static void showConversation(Activity activity) {
        new FeedbackDialog(activity, conversation).show();
    }
}
