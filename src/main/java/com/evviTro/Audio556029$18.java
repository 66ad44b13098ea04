package com.evviTro;

final class Audio556029$18 implements Runnable
{
    final Audio556029 this$0;
    final AudioItem val$item;

    Audio556029$18(Audio556029 paramAudio, AudioItem paramAudioItem)
    {
        this$0 = paramAudio;
        val$item = paramAudioItem;
    }

	/**
	 * Used when no metadata is available. Title and description come from the item and every other
	 * field is cleared.
	 */
	@Override
	public final void run()
	{
		this$0.removeDialog(3);
        this$0.resetTrackInfo();
        this$0.refreshTrackInfo();
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.updateTrackInfoView();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
