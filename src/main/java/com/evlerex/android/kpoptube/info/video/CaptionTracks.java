/*
 * Builds the caption choices for a video from parsed JSON. fromContext reads the caption track
 * array, puts an "Off" entry at position 0, and keeps only tracks that have a language code and
 * are not automatic ones. The selected position lives in index, starting at 0 (Off), and callers
 * map it back to a track with getTrack. getNames returns display names in the same order, built
 * once and cached.
 */
package com.evlerex.android.kpoptube.info.video;

import android.text.TextUtils;

import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.evlerex.android.kpoptube.info.InfoUtils;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

public final class CaptionTracks {

    /**
     * Selected position in tracks; setIndex does not range-check it, and getTrack returns null for
     * out-of-range values.
     */
    private int index;
    private List<CaptionTrack> tracks;
    private String[] names;

    private CaptionTracks(int index, List<CaptionTrack> tracks) {
        this.index = index;
        this.tracks = tracks;
        this.names = null;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * The Off entry is always present, so this is true only when at least one real track was kept.
     */
    public boolean hasMultipleTracks() {
        return tracks.size() > 1;
    }

    /**
     * tracks never changes after construction, so the array built on the first call stays valid
     * and the same array is returned afterwards.
     */
    public String[] getNames() {
        if (names != null)
            return names;

        String[] names = new String[tracks.size()];
        int i = 0;
        for (CaptionTrack track : tracks) {
            names[i] = track.name;
            i += 1;
        }
        this.names = names;
        return this.names;
    }

    public CaptionTrack getTrack(int index) {
        if (index >= 0 && index < tracks.size())
            return tracks.get(index);
        else
            return null;
    }

    public static CaptionTracks fromContext(DocumentContext context) {
        List<CaptionTrack> tracks = parseTracks(context);
        return new CaptionTracks(0, tracks);
    }

    private static List<CaptionTrack> parseTracks(DocumentContext context) {
        List<CaptionTrack> tracks = new ArrayList<>();
        tracks.add(defaultTrack());
        try {
            // If this path is missing or not an array, the exception is logged and only the Off
            // entry is returned.
            JSONArray array = context.read("$[0].playerResponse.captions.playerCaptionsTracklistRenderer.captionTracks");
            int count = array.size();
            // Indices count only accepted tracks, after Off: with three raw entries where the
            // second is skipped, the kept ones get 1 and 2.
            int index = 1;
            for (int i=0; i<count; ++i) {
                CaptionTrack track = parseTrack(index, array.get(i));
                if (track != null) {
                    tracks.add(track);
                    index += 1;
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return tracks;
    }

    /**
     * Any exception while reading, such as an entry that is not a map, is swallowed and yields
     * null, so the entry is left out.
     */
    private static CaptionTrack parseTrack(int index, Object object) {
        try {
            DocumentContext context = JsonPath.parse(JSONObject.toJSONString((Map) object));
            String languageCode = InfoUtils.readString(context, "$.languageCode");
            if (!TextUtils.isEmpty(languageCode)) {
                String name = InfoUtils.readString(context, "$.name.simpleText");
                String kind = InfoUtils.readString(context, "$.kind");
                String vssId = InfoUtils.readString(context, "$.vssId");
                // Automatically generated tracks are skipped
                if (!kind.equals("asr") && !vssId.startsWith("a."))
                    return new CaptionTrack(index, name, languageCode, kind, vssId);
            }
        }
        catch (Exception ignored) {
        }
        return null;
    }

    // First entry, used to turn captions off
    private static CaptionTrack defaultTrack() {
        // Index 0 matches the default selection that fromContext sets.
        return new CaptionTrack(0, "Off", "null", "", "");
    }

    public static class CaptionTrack {

        private int index;
        private String name;
        private String languageCode;
        private String kind;
        private String vssId;

        private CaptionTrack(int index, String name, String languageCode, String kind, String vssId) {
            this.index = index;
            this.name = name;
            this.languageCode = languageCode;
            this.kind = kind;
            this.vssId = vssId;
        }

        public String getName() {
            return name;
        }

        public String getLanguageCode() {
            return languageCode;
        }

        public String getKind() {
            return kind;
        }

        public String getVssId() { return vssId; }

    }

}
