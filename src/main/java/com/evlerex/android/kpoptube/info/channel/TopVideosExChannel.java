/*
 * Parses the extended top-video layout into TopVideosExChannel, a TopVideosChannel subclass whose
 * only difference is that it reports TOP_VIDEOS_EX. Detection reads a path for the given section
 * number under the CITVEX paths and reports TOP_VIDEOS_EX when the read does not throw. The
 * matching parse method reads the name, link and items, and takes the channel id and name from the
 * ChannelHeader. The plain and feed forms both pass the link id to toYoutubeUrl unchanged and
 * parse their items the same way. Storage and Parcel handling come from the base class.
 */
package com.evlerex.android.kpoptube.info.channel;

import android.text.TextUtils;

import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;
import com.evlerex.android.kpoptube.KPOPTubeConfiguration;
import com.evlerex.android.kpoptube.info.InfoUtils;
import com.evlerex.android.kpoptube.model.VideoItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 기존 최고영상 컨텐츠 기반 변경 버전
 */
final class TopVideosExChannel extends TopVideosChannel {

    /**
     * 생성자
     */
    private TopVideosExChannel(String name, String url, ChannelLinkType kind, String channelId, String channelName, List<VideoItem> videos) {
        super(name, url, kind, channelId, channelName, videos);
    }

    @Override
    public ChannelEntry.ChannelSection getSection() {
        // Because only this method is overridden, the subclass reuses every getter and the Parcel
        // handling of the base class.
        return ChannelEntry.ChannelSection.TOP_VIDEOS_EX;
    }

    /**
     * 최고비디오 컨텐츠 형식
     * - 최고비디오 여부 확인
     * @param sectionNo 구간 순번
     */
    static ChannelEntry.ChannelSection detectExType(DocumentContext doc, int sectionNo) {
        ChannelEntry.ChannelSection section = ChannelEntry.ChannelSection.NONE;
        try {
            // For sectionNo 1 the path is ITEMS_PREFIX + "1" + DETECT_SUFFIX. Only whether the
            // read throws matters, and a throw leaves the result as NONE.
            doc.read(KPOPTubeConfiguration.CITVEX.Paths.ITEMS_PREFIX + Integer.toString(sectionNo) + KPOPTubeConfiguration.CITVEX.Paths.DETECT_SUFFIX);
            //-- 최고비디오인 경우 컨텐츠 파싱 가능
            section = ChannelEntry.ChannelSection.TOP_VIDEOS_EX;
        } catch (Exception ignored) { }
        return section;
    }

    /**
     * 최고영상 컨텐츠 파싱
     */
    static TopVideosExChannel parseExChannel(DocumentContext doc, int sectionNo, ChannelHeader header) {
        TopVideosExChannel channelSource = null;
        try {
            String currentNo = Integer.toString(sectionNo);
            String namePath = KPOPTubeConfiguration.CITVEX.Paths.NAME_PREFIX + currentNo + KPOPTubeConfiguration.CITVEX.Paths.NAME_SUFFIX;
            String linkPath = KPOPTubeConfiguration.CITVEX.Paths.LINK_PREFIX + currentNo + KPOPTubeConfiguration.CITVEX.Paths.LINK_SUFFIX;
            String itemsPath = KPOPTubeConfiguration.CITVEX.Paths.ITEMS_PREFIX + currentNo + KPOPTubeConfiguration.CITVEX.Paths.ITEMS_SUFFIX;

            String name = InfoUtils.readString(doc, namePath);
            // A missing or empty name returns null, and so does any exception thrown while
            // reading.
            if (!TextUtils.isEmpty(name)) {

                String linkId = InfoUtils.readString(doc, linkPath);

                // kind is stored on the section, but unlike in the base parser it is not passed
                // down to the items.
                ChannelLinkType kind = parseLinkType(linkId);
                String url = InfoUtils.toYoutubeUrl(linkId);
                String channelId = header.getValue();
                String channelName = header.getTitle();

                // The base class's four-argument parseItems is private, so the two-argument
                // version below is the one called here.
                List<VideoItem> items = parseItems(doc, itemsPath);

                channelSource = new TopVideosExChannel(name, url, kind, channelId, channelName, items);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return channelSource;
    }

    private static List<VideoItem> parseItems(DocumentContext doc, String itemsPath) {
        List<VideoItem> items = new ArrayList<>();
        try {
            net.minidev.json.JSONArray itemArray = doc.read((itemsPath));
            int size = itemArray.size();
            //-- 순번은 파싱에 성공한 항목에만 매긴다.
            for (int i=0, idx=0; i<size; i++) {
                // no is always one past the last accepted number. If elements 0 and 2 parse and
                // element 1 fails, they are numbered "1" and "2".
                int no = idx + 1;
                VideoItem item = parseItem(Integer.toString(no), itemArray.get(i));
                if (item != null) {
                    items.add(item);
                    idx = no;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return items;
    }

    private static VideoItem parseItem(String no, Object data) {
        VideoItem item = null;
        try {
            // Each element is cast to a Map and parsed again on its own, so the CITVEX item paths
            // are read relative to it. An element that isn't a Map throws and is dropped.
            DocumentContext itemDoc = JsonPath.parse(net.minidev.json.JSONObject.toJSONString((Map) data));

            String id = InfoUtils.readString(itemDoc, KPOPTubeConfiguration.CITVEX.Paths.ITEM_ID);
            if (!TextUtils.isEmpty(id)) {
                String title = InfoUtils.readString(itemDoc, KPOPTubeConfiguration.CITVEX.Paths.ITEM_TITLE);
                String channel = InfoUtils.readString(itemDoc, KPOPTubeConfiguration.CITVEX.Paths.ITEM_CHANNEL);
                String channelId;
                String channelName;
                // Channel id and name always come from the item here, with no fallback to the
                // header as the base class has.
                channelId = InfoUtils.readString(itemDoc, KPOPTubeConfiguration.CITVEX.Paths.ITEM_CHANNEL_ID);
                channelName = InfoUtils.readString(itemDoc, KPOPTubeConfiguration.CITVEX.Paths.ITEM_CHANNEL_NAME);

                //-- 채널명 + 날짜 정보
                String info = InfoUtils.joinWithBullet(channel, InfoUtils.readString(itemDoc, KPOPTubeConfiguration.CITVEX.Paths.ITEM_DATE));
                item = new VideoItem(no, id, title, channelId, channelName, "", info);
            }
        } catch (Exception ignored) { }
        return item;
    }

    static ChannelEntry.ChannelSection detectExFeedType(DocumentContext doc, int sectionNo) {
        ChannelEntry.ChannelSection section = ChannelEntry.ChannelSection.NONE;
        try {
            // Feed detection also reports TOP_VIDEOS_EX, so the caller must pair it with
            // parseExFeedChannel.
            doc.read(KPOPTubeConfiguration.CITVEX.Paths.FEED_ITEMS_PREFIX + Integer.toString(sectionNo) + KPOPTubeConfiguration.CITVEX.Paths.FEED_DETECT_SUFFIX);
            //-- 최고비디오(feed)인 경우 컨텐츠 파싱 가능
            section = ChannelEntry.ChannelSection.TOP_VIDEOS_EX;
        } catch (Exception ignored) { }
        return section;
    }

    static TopVideosExChannel parseExFeedChannel(DocumentContext doc, int sectionNo, ChannelHeader header) {
        TopVideosExChannel channelSource = null;
        try {
            String currentNo = Integer.toString(sectionNo);
            String namePath = KPOPTubeConfiguration.CITVEX.Paths.FEED_NAME_PREFIX + currentNo + KPOPTubeConfiguration.CITVEX.Paths.FEED_NAME_SUFFIX;
            String linkPath = KPOPTubeConfiguration.CITVEX.Paths.FEED_LINK_PREFIX + currentNo + KPOPTubeConfiguration.CITVEX.Paths.FEED_LINK_SUFFIX;
            // The feed form uses the FEED_ prefixes and suffixes but otherwise follows
            // parseExChannel step for step, including the null result when the name is empty.
            String itemsPath = KPOPTubeConfiguration.CITVEX.Paths.FEED_ITEMS_PREFIX + currentNo + KPOPTubeConfiguration.CITVEX.Paths.FEED_ITEMS_SUFFIX;

            String name = InfoUtils.readString(doc, namePath);
            if (!TextUtils.isEmpty(name)) {

                String linkId = InfoUtils.readString(doc, linkPath);

                ChannelLinkType kind = parseLinkType(linkId);
                // The link id goes to toYoutubeUrl as is, as in parseExChannel.
                String url = InfoUtils.toYoutubeUrl(linkId);
                String channelId = header.getValue();
                String channelName = header.getTitle();

                List<VideoItem> items = parseItems(doc, itemsPath);

                channelSource = new TopVideosExChannel(name, url, kind, channelId, channelName, items);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return channelSource;
    }
}
