/*
 * Runs each request on the IntentService worker thread. onHandleIntent reads the extras, and copy
 * places the audio file in the public folder for the sound type. The file is then registered in
 * the MediaStore and set as that type's default. The outcome goes out through
 * LocalBroadcastManager with the default category, so only receivers inside this app get it.
 */
package com.galbetra.FrasesDeLluvia;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.Collections;

/**
 * Makes a track the device's default ringtone, notification or alarm sound (extra RINGTONE_TYPE):
 * copies it (an asset under AUDIO_FOLDER, or a remote file) into the public Ringtones,
 * Notifications or Alarms folder, adds it to the MediaStore flagged for that type, sets it as the
 * type's default and broadcasts RINGTONE_SET, or ERROR when a step fails.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.galbetra.FrasesDeLluvia.SetRingtoneService.";
    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing extra gives 0, which matches none of TYPE_RINGTONE, TYPE_NOTIFICATION or
        // TYPE_ALARM, so copy throws and ERROR is sent.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, 0);
        // Starts as ERROR and becomes RINGTONE_SET only after the default has been set, so any
        // thrown exception or a null insert result broadcasts ERROR.
        String result = BROADCAST_ERROR;
        try {
            File file = copy(item, folder, type);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            String mimeType = URLConnection.guessContentTypeFromName(file.getName());
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
            // copy has already rejected any other type, so exactly one of these three flags is
            // true and it matches the folder the file was copied to.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                result = BROADCAST_RINGTONE_SET;
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        Intent done = new Intent(result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }

    /** The track's copy in the public folder of the sound type. */
    private File copy(AudioItem item, String folder, int type) throws IOException {
        String directory;
        if (type == RingtoneManager.TYPE_RINGTONE) {
            directory = Environment.DIRECTORY_RINGTONES;
        } else if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
        } else {
            throw new IOException("Invalid sound type " + type);
        }
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        dir.mkdirs();
        // The copy is named after the last segment of the item's URL, so two tracks with the same
        // file name overwrite the same copy.
        File file = new File(dir, Uri.parse(item.url).getLastPathSegment());
        if (item.isAsset()) {
            // A non-empty folder is put in front of the asset name; for example, folder sounds and
            // url rain.mp3 open sounds/rain.mp3.
            String asset = folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url;
            InputStream in = getAssets().open(asset);
            OutputStream out = new FileOutputStream(file);
            try {
                FileFetcher.copy(in, out);
            } finally {
                in.close();
                out.close();
            }
        } else {
            // A remote track is downloaded straight to the target file; this listener asks for
            // chunks of Integer.MAX_VALUE bytes and ignores the total size.
            FileFetcher.download(item.url, file, "audio/*", Collections.singletonList("text/html"),
                    new FileFetcher.ProgressListener() {
                        @Override
                        public int getChunkSize() {
                            return Integer.MAX_VALUE;
                        }

                        @Override
                        public boolean onProgress(long bytesSoFar) {
                            return false;
                        }

                        @Override
                        public void setTotalBytes(long totalBytes) {
                        }
                    });
        }
        return file;
    }
}
