/*
 * Drives each screen's playlist manager with the intents a screen sends, once per screen. It
 * checks the broadcasts the manager records and the playlist it leaves in that manager's static
 * playlist. Each parameter set pairs a screen name with its manager class and with a getter and a
 * setter for that playlist, because the four managers name those methods differently. Set-up
 * clears the playlist so that no test starts with one left from an earlier run. Action and
 * broadcast names are scoped by screen name, while the extras share one manager-wide prefix.
 */
package com.pritetix.mihrajanatecha3if;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.IntentService;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

/** Each screen's playlist manager, run through its intents as the screens send them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String P = "com.pritetix.mihrajanatecha3if.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        return Arrays.asList(new Object[][] {
            {"Audio171503", Audio171503_PlaylistManager.class,
                (Supplier<Playlist>) Audio171503_PlaylistManager::getCurrentPlaylist,
                (Consumer<Playlist>) Audio171503_PlaylistManager::setCurrentPlaylist},
            {"Audio171510", Audio171510_PlaylistManager.class,
                (Supplier<Playlist>) Audio171510_PlaylistManager::getCachedPlaylist,
                (Consumer<Playlist>) Audio171510_PlaylistManager::setCachedPlaylist},
            {"Audio171513", Audio171513_PlaylistManager.class,
                (Supplier<Playlist>) Audio171513_PlaylistManager::getLoadedPlaylist,
                (Consumer<Playlist>) Audio171513_PlaylistManager::setLoadedPlaylist},
            {"Audio171516", Audio171516_PlaylistManager.class,
                (Supplier<Playlist>) Audio171516_PlaylistManager::getCurrentPlaylist,
                (Consumer<Playlist>) Audio171516_PlaylistManager::setCurrentPlaylist},
        });
    }

    private final String screen;
    private final Class<? extends IntentService> manager;
    private final Supplier<Playlist> current;
    private final Consumer<Playlist> setCurrent;
    private final String file;
    private AppHost host;

    public PlaylistManagerTest(String screen, Class<? extends IntentService> manager, Supplier<Playlist> current,
            Consumer<Playlist> setCurrent) {
        this.screen = screen;
        this.manager = manager;
        this.current = current;
        this.setCurrent = setCurrent;
        // The file name follows the screen, so each screen saves to its own file.
        this.file = screen + "_playlist.json";
    }

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        setCurrent.accept(null);
    }

    @After
    public void tearDown() {
        host.close();
    }

    private Intent action(String name) {
        // The action carries the screen name, but the filename extra uses the shared manager
        // prefix.
        return new Intent(P + screen + ".PlaylistManager.action." + name).putExtra(P + "PlaylistManager.extra.FILENAME", file);
    }

    /** Starts the manager with the intent, as a screen does. */
    private void handle(Intent intent) throws Exception {
        // setClass aims the intent at this screen's manager. runServices then lets the manager
        // handle the intent before the test reads the broadcasts.
        RuntimeEnvironment.getApplication().startService(intent.setClass(RuntimeEnvironment.getApplication(), manager));
        host.runServices();
    }

    private Intent lastBroadcast() {
        List<Intent> sent = host.app.getBroadcastIntents();
        // This throws when nothing was broadcast, so every caller runs handle first.
        return sent.get(sent.size() - 1);
    }

    private String broadcast(String name) {
        return P + screen + ".PlaylistManager.broadcast." + name;
    }

    private void expand() throws Exception {
        // The playlist set here carries only the key the test gives it. Expansion then fills it
        // from the screen's four resource arrays, found by name, and SAVE_AFTER_EXPANDING makes
        // the manager save as soon as it finishes.
        Playlist.PlaylistBuilder base = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
        base.playlistKey = screen + "/playlist";
        setCurrent.accept(base.build());
        android.content.res.Resources r = RuntimeEnvironment.getApplication().getResources();
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        Intent intent = action("EXPAND").putExtra(P + "PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        for (String kind : new String[] {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"}) {
            // TRACK_TYPES maps to the suffix types, and each other kind maps to its own
            // lower-cased name, for example FILES to files.
            String array = screen + "_track_" + (kind.equals("TRACK_TYPES") ? "types" : kind.toLowerCase());
            intent.putExtra(P + "PlaylistManager.extra." + kind + "_RES_ID", r.getIdentifier(array, "array", pkg));
        }
        handle(intent);
    }

    @Test
    public void expandFetchesTheFeedAndSavesTheList() throws Exception {
        expand();

        List<Intent> sent = host.app.getBroadcastIntents();
        // The EXPANDED broadcast is second to last because the save broadcast follows it.
        Intent expanded = sent.get(sent.size() - 2);
        assertEquals(broadcast("PLAYLIST_EXPANDED"), expanded.getAction());
        assertEquals(screen + "/playlist", expanded.getStringExtra(P + "PlaylistManager.extra.PLAYLIST_ID"));
        Playlist playlist = current.get();
        // two bundled files, the remote file and the stream, then the feed's two episodes
        assertEquals(6, playlist.size());
        // Index 5 is the second feed episode, and its uri is built on the media host's base url.
        assertEquals("Episode 2", playlist.getItem(5).title);
        assertEquals(host.media.baseUrl() + "/tracks/episode2.wav", playlist.getUri(5));
        assertEquals(screen, playlist.folder);
        assertEquals(broadcast("PLAYLIST_SAVED"), lastBroadcast().getAction());
        assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), file).isFile());
    }

    @Test
    public void loadTellsFreshFromStaleMissingAndEmpty() throws Exception {
        // The first load finds no file yet, so it reports NOT_FOUND.
        handle(action("LOAD"));
        assertEquals(broadcast("PLAYLIST_NOT_LOADED"), lastBroadcast().getAction());
        assertEquals("NOT_FOUND", lastBroadcast().getStringExtra(P + "PlaylistManager.extra.STATUS"));

        expand();
        setCurrent.accept(null);
        handle(action("LOAD"));
        assertEquals(broadcast("PLAYLIST_LOADED"), lastBroadcast().getAction());
        assertEquals("Episode 1", current.get().getItem(4).title);
        assertEquals(AudioItem.MediaType.STREAM, current.get().getItem(3).type);

        // After 30 ms of sleep the file is older than a 10 ms maximum age, so the load reports
        // STALE. Emptying the file next makes the load report ERROR_LOADING.
        Thread.sleep(30);
        handle(action("LOAD").putExtra(P + "PlaylistManager.extra.MAX_AGE_MILLISECS", 10L));
        assertEquals(broadcast("PLAYLIST_NOT_LOADED"), lastBroadcast().getAction());
        assertEquals("STALE", lastBroadcast().getStringExtra(P + "PlaylistManager.extra.STATUS"));

        new FileOutputStream(new File(RuntimeEnvironment.getApplication().getFilesDir(), file)).close();
        handle(action("LOAD"));
        assertEquals(broadcast("PLAYLIST_NOT_LOADED"), lastBroadcast().getAction());
        assertEquals("ERROR_LOADING", lastBroadcast().getStringExtra(P + "PlaylistManager.extra.STATUS"));
    }

    @Test
    public void saveWithoutAPlaylistIsAnError() throws Exception {
        // No playlist is set, so saving fails with ERROR_SAVING and the playlist stays null.
        handle(action("SAVE"));
        assertEquals(broadcast("ERROR"), lastBroadcast().getAction());
        assertEquals("ERROR_SAVING", lastBroadcast().getStringExtra(P + "PlaylistManager.extra.STATUS"));
        assertNull(current.get());
    }
}
