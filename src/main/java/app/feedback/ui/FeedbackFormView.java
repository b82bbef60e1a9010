/*
 * Drives a feedback form from views handed in at construction: name, email and message inputs with
 * their TextInputLayouts, an attachment preview card, a progress bar and a root view for
 * snackbars. Validation results arrive as ValidationError values, and showNameError,
 * showEmailError and showMessageError map each one to an error string or clear it through
 * setLayoutError. An attachment's title, size and card visibility are filled in only from the
 * image loader's success callback. Calls made through the renderer interface are passed on to the
 * FeedbackListener, while screenshot and new-conversation toggles go to the optional
 * ActionStateListener.
 */
package app.feedback.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;

import util.FileSizeFormatter;
import util.StringUtils;

import model.SessionUiModels;

import resources.Drawables;
import resources.Strings;

public class FeedbackFormView implements renderer.FeedbackFormRenderer {

    /**
     * Must be non-null, since close, openConversation and the other forwarding methods call it
     * without a check.
     */
    private final FeedbackListener listener;
    /**
     * Optional; when null, dispatchEvent drops the toggle events.
     */
    private final actions.ActionStateListener presenterListener;
    /**
     * Resolves strings and the attachment placeholder drawable.
     */
    private final Context context;
    private final TextInputLayout nameLayout;
    private final TextInputEditText nameInput;
    private final TextInputLayout emailLayout;
    private final TextInputEditText emailInput;
    private final TextInputLayout messageLayout;
    private final TextInputEditText messageInput;
    /**
     * Holds the attachment preview and is shown or hidden together with imageView and imageButton.
     */
    private final CardView cardView;
    private final TextView titleText;
    private final TextView fileSizeText;
    private final ProgressBar progressBar;
    private final ImageView imageView;
    private final ImageButton imageButton;
    private final View rootView;

    /**
     * Package-private, so only classes in app.feedback.ui can create it; it just stores the
     * references and changes no view state.
     */
    FeedbackFormView(final Context context, final TextInputLayout nameLayout, final TextInputEditText nameInput, final TextInputLayout messageLayout, final TextInputEditText messageInput,
                     final TextInputLayout emailLayout, final TextInputEditText emailInput, final ProgressBar progressBar, final ImageView imageView, final TextView titleText,
                     final TextView fileSizeText, final CardView cardView, final ImageButton imageButton, final View rootView, final FeedbackListener listener,
                     final actions.ActionStateListener presenterListener) {
        this.context = context;
        this.nameLayout = nameLayout;
        this.nameInput = nameInput;
        this.messageLayout = messageLayout;
        this.messageInput = messageInput;
        this.emailLayout = emailLayout;
        this.emailInput = emailInput;
        this.progressBar = progressBar;
        this.imageView = imageView;
        this.titleText = titleText;
        this.fileSizeText = fileSizeText;
        this.cardView = cardView;
        this.imageButton = imageButton;
        this.rootView = rootView;
        this.listener = listener;
        this.presenterListener = presenterListener;
    }

    public void clearNameError() {
        setLayoutError(nameLayout, null);
    }

    /**
     * Moves the cursor after the last character so typing continues at the end; for "Ann" the
     * selection lands at index 3.
     */
    public void setNameText(String text) {
        nameInput.setText(text);
        nameInput.setSelection(nameInput.getText().length());
    }

    public void showNameEmptyError() {
        setLayoutError(nameLayout, getString(Strings.nameEmptyError));
    }

    public void showNameTooShortError() {
        setLayoutError(nameLayout, getString(Strings.nameTooShortError));
    }

    public void showNameSpecialCharsError() {
        setLayoutError(nameLayout, getString(Strings.nameSpecialCharsError));
    }

    public void clearEmailError() {
        setLayoutError(emailLayout, null);
    }

    public void setEmailText(String text) {
        emailInput.setText(text);
        emailInput.setSelection(emailInput.getText().length());
    }

    /**
     * Shares invalidEmailError with showEmailInvalidError, so an empty and a malformed address
     * show the same message.
     */
    public void showEmailEmptyError() {
        setLayoutError(emailLayout, getString(Strings.invalidEmailError));
    }

    public void showEmailInvalidError() {
        setLayoutError(emailLayout, getString(Strings.invalidEmailError));
    }

    /**
     * Sets the hint on the edit text itself rather than on emailLayout.
     */
    public void showEmailHint() {
        emailInput.setHint(getString(Strings.emailHint));
    }

    /**
     * Hands the path to the image loader along with the placeholder drawable; only the overridden
     * onSuccess callback fills in the texts and makes the card, image and image button visible, so
     * nothing here changes the card unless a load succeeds.
     */
    public void showAttachment(String filePath, String title, Long size) {
        imageloader.ImageLoader.getInstance().load(filePath, imageView, context.getResources().getDrawable(Drawables.attachmentPlaceholder), new imageloader.ImageLoadCallback() {
            @Override
            public void onSuccess() {
                // A null title or a null size each end up as empty text, so text from an earlier
                // attachment is always overwritten on success.
                titleText.setText(title != null ? title : "");
                String formatSize = "";
                if (size != null) {
                    formatSize = FileSizeFormatter.format(size);
                }
                fileSizeText.setText(formatSize);
                imageView.setVisibility(View.VISIBLE);
                imageButton.setVisibility(View.VISIBLE);
                cardView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Uses GONE so the card takes no layout space; titleText and fileSizeText keep their old text
     * until the next successful load.
     */
    public void hideAttachment() {
        cardView.setVisibility(View.GONE);
        imageView.setVisibility(View.GONE);
        imageButton.setVisibility(View.GONE);
    }

    public void clearMessageError() {
        setLayoutError(messageLayout, null);
    }

    public void setMessageText(String text) {
        messageInput.setText(text);
        messageInput.setSelection(messageInput.getText().length());
    }

    /**
     * Empty and special-character messages share the messageError string.
     */
    public void showMessageEmptyError() {
        setLayoutError(messageLayout, getString(Strings.messageError));
    }

    public void showMessageSpecialCharsError() {
        setLayoutError(messageLayout, getString(Strings.messageError));
    }

    /**
     * Only the message and email edit texts change visibility; their TextInputLayouts and the name
     * field are left untouched.
     */
    public void showMessageFields() {
        messageInput.setVisibility(View.VISIBLE);
        emailInput.setVisibility(View.VISIBLE);
    }

    public void hideMessageFields() {
        messageInput.setVisibility(View.GONE);
        emailInput.setVisibility(View.GONE);
    }

    public void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
    }

    public void hideProgress() {
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Compares with equals called on the constant, so a null argument does not throw and, like any
     * unhandled value, clears the error; for example LESS_THAN_MINIMUM_LENGTH shows
     * nameTooShortError.
     */
    public void showNameError(final SessionUiModels.ValidationError validationError) {
        if (SessionUiModels.ValidationError.EMPTY.equals(validationError)) {
            showNameEmptyError();
        } else if (SessionUiModels.ValidationError.ONLY_SPECIAL_CHARACTERS.equals(validationError)) {
            showNameSpecialCharsError();
        } else if (SessionUiModels.ValidationError.LESS_THAN_MINIMUM_LENGTH.equals(validationError)) {
            showNameTooShortError();
        } else {
            clearNameError();
        }
    }

    /**
     * The hint step runs after and apart from the error branch; passing false leaves any hint set
     * earlier in place.
     */
    public void showEmailError(final SessionUiModels.ValidationError emailError, final boolean showEmailHint) {
        if (SessionUiModels.ValidationError.INVALID_EMAIL.equals(emailError)) {
            showEmailInvalidError();
        } else if (SessionUiModels.ValidationError.EMPTY.equals(emailError)) {
            showEmailEmptyError();
        } else {
            clearEmailError();
        }

        if (showEmailHint) {
            showEmailHint();
        }
    }

    /**
     * Only EMPTY and ONLY_SPECIAL_CHARACTERS set an error; every other value, including null,
     * clears it.
     */
    public void showMessageError(final SessionUiModels.ValidationError messageError) {
        if (SessionUiModels.ValidationError.EMPTY.equals(messageError)) {
            showMessageEmptyError();
        } else if (SessionUiModels.ValidationError.ONLY_SPECIAL_CHARACTERS.equals(messageError)) {
            showMessageSpecialCharsError();
        } else {
            clearMessageError();
        }
    }

    /**
     * A null info or an empty filePath hides the card; otherwise fileName and fileSize go to
     * showAttachment as title and size.
     */
    public void showAttachmentInfo(attachment.AttachmentInfo attachmentInfo) {
        if (attachmentInfo == null || StringUtils.isEmpty(attachmentInfo.filePath)) {
            hideAttachment();
        } else {
            FeedbackFormView.this.showAttachment(attachmentInfo.filePath, attachmentInfo.fileName, attachmentInfo.fileSize);
        }
    }

    public void setAttachmentVisible(boolean visible) {
        if (visible) {
            onScreenshotShown();
        } else {
            onScreenshotHidden();
        }
    }

    public void setMessageFieldsVisible(boolean visible) {
        if (visible) {
            showMessageFields();
        } else {
            hideMessageFields();
        }
    }

    public void setProgressVisible(boolean visible) {
        if (visible) {
            showProgress();
        } else {
            hideProgress();
        }
    }

    /**
     * Turns the error slot on only for non-empty text, so null or an empty string both clear the
     * message and switch the error area off.
     */
    private void setLayoutError(TextInputLayout layout, CharSequence error) {
        layout.setErrorEnabled(!TextUtils.isEmpty(error));
        layout.setError(error);
    }

    private void dispatchEvent(actions.ActionType event, boolean isEnabled) {
        if (presenterListener != null) {
            presenterListener.onActionStateChanged(event, isEnabled);
        }
    }

    /**
     * Goes through getText and toString, which drops any styling spans from the resource text.
     */
    private String getString(final int id) {
        return context.getText(id).toString();
    }

    @Override
    public void close() {
        listener.onClose();
    }

    @Override
    public void openConversation() {
        listener.onOpenConversation();
    }

    /**
     * The faqId is not forwarded; the listener only learns that some FAQ was selected.
     */
    @Override
    public void onFaqSelected(long faqId) {
        listener.onFaqSelected();
    }

    @Override
    public void showToast() {
        toast.ToastUtil.makeText(context, Strings.toastMessage, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showError(errors.ConversationError conversation) {
        // Shows the error as a snackbar attached to rootView.
        snackbar.ErrorSnackbar.show(conversation, rootView);
    }

    /**
     * The raw list goes straight to a listener typed for IssueExport elements, so callers must
     * fill it with that type.
     */
    @Override
    public void showIssueExports(ArrayList issueExportList) {
        listener.onIssueExports(issueExportList);
    }

    @Override
    public void onAttachmentReady(attachment.AttachmentInfo s3AttachmentInfo) {
        listener.onAttachmentReady(s3AttachmentInfo);
    }

    public void onScreenshotHidden() {
    }

    public void onScreenshotShown() {
    }

    /**
     * Reports the screenshot attachment state as SCREENSHOT_ATTACHMENT, with isAdded as the
     * enabled flag.
     */
    public void onScreenshotToggled(boolean isAdded) {
        dispatchEvent(actions.ActionType.SCREENSHOT_ATTACHMENT, isAdded);
    }

    /**
     * Reports the START_NEW_CONVERSATION action as enabled or disabled.
     */
    public void onNewConversationToggled(boolean isEnabled) {
        dispatchEvent(actions.ActionType.START_NEW_CONVERSATION, isEnabled);
    }
}
