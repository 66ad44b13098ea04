/*
 * Robolectric test that hands the shared ScreenTest base the Audio556032 screen class together
 * with that screen's title, four row titles, asset folder, first asset file and track descriptions
 * array.
 */
package com.evviTro;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio556032Test extends ScreenTest<Audio556032> {
    @Override
    Class<Audio556032> screenClass() {
        return Audio556032.class;
    }

    @Override
    String title() {
        return "Mixed Tones";
    }

    @Override
    String[] rowTitles() {
        return new String[]{"Morning Tone", "Lighthouse", "Remote Tone", "Live Radio"};
    }

    @Override
    String folder() {
        return "Audio556032/playlist_2";
    }

    @Override
    String firstAsset() {
        return "morning.mp3";
    }

    @Override
    int descriptionsArray() {
        return R.array.Audio556032_track_descriptions;
    }
}
