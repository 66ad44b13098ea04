/*
 * Runs the FileDownloader service under Robolectric against a local stream server and checks what
 * it broadcasts, as recorded by ServiceHost. A finished transfer sends DOWNLOADING, PROGRESS and
 * DOWNLOADED in that order. A cancelled one is reported twice with CANCELLED. HTTP, MIME type and
 * parameter failures end in ERROR. Each test builds intents with download or by hand, starts them
 * through the host and blocks on host.await for the broadcast it expects; tests that await twice
 * clear host.broadcasts in between so the second await cannot match an earlier broadcast.
 */
package com.evviTro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * Every action the host listens for is this prefix plus DOWNLOADING, PROGRESS, DOWNLOADED,
     * CANCELLED or ERROR, and host.actions() gives them without it, as the expected lists show.
     */
    private static final String PREFIX = "com.evviTro.FileDownloader.broadcast.";

    @Rule
    public final StreamServerRule server = new StreamServerRule(16000);
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    @Rule
    public final ServiceHost host = new ServiceHost(PREFIX + "DOWNLOADING", PREFIX + "PROGRESS", PREFIX + "DOWNLOADED", PREFIX + "CANCELLED", PREFIX + "ERROR");

    /**
     * Builds a complete request with source address, target path and an audio Accept header;
     * requests built by hand without this helper lack the path and header, which the last error
     * case relies on.
     */
    private Intent download(String uri, File to) {
        Intent intent = new Intent(host.app, FileDownloader.class);
        intent.putExtra("com.evviTro.extra.FROM_URI", uri);
        intent.putExtra("com.evviTro.extra.TO_PATH", to.getPath());
        intent.putExtra("com.evviTro.extra.ACCEPT_HEADER", "audio/*");
        return intent;
    }

    @Test
    public void downloadsAUrlToTheGivenPath() throws Exception {
        File target = new File(folder.getRoot(), "remote.mp3");
        host.start(download(StreamServerRule.BASE + "remote.mp3", target));
        host.await(PREFIX + "DOWNLOADED");
        // Exactly one PROGRESS arrives here, so recorded broadcasts 1 and 2 below are PROGRESS and
        // DOWNLOADED.
        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED"), host.actions());
        // The saved file has the same length as stubs/stream/remote.mp3, read relative to the
        // working directory.
        assertEquals(new File("stubs/stream/remote.mp3").length(), target.length());
        // That single progress report already carries the full byte count.
        assertEquals(target.length(), host.broadcasts.get(1).getLongExtra("com.evviTro.extra.PROGRESS_BYTES", 0));
        // DOWNLOADED reports the target as an absolute path.
        assertEquals(target.getAbsolutePath(), host.broadcasts.get(2).getStringExtra("com.evviTro.extra.TO_PATH"));
    }

    @Test
    public void aDirectoryTargetTakesTheNameFromTheUrl() throws Exception {
        // Passing the temporary folder itself as the target makes the service name the file after
        // the last path segment of the address.
        host.start(download(StreamServerRule.BASE + "remote.mp3", folder.getRoot()));
        host.await(PREFIX + "DOWNLOADED");
        assertTrue(new File(folder.getRoot(), "remote.mp3").isFile());
    }

    @Test
    public void aCancelForTheRunningUriStopsIt() throws Exception {
        String live = StreamServerRule.BASE + "live";
        File target = new File(folder.getRoot(), "live.mp3");
        host.start(download(live, target));
        // Waiting for PROGRESS first means the transfer is running when the cancel arrives, so the
        // cancel can match it by address.
        host.await(PREFIX + "PROGRESS");

        Intent cancel = new Intent("com.evviTro.FileDownloader.action.CANCEL", null, host.app, FileDownloader.class);
        cancel.putExtra("com.evviTro.extra.FROM_URI", live);
        host.start(cancel);
        // The service answers the cancel request itself with a CANCELLED that carries the
        // cancelled address.
        assertEquals(live, host.await(PREFIX + "CANCELLED").getStringExtra("com.evviTro.extra.FROM_URI"));
        // the transfer stops at its next chunk and reports CANCELLED again, without its partial file
        host.broadcasts.clear();
        host.await(PREFIX + "CANCELLED");
        assertFalse(host.actions().contains("DOWNLOADED"));
        assertFalse(target.exists());
    }

    @Test
    public void aCancelIsNeverTakenForADownload() throws Exception {
        // without extras it stops whatever runs, here nothing
        host.start(new Intent("com.evviTro.FileDownloader.action.CANCEL", null, host.app, FileDownloader.class));
        host.await(PREFIX + "CANCELLED");
        // one for an address that is not downloading is not queued as a request for it
        Intent other = new Intent("com.evviTro.FileDownloader.action.CANCEL", null, host.app, FileDownloader.class);
        host.start(other.putExtra("com.evviTro.extra.FROM_URI", StreamServerRule.BASE + "remote.mp3"));
        String next = StreamServerRule.BASE + "missing.mp3";
        // This request has only FROM_URI; what matters is that its ERROR carries its own address,
        // so it ran as a request of its own and was not consumed by the earlier cancel.
        host.start(new Intent(host.app, FileDownloader.class).putExtra("com.evviTro.extra.FROM_URI", next));
        assertEquals(next, host.await(PREFIX + "ERROR").getStringExtra("com.evviTro.extra.FROM_URI"));
    }

    @Test
    public void errorsEndInAnErrorBroadcast() throws Exception {
        host.start(download(StreamServerRule.BASE + "missing.mp3", new File(folder.getRoot(), "missing.mp3")));
        // A missing file fails with a message naming the HTTP status 404.
        assertTrue(host.await(PREFIX + "ERROR").getStringExtra("com.evviTro.extra.ERROR_MESSAGE").contains("404"));

        host.broadcasts.clear();
        Intent html = download(StreamServerRule.BASE + "remote.mp3", new File(folder.getRoot(), "page.mp3"));
        // Listing audio/mpeg as unacceptable rejects remote.mp3; the message names that type and
        // no page.mp3 is left behind.
        html.putStringArrayListExtra("com.evviTro.extra.UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("audio/mpeg")));
        host.start(html);
        assertTrue(host.await(PREFIX + "ERROR").getStringExtra("com.evviTro.extra.ERROR_MESSAGE").contains("audio/mpeg"));
        assertFalse(new File(folder.getRoot(), "page.mp3").exists());

        host.broadcasts.clear();
        host.start(new Intent(host.app, FileDownloader.class).putExtra("com.evviTro.extra.FROM_URI", StreamServerRule.BASE + "remote.mp3"));
        // Without a target path and Accept header the service reports this exact message.
        assertEquals("Invalid parameters", host.await(PREFIX + "ERROR").getStringExtra("com.evviTro.extra.ERROR_MESSAGE"));
    }
}
