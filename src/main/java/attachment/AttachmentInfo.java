package attachment;

/**
 * A file attached to a message: where it is, its name and its size in bytes.
 */
public class AttachmentInfo {
  public String filePath;
  public String fileName;
  public Long fileSize;
}
