/*
 * Serves the media authority in tests with a single alarm sound. install registers this provider
 * and gives Robolectric's player media info for SOUND so that sound can be prepared and started.
 * Every query returns the same one row whatever it asks for, and every write changes nothing.
 */
package com.alronix.android.alarmful;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The device's side under Robolectric: a media store that holds one alarm sound, which the player
 * can open.
 */
public class MediaStoreProvider extends ContentProvider {
    public static final String TITLE = "Morning Bell";
    /**
     * Content URI of sound 1 in the internal audio table; the playback info registered in install
     * is keyed on it.
     */
    public static final Uri SOUND = Uri.withAppendedPath(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, "1");

    /** Installs the provider for the "media" authority and makes the sound playable. */
    public static void install() {
        // Registers under MediaStore.AUTHORITY so resolver calls for media URIs reach this class.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        // Media info with a 60000 ms duration and no preparation delay, so the shadow player can
        // prepare and start this sound.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), SOUND),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Ignores the URI, projection, selection and sort order; each call builds a new cursor
        // with one row for sound 1, whose title also fills the sort-key column.
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "title", "uri", "title_key"});
        cursor.addRow(new Object[]{1, TITLE, MediaStore.Audio.Media.INTERNAL_CONTENT_URI.toString(), TITLE});
        return cursor;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // The same type for every URI.
        return "audio/ogg";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Insert returns null, and delete and update report zero rows.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
