/*
 * Turns one numbered section of a channel page JSON document into an album entry holding its
 * title, link and parsed videos, and carries that entry across a Parcel. The section number is
 * placed between a key prefix and a key suffix to build each JsonPath. detectType and
 * detectAltType only test whether the videos path resolves. parseAlbum and parseAltAlbum read the
 * title, link and video array for the primary and alternate key sets. Each array element is turned
 * back into its own JSON document and read with relative keys by parseVideo. Every failure is
 * caught where it occurs, so callers get NONE, null or a shorter list instead of an exception.
 */
package com.evlerex.android.kpoptube.info.channel;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;
import com.evlerex.android.kpoptube.AppUtils;
import com.evlerex.android.kpoptube.KPOPTubeConfiguration.CIAB;
import com.evlerex.android.kpoptube.KPOPTubeConfiguration.PLLI;
import com.evlerex.android.kpoptube.info.InfoUtils;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Album entry of a channel page. The channel id and name always come from the channel header, and the
 * videos come from the album's own array.
 */
class ChannelAlbum implements Parcelable, ChannelEntry {
    /**
     * The parse methods build an instance only when this is non-empty.
     */
    private String title;
    /**
     * Album link after toYoutubeUrl. getId exposes it, so the link serves as the entry's
     * identifier.
     */
    private String url;
    /**
     * Copied from the header's getValue and exposed again through getValue.
     */
    private String channelId;
    /**
     * Copied from the header's getTitle, not from getChannelName, which parseVideo uses as a
     * per-video fallback instead.
     */
    private String channelName;
    /**
     * Videos in array order, with entries that failed to parse dropped. The parse paths and the
     * Parcel constructor never leave this null, and an empty list means no entry parsed.
     */
    private List<ChannelItem2> videos;

    protected ChannelAlbum(String title, String url, String channelId, String channelName, List<ChannelItem2> videos) {
        this.title = title;
        this.url = url;
        this.channelId = channelId;
        this.channelName = channelName;
        this.videos = videos;
    }

    @Override
    public ChannelSection getSection() {
        // ExChannelAlbum overrides this with ALBLUMS_EX, so the two layouts stay distinguishable
        // after parsing.
        return ChannelSection.ALBLUMS;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getId() {
        // The link, not the channel id, is the identifier here.
        return url;
    }

    @Override
    public String getValue() {
        return channelId;
    }

    @Override
    public String getSubtitle() {
        // Albums have no subtitle, so this returns an empty string rather than null.
        return "";
    }

    @Override
    public String getChannelName() {
        return channelName;
    }

    public List<ChannelItem2> getVideos() {
        // Returns the held list itself, so a caller's changes show in this entry and in what
        // writeToParcel writes.
        return videos;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order here must match the Parcel constructor exactly (title, url, channelId, channelName, videos).
     * Reordering only one side shifts every later field on restore.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(url);
        dest.writeString(channelId);
        dest.writeString(channelName);
        dest.writeList(videos);
    }

    protected ChannelAlbum(Parcel in) {
        title = in.readString();
        url = in.readString();
        channelId = in.readString();
        channelName = in.readString();
        // readList appends into an existing list, so a fresh one is made first. This class's
        // loader resolves the stored ChannelItem2 values.
        videos = new ArrayList<>();
        in.readList(videos, ChannelAlbum.class.getClassLoader());
    }

    /**
     * createFromParcel always builds a plain ChannelAlbum through the Parcel constructor.
     */
    public static final Creator<ChannelAlbum> CREATOR = new Creator<ChannelAlbum>() {
        @Override
        public ChannelAlbum createFromParcel(Parcel in) {
            return new ChannelAlbum(in);
        }

        @Override
        public ChannelAlbum[] newArray(int size) {
            return new ChannelAlbum[size];
        }
    };

    /**
     * Probes only whether the album path exists at this section. The read throws when the path is
     * absent, which leaves NONE. For section 3 the path is VIDEOS_PATH_PREFIX + "3" +
     * DETECT_PATH_SUFFIX.
     */
    static ChannelSection detectType(DocumentContext dc, int sectionNo) {
        // This default is returned when the read below throws.
        ChannelSection section = ChannelSection.NONE;
        try {
            String index = Integer.toString(sectionNo);

            // The read's result is discarded, and only whether it throws matters. A section counts
            // as an album once this path resolves, even if its title later turns out empty in
            // parseAlbum.
            dc.read(CIAB.AlbumKeys.VIDEOS_PATH_PREFIX + index + CIAB.AlbumKeys.DETECT_PATH_SUFFIX);
            section = ChannelSection.ALBLUMS;
        } catch (Exception e) {
            // path missing: not an album section
        }
        return section;
    }

    /**
     * Returns null when the album title is empty or any read fails. Callers must treat null as "no
     * album at this section".
     */
    static ChannelAlbum parseAlbum(DocumentContext dc, int sectionNo, ChannelHeader header) {
        ChannelAlbum entry = null;
        try {
            String index = Integer.toString(sectionNo);

            // For sectionNo 2 this gives TITLE_PATH_PREFIX + "2" + TITLE_PATH_SUFFIX. The link and
            // videos paths are built the same way.
            String titlePath = CIAB.AlbumKeys.TITLE_PATH_PREFIX + index + CIAB.AlbumKeys.TITLE_PATH_SUFFIX;
            String urlPath = CIAB.AlbumKeys.URL_PATH_PREFIX + index + CIAB.AlbumKeys.URL_PATH_SUFFIX;
            String videosPath = CIAB.AlbumKeys.VIDEOS_PATH_PREFIX + index + CIAB.AlbumKeys.VIDEOS_PATH_SUFFIX;

            String title = InfoUtils.readString(dc, titlePath);
            // An empty title means no album, and the link and videos are then never read.
            if (!TextUtils.isEmpty(title)) {
                String url = InfoUtils.toYoutubeUrl(InfoUtils.readString(dc, urlPath));
                // The channel id and name are taken from the header, not from the album JSON.
                String channelId = header.getValue();
                String channelName = header.getTitle();
                // parseVideos catches its own errors, so a bad videos array yields an album with
                // an empty list rather than no album.
                List<ChannelItem2> videos = parseVideos(dc, videosPath, header);
                entry = new ChannelAlbum(title, url, channelId, channelName, videos);
            }
        } catch (Exception e) {
            // Any other failure, such as a throwing read or a null header, drops the whole album
            // and leaves null.
            e.printStackTrace();
        }

        return entry;
    }

    /**
     * Walks the array at key and numbers the kept videos from 1 with no gaps. index is raised
     * before each attempt and lowered again when parseVideo returns null. For [valid, invalid,
     * valid], the kept items get "1" and "2". If the path is missing or the value is not an array,
     * the read or the assignment throws and the list stays empty.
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
     * Turns one array element back into JSON and parses it alone, so the item keys are read
     * relative to that element. An element that is not a Map fails the cast and gives null. So
     * does an empty id, and parseVideos then skips it.
     */
    private static ChannelItem2 parseVideo(String index, Object data, ChannelHeader header) {
        ChannelItem2 video = null;
        try {
            String json = JSONObject.toJSONString((Map) data);
            DocumentContext dc = JsonPath.parse(json);

            String id = InfoUtils.readString(dc, CIAB.AlbumKeys.VIDEO_ID);
            if (!TextUtils.isEmpty(id)) {
                String title = InfoUtils.readString(dc, CIAB.AlbumKeys.VIDEO_TITLE);

                // The main thumbnail is tried first. Its width and height come from the shared
                // list-item keys in PLLI.
                String url = InfoUtils.readString(dc, CIAB.AlbumKeys.VIDEO_THUMB_URL);
                int width = InfoUtils.readInt(dc, PLLI.ListItemKeys.THUMB_WIDTH);
                int height = InfoUtils.readInt(dc, PLLI.ListItemKeys.THUMB_HEIGHT);

                // Alt
                if (TextUtils.isEmpty(url)) {
                    url = InfoUtils.readString(dc, CIAB.AlbumKeys.VIDEO_ALT_THUMB_URL);
                    // Width and height are replaced together with the URL, so the dimensions
                    // always belong to the chosen thumbnail.
                    width = InfoUtils.readInt(dc, PLLI.ListItemKeys.ALT_THUMB_WIDTH);
                    height = InfoUtils.readInt(dc, PLLI.ListItemKeys.ALT_THUMB_HEIGHT);
                }
                // The https rule is applied after the choice, to whichever URL was selected.
                url = InfoUtils.ensureHttps(url);

                // The duration arrives as a string and is converted with parseIntSafe.
                int duration = AppUtils.parseIntSafe(InfoUtils.readString(dc, CIAB.AlbumKeys.VIDEO_DURATION));
                String author = InfoUtils.readString(dc, CIAB.AlbumKeys.VIDEO_AUTHOR);
                String date = InfoUtils.readString(dc, CIAB.AlbumKeys.VIDEO_DATE);
                String views = InfoUtils.toYoutubeUrl(InfoUtils.readString(dc, CIAB.AlbumKeys.VIDEO_VIEWS));

                String channelName = InfoUtils.readString(dc, CIAB.AlbumKeys.VIDEO_CHANNEL_NAME);
                // value not used
                InfoUtils.toYoutubeUrl(InfoUtils.readString(dc, CIAB.AlbumKeys.VIDEO_LINK));
                String preferredOwner = InfoUtils.readString(dc, CIAB.AlbumKeys.VIDEO_PREFERRED_OWNER);
                String altChannelName = InfoUtils.readString(dc, CIAB.AlbumKeys.VIDEO_ALT_CHANNEL_NAME);
                // value not used
                InfoUtils.toYoutubeUrl(InfoUtils.readString(dc, CIAB.AlbumKeys.VIDEO_ALT_LINK));
                String owner = InfoUtils.readString(dc, CIAB.AlbumKeys.VIDEO_OWNER);
                String badge = InfoUtils.readString(dc, CIAB.AlbumKeys.VIDEO_BADGE);

                // Owner precedence is preferred owner, then the item's own owner, then the
                // header's value. With the preferred and own owners both empty, the result is
                // header.getValue().
                if (!TextUtils.isEmpty(preferredOwner)) {
                    owner = preferredOwner;
                } else if (TextUtils.isEmpty(owner)) {
                    owner = header.getValue();
                }

                // Name precedence is the item's name, then the alternate name, then the header's
                // getChannelName.
                if (TextUtils.isEmpty(channelName)) {
                    channelName = !TextUtils.isEmpty(altChannelName) ? altChannelName : header.getChannelName();
                }

                // This parser attaches an empty thumbnail list, and only ExChannelAlbum fills one.
                List<ChannelThumb> thumbs = new ArrayList<>();

                video = new ChannelItem2(index, id, title, url, width, height, duration, author, date, views, owner, channelName, badge, thumbs);
            }
        } catch (Exception e) {
            // malformed entry is skipped
        }
        return video;
    }

    /**
     * Same probe as detectType, but over the ALT_ keys. A hit still reports ALBLUMS, so the result
     * does not show which key set matched.
     */
    static ChannelSection detectAltType(DocumentContext dc, int sectionNo) {
        ChannelSection section = ChannelSection.NONE;
        try {
            String index = Integer.toString(sectionNo);

            dc.read(CIAB.AlbumKeys.ALT_VIDEOS_PATH_PREFIX + index + CIAB.AlbumKeys.ALT_DETECT_PATH_SUFFIX);
            section = ChannelSection.ALBLUMS;
        } catch (Exception e) {
            // path missing: not an album section
        }
        return section;
    }

    /**
     * Mirror of parseAlbum over the ALT_ keys. It shares parseVideos and parseVideo, so the item
     * keys inside the array are the same for both layouts. Null again means no album.
     */
    static ChannelAlbum parseAltAlbum(DocumentContext dc, int sectionNo, ChannelHeader header) {
        ChannelAlbum entry = null;
        try {
            String index = Integer.toString(sectionNo);

            String titlePath = CIAB.AlbumKeys.ALT_TITLE_PATH_PREFIX + index + CIAB.AlbumKeys.ALT_TITLE_PATH_SUFFIX;
            String urlPath = CIAB.AlbumKeys.ALT_URL_PATH_PREFIX + index + CIAB.AlbumKeys.ALT_URL_PATH_SUFFIX;
            String videosPath = CIAB.AlbumKeys.ALT_VIDEOS_PATH_PREFIX + index + CIAB.AlbumKeys.ALT_VIDEOS_PATH_SUFFIX;

            String title = InfoUtils.readString(dc, titlePath);
            if (!TextUtils.isEmpty(title)) {
                String url = InfoUtils.toYoutubeUrl(InfoUtils.readString(dc, urlPath));
                String channelId = header.getValue();
                String channelName = header.getTitle();
                List<ChannelItem2> videos = parseVideos(dc, videosPath, header);
                entry = new ChannelAlbum(title, url, channelId, channelName, videos);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return entry;
    }

}
