package com.calravia.rap.xxxtentacion;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the map in the AUDIO_CACHE extra, in its Parcel form, to the app's private file named by
 * FILENAME, and answers SAVED, or ERROR when writing fails, with that name.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.calravia.rap.xxxtentacion.extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra("com.calravia.rap.xxxtentacion.extra.AUDIO_CACHE");
        Intent bIntent = new Intent();
        bIntent.setAction("com.calravia.rap.xxxtentacion.AudioCacheSaver.broadcast.SAVED");
        Parcel parcel = Parcel.obtain();
        try (FileOutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
            cache.writeToParcel(parcel, 0);
            out.write(parcel.marshall());
        } catch (IOException e) {
            e.printStackTrace();
            bIntent.setAction("com.calravia.rap.xxxtentacion.AudioCacheSaver.broadcast.ERROR");
        } finally {
            parcel.recycle();
        }
        bIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bIntent.putExtra("com.calravia.rap.xxxtentacion.extra.FILENAME", fileName);
        sendBroadcast(bIntent);
    }
}
