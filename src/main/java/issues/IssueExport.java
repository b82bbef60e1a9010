package issues;

/**
 * A conversation as exported: its id and its messages' text.
 */
public class IssueExport {
  public String issueId;
  public String messages;
}
