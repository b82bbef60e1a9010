package renderer;

import java.util.ArrayList;

/**
 * What the feedback form shows on the conversation's behalf.
 */
public interface FeedbackFormRenderer {
  void close();

  void openConversation();

  void onFaqSelected(long faqId);

  void showToast();

  void showError(errors.ConversationError error);

  void showIssueExports(ArrayList issueExportList);

  void onAttachmentReady(attachment.AttachmentInfo attachmentInfo);
}
