/*
 * Finds a related-artists block in a JsonPath document and parses it into a RelatedArtistsChannel,
 * a section made of ChannelItem rows. detectRelatedType only checks that a fixed path can be read
 * without an exception. parseChannel then reads the title, link and item array, and takes the
 * channel id and name from the ChannelHeader. Items are parsed one at a time, and items that fail
 * are dropped without leaving gaps in the numbering.
 */
package com.evlerex.android.kpoptube.info.channel;

import android.text.TextUtils;

import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;
import com.evlerex.android.kpoptube.KPOPTubeConfiguration;
import com.evlerex.android.kpoptube.info.InfoUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 추천 아티스트
 */
final class RelatedArtistsChannel extends ArtistSection {

    /**
     * 생성자
     */
    private RelatedArtistsChannel(String title, String url, String channelId, String channelName, List<ChannelItem> items) {
        super(title, url, channelId, channelName, items);
    }

    /**
     * Marks this section as RELATED_ARTISTS_EX for callers that dispatch on the section kind.
     */
    @Override
    public ChannelEntry.ChannelSection getSection() {
        return ChannelEntry.ChannelSection.RELATED_ARTISTS_EX;
    }

    /**
     * 추천아티스트 컨텐츠 형식
     * - 추천아티스트 여부 확인
     */
    static ChannelEntry.ChannelSection detectRelatedType(DocumentContext doc, int sectionNo) {
        ChannelEntry.ChannelSection section = ChannelEntry.ChannelSection.NONE;
        try {
            // The value read is discarded, because only whether the read throws matters. Any
            // exception leaves the result as NONE.
            doc.read(KPOPTubeConfiguration.CIRAEX.Paths.DETECT);
            //-- 추천아티스트인 경우 컨텐츠 파싱 가능
            section = ChannelEntry.ChannelSection.RELATED_ARTISTS_EX;
        } catch (Exception ignored) { }
        return section;
    }

    /**
     * 추천아티스트 컨텐츠 파싱
     */
    static RelatedArtistsChannel parseChannel(DocumentContext doc, int sectionNo, ChannelHeader header) {
        RelatedArtistsChannel channelSource = null;
        try {
            String titlePath = KPOPTubeConfiguration.CIRAEX.Paths.TITLE;
            String linkPath = KPOPTubeConfiguration.CIRAEX.Paths.LINK;
            String itemsPath = KPOPTubeConfiguration.CIRAEX.Paths.ITEMS;

            //-- 콘텐츠 아이디가 설정된 경우 추천아티스트 컨텐츠가 존재
            String title = InfoUtils.readString(doc, titlePath);
            // An empty or missing title means there is no related-artists content, and null is
            // returned. Null is also returned when any step throws.
            if (!TextUtils.isEmpty(title)) {
                String link = InfoUtils.readString(doc, linkPath);
                // The raw link read from the document goes through toYoutubeUrl to become the
                // section url.
                String url = InfoUtils.toYoutubeUrl(link);

                // Channel id and name come from the page header, not from the section's own JSON.
                String channel = header.getValue();
                String channelName = header.getTitle();

                // parseItems catches its own errors and returns whatever it parsed before the
                // failure. A broken item array therefore yields a section with fewer items or
                // none, not a null section.
                List<ChannelItem> items = parseItems(doc, itemsPath);

                channelSource = new RelatedArtistsChannel(title, url, channel, channelName, items);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return channelSource;
    }

    private static List<ChannelItem> parseItems(DocumentContext doc, String itemsPath) {
        List<ChannelItem> items = new ArrayList<>();
        try {
            net.minidev.json.JSONArray itemArray = doc.read((itemsPath));
            int size = itemArray.size();
            //-- 순번은 파싱에 성공한 항목에만 매긴다.
            for (int i=0, idx=0; i<size; i++) {
                // no is always one past the last accepted number, so failed items use up no
                // number. If elements 0 and 2 parse and element 1 fails, they are numbered "1" and
                // "2".
                int no = idx + 1;
                ChannelItem item = parseItem(Integer.toString(no), itemArray.get(i));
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

    private static ChannelItem parseItem(String no, Object data) {
        ChannelItem item = null;
        try {
            // Each element is cast to a Map, turned back into JSON text and parsed again, so the
            // item paths are read relative to that element alone. An element that isn't a Map
            // throws, and it is skipped.
            DocumentContext itemDoc = JsonPath.parse(net.minidev.json.JSONObject.toJSONString((Map) data));
            String id = InfoUtils.readString(itemDoc, KPOPTubeConfiguration.CIRAEX.Paths.ITEM_ID);
            // Items without an id are dropped. For the rest, the thumbnail url is passed through
            // ensureHttps before the item is built.
            if (!TextUtils.isEmpty(id)) {
                String title = InfoUtils.readString(itemDoc, KPOPTubeConfiguration.CIRAEX.Paths.ITEM_TITLE);
                String url = InfoUtils.toYoutubeUrl(InfoUtils.readString(itemDoc, KPOPTubeConfiguration.CIRAEX.Paths.ITEM_LINK));
                String thumbnail = InfoUtils.ensureHttps(InfoUtils.readString(itemDoc, KPOPTubeConfiguration.CIRAEX.Paths.ITEM_THUMBNAIL));
                String subscribers = InfoUtils.readString(itemDoc, KPOPTubeConfiguration.CIRAEX.Paths.ITEM_SUBSCRIBERS);
                String videoCount = InfoUtils.readString(itemDoc, KPOPTubeConfiguration.CIRAEX.Paths.ITEM_VIDEO_COUNT);
                item = new ChannelItem(no, id, title, url, thumbnail, subscribers, videoCount);
            }
        } catch (Exception ignored) { }
        return item;
    }
}
