package com.calravia.rap.xxxtentacion;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads the app's private file named by FILENAME back into an AudioCacheMap, and answers LOADED
 * with the name and the map, or ERROR with the name when the file is missing or unreadable.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.calravia.rap.xxxtentacion.extra.FILENAME");
        Intent bIntent = new Intent();
        bIntent.setAction("com.calravia.rap.xxxtentacion.AudioCacheLoader.broadcast.LOADED");
        Parcel parcel = Parcel.obtain();
        try (DataInputStream in = new DataInputStream(openFileInput(fileName))) {
            byte[] data = new byte[(int) getFileStreamPath(fileName).length()];
            in.readFully(data);
            parcel.unmarshall(data, 0, data.length);
            parcel.setDataPosition(0);
            bIntent.putExtra("com.calravia.rap.xxxtentacion.extra.AUDIO_CACHE", AudioCacheMap.CREATOR.createFromParcel(parcel));
        } catch (IOException | RuntimeException e) {
            // RuntimeException: a file whose content is no map
            e.printStackTrace();
            bIntent.setAction("com.calravia.rap.xxxtentacion.AudioCacheLoader.broadcast.ERROR");
        } finally {
            parcel.recycle();
        }
        bIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bIntent.putExtra("com.calravia.rap.xxxtentacion.extra.FILENAME", fileName);
        sendBroadcast(bIntent);
    }
}
