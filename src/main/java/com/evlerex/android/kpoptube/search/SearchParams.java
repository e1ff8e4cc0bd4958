package com.evlerex.android.kpoptube.search;

import android.os.Parcelable;

/**
 * A search request: a video search (query, AND/OR order, "search in" codes) or a channel search
 * (keyword and channel id).
 */
public interface SearchParams extends Parcelable {

    enum SearchKind {
        SEARCH_VIDEO, SEARCH_CHANNEL
    }

    SearchKind getType();

    String getQuery();

    String getEncodedQuery();

    String getFilteredQuery();

    String getSortOrder();

    String getCountry();

    String getDuration();

    String getUploadDate();

    String getChannelSort();
}
