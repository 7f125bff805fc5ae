package com.calravia.rap.xxxtentacion;

import static com.calravia.rap.xxxtentacion.Host.EXTRA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The store, save, load and delete jobs, through AudioCacheService as a client starts it. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    static final String A = "http://example.invalid/music/a.mp3";
    static final String B = "http://example.invalid/music/b.mp3";
    final Host host = new Host();

    void save(String name) throws Exception {
        host.app.startService(host.action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", name));
        host.run();
    }

    @Test
    public void boundClientSetsAndReadsEntriesAndHearsEachStatusChange() throws Exception {
        AudioCacheService service = ((ServiceBinder) host.startCacheService().onBind(host.action("START"))).getService();
        List<String> heard = new ArrayList<>();
        service.setListener((from, status) -> heard.add(from + " " + status));
        service.setLocalPath(A, "/sdcard/a.mp3");
        service.setDownloaded(A, true);
        service.setLastPosition(A, 42);
        service.setStatus(A, DownloadStatus.READY);
        service.setLastPositionAndStatus(A, 7, DownloadStatus.DOWNLOADED);
        host.run();

        CacheItem item = service.getItem(A);
        assertEquals("/sdcard/a.mp3", item.localPath);
        assertTrue(service.isDownloaded(A));
        assertEquals(7, item.lastPosition);
        assertEquals(DownloadStatus.DOWNLOADED, service.getStatus(A));
        assertEquals(List.of(A + " READY", A + " DOWNLOADED"), heard);
        List<Intent> changes = host.heard("STATUS_CHANGE");
        assertEquals(2, changes.size());
        assertEquals(A, changes.get(1).getStringExtra(EXTRA + "FILE"));
        assertEquals("DOWNLOADED", changes.get(1).getStringExtra(EXTRA + "STATUS"));
        // an unknown URI reads empty and is not created by reading
        assertEquals("", service.getLocalPath(B));
        assertEquals(DownloadStatus.NONE, service.getItem(B).status);
        assertFalse(service.hasItem(B));
    }

    @Test
    public void savedCacheLoadsBackWithEveryField() throws Exception {
        AudioCacheService service = host.startCacheService();
        service.setLocalPath(A, "/sdcard/a.mp3");
        service.setDownloaded(A, true);
        service.setLastPositionAndStatus(A, 42, DownloadStatus.DOWNLOADED);
        service.setStatus(B, DownloadStatus.ERROR);
        save("mine.dat");
        host.app.startService(host.action("SAVE_CACHE"));
        host.run();
        assertEquals(2, host.heard("SAVED").size());
        service.setStatus(A, DownloadStatus.QUEUED);
        service.setDownloaded(B, true);

        host.app.startService(host.action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "mine.dat"));
        host.run();
        assertEquals("mine.dat", host.heard("LOADED").get(0).getStringExtra(EXTRA + "FILENAME"));
        assertEquals("/sdcard/a.mp3", service.getLocalPath(A));
        assertTrue(service.isDownloaded(A));
        assertEquals(42, service.getItem(A).lastPosition);
        assertEquals(DownloadStatus.DOWNLOADED, service.getStatus(A));
        assertEquals(DownloadStatus.ERROR, service.getStatus(B));
        assertFalse(service.isDownloaded(B));

        // the loaded map still passes status changes on
        int changes = host.heard("STATUS_CHANGE").size();
        service.setStatus(B, DownloadStatus.READY);
        host.run();
        assertEquals(changes + 1, host.heard("STATUS_CHANGE").size());

        host.app.startService(host.action("LOAD_CACHE"));
        host.run();
        assertEquals("com.calravia.rap.xxxtentacion_cache.dat", host.heard("LOADED").get(1).getStringExtra(EXTRA + "FILENAME"));
        assertEquals(DownloadStatus.DOWNLOADED, service.getStatus(A));
    }

    @Test
    public void loadOfMissingFileSendsErrorAndEndsTheLoad() throws Exception {
        AudioCacheService service = host.startCacheService();
        host.app.startService(host.action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "missing.dat"));
        host.run();
        assertEquals(1, host.heard("ERROR").size());
        assertTrue(host.heard("LOADED").isEmpty());
        assertFalse(service.loading);
        assertEquals("", service.loadingFile);
    }

    @Test
    public void saveThatCannotWriteSendsErrorAndStillRunsTheQueuedLoad() throws Exception {
        AudioCacheService service = host.startCacheService();
        save("a.dat");
        save("b.dat");
        service.load("a.dat");
        host.run();
        File loaded = new File(host.app.getFilesDir(), "a.dat");
        assertTrue(loaded.delete() && loaded.mkdir());

        service.load("b.dat");
        host.run();
        assertEquals(1, host.heard("ERROR").size());
        assertEquals("b.dat", host.heard("LOADED").get(1).getStringExtra(EXTRA + "FILENAME"));
    }

    @Test
    public void loadOfAnotherFileSavesTheLoadedOneFirst() throws Exception {
        AudioCacheService service = host.startCacheService();
        service.setStatus(A, DownloadStatus.READY);
        save("a.dat");
        save("b.dat");
        service.load("a.dat");
        host.run();
        service.setStatus(A, DownloadStatus.ERROR);

        service.load("b.dat");
        host.run();
        Intent saved = host.heard("SAVED").get(2);
        Intent loaded = host.heard("LOADED").get(1);
        assertEquals("a.dat", saved.getStringExtra(EXTRA + "FILENAME"));
        assertEquals("b.dat", loaded.getStringExtra(EXTRA + "FILENAME"));
        assertTrue(host.broadcasts.indexOf(saved) < host.broadcasts.indexOf(loaded));
        assertEquals(DownloadStatus.READY, service.getStatus(A));
        service.load("a.dat");
        host.run();
        assertEquals(DownloadStatus.ERROR, service.getStatus(A));
    }

    @Test
    public void destroyedServiceSavesTheLoadedCacheBack() throws Exception {
        AudioCacheService service = host.startCacheService();
        save("a.dat");
        service.load("a.dat");
        host.run();
        service.setStatus(A, DownloadStatus.CANCELLED);
        host.destroy(AudioCacheService.class);
        host.run();

        service = host.startCacheService();
        service.load("a.dat");
        host.run();
        assertEquals(DownloadStatus.CANCELLED, service.getStatus(A));
    }

    /** A downloaded entry whose file is on disk, set as the downloader receiver leaves it. */
    File downloaded(AudioCacheService service, String from) throws Exception {
        File file = new File(service.makeLocalPath(from));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        service.setLocalPath(from, file.getPath());
        service.setDownloaded(from, true);
        service.setStatus(from, DownloadStatus.DOWNLOADED);
        return file;
    }

    @Test
    public void deleteRemovesTheFileAndResetsTheEntry() throws Exception {
        AudioCacheService service = host.startCacheService();
        File file = downloaded(service, A);
        host.app.startService(host.action("DELETE").putExtra(EXTRA + "FROM_URI", A));
        host.runUntil(() -> !host.heard("DELETED").isEmpty());
        assertFalse(file.exists());
        assertEquals(file.getPath(), host.heard("DELETED").get(0).getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(service.isDownloaded(A));
        assertEquals(DownloadStatus.READY, service.getStatus(A));
    }

    @Test
    public void deleteOfAGoneFileOnlyResetsAndOfANeverDownloadedEntryDoesNothing() throws Exception {
        AudioCacheService service = host.startCacheService();
        downloaded(service, A).delete();
        assertTrue(service.delete(A));
        assertFalse(service.isDownloaded(A));
        assertEquals(DownloadStatus.READY, service.getStatus(A));

        service.setStatus(B, DownloadStatus.ERROR);
        assertFalse(service.delete(B));
        assertEquals(DownloadStatus.ERROR, service.getStatus(B));
        host.run();
        assertTrue(host.heard("DELETED").isEmpty());
    }
}
