/*
 * Receives the result of a LiveStreamInfoTask lookup for one audio item. A loaded media item is
 * passed with that item to the outer loadTrackInfo, while an error only keeps its message.
 */
package com.evviTro;

    final class Audio556031$16 implements LiveStreamInfoTask.ItemCallback
    {
        final Audio556031 outer;
        final AudioItem item;
        
        Audio556031$16(Audio556031 outer, AudioItem item)
        {
            this.outer = outer;
            this.item = item;
        }

		@Override
		public final void onItemLoaded(MediaItem mediaItem)
		{
			outer.loadTrackInfo(item, mediaItem);
		}

		@Override
		public final void onItemError(String message, int errorCode)
		{
			// keep the message for these error codes
			switch (errorCode)
			{
			default:
				break;
				
			// Only codes -3 and -1 store the message in lastHtml; every other code has no effect.
			case -3:
			case -1:
				outer.lastHtml = message;
				break;
			}
		}
    }
