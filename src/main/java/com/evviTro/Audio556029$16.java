/*
 * Receives the result of a LiveStreamInfoTask lookup for one audio item. A loaded media item goes
 * with that item to the outer scheduleTrackInfo, while an error only keeps its message.
 */
package com.evviTro;

    final class Audio556029$16 implements LiveStreamInfoTask.ItemCallback
    {
        final Audio556029 outer;
        final AudioItem item;
        
        Audio556029$16(Audio556029 outer, AudioItem item)
        {
            this.outer = outer;
            this.item = item;
        }

		@Override
		public final void onItemLoaded(MediaItem mediaItem)
		{
			outer.scheduleTrackInfo(item, mediaItem);
		}

		@Override
		public final void onItemError(String message, int errorCode)
		{
			// keep the message for these error codes
			switch (errorCode)
			{
			default:
				break;
				
			// Only codes -3 and -1 store the message in lastBadHtml; any other code is dropped.
			case -3:
			case -1:
				outer.lastBadHtml = message;
				break;
			}
		}
    }
