/*
 * Supplies a JUnit rule that runs the stream server around ServiceHost, resets shared static state
 * and Robolectric's media shadows, and starts an AudioService whose binder it registers. Any
 * screen still running when the test ends is destroyed. Tests call launch to build and resume an
 * activity, which waits through until for its RecyclerView to show rows, and until in turn lets
 * the host deliver services and run loopers between checks. list, rows and row read the list, tags
 * feeds metadata for an asset file, and restart rebuilds the screen with a new audio service.
 */
package com.evviTro;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.rules.RuleChain;
import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.function.BooleanSupplier;

/**
 * Launches a screen as the Android host would: the stream server runs, started services are
 * delivered, the audio service binds, and MediaPlayer and MediaMetadataRetriever know the
 * tracks' lengths and tags.
 */
public class ScreenRule<A extends AndromoActivity> implements TestRule {
    /**
     * Duration in milliseconds that every MediaPlayer data source reports.
     */
    static final int TRACK_MS = 3000;

    final StreamServerRule server = new StreamServerRule();
    /**
     * Records only the ringtone service's two result broadcasts.
     */
    final ServiceHost host = new ServiceHost("com.evviTro.SetRingtoneService.RINGTONE_SET", "com.evviTro.SetRingtoneService.ERROR");
    private final Class<? extends A> screenClass;
    /**
     * The screen most recently launched; it is set before waiting for rows, so the cleanup can
     * still destroy it if the wait fails.
     */
    ActivityController<? extends A> controller;
    AudioService audioService;

    ScreenRule(Class<? extends A> screenClass) {
        this.screenClass = screenClass;
    }

    @Override
    public Statement apply(Statement base, Description description) {
        // The server is the outer rule, so it is up before the host starts and shuts down after
        // the host.
        return RuleChain.outerRule(server).around(host).apply(new Statement() {
            @Override
            public void evaluate() throws Throwable {
                // The two managers keep their current playlist in static state that outlives a
                // test; clearing it stops one test's playlist from reaching the next.
                Audio556029_PlaylistManager.setCurrentPlaylist(null);
                Audio556031_PlaylistManager.setCurrentPlaylist(null);
                // Every data source is reported as lasting TRACK_MS with zero preparation delay.
                ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
                // Keys a descriptor-based data source by its offset only, so the source built in
                // tags and the one the app builds when opening the same asset compare equal.
                DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
                startAudioService();
                try {
                    base.evaluate();
                } finally {
                    // a screen left running would take the next test's broadcasts
                    if (controller != null && !controller.get().isDestroyed()) {
                        controller.pause().stop().destroy();
                    }
                }
            }
        }, description);
    }

    private void startAudioService() {
        audioService = host.service(AudioService.class);
        // Binding to AudioService hands out this service's binder, so the screen and the test
        // share one instance.
        shadowOf(host.app).setComponentNameAndServiceForBindService(new ComponentName(host.app, AudioService.class), audioService.onBind(null));
    }

    /**
     * The user leaves the screen, the host ends the audio service, and the user opens the screen
     * again.
     */
    void restart() throws InterruptedException {
        // Needs a prior launch, since controller must be set; the old service is taken out of
        // host.services by class name and destroyed before a new one is registered.
        controller.pause().stop().destroy();
        host.services.remove(AudioService.class.getName()).destroy();
        startAudioService();
        launch();
    }

    /**
     * The tags a file's host would read from it.
     */
    void tags(String assetPath, String title, String artist) throws IOException {
        // The data source is built from descriptor, offset and length, but with the transform set
        // in apply only the offset decides which source the tags attach to.
        AssetFileDescriptor descriptor = host.app.getAssets().openFd(assetPath);
        DataSource dataSource = DataSource.toDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
        ShadowMediaMetadataRetriever.addMetadata(dataSource, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(dataSource, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        descriptor.close();
    }

    A launch() throws InterruptedException {
        return launch(screenClass);
    }

    <B extends A> B launch(Class<B> screen) throws InterruptedException {
        return launch(screen, new Intent(host.app, screen));
    }

    <B extends A> B launch(Class<B> screen, Intent intent) throws InterruptedException {
        // setup takes the activity through create, start and resume until it is visible.
        ActivityController<B> launched = Robolectric.buildActivity(screen, intent).setup();
        controller = launched;
        // The screen counts as launched only once its list has at least one row.
        until(() -> rows() > 0);
        return launched.get();
    }

    RecyclerView list() {
        return controller.get().findViewById(R.id.recycler);
    }

    int rows() {
        RecyclerView.Adapter<?> adapter = list().getAdapter();
        // No adapter yet counts as zero rows.
        return adapter != null ? adapter.getItemCount() : 0;
    }

    View row(int position) {
        RecyclerView list = list();
        // Rows exist only after layout, so the list is measured and laid out at 480 by 2000 before
        // asking for one; a position outside that height gives null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list.getLayoutManager().findViewByPosition(position);
    }

    /**
     * Delivers started services and runs the loopers until the condition holds.
     */
    void until(BooleanSupplier condition) throws InterruptedException {
        // At most 400 rounds with 25 ms sleeps, about ten seconds plus the work itself, before
        // failing with AssertionError.
        for (int i = 0; i < 400; i++) {
            host.run();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("condition not reached");
    }
}
