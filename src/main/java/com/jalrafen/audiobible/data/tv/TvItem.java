package com.jalrafen.audiobible.data.tv;

/**
 * A plain card on the TV home page (TvMediaFragment): a title with a bundled image or an image URL.
 */
public class TvItem {
    public final String title;
    public final String imageUrl;
    public final int imageResId;
    public final Object data;

    public TvItem(String title, String imageUrl, int imageResId, Object data) {
        this.title = title;
        this.imageUrl = imageUrl;
        this.imageResId = imageResId;
        this.data = data;
    }
}
