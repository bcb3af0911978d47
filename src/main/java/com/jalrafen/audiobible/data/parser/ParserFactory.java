/*
 * Maps a FeedType to a new parser of the matching kind, testing the category, media, news,
 * schedule and daily-readings predicates in that order. The first match wins, and null is returned
 * when none match.
 */
package com.jalrafen.audiobible.data.parser;

import com.jalrafen.audiobible.data.parser.item.MediaItem;

public class ParserFactory {
  public static Parser createParser(FeedType feedType) {
    if (feedType.isCategoryType()) {
      return new CategoryFeedParser();
    }
    else if (feedType.isMediaType()) {
      MediaFeedParser mediaParser = new MediaFeedParser();

      // Only MEDIA_AUDIO and MEDIA_VIDEO fix a type; other media feed types keep UNKNOWN and rely
      // on per-item detection.
      if (feedType == FeedType.MEDIA_AUDIO) {
        mediaParser.mediaType = MediaItem.MediaType.AUDIO;
      }
      else if (feedType == FeedType.MEDIA_VIDEO) {
        mediaParser.mediaType = MediaItem.MediaType.VIDEO;
      }

      return mediaParser;
    }
    else if (feedType.isNewsType()) {
      return new NewsFeedParser();
    }
    else if (feedType.isScheduleType()) {
      return new ScheduleFeedParser();
    }
    else if (feedType.isDailyReadingsType()) {
      return new DailyReadingsFeedParser();
    }

    return null;
  }

}
