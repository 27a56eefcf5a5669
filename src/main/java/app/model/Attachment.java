/*
 * Holder for one attached file: its content as bytes or a bitmap, plus name, uri, id, size and
 * edit flags.
 */
package app.model;

import android.graphics.Bitmap;

public class Attachment {

    public String type, fileName, uri, fileId;
    public byte[] byteArray;
    public Bitmap bitmap;
    public long fileSize;
    public Boolean isEditable = false, addedNow;
}
