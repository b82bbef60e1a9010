// Stand-in for the support-desk SDK (not served by any registry): plain dialogs in place of its
// screens. The FAQ screen has no articles offline and offers contact-us when the config allows;
// the conversation keeps the messages the user sends for as long as the process lives. The SDK
// language set by the app is shown with the support-desk screens' titles.
package com.helpshift.support;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public final class Support {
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
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(title("FAQ"))
                .setMessage("No FAQs are available right now.")
                .setNegativeButton(android.R.string.cancel, null);
        if (config.enableContactUs != EnableContactUs.NEVER) {
            builder.setPositiveButton("Contact us", (dialog, which) -> showConversation(activity));
        }
        builder.show();
    }

    public static void showConversation(Activity activity) {
        TextView history = new TextView(activity);
        history.setText(conversation.isEmpty() ? "Send us a message." : TextUtils.join("\n\n", conversation));
        EditText input = new EditText(activity);
        input.setHint("Message");
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * activity.getResources().getDisplayMetrics().density);
        content.setPadding(padding, padding, padding, 0);
        content.addView(history);
        content.addView(input);
        new AlertDialog.Builder(activity)
                .setTitle(title("Conversation"))
                .setView(content)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton("Send", (dialog, which) -> {
                    String message = input.getText().toString().trim();
                    if (!message.isEmpty()) conversation.add(message);
                })
                .show();
    }
}
