/*
 * Registers itself as the provider for the media authority, so the app's MediaStore calls land
 * here. Each insert copies the values, makes an empty temporary file and returns the given URI
 * with the new row count appended. It also registers output and input streams for that URI on the
 * resolver, so what the app writes ends up in the file. Update merges values into the row named by
 * the id, and tests read rows and files by index.
 */
package cn.brarolix.app;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * A stand-in for the phone's media store (authority "media"): rows from insert/update, each row's
 * file in a temporary folder. {@link #install()} registers it for the running test.
 */
public final class Gallery extends ContentProvider {
    /**
     * Row n (from 0) belongs to id n+1 in the returned URIs; files keeps the same order.
     */
    public final List<ContentValues> rows = new ArrayList<>();
    public final List<File> files = new ArrayList<>();

    public static Gallery install() {
        return Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
    }

    @Override public boolean onCreate() {
        return true;
    }

    @Override public synchronized Uri insert(Uri uri, ContentValues values) {
        File file;
        try {
            // One fresh file per row, so each saved image keeps its own bytes.
            file = File.createTempFile("gallery", ".bin");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // Copied, so later changes to the caller's ContentValues do not alter the recorded row.
        rows.add(new ContentValues(values));
        files.add(file);
        // Ids start at 1: the first insert returns ".../1", which update maps back to index 0.
        Uri row = ContentUris.withAppendedId(uri, rows.size());
        // Robolectric's resolver cannot hand out file descriptors on this JVM, so the row's streams are registered on it.
        ShadowContentResolver resolver = Shadows.shadowOf(RuntimeEnvironment.getApplication().getContentResolver());
        // Every open makes a new stream, so writing again replaces the file from the start.
        resolver.registerOutputStreamSupplier(row, () -> open(() -> new FileOutputStream(file)));
        resolver.registerInputStreamSupplier(row, () -> open(() -> new FileInputStream(file)));
        return row;
    }

    private interface Opener<T> {
        T open() throws IOException;
    }

    private static <T> T open(Opener<T> opener) {
        try {
            return opener.open();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override public synchronized int update(Uri uri, ContentValues values, String selection, String[] args) {
        // An id of 0 or one past the last row gives an index outside the list, and the update then
        // matches no row.
        int row = (int) ContentUris.parseId(uri) - 1;
        if (row < 0 || row >= rows.size()) return 0;
        // Merges onto the stored row, so columns the update leaves out keep their inserted values.
        rows.get(row).putAll(values);
        return 1;
    }

    /** The bytes written to the row's file. */
    public synchronized byte[] bytes(int row) throws IOException {
        return Files.readAllBytes(files.get(row).toPath());
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        // An empty cursor with the asked columns, or just _ID, so callers can read its shape and
        // find no rows.
        return new MatrixCursor(projection == null ? new String[] {MediaStore.MediaColumns._ID} : projection);
    }

    @Override public String getType(Uri uri) {
        return null;
    }

    @Override public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }
}
