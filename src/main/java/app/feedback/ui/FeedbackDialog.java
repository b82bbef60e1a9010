/*
 * Collects a name, an e-mail and a message, checks all three when confirm is pressed and, if none
 * fails, adds one line to the caller's conversation list and dismisses. onCreate connects the
 * inflated layout to a FeedbackFormView, which shows errors, a toast and closing, with this dialog
 * as its listener. The list is shared with the caller: the history text reads it when the view is
 * created, and send writes to it.
 */
package app.feedback.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.parkgenius.ParkGenius.R;

import java.util.ArrayList;
import java.util.List;

import model.SessionUiModels.ValidationError;

/**
 * The support desk's new-conversation form: name, e-mail and message, each checked and its error
 * shown through the FeedbackFormView until that field is typed in again. A message that passes
 * joins the conversation, which is shown above the fields.
 */
public class FeedbackDialog extends Dialog implements FeedbackListener {
    /**
     * Kept by reference, so a line added in send is in the same list the caller passed in.
     */
    private final List<String> conversation;
    private FeedbackFormView form;

    public FeedbackDialog(Context context, List<String> conversation) {
        super(context);
        this.conversation = conversation;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View root = View.inflate(getContext(), R.layout.view_feedback_form, null);
        setContentView(root);
        // The stand-in desk takes no attachments and sends at once: no card and no progress.
        form = new FeedbackFormView(getContext(), root.findViewById(R.id.nameLayout), root.findViewById(R.id.nameInput),
                root.findViewById(R.id.messageLayout), root.findViewById(R.id.messageInput), root.findViewById(R.id.emailLayout),
                root.findViewById(R.id.emailInput), null, null, null, null, null, null, root, this, null);
        TextView history = root.findViewById(R.id.conversationText);
        // Entries are separated by a blank line. An empty list gives empty text, and the next line
        // hides the view in that case.
        history.setText(TextUtils.join("\n\n", conversation));
        history.setVisibility(conversation.isEmpty() ? View.GONE : View.VISIBLE);
        // Any text change in a field clears only that field's error, so an error set by send stays
        // until the user edits that field.
        clearErrorOnTyping(R.id.nameInput, form::clearNameError);
        clearErrorOnTyping(R.id.emailInput, form::clearEmailError);
        clearErrorOnTyping(R.id.messageInput, form::clearMessageError);
        root.findViewById(R.id.buttonCancel).setOnClickListener(v -> form.close());
        root.findViewById(R.id.buttonConfirm).setOnClickListener(v -> send());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs each time the dialog starts. It makes the window full width and lets its height
        // follow the content.
        getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    private void send() {
        String name = text(R.id.nameInput);
        String email = text(R.id.emailInput);
        String message = text(R.id.messageInput);
        // An empty trimmed name gives EMPTY. A name with no letter or digit at all, such as "?!",
        // gives ONLY_SPECIAL_CHARACTERS. Null means the name passed.
        ValidationError nameError = name.isEmpty() ? ValidationError.EMPTY : lettersOrDigits(name) ? null : ValidationError.ONLY_SPECIAL_CHARACTERS;
        // The whole trimmed text must match Android's EMAIL_ADDRESS pattern; matching only part of
        // it is not enough.
        ValidationError emailError = email.isEmpty() ? ValidationError.EMPTY
                : Patterns.EMAIL_ADDRESS.matcher(email).matches() ? null : ValidationError.INVALID_EMAIL;
        ValidationError messageError = message.isEmpty() ? ValidationError.EMPTY : lettersOrDigits(message) ? null : ValidationError.ONLY_SPECIAL_CHARACTERS;
        // All three results go to the form on every attempt, null ones included, before the next
        // line checks whether any failed.
        form.showNameError(nameError);
        form.showEmailError(emailError, false);
        form.showMessageError(messageError);
        // Only when all three pass is the line added, in the form name <email>: message. The toast
        // and close follow only in that case.
        if (nameError == null && emailError == null && messageError == null) {
            conversation.add(name + " <" + email + ">: " + message);
            form.showToast();
            form.close();
        }
    }

    /**
     * findViewById on the dialog finds these fields because onCreate calls this only after
     * setContentView.
     */
    private void clearErrorOnTyping(int id, Runnable clearError) {
        ((TextView) findViewById(id)).addTextChangedListener(new EmptyTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                clearError.run();
            }
        });
    }

    private String text(int id) {
        TextInputEditText input = findViewById(id);
        // Leading and trailing whitespace is removed, so a field holding only spaces counts as
        // EMPTY in send.
        return input.getText() == null ? "" : input.getText().toString().trim();
    }

    /**
     * Returns true at the first letter or digit in any script, so "é?" passes. Only text with none
     * at all fails.
     */
    private static boolean lettersOrDigits(String text) {
        for (int i = 0; i < text.length(); i++) {
            if (Character.isLetterOrDigit(text.charAt(i))) return true;
        }
        return false;
    }

    /**
     * This dialog is the listener passed to the form, and this is the only listener callback here
     * with a body.
     */
    @Override
    public void onClose() {
        dismiss();
    }

    @Override
    public void onFaqSelected() {
    }

    @Override
    public void onOpenConversation() {
    }

    @Override
    public void onIssueExports(ArrayList<issues.IssueExport> issueExportList) {
    }

    @Override
    public void onAttachmentReady(attachment.AttachmentInfo s3AttachmentInfo) {
    }
}
