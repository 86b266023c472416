/*
 * Drives the cache service through its start commands and public methods, then checks the
 * broadcasts, states and files that follow. Each test gets its own AppHost, so the local media
 * server, the broadcast log and the service instances start fresh. A command goes straight to
 * onStartCommand, and await lets the host run the services started so far until the expected
 * broadcast appears.
 */
package com.pritetix.mihrajanatecha3if;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** AudioCacheService with its helper services run as the system would start them. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix shared by the cache's actions, its broadcasts and its extra names.
     */
    private static final String P = "com.pritetix.mihrajanatecha3if.";

    private AppHost host;
    /**
     * The same instance the host runs for started services, so tests can read its state directly.
     */
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        cache = host.service(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        // Stops the media server so that the next test can start it again on the same fixed port.
        host.close();
    }

    private void command(String action, String uri) {
        // Calls the service directly with start id 1; the uri goes in the FROM_URI extra.
        cache.onStartCommand(new Intent(P + "AudioCache.action." + action).putExtra(P + "extra.FROM_URI", uri), 0, 1);
    }

    /** Runs the services started so far until a broadcast with the action is sent. */
    private Intent await(String action) throws Exception {
        // Matches the last broadcast with that action ever sent, so an earlier one of the same
        // action ends the wait at once; tests clear the log where that matters.
        host.until(() -> host.lastBroadcast(action) != null);
        return host.lastBroadcast(action);
    }

    private List<String> actions(String prefix) {
        // Suffixes after the prefix, in the order the broadcasts were sent.
        List<String> names = new ArrayList<>();
        for (Intent sent : host.app.getBroadcastIntents()) {
            if (sent.getAction().startsWith(prefix)) {
                names.add(sent.getAction().substring(prefix.length()));
            }
        }
        return names;
    }

    @Test
    public void downloadStoresTheFileAndASecondRequestFindsItInTheCache() throws Exception {
        // A track served over loopback by the media host that AppHost starts.
        String uri = host.media.baseUrl() + "/tracks/remote171503.wav";
        command("DOWNLOAD", uri);
        Intent downloaded = await(P + "AudioCache.broadcast.DOWNLOADED");

        String path = cache.getPath(uri);
        assertEquals(path, downloaded.getStringExtra(P + "extra.TO_PATH"));
        assertTrue(path.startsWith(cache.getCacheDirectory()));
        assertTrue(new File(path).length() > 44);
        assertTrue(cache.isDownloaded(uri));
        // A fresh download leaves the entry DOWNLOADED; the repeat request below is answered from
        // the cache and moves it to READY.
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getStatus(uri));

        command("DOWNLOAD", uri);
        Intent again = await(P + "AudioCache.broadcast.ALREADY_IN_CACHE");
        assertEquals(path, again.getStringExtra(P + "extra.TO_PATH"));
        assertEquals(CacheItem.CacheState.READY, cache.getStatus(uri));

        // Delete must remove both the file and the cache's record of the download.
        command("DELETE", uri);
        Intent deleted = await(P + "AudioCache.broadcast.DELETED");
        assertEquals(path, deleted.getStringExtra(P + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(cache.isDownloaded(uri));
    }

    @Test
    public void aWebPageIsRefused() throws Exception {
        // The download must fail with a message that names the text/html content type.
        String uri = host.media.baseUrl() + "/page.html";
        command("DOWNLOAD", uri);
        Intent error = await(P + "AudioCache.broadcast.ERROR");
        assertEquals(uri, error.getStringExtra(P + "extra.FILE"));
        assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheItem.CacheState.ERROR, cache.getStatus(uri));
        // A refused download must leave no file behind at the path it would have used.
        assertFalse(new File(cache.getPath(uri)).exists());
    }

    @Test
    public void switchCacheSavesTheCurrentIndexAndLoadsTheOther() throws Exception {
        cache.switchCache("first.dat");
        await(P + "AudioCache.broadcast.LOADED");
        // State and pin are set in memory on the first index; they come back later only if the
        // switch saves them.
        cache.setStatus("http://example/a.wav", CacheItem.CacheState.QUEUED);
        cache.setPinned("http://example/a.wav", true);

        // Cleared so that the earlier LOADED cannot end the next wait at once, and so the order
        // check sees only this switch.
        host.app.clearBroadcastIntents();
        cache.switchCache("second.dat");
        await(P + "AudioCache.broadcast.LOADED");
        // The current index must be saved before the other one is loaded.
        assertEquals(List.of("SAVED", "LOADED"), actions(P + "AudioCache.broadcast.").subList(0, 2));
        assertFalse(cache.contains("http://example/a.wav"));

        host.app.clearBroadcastIntents();
        cache.switchCache("first.dat");
        await(P + "AudioCache.broadcast.LOADED");
        // Switching back restores the queued state and the pin from the saved first index.
        assertEquals(CacheItem.CacheState.QUEUED, cache.getStatus("http://example/a.wav"));
        assertTrue(cache.getItem("http://example/a.wav").pinned);
    }
}
