/*
 * Robolectric test that hands the shared ScreenTest base the Audio556031 screen class together
 * with that screen's title, six row titles, asset folder, first asset file and track descriptions
 * array.
 */
package com.evviTro;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio556031Test extends ScreenTest<Audio556031> {
    @Override
    Class<Audio556031> screenClass() {
        return Audio556031.class;
    }

    @Override
    String title() {
        return "Harbour Sounds";
    }

    @Override
    String[] rowTitles() {
        return new String[]{"Harbour Bell", "Lighthouse", "Remote Tone", "Live Radio", "Extra One", "Extra Two"};
    }

    @Override
    String folder() {
        return "Audio556031/playlist_1";
    }

    @Override
    String firstAsset() {
        return "harbour_bell.mp3";
    }

    @Override
    int descriptionsArray() {
        return R.array.Audio556031_track_descriptions;
    }
}
