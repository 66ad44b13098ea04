package com.evviTro;

final class Audio556032$16 implements LiveStreamInfoTask.ItemCallback {
    final Audio556032 this$0;
    final AudioItem val$a;

    Audio556032$16(Audio556032 audio, AudioItem item) {
        this$0 = audio;
        val$a = item;
    }

    @Override
    public final void onItemLoaded(MediaItem md) {
        this$0.showTrackInfo(val$a, md);
    }

    @Override
    public final void onItemError(String response, int errorCode) {
        // Only -3 and -1 keep the response in lastBadHtml; other codes are ignored.
        switch (errorCode) {
            case -3:
            case -1:
                this$0.lastBadHtml = response;
                break;
        }
    }
}
