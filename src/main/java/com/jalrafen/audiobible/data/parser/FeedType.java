/*
 * Lists the kinds of feed the parsers produce. Predicates group these kinds, and a mapping gives
 * each category kind the kind of feed its entries load.
 */
package com.jalrafen.audiobible.data.parser;

public enum FeedType {
    MEDIA_AUDIO,
    MEDIA_AUDIO_CATEGORY,
    MEDIA_VIDEO,
    MEDIA_VIDEO_CATEGORY,
    MEDIA_STREAM,
    MEDIA_STREAM_CATEGORY,
    NEWS,
    NEWS_CATEGORY,
    SCHEDULE,
    SCHEDULE_CATEGORY,
    DAILY_READINGS,
    SUB_CATEGORIES,
    STORE,
    UNKNOWN;

    public boolean isMediaType() {
        return ( this == MEDIA_AUDIO ||
                 this == MEDIA_VIDEO ||
                 this == MEDIA_STREAM );
    }
    /**
     * STORE, DAILY_READINGS and UNKNOWN are not category types here, even though
     * CategoryFeedParser can assign STORE.
     */
    public boolean isCategoryType() {
        return ( this == MEDIA_AUDIO_CATEGORY ||
                this == MEDIA_VIDEO_CATEGORY ||
                this == MEDIA_STREAM_CATEGORY ||
                this == NEWS_CATEGORY ||
                this == SCHEDULE_CATEGORY ||
                this == SUB_CATEGORIES );
    }
    public boolean isNewsType() {
        return ( this == NEWS );
    }
    public boolean isScheduleType() {
        return ( this == SCHEDULE );
    }
    public boolean isDailyReadingsType() { return ( this == DAILY_READINGS ); }

    /**
     * Maps each media, news or schedule category to its item kind. Every other value, including
     * SUB_CATEGORIES and STORE, maps to itself.
     */
    public FeedType getCategoryItemType() {
        switch ( this ) {
            case MEDIA_AUDIO_CATEGORY:      return FeedType.MEDIA_AUDIO;
            case MEDIA_VIDEO_CATEGORY:      return FeedType.MEDIA_VIDEO;
            case MEDIA_STREAM_CATEGORY:     return FeedType.MEDIA_STREAM;
            case NEWS_CATEGORY:             return FeedType.NEWS;
            case SCHEDULE_CATEGORY:         return FeedType.SCHEDULE;
        }
        return this;
    }
}
