/*
 * Checks one family of track info handlers against a launched screen; each test passes
 * constructors for a metadata listener, a fallback, an error handler and a live stream item
 * callback, all built for the activity and one AudioItem. check runs them in order: tags fill
 * dialog 2, the fallback shows the description with the artist hidden, the error closes dialog 3
 * with a toast, and error codes decide which page text is kept. Last, an empty loaded item shows
 * dialog 2 again. The tests differ in the screen launched and the field that keeps the failing
 * page.
 */
package com.evviTro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BiFunction;
import java.util.function.Function;

// Each family of track info handlers against a launched screen
@RunWith(RobolectricTestRunner.class)
public class TrackInfoHandlersTest {
    /**
     * Each check launches its own screen class through this rule.
     */
    @Rule
    public final ScreenRule<AndromoActivity> screen = new ScreenRule<>(Audio556031.class);

    /**
     * An asset item with a title and description, used by every handler.
     */
    private final AudioItem item = new AudioItem("handler.mp3", "Handler Track", "About the track", AudioItem.TrackType.ASSET);

    private <A extends AndromoActivity> void check(Class<A> screenClass,
                                                  BiFunction<A, AudioItem, TrackInfoListener> metadataHandler,
                                                  BiFunction<A, AudioItem, Runnable> fallback,
                                                  Function<A, Runnable> errorHandler,
                                                  BiFunction<A, AudioItem, LiveStreamInfoTask.ItemCallback> itemCallback,
                                                  Function<A, String> failingPage) throws Exception {
        A activity = screen.launch(screenClass);
        TrackMetadata tags = new TrackMetadata();
        tags.artist = "Tag Artist";
        tags.year = "1999";
        // Only artist and year are set, so the album view is expected to be hidden.
        metadataHandler.apply(activity, item).onTrackInfo(tags);
        Dialog dialog = shownTrackInfo(activity);
        assertEquals("Handler Track", text(dialog, R.id.title_text));
        assertEquals("Tag Artist", text(dialog, R.id.artist_text));
        assertEquals("1999", text(dialog, R.id.year_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.album_text).getVisibility());

        fallback.apply(activity, item).run();
        dialog = shownTrackInfo(activity);
        assertEquals("Handler Track", text(dialog, R.id.title_text));
        assertEquals("About the track", text(dialog, R.id.description_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());

        // The progress dialog is shown first so the error handler has a dialog to dismiss.
        activity.showDialog(3);
        errorHandler.apply(activity).run();
        assertNull(shadowOf(activity).getDialogById(3));
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());

        LiveStreamInfoTask.ItemCallback callback = itemCallback.apply(activity, item);
        // Code -2 leaves the page field null, while -3 and -1 store the page text.
        callback.onItemError("not found page", -2);
        assertNull(failingPage.apply(activity));
        callback.onItemError("bad page", -3);
        assertEquals("bad page", failingPage.apply(activity));
        callback.onItemError("empty page", -1);
        assertEquals("empty page", failingPage.apply(activity));
        // Removed so that dialog 2 is prepared again when the loaded item shows it.
        activity.removeDialog(2);
        callback.onItemLoaded(MediaItem.empty());
        // Even an empty item shows the AudioItem's own title.
        assertEquals("Handler Track", text(shownTrackInfo(activity), R.id.title_text));
    }

    private Dialog shownTrackInfo(AndromoActivity activity) throws InterruptedException {
        screen.until(() -> true);
        Dialog dialog = shadowOf(activity).getDialogById(2);
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void audio556029Handlers() throws Exception {
        // Audio556029 and Audio556032 keep the failing page in lastBadHtml, Audio556031 in
        // lastHtml.
        check(Audio556029.class, Audio556029$17::new, Audio556029$18::new, Audio556029$19::new, Audio556029$16::new, a -> a.lastBadHtml);
    }

    @Test
    public void audio556031Handlers() throws Exception {
        check(Audio556031.class, Audio556031$17::new, Audio556031$18::new, Audio556031$19::new, Audio556031$16::new, a -> a.lastHtml);
    }

    @Test
    public void audio556032Handlers() throws Exception {
        check(Audio556032.class, Audio556032$17::new, Audio556032$18::new, Audio556032$19::new, Audio556032$16::new, a -> a.lastBadHtml);
    }

    @Test
    public void audioplayerHandlersRunOnAudio556031() throws Exception {
        // Handlers declared under another class are run on an Audio556031 screen.
        check(Audio556031.class, Audioplayer_1589232525_c21ed95304$17::new, Audioplayer_1589232525_c21ed95304$18::new,
                Audioplayer_1589232525_c21ed95304$19::new, Audioplayer_1589232525_c21ed95304$16::new, a -> a.lastHtml);
    }

    @Test
    public void namedHandlersRunOnAudio556031() throws Exception {
        check(Audio556031.class, TrackInfoDialogListener::new, TrackInfoDialogFallback::new, TrackInfoErrorToast::new, MetadataItemCallback::new, a -> a.lastHtml);
    }
}
