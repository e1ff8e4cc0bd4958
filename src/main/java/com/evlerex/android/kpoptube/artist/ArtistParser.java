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

/**
 * Turns artist JSON into Artist models and builds the query map for the artist list requests.
 */
public class ArtistParser
{
    /**
     * Every field is read with opt*, so a missing key gives 0 or an empty string instead of
     * throwing.
     */
    public static Artist parseArtist(JSONObject jo)
    {
        int no = jo.optInt("no");
        int paid = jo.optInt("paid");
        String artistname = jo.optString("penm");
        String groupname = jo.optString("pknm");
        String instagramid = jo.optString("pigid");
        String twitterid = jo.optString("ptwid");
        String facebookid = jo.optString("pfbid");

        int ptoc = jo.optInt("ptoc");
        int pofc = jo.optInt("pofc");
        int prec = jo.optInt("prec");
        int pagc = jo.optInt("pagc");
        List<String> ptoch = new ArrayList<>();
        List<String> ptocn = new ArrayList<>();
        List<String> ptocu = new ArrayList<>();
        List<String> pochid = new ArrayList<>();
        List<String> pochn = new ArrayList<>();
        List<String> pochu = new ArrayList<>();
        List<String> prechid = new ArrayList<>();
        List<String> prechn = new ArrayList<>();
        List<String> prechu = new ArrayList<>();
        List<String> pagchid = new ArrayList<>();
        List<String> pagchn = new ArrayList<>();
        List<String> pagchu = new ArrayList<>();

        // Only the topic channels fall back to "<artist> - <group>" as their title
        if(ptoc > 0) {
            parseChannelList(jo, "ptoch", ptoch, ptocn, artistname + " - " + groupname, ptocu);
        }
        // A channel array is read only when its count is positive. With a count of 0 the lists
        // stay empty even if the array is present.
        if(pofc > 0) {
            parseChannelList(jo, "pofch", pochid, pochn, "", pochu);
        }
        if(prec > 0) {
            parseChannelList(jo, "prech", prechid, prechn, "", prechu);
        }
        if(pagc > 0) {
            parseChannelList(jo, "pagch", pagchid, pagchn, "", pagchu);
        }

        return new Artist(no, paid, groupname, artistname, instagramid, twitterid, facebookid,
                ptoc, pofc, prec, pagc, ptocn, ptoch, pochn, pochid, pochu,
                prechn, prechid, prechu, pagchn, pagchid, pagchu);
    }

    /**
     * Each object element adds one entry to all three lists, so the id, name and url lists stay
     * index-aligned. Non-object elements are skipped, and a missing array leaves the lists
     * unchanged. channelNameTemplate is used only when "pcht" is absent.
     */
    private static void parseChannelList(JSONObject jo, String channelsArray, List<String> channelIds, List<String> channelNames,
                                         String channelNameTemplate, List<String> channelUrls) {
        JSONArray pc = jo.optJSONArray(channelsArray);
        if(pc != null) {
            int count = pc.length();
            for (int i = 0; i < count; i++) {
                JSONObject cojson = pc.optJSONObject(i);
                if(cojson != null) {
                    channelIds.add(cojson.optString("pchid"));
                    channelNames.add(cojson.optString("pcht", channelNameTemplate));
                    channelUrls.add(cojson.optString("pchtu"));
                }
            }
        }
    }

    /**
     * Only the rank item picks rankUrl. Any other id, including unknown ones, falls back to
     * listUrl.
     */
    public static String selectSortValue(int selectid)
    {
        String endpoint = KPOPTubeConfiguration.KT.Endpoints.listUrl;
        if(selectid == R.id.action_bottombar_artist_rank)
        {
            endpoint = KPOPTubeConfiguration.KT.Endpoints.rankUrl;
        }
        return endpoint;
    }

    /**
     * Negative counts and empty or null strings are left out, and "ai" is always "1". For example,
     * offset 20, totalCount -1, title "" and sort "2" give {os=20, ob=2, ai=1}.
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
