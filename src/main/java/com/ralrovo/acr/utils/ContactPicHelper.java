/*
 * Loads a contact's photo for a phone number with two content-provider queries. findContactPhotoId
 * matches the number through the phone filter URI and reads PHOTO_ID from the first row sorted by
 * display name. loadContactPhoto then reads that data row's photo blob and decodes it into a
 * Bitmap. getContactPhoto returns null when context is null, no contact matches, the photo bytes
 * are missing or decoding fails.
 */
package com.ralrovo.acr.utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;

public class ContactPicHelper {
    private final static String[] PHOTO_ID_PROJECTION = new String[]{
            ContactsContract.Contacts.PHOTO_ID
    };
    private final static String[] PHOTO_DATA_PROJECTION = new String[]{
            ContactsContract.CommonDataKinds.Photo.PHOTO
    };

    /**
     * photo_id is a data-row id appended to the Data content URI. Only the first row's blob is
     * decoded, and any failure returns null.
     */
    private static Bitmap loadContactPhoto(ContentResolver cr, int photo_id) {
        try {
            Bitmap bm = null;
            Cursor cur = cr.query(
                    ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, photo_id),
                    PHOTO_DATA_PROJECTION, null, null, null);
            if (cur.moveToFirst()) {
                byte[] img = cur.getBlob(0);
                if (img != null)
                    bm = BitmapFactory.decodeByteArray(img, 0, img.length);
            }
            cur.close();
            return bm;
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The finally block closes the cursor on every path. Null is returned when the cursor is null
     * or empty, or when reading it throws.
     */
    private static Integer findContactPhotoId(ContentResolver cr, String number) {
        Integer photoId = null;
        Cursor cur = cr.query(
                Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI, Uri.encode(number)),
                PHOTO_ID_PROJECTION, null, null, ContactsContract.Contacts.DISPLAY_NAME + " ASC");
        try {
            if (cur != null && cur.moveToFirst()) {
                photoId = cur.getInt(cur.getColumnIndex(ContactsContract.Contacts.PHOTO_ID));
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        finally {
            if (cur != null)
                cur.close();
        }
        return photoId;
    }

    public static Bitmap getContactPhoto(Context context, String number) {
        if (context != null) {
            ContentResolver cr = context.getContentResolver();
            Integer photoID = findContactPhotoId(cr, number);
            if (photoID != null) {
                Bitmap bm = loadContactPhoto(cr, photoID);
                if (bm != null)
                    return bm;
            }
        }
        return null;
    }
}
