package app.jalvonia.app.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLConnection;

/**
 * Stand-in for the device's documents app, not the real storage provider: each document is a file in the shared
 * Documents folder, named by its display name, typed by its extension. Device installs it and answers
 * ACTION_OPEN_DOCUMENT and ACTION_CREATE_DOCUMENT with its documents.
 */
public class DocumentsStandIn extends ContentProvider {
    public static final String AUTHORITY = "com.android.externalstorage.documents";

    /** Creates an empty document under this name, or "name (1).ext" and so on where it is taken; returns its uri. */
    public static Uri create(String name) throws IOException {
        File file = new File(folder(), name);
        int dot = name.lastIndexOf('.') > 0 ? name.lastIndexOf('.') : name.length();
        for (int copy = 1; !file.createNewFile(); copy++) {
            file = new File(folder(), name.substring(0, dot) + " (" + copy + ")" + name.substring(dot));
        }
        return uri(file);
    }

    /** The first document whose type matches a MIME type such as text/plain, image/* or *&#47;*, or null. */
    public static Uri find(String mimeType) {
        File[] files = folder().listFiles();
        if (files == null) return null;
        for (File file : files) {
            String type = typeOf(file);
            if (mimeType.equals("*/*") || mimeType.equals(type)
                    || (mimeType.endsWith("/*") && type.startsWith(mimeType.substring(0, mimeType.length() - 1)))) {
                return uri(file);
            }
        }
        return null;
    }

    public static File file(Uri uri) {
        return new File(folder(), uri.getLastPathSegment());
    }

    private static File folder() {
        File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        folder.mkdirs();
        return folder;
    }

    private static Uri uri(File file) {
        return new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath("document").appendPath(file.getName()).build();
    }

    private static String typeOf(File file) {
        String type = URLConnection.guessContentTypeFromName(file.getName());
        return type == null ? "application/octet-stream" : type;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The projection, selection and sort order are ignored, and the row always holds display
        // name and size, where Android's DocumentsProvider answers with the columns the projection
        // asks for.
        File file = file(uri);
        if (!file.exists()) return null;
        MatrixCursor cursor = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE });
        cursor.addRow(new Object[] { file.getName(), file.length() });
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return typeOf(file(uri));
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Documents are created through ACTION_CREATE_DOCUMENT.");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Documents are not deleted here.");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Documents are not updated here.");
    }
}
