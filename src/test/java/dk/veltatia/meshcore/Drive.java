package dk.veltatia.meshcore;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Test stand-in for a UF2 drive's storage provider: a plain ContentProvider over a temporary
 * folder, answering the document URIs that DocumentsContract builds (children listing, open,
 * create and delete). Robolectric cannot query a DocumentsProvider, so the drive is served this
 * way. Document ids are the file names; the root's id is "root".
 */
public class Drive extends ContentProvider {
    static final String AUTHORITY = "dk.veltatia.meshcore.drive";
    static final String TREE = "content://" + AUTHORITY + "/tree/root";

    File folder;
    /** Set by a test to make the drive refuse new files. */
    boolean refuseNewFiles;

    @Override
    public boolean onCreate() {
        try {
            folder = Files.createTempDirectory("uf2-drive").toFile();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private File fileOf(Uri document) {
        return new File(folder, DocumentsContract.getDocumentId(document));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        MatrixCursor cursor = new MatrixCursor(projection);
        String[] names = folder.list();
        Arrays.sort(names);
        for (String name : names) {
            cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, name).add(Document.COLUMN_DISPLAY_NAME, name);
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(fileOf(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Uri document = extras.getParcelable("uri");
        Bundle out = new Bundle();
        if ("android:deleteDocument".equals(method)) {
            fileOf(document).delete();
        } else if ("android:createDocument".equals(method)) {
            if (refuseNewFiles) {
                throw new IllegalStateException("the drive is read-only");
            }
            String name = extras.getString(Document.COLUMN_DISPLAY_NAME);
            try {
                new File(folder, name).createNewFile();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            out.putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(document, name));
        }
        return out;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
