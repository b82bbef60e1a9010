/*
 * Callbacks that receive the feedback form's navigation, issue export and attachment-ready events.
 */
package app.feedback.ui;

import java.util.ArrayList;

public interface FeedbackListener {
    void onFaqSelected();

    void onOpenConversation();

    void onClose();

    void onIssueExports(ArrayList<issues.IssueExport> issueExportList);

    void onAttachmentReady(attachment.AttachmentInfo s3AttachmentInfo);
}
