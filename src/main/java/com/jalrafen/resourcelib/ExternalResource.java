package com.jalrafen.resourcelib;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ExternalResource implements Comparable
{
    /** The resource's own id: a provider that creates it before that id is read sets it when it maps it (mapResourceToId). */
    public String id;
    /** The id the provider maps the resource under (mapResourceToId), under the name the app code reads. */
    public String resourceId;
    public String type = "unknown";
    public String name;
    public String sku;
    public final ArrayList<String> categories = new ArrayList<String>();
    public String title;
    public ContentLink posterLink;
    public String description;
    public ContentLink previewLink;
    public boolean available;
    public boolean discontinued;
    public boolean unpublished;
    public String bannerUrl;
    public String imageUrl;
    public String displayDate;
    public String version;
    public String language;
    public String copyright;
    public String sizeDescription;
    public int sizeBytes;
    public int expandedSizeBytes;
    public String author;
    public ContentLink thumbnailLink;
    public ContentLink downloadLink;
    /** Banner image link (the catalog's large, else small, banner). */
    public ContentLink licenseLink;
    public final ArrayList<String> linkedResources = new ArrayList<String>();
    public String fileName;
    public String basePath;

    // --- store area: fields read by the resource store details screen ---
    public ContentLink banner;
    public final ArrayList<String> episodeIds = new ArrayList<String>();
    public boolean owned;
    public boolean purchasable;
    public boolean requiresRegistration;
    public String registrationId;
    public String productId;
    public String publishDate;
    public String related;
    public String thumbnailUrl;

    public static final class RESOURCE_TYPE
    {
    }

    public final ContentLink createContentLink()
    {
        return new ContentLink();
    }

    /**
     * Inner class: it reads basePath and fileName from the enclosing resource, so it is created
     * through createContentLink().
     */
    public final class ContentLink
    {
        public int kind;
        public String contentType;
        public String path;
        public String label;
        public String checksum;
        // --- store area: size in bytes and length text (duration or page count) shown on the details screen ---
        public int size;
        public String length;

        public final String getPath()
        {
            return path.trim();
        }

        public final String resolveUrl()
        {
            // path must not be null. A blank path resolves to null.
            if (path.trim().isEmpty())
            {
                return null;
            }
            else
            {
                // Any path starting with "http", in any case, counts as remote.
                boolean localFile = !path.trim().toLowerCase().startsWith("http");

                // Relative paths hang off basePath: "/d" plus "img/a.png" gives "/d/img/a.png".
                // Remote paths resolve to the downloaded copy, "/d/" plus fileName.
                return (localFile) ? basePath + "/" + path.trim() : basePath + "/" + fileName;
            }
        }

        public final String getContentType()
        {
            return (contentType != null) ? contentType.trim() : "";
        }

        public final boolean exists()
        {
            String resolvedUrl = resolveUrl();
            return (!(path.trim().length() <= 0 || resolvedUrl == null)) && (new File(resolvedUrl)).exists();
        }

        /** Same as exists(): the linked content is on the device. */
        public final boolean isDownloaded()
        {
            return exists();
        }

        /** Same as exists(): the linked content is on the device. */
        public final boolean isAvailable()
        {
            return exists();
        }

        /** The stream link, kept in contentType ("" when none). */
        public final String getStreamUrl()
        {
            return getContentType();
        }
    }

    public final void addLinkedResources(List<String> toAdd)
    {
        linkedResources.addAll(toAdd);
    }

    public ExternalResource(String id)
    {
        super();
        this.id = id;
        this.resourceId = id;
    }

    @Override
    final public int compareTo(Object obj)
    {
        final ExternalResource r = (ExternalResource) obj;
        // When exactly one of the two is a "Series", it sorts first. Otherwise order is by
        // lowercased, trimmed name, and name must not be null.
        if ((!type.equals("Series") || !r.type.equals("Series")) && (type.equals("Series") || r.type.equals("Series"))) {
            return (type.equals("Series")) ? -1 : 1;
        }
        return name.toLowerCase().trim().compareTo(r.name.toLowerCase().trim());
    }
}
