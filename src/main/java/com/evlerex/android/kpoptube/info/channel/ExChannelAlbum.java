/*
 * Parses the extended album layout of a channel page section, using the CIABEX key set, into an
 * entry that reports ALBLUMS_EX. It follows ChannelAlbum's probe-and-parse pairs. Its own private
 * static parseVideos and parseVideo hide the parent's, so parseExAlbum and parseAltExAlbum always
 * reach the versions here. Per video, the alternate thumbnail is tried before the main one, and a
 * ChannelThumb list is read from each item through parseThumbs and parseThumb. Errors are caught
 * where they occur, giving NONE, null or shorter lists.
 */
package com.evlerex.android.kpoptube.info.channel;

import android.text.TextUtils;

import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;
import com.evlerex.android.kpoptube.AppUtils;
import com.evlerex.android.kpoptube.KPOPTubeConfiguration.CIABEX;
import com.evlerex.android.kpoptube.KPOPTubeConfiguration.PLLI;
import com.evlerex.android.kpoptube.info.InfoUtils;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Adds no fields. Only the section tag and the parse paths differ from ChannelAlbum, and
 * writeToParcel is inherited unchanged.
 */
final class ExChannelAlbum extends ChannelAlbum {

    /**
     * Private, so instances come only from parseExAlbum and parseAltExAlbum.
     */
    private ExChannelAlbum(String title, String url, String channelId, String channelName, List<ChannelItem2> videos) {
        super(title, url, channelId, channelName, videos);
    }

    @Override
    public ChannelSection getSection() {
        // Lets consumers tell this layout apart from plain albums, which report ALBLUMS.
        return ChannelSection.ALBLUMS_EX;
    }

    /**
     * Probes only whether the path exists at this section. A missing path throws and leaves NONE.
     */
    static ChannelSection detectExType(DocumentContext dc, int sectionNo) {
        ChannelSection section = ChannelSection.NONE;
        try {
            String index = Integer.toString(sectionNo);

            // The result is ignored, and only whether the CIABEX videos path with the detect
            // suffix resolves counts.
            dc.read(CIABEX.ExAlbumKeys.VIDEOS_PATH_PREFIX + index + CIABEX.ExAlbumKeys.DETECT_PATH_SUFFIX);
            section = ChannelSection.ALBLUMS_EX;
        } catch (Exception e) {
            // path missing: not an album section
        }
        return section;
    }

    /**
     * Returns null when the album title is empty or any read fails.
     */
    static ExChannelAlbum parseExAlbum(DocumentContext dc, int sectionNo, ChannelHeader header) {
        ExChannelAlbum entry = null;
        try {
            String index = Integer.toString(sectionNo);

            // For sectionNo 4 this gives the CIABEX TITLE_PATH_PREFIX + "4" + TITLE_PATH_SUFFIX.
            // The other two paths follow the same pattern.
            String titlePath = CIABEX.ExAlbumKeys.TITLE_PATH_PREFIX + index + CIABEX.ExAlbumKeys.TITLE_PATH_SUFFIX;
            String urlPath = CIABEX.ExAlbumKeys.URL_PATH_PREFIX + index + CIABEX.ExAlbumKeys.URL_PATH_SUFFIX;
            String videosPath = CIABEX.ExAlbumKeys.VIDEOS_PATH_PREFIX + index + CIABEX.ExAlbumKeys.VIDEOS_PATH_SUFFIX;

            String title = InfoUtils.readString(dc, titlePath);
            // With an empty title, null is returned and nothing else is read.
            if (!TextUtils.isEmpty(title)) {
                String url = InfoUtils.toYoutubeUrl(InfoUtils.readString(dc, urlPath));
                String channelId = header.getValue();
                String channelName = header.getTitle();
                // Resolves to this class's parseVideos, which attaches a thumbnail list to each
                // video.
                List<ChannelItem2> videos = parseVideos(dc, videosPath, header);
                entry = new ExChannelAlbum(title, url, channelId, channelName, videos);
            }
        } catch (Exception e) {
            // A throwing read, or a throwing call on the header, drops the whole album.
            e.printStackTrace();
        }

        return entry;
    }

    /**
     * Numbering matches the parent: index counts only kept videos, so a skipped element leaves no
     * gap. For [bad, good], the good one gets "1".
     */
    private static List<ChannelItem2> parseVideos(DocumentContext dc, String key, ChannelHeader header) {
        List<ChannelItem2> videos = new ArrayList<>();
        try {
            int index = 0;
            JSONArray items = dc.read(key);
            for (int i = 0, count = items.size(); i < count; i++) {
                index++;
                ChannelItem2 video = parseVideo(Integer.toString(index), items.get(i), header);
                if (video != null) {
                    videos.add(video);
                } else {
                    index--;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return videos;
    }

    /**
     * Each element is parsed again as its own document. A non-Map element or an empty id gives
     * null.
     */
    private static ChannelItem2 parseVideo(String index, Object data, ChannelHeader header) {
        ChannelItem2 video = null;
        try {
            String json = JSONObject.toJSONString((Map) data);
            DocumentContext dc = JsonPath.parse(json);

            String id = InfoUtils.readString(dc, CIABEX.ExAlbumKeys.VIDEO_ID);
            if (!TextUtils.isEmpty(id)) {
                String title = InfoUtils.readString(dc, CIABEX.ExAlbumKeys.VIDEO_TITLE);

                // The order is reversed from ChannelAlbum: the alternate thumbnail is tried first,
                // with ALT_ width and height from PLLI.
                String url = InfoUtils.readString(dc, CIABEX.ExAlbumKeys.VIDEO_ALT_THUMB_URL);
                int width = InfoUtils.readInt(dc, PLLI.ListItemKeys.ALT_THUMB_WIDTH);
                int height = InfoUtils.readInt(dc, PLLI.ListItemKeys.ALT_THUMB_HEIGHT);

                // Alt
                if (TextUtils.isEmpty(url)) {
                    // The main thumbnail is used only when the alternate URL is empty, and the
                    // dimensions switch along with it.
                    url = InfoUtils.readString(dc, CIABEX.ExAlbumKeys.VIDEO_THUMB_URL);
                    width = InfoUtils.readInt(dc, PLLI.ListItemKeys.THUMB_WIDTH);
                    height = InfoUtils.readInt(dc, PLLI.ListItemKeys.THUMB_HEIGHT);
                }
                url = InfoUtils.ensureHttps(url);

                int duration = AppUtils.parseIntSafe(InfoUtils.readString(dc, CIABEX.ExAlbumKeys.VIDEO_DURATION));
                String author = InfoUtils.readString(dc, CIABEX.ExAlbumKeys.VIDEO_AUTHOR);
                String date = InfoUtils.readString(dc, CIABEX.ExAlbumKeys.VIDEO_DATE);
                String views = InfoUtils.toYoutubeUrl(InfoUtils.readString(dc, CIABEX.ExAlbumKeys.VIDEO_VIEWS));

                String channelName = InfoUtils.readString(dc, CIABEX.ExAlbumKeys.VIDEO_CHANNEL_NAME);
                // value not used
                InfoUtils.toYoutubeUrl(InfoUtils.readString(dc, CIABEX.ExAlbumKeys.VIDEO_LINK));
                String preferredOwner = InfoUtils.readString(dc, CIABEX.ExAlbumKeys.VIDEO_PREFERRED_OWNER);
                String altChannelName = InfoUtils.readString(dc, CIABEX.ExAlbumKeys.VIDEO_ALT_CHANNEL_NAME);
                // value not used
                InfoUtils.toYoutubeUrl(InfoUtils.readString(dc, CIABEX.ExAlbumKeys.VIDEO_ALT_LINK));
                String owner = InfoUtils.readString(dc, CIABEX.ExAlbumKeys.VIDEO_OWNER);
                String badge = InfoUtils.readString(dc, CIABEX.ExAlbumKeys.VIDEO_BADGE);

                // Same owner precedence as ChannelAlbum: preferred owner, then the item's own
                // owner, then the header's value.
                if (!TextUtils.isEmpty(preferredOwner)) {
                    owner = preferredOwner;
                } else if (TextUtils.isEmpty(owner)) {
                    owner = header.getValue();
                }

                // Same name fallback as ChannelAlbum: the item's name, then the alternate name,
                // then header.getChannelName.
                if (TextUtils.isEmpty(channelName)) {
                    channelName = !TextUtils.isEmpty(altChannelName) ? altChannelName : header.getChannelName();
                }

                // Unlike ChannelAlbum, this reads the item's thumbnail array. A missing array
                // gives an empty list, not a failed video.
                List<ChannelThumb> thumbs = parseThumbs(dc);

                video = new ChannelItem2(index, id, title, url, width, height, duration, author, date, views, owner, channelName, badge, thumbs);
            }
        } catch (Exception e) {
            // malformed entry is skipped
        }
        return video;
    }

    /**
     * Reads the THUMBS array of one video document and numbers the kept thumbnails from 1 without
     * gaps, raising and lowering index as parseVideos does. A missing array, or a value that is
     * not an array, throws inside the try and returns the empty list.
     */
    private static List<ChannelThumb> parseThumbs(DocumentContext dc) {
        List<ChannelThumb> thumbs = new ArrayList<>();
        try {
            int index = 0;
            JSONArray items = dc.read(CIABEX.ExAlbumKeys.THUMBS);
            for (int i = 0, count = items.size(); i < count; i++) {
                index++;
                ChannelThumb thumb = parseThumb(Integer.toString(index), items.get(i));
                if (thumb != null) {
                    thumbs.add(thumb);
                } else {
                    index--;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return thumbs;
    }

    /**
     * A thumbnail needs a non-empty URL. Otherwise null is returned, and parseThumbs skips it.
     */
    private static ChannelThumb parseThumb(String index, Object data) {
        ChannelThumb video = null;
        try {
            String json = JSONObject.toJSONString((Map) data);
            DocumentContext dc = JsonPath.parse(json);

            String url = InfoUtils.readString(dc, CIABEX.ExAlbumKeys.THUMB_URL);
            if (!TextUtils.isEmpty(url)) {

                // Width and height stay strings here, unlike the int dimensions stored on the
                // video.
                String width = InfoUtils.readString(dc, CIABEX.ExAlbumKeys.THUMB_WIDTH);
                String height = InfoUtils.readString(dc, CIABEX.ExAlbumKeys.THUMB_HEIGHT);

                video = new ChannelThumb(index, url, width, height);
            }
        } catch (Exception e) {
            // malformed entry is skipped
        }
        return video;
    }

    /**
     * Probe over the ALT_ CIABEX keys. A hit also reports ALBLUMS_EX, so the result does not show
     * whether the primary or the alternate keys matched.
     */
    static ChannelSection detectAltExType(DocumentContext dc, int sectionNo) {
        ChannelSection section = ChannelSection.NONE;
        try {
            String index = Integer.toString(sectionNo);

            dc.read(CIABEX.ExAlbumKeys.ALT_VIDEOS_PATH_PREFIX + index + CIABEX.ExAlbumKeys.ALT_DETECT_PATH_SUFFIX);
            section = ChannelSection.ALBLUMS_EX;
        } catch (Exception e) {
            // path missing: not an album section
        }
        return section;
    }

    /**
     * Mirror of parseExAlbum over the ALT_ keys, sharing this class's parseVideos. Null means no
     * album.
     */
    static ExChannelAlbum parseAltExAlbum(DocumentContext dc, int sectionNo, ChannelHeader header) {
        ExChannelAlbum entry = null;
        try {
            String index = Integer.toString(sectionNo);

            String titlePath = CIABEX.ExAlbumKeys.ALT_TITLE_PATH_PREFIX + index + CIABEX.ExAlbumKeys.ALT_TITLE_PATH_SUFFIX;
            String urlPath = CIABEX.ExAlbumKeys.ALT_URL_PATH_PREFIX + index + CIABEX.ExAlbumKeys.ALT_URL_PATH_SUFFIX;
            String videosPath = CIABEX.ExAlbumKeys.ALT_VIDEOS_PATH_PREFIX + index + CIABEX.ExAlbumKeys.ALT_VIDEOS_PATH_SUFFIX;

            String title = InfoUtils.readString(dc, titlePath);
            if (!TextUtils.isEmpty(title)) {
                String url = InfoUtils.toYoutubeUrl(InfoUtils.readString(dc, urlPath));
                String channelId = header.getValue();
                String channelName = header.getTitle();
                List<ChannelItem2> videos = parseVideos(dc, videosPath, header);
                entry = new ExChannelAlbum(title, url, channelId, channelName, videos);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return entry;
    }
}
