/*
 * Pairs a written file's path with its MIME type, as an immutable value that ActionTask collects
 * for the share.
 */
package app.ui;

/**
 * One file to share: its path and MIME type.
 */
public final class SharedItem {
    public final String path;
    public final String mimeType;

    public SharedItem(String path, String mimeType) {
        this.path = path;
        this.mimeType = mimeType;
    }
}
