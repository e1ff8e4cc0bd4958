/*
 * Turns one artist JSON object into an Artist model and supplies the endpoint and query parameters
 * for artist-list requests. parseArtist reads scalar fields with opt getters, so missing keys
 * become 0 or empty strings instead of throwing. It then fills parallel id, name and URL lists for
 * four channel categories, reading a category's array only when that category's count field is
 * positive. selectSortValue and buildQueryParams are standalone helpers that share no state with
 * the parser.
 */
package com.evlerex.android.kpoptube.artist;

import android.text.TextUtils;

import com.evlerex.android.kpoptube.KPOPTubeConfiguration;
import com.evlerex.android.kpoptube.R;
import com.evlerex.android.kpoptube.model.Artist;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ArtistParser
{
    public static Artist parseArtist(JSONObject jo)
    {
        // The opt getters default to 0 for ints and to an empty string for strings when a key is
        // absent.
        int artistId = jo.optInt("no");
        int imageId = jo.optInt("paid");
        String group = jo.optString("penm");
        String name = jo.optString("pknm");
        String instagramId = jo.optString("pigid");
        String twitterId = jo.optString("ptwid");
        String facebookId = jo.optString("pfbid");

        int memberCount = jo.optInt("ptoc");
        int officialChannelCount = jo.optInt("pofc");
        int relatedChannelCount = jo.optInt("prec");
        int agencyChannelCount = jo.optInt("pagc");
        List<String> memberIds = new ArrayList<>();
        List<String> memberNames = new ArrayList<>();
        List<String> memberUrls = new ArrayList<>();
        List<String> officialIds = new ArrayList<>();
        List<String> officialNames = new ArrayList<>();
        List<String> officialUrls = new ArrayList<>();
        List<String> relatedIds = new ArrayList<>();
        List<String> relatedNames = new ArrayList<>();
        List<String> relatedUrls = new ArrayList<>();
        List<String> agencyIds = new ArrayList<>();
        List<String> agencyNames = new ArrayList<>();
        List<String> agencyUrls = new ArrayList<>();

        // Only the member (topic) channels fall back to "<group> - <name>" as their title
        if(memberCount > 0) {
            parseChannelList(jo, "ptoch", memberIds, memberNames, group + " - " + name, memberUrls);
        }
        if(officialChannelCount > 0) {
            parseChannelList(jo, "pofch", officialIds, officialNames, "", officialUrls);
        }
        if(relatedChannelCount > 0) {
            parseChannelList(jo, "prech", relatedIds, relatedNames, "", relatedUrls);
        }
        if(agencyChannelCount > 0) {
            parseChannelList(jo, "pagch", agencyIds, agencyNames, "", agencyUrls);
        }

        return new Artist(artistId, imageId, name, group, instagramId, twitterId, facebookId,
                memberCount, officialChannelCount, relatedChannelCount, agencyChannelCount, memberNames, memberIds, officialNames, officialIds, officialUrls,
                relatedNames, relatedIds, relatedUrls, agencyNames, agencyIds, agencyUrls);
    }

    /**
     * Adds one entry to each of the three lists per object element, keeping them index-aligned;
     * elements that are not objects are skipped in all three, so alignment holds. A missing "pcht"
     * uses the template, e.g. group "A" and name "B" give "A - B". A missing array leaves the
     * lists empty.
     */
    private static void parseChannelList(JSONObject jo, String channelsArray, List<String> channelIds, List<String> channelNames,
                                         String channelNameTemplate, List<String> channelUrls) {
        JSONArray channels = jo.optJSONArray(channelsArray);
        if(channels != null) {
            int count = channels.length();
            for (int i = 0; i < count; i++) {
                JSONObject channel = channels.optJSONObject(i);
                if(channel != null) {
                    channelIds.add(channel.optString("pchid"));
                    channelNames.add(channel.optString("pcht", channelNameTemplate));
                    channelUrls.add(channel.optString("pchtu"));
                }
            }
        }
    }

    /**
     * Only the rank item id selects the rank endpoint; every other id, including the alphabetical
     * and hangul sort ids, uses the list endpoint.
     */
    public static String selectSortValue(int selectedId)
    {
        String endpoint = KPOPTubeConfiguration.KT.Endpoints.listUrl;
        if(selectedId == R.id.action_bottombar_artist_rank)
        {
            endpoint = KPOPTubeConfiguration.KT.Endpoints.rankUrl;
        }
        return endpoint;
    }

    /**
     * Negative offset or total and empty title or sort are left out, while "ai" is always set to
     * "1"; e.g. (20, -1, "", "2") gives os=20, ob=2, ai=1.
     */
    public static Map<String, String> buildQueryParams(int offset, int totalCount, String title, String sort){
        Map<String, String> params = new HashMap<>();

        if(offset >= 0) {
            params.put("os", Integer.toString(offset));
        }
        if(totalCount >= 0) {
            params.put("tt", Integer.toString(totalCount));
        }
        if(!TextUtils.isEmpty(title))
        {
            params.put("qnm", title);
        }
        if(!TextUtils.isEmpty(sort))
        {
            params.put("ob", sort);
        }
        params.put("ai", "1");
        return params;
    }
}
