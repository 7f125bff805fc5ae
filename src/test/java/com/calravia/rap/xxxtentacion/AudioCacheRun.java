package com.calravia.rap.xxxtentacion;

import static com.calravia.rap.xxxtentacion.Host.EXTRA;

import android.content.Intent;
import android.os.Bundle;

import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The start, left out of the test run: Robolectric hosts AudioCacheService, which downloads each
 * URL of the urls property (comma separated) into target/storage and then saves its cache. Each
 * AudioCache broadcast is printed with its extras.
 *   mvn -q test -Dtest=AudioCacheRun -Durls=http://127.0.0.1:8000/a.mp3,http://127.0.0.1:8000/b.mp3
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheRun {

    @Test
    public void run() throws Exception {
        ShadowEnvironment.setExternalStorageDirectory(Paths.get("target", "storage").toAbsolutePath());
        Host host = new Host();
        host.startCacheService();
        for (String url : System.getProperty("urls", "").split(",")) {
            if (!url.isEmpty()) {
                host.app.startService(host.action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url.trim()));
            }
        }
        host.run();
        host.app.startService(host.action("SAVE_CACHE"));
        host.run();
        for (Intent broadcast : host.broadcasts) {
            StringBuilder line = new StringBuilder(broadcast.getAction().substring(Host.BROADCAST.length()));
            Bundle extras = broadcast.getExtras();
            for (String key : extras.keySet()) {
                line.append(' ').append(key.substring(EXTRA.length())).append('=').append(extras.get(key));
            }
            System.out.println(line);
        }
    }
}
