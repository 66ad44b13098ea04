/*
 * Passes a stream lookup's result for one AudioItem to Audio556031: a loaded MediaItem goes to
 * loadTrackInfo, and for status -3 or -1 the error reason is stored in lastHtml.
 */
package com.evviTro;

final class Audioplayer_1589232525_c21ed95304$16 implements LiveStreamInfoTask.ItemCallback
{
	final Audio556031 outer;
	final AudioItem item;
	
	Audioplayer_1589232525_c21ed95304$16(Audio556031 outerClass,
										 AudioItem audioItem)
	{
		outer = outerClass;
		item = audioItem;
	}

	@Override
	public final void onItemLoaded(MediaItem mediaItem)
	{
    	outer.loadTrackInfo(
    			item, mediaItem);
	}

	@Override
	public final void onItemError(String reason, int streamStatus)
	{
		if (streamStatus == -3 || streamStatus == -1)
			outer.lastHtml = reason;
	}
}
