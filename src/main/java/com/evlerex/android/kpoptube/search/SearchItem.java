/*
 * Carries the parameters of one video or channel search and can be passed through a Parcel.
 * Instances come from the two factories or from the Parcel constructor. The video factory
 * URL-encodes the query, optionally filters it through SearchUtils, and fills a blank order or
 * country from saved preferences. writeToParcel and the Parcel constructor must keep the same
 * field order.
 */
package com.evlerex.android.kpoptube.search;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.evlerex.android.kpoptube.SearchUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class SearchItem implements SearchParams {

    private SearchKind type;
    private String query;
    /**
     * The query in UTF-8 form encoding, so "a b" is stored as "a+b"; it is empty when the query is
     * empty.
     */
    private String encodedQuery;
    private String filteredQuery;
    private String sortOrder;
    private String country;
    private String duration;
    private String uploadDate;
    private String channelSort;

    /**
     * Private, so instances come only from the factories and the Parcel constructor.
     */
    private SearchItem(SearchKind type, String query, String encodedQuery, String filteredQuery,
                       String order, String country, String duration,
                       String uploadDate, String channelSort) {
        this.type = type;
        this.query = query;
        this.encodedQuery = encodedQuery;
        this.filteredQuery = filteredQuery;
        this.sortOrder = order;
        this.country = country;
        this.duration = duration;
        this.uploadDate = uploadDate;
        this.channelSort = channelSort;
    }

    @Override
    public SearchKind getType() {
        return this.type;
    }

    @Override
    public String getQuery() {
        return this.query;
    }

    @Override
    public String getEncodedQuery() {
        return this.encodedQuery;
    }

    @Override
    public String getFilteredQuery() {
        return this.filteredQuery;
    }

    @Override
    public String getSortOrder() {
        return this.sortOrder;
    }

    @Override
    public String getCountry() {
        return this.country;
    }

    @Override
    public String getDuration() {
        return this.duration;
    }

    @Override
    public String getUploadDate() {
        return this.uploadDate;
    }

    @Override
    public String getChannelSort() {
        return this.channelSort;
    }

    public static SearchItem createVideoSearch(Context context, String query,
                                               String order, String country, String duration) {
        // Same as the filtered variant, with filtering switched on.
        return createVideoSearchWithFilter(context, query, order, country, duration, true);
    }

    public static SearchItem createVideoSearchWithFilter(Context context, String query,
                                               String order, String country,
                                               String duration, boolean filterQuery) {
        // With a null or empty query, queryText and encodedQuery stay "" while filteredQuery keeps
        // the input, so a null query leaves it null.
        String queryText = "";
        String encodedQuery = "";
        String filteredQuery = query;
        if (!TextUtils.isEmpty(query)) {
            queryText = query;
            try {
                encodedQuery = URLEncoder.encode(query, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // Without filtering, filteredQuery is the raw query.
            if (filterQuery) {
                filteredQuery = SearchUtils.formatSearchQuery(query);
            }
        }
        String sortOrder;
        if (TextUtils.isEmpty(order)) {
            // A blank order falls back to the name of the saved blank-search mode from
            // preferences.
            sortOrder = SearchUtils.SearchOperator.loadSearchBlankMode(context).name();
        } else {
            sortOrder = order;
        }
        String searchCountry;
        if (TextUtils.isEmpty(country)) {
            // A blank country falls back to the saved search-in setting.
            searchCountry = SearchUtils.SearchInPrefs.INSTANCE.loadSearchIn(context);
        } else {
            searchCountry = country;
        }
        // Video searches leave uploadDate and channelSort empty, and duration is passed through
        // even when blank.
        return new SearchItem(SearchKind.SEARCH_VIDEO, queryText, encodedQuery, filteredQuery, sortOrder, searchCountry, duration, "", "");
    }

    public static SearchItem createChannelSearch(String keyword, String channelId) {
        // Channel searches carry only the channel's keyword and id, in uploadDate and channelSort,
        // which the server request sends as cn and ci.
        return new SearchItem(SearchKind.SEARCH_CHANNEL, "", "", "", "", "", "", keyword, channelId);
    }

    protected SearchItem(Parcel in) {
        // valueOf throws IllegalArgumentException if the name written by writeToParcel does not
        // match a SearchKind constant.
        this.type = SearchKind.valueOf(in.readString());
        this.query = in.readString();
        this.encodedQuery = in.readString();
        this.filteredQuery = in.readString();
        this.sortOrder = in.readString();
        this.country = in.readString();
        this.duration = in.readString();
        this.uploadDate = in.readString();
        this.channelSort = in.readString();
    }

    public static final Parcelable.Creator<SearchItem> CREATOR = new Parcelable.Creator<SearchItem>() {
        @Override
        public SearchItem createFromParcel(Parcel in) {
            return new SearchItem(in);
        }

        @Override
        public SearchItem[] newArray(int size) {
            return new SearchItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The type is written by name and must come first, since the Parcel constructor reads it
        // first.
        dest.writeString(this.type.name());
        dest.writeString(this.query);
        dest.writeString(this.encodedQuery);
        dest.writeString(this.filteredQuery);
        dest.writeString(this.sortOrder);
        dest.writeString(this.country);
        dest.writeString(this.duration);
        dest.writeString(this.uploadDate);
        dest.writeString(this.channelSort);
    }
}
