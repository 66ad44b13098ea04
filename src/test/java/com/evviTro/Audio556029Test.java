/*
 * Robolectric test that hands the shared ScreenTest base the Audio556029 screen class together
 * with that screen's title, six row titles, asset folder, first asset file and track descriptions
 * array.
 */
package com.evviTro;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio556029Test extends ScreenTest<Audio556029> {
    @Override
    Class<Audio556029> screenClass() {
        return Audio556029.class;
    }

    @Override
    String title() {
        return "Morning Tones";
    }

    @Override
    String[] rowTitles() {
        return new String[]{"Morning Tone", "Evening Tone", "Remote Tone", "Live Radio", "Extra One", "Extra Two"};
    }

    @Override
    String folder() {
        return "Audio556029/playlist_0";
    }

    @Override
    String firstAsset() {
        return "morning.mp3";
    }

    @Override
    int descriptionsArray() {
        return R.array.Audio556029_track_descriptions;
    }
}
