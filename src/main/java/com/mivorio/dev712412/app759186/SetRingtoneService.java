/*
 * Runs on the IntentService worker thread, one request at a time: it reads an AudioItem, an
 * optional asset folder and a RingtoneManager type from the intent, copies the track's bytes into
 * shared storage and registers the copy with MediaStore, then makes it that type's default. On
 * Android Q and later the MediaStore row is inserted first and written through its content uri;
 * before Q the file is written into the public folder first and the row inserted afterwards with
 * its DATA path. Each handled intent ends in one local broadcast that carries the request's
 * extras.
 */
package com.mivorio.dev712412.app759186;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track (asset, file or downloadable URL) into the shared ringtone, notification or
 * alarm folder through MediaStore and makes it the default sound of that RingtoneManager type.
 * Replies with a local RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {

    public static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev712412.app759186.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev712412.app759186.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev712412.app759186.SetRingtoneService.RINGTONE_TYPE";
    public static final String EXTRA_URI = "com.mivorio.dev712412.app759186.SetRingtoneService.URI";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev712412.app759186.SetRingtoneService.ERROR_MESSAGE";
    public static final String BROADCAST_RINGTONE_SET = "com.mivorio.dev712412.app759186.SetRingtoneService.RINGTONE_SET";
    public static final String BROADCAST_ERROR = "com.mivorio.dev712412.app759186.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A request without a type sets the phone ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // The reply starts as the error broadcast and becomes RINGTONE_SET only after both the
        // copy and setActualDefaultRingtoneUri succeed. Copying the request's extras lets the
        // receiver match the reply to the item it asked about.
        Intent reply = new Intent(BROADCAST_ERROR);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent);
        try {
            // An item with no uri has nothing to copy; throwing reuses the error path below.
            if (item == null || item.uri == null) {
                throw new IOException(getString(R.string.error_no_sound_track));
            }
            Uri uri = copyToMediaStore(item, folder, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            reply.setAction(BROADCAST_RINGTONE_SET);
            reply.putExtra(EXTRA_URI, uri.toString());
        } catch (IOException | RuntimeException e) {
            reply.putExtra(EXTRA_ERROR_MESSAGE, e.getMessage());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /**
     * Returns the uri of the new MediaStore row and never null, since each path that would leave
     * it null throws first.
     */
    private Uri copyToMediaStore(AudioItem item, String folder, int type) throws IOException {
        // An asset's uri is a bare file name, which guessFileName would turn into downloadfile.bin.
        String name = Uri.parse(item.uri).getLastPathSegment();
        // Only a missing last segment, or one without a dot, falls back to guessFileName on the
        // whole uri.
        if (name == null || name.indexOf('.') < 0) {
            name = URLUtil.guessFileName(item.uri, null, null);
        }
        String extension = MimeTypeMap.getFileExtensionFromUrl(name);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        // Notification and alarm types get their own folders; every other type value goes to the
        // ringtones folder.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        // At most one of the three flags is true; for a type other than these three, all are
        // false.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        File file = null;
        // From Q the provider places the file under RELATIVE_PATH itself, so file stays null, and
        // that null selects the content-uri branch below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
        } else {
            // The folder is created if missing; a file already there with the same name is
            // overwritten when it is opened for writing.
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            file = new File(dir, name);
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        }
        ContentResolver resolver = getContentResolver();
        // The source is opened before any row or file is created, so an unreadable track fails
        // before anything is written.
        InputStream in = openTrack(item, folder);
        try {
            OutputStream out;
            Uri uri;
            if (file == null) {
                // A null from insert or from openOutputStream leaves out null, which becomes the
                // error below.
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                out = uri != null ? resolver.openOutputStream(uri) : null;
            } else {
                out = new FileOutputStream(file);
                uri = null;
            }
            if (out == null) {
                throw new IOException(getString(R.string.error_saving_sound, name));
            }
            try {
                byte[] buffer = new byte[8192];
                // Copies in 8 KB chunks until read returns -1 at the end of the stream.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            } finally {
                // Closing in finally releases the output even when a read fails; the outer finally
                // closes the input.
                out.close();
            }
            if (file != null) {
                // Before Q the row is inserted only once the file is complete, with DATA pointing
                // at it; getContentUriForPath chooses the audio table from that path.
                uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
                if (uri == null) {
                    throw new IOException(getString(R.string.error_saving_sound, name));
                }
            }
            return uri;
        } finally {
            in.close();
        }
    }

    /** Asset paths are relative to the playlist folder when one is given. */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // For example, folder "sounds" and uri "bell.mp3" open the asset "sounds/bell.mp3"; a
            // null or empty folder opens the uri alone.
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        // Http and https uris are read straight from the network on this worker thread.
        if (URLUtil.isNetworkUrl(item.uri)) {
            return new URL(item.uri).openStream();
        }
        return new FileInputStream(item.uri.startsWith("file://") ? Uri.parse(item.uri).getPath() : item.uri);
    }
}
