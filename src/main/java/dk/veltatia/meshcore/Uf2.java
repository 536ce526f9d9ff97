package dk.veltatia.meshcore;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Access to a UF2 bootloader drive through a Storage Access Framework tree:
 * reading INFO_UF2.TXT, listing the root and creating a file for writing.
 */
public class Uf2 {
    /** Name of the bootloader's info file in the drive's root. */
    public static final String INFO = "INFO_UF2.TXT";

    /**
     * Reset at the start of each public call, so it describes only the most recent one.
     */
    private static String lastError = "";

    public static String lastError() {
        return lastError;
    }

    /** INFO_UF2.TXT verbatim, or an empty string if that could not be read. */
    public static String info(Context context, String treeUri) {
        lastError = "";
        try {
            // Reads at most about 8 KB.
            Uri tree = Uri.parse(treeUri);
            String docId = findChild(context, tree, INFO);
            if (docId == null) {
                // A missing info file is not an error. lastError stays empty unless the listing
                // itself failed.
                return "";
            }
            Uri doc = DocumentsContract.buildDocumentUriUsingTree(tree, docId);
            try (InputStream in = context.getContentResolver().openInputStream(doc)) {
                if (in == null) {
                    lastError = "could not open " + INFO;
                    return "";
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[1024];
                int n;
                // Size is checked before each write, so up to 1024 more bytes can follow the last
                // check: at most 8191 + 1024 = 9215 bytes.
                while ((n = in.read(buf)) > 0 && out.size() < 8192) {
                    out.write(buf, 0, n);
                }
                return out.toString("UTF-8");
            }
        } catch (Exception e) {
            // valueOf turns a null message into the text "null" instead of throwing.
            lastError = String.valueOf(e.getMessage());
            return "";
        }
    }

    /** The root listing, one name per line. */
    public static String entries(Context context, String treeUri) {
        lastError = "";
        StringBuilder out = new StringBuilder();
        try {
            Uri tree = Uri.parse(treeUri);
            Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(tree,
                    DocumentsContract.getTreeDocumentId(tree));
            try (Cursor c = context.getContentResolver().query(children,
                    new String[] { DocumentsContract.Document.COLUMN_DISPLAY_NAME }, null, null, null)) {
                while (c != null && c.moveToNext()) {
                    // Names are joined by newlines with none trailing. An empty drive gives an
                    // empty string.
                    if (out.length() > 0) {
                        out.append('\n');
                    }
                    out.append(c.getString(0));
                }
            }
        } catch (Exception e) {
            lastError = String.valueOf(e.getMessage());
        }
        // After a failure, any names read before it are still returned, with lastError set.
        return out.toString();
    }

    /**
     * Create {@code name} in the root of the drive, replacing any existing file of
     * that name, and return a detached file descriptor open for writing, or
     * -1 on failure.
     */
    public static int openForWrite(Context context, String treeUri, String name) {
        lastError = "";
        try {
            Uri tree = Uri.parse(treeUri);
            Uri dir = DocumentsContract.buildDocumentUriUsingTree(tree,
                    DocumentsContract.getTreeDocumentId(tree));

            ContentResolver resolver = context.getContentResolver();
            // Matched ignoring case, so a file differing only in case is replaced too.
            String stale = findChild(context, tree, name);
            if (stale != null) {
                // A file left in place would make the provider rename the new one. A delete that
                // throws ends in the catch below.
                if (!DocumentsContract.deleteDocument(resolver,
                        DocumentsContract.buildDocumentUriUsingTree(tree, stale))) {
                    lastError = "could not replace " + name;
                    return -1;
                }
            }

            // Providers may rename a new document whose name is taken, hence the delete above.
            Uri created = DocumentsContract.createDocument(resolver, dir,
                    "application/octet-stream", name);
            if (created == null) {
                lastError = "the drive would not accept a new file";
                return -1;
            }
            ParcelFileDescriptor pfd = resolver.openFileDescriptor(created, "w");
            if (pfd == null) {
                lastError = "could not open the new file for writing";
                return -1;
            }
            // detachFd passes ownership of the descriptor to the caller, who must close it.
            return pfd.detachFd();
        } catch (Exception e) {
            lastError = String.valueOf(e.getMessage());
            return -1;
        }
    }

    /** The document id of the child called {@code name}, or null. */
    private static String findChild(Context context, Uri tree, String name) {
        Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(tree,
                DocumentsContract.getTreeDocumentId(tree));
        try (Cursor c = context.getContentResolver().query(children,
                new String[] {
                        DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                        DocumentsContract.Document.COLUMN_DISPLAY_NAME },
                null, null, null)) {
            while (c != null && c.moveToNext()) {
                // FAT file names are case-insensitive.
                if (name.equalsIgnoreCase(c.getString(1))) {
                    return c.getString(0);
                }
            }
        } catch (Exception e) {
            // A failed listing reads as not found. Only lastError tells the two apart.
            lastError = String.valueOf(e.getMessage());
        }
        return null;
    }
}
