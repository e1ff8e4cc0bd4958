/*
 * Maps the app's home sections and their sub-tabs to server codes, request parameters and URLs,
 * and parses server JSON into VideoItem objects. HomeSection saves the chosen section by ordinal
 * in the default shared preferences, rebuilds it through fromIndex and creates the matching
 * fragment. Section and sub-tab string resource ids are resolved by position in parallel arrays:
 * sectionTitleIds, sectionCodes, filterValuesBySection and subTitleIdsBySection. The resulting
 * codes feed buildUrlForSection and buildSectionParams. Endpoint URLs come from
 * KPOPTubeConfiguration.KT.Endpoints.
 */
package com.evlerex.android.kpoptube;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import com.evlerex.android.kpoptube.search.SearchParams;
import com.evlerex.android.kpoptube.model.VideoItem;

public class KpopTubeHelper {

  /**
   * Home sections in a fixed order. The ordinal is what saveSelected stores and fromIndex reads
   * back, so reordering or inserting constants changes which section a saved value selects.
   */
  public enum HomeSection {

    Trending(R.string.trending),
    TodaysHotlists(R.string.todays_hotlists),
    BrandNewMusic(R.string.brand_new_music),
    TopCharts(R.string.top_charts),
    Music(R.string.music),
    Video(R.string.video),
    TVShows(R.string.tv_shows),
    Fancam(R.string.fancam),
    DanceCover(R.string.dance_cover),
    Karaoke(R.string.karaoke),
    Favorites(R.string.favorites),
    Playlist(R.string.playlists);

    private int titleRes;

    HomeSection(int titleRes) {
      this.titleRes = titleRes;
    }

    public int getTitleRes() {
      return titleRes;
    }

    /**
     * Maps 0 to 11 to the constant at that position in declaration order; any other value,
     * including a negative one, yields Trending.
     */
    public static HomeSection fromIndex(int index) {
      HomeSection[] values = values();
      switch (index) {
        case 0:
          return values[0];
        case 1:
          return values[1];
        case 2:
          return values[2];
        case 3:
          return values[3];
        case 4:
          return values[4];
        case 5:
          return values[5];
        case 6:
          return values[6];
        case 7:
          return values[7];
        case 8:
          return values[8];
        case 9:
          return values[9];
        case 10:
          return values[10];
        case 11:
          return values[11];
        default:
          return values[0];
      }
    }

    /**
     * Stores the ordinal under the key "home". commit writes synchronously, and its boolean result
     * is ignored.
     */
    public static void saveSelected(Context context, HomeSection home) {
      SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
      SharedPreferences.Editor editor = preferences.edit();
      editor.putInt("home", home.ordinal());
      editor.commit();
    }

    public static HomeSection loadSelected(Context context) {
      SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
      // With no saved value the default 0 selects Trending.
      return fromIndex(preferences.getInt("home", 0));
    }

    /**
     * Each of the first ten sections gets a TabFragment keyed by its own title resource. Favorites
     * and Playlist get a MainTabsFragment with the flag set to true. No constant reaches the
     * default branch, which falls back to Trending.
     */
    public static Fragment createFragment(HomeSection section) {
      Fragment fragment;
      switch (section) {
        case Trending:
          fragment = TabFragment.newInstance(R.string.trending);
          break;
        case TodaysHotlists:
          fragment = TabFragment.newInstance(R.string.todays_hotlists);
          break;
        case BrandNewMusic:
          fragment = TabFragment.newInstance(R.string.brand_new_music);
          break;
        case TopCharts:
          fragment = TabFragment.newInstance(R.string.top_charts);
          break;
        case Music:
          fragment = TabFragment.newInstance(R.string.music);
          break;
        case Video:
          fragment = TabFragment.newInstance(R.string.video);
          break;
        case TVShows:
          fragment = TabFragment.newInstance(R.string.tv_shows);
          break;
        case Fancam:
          fragment = TabFragment.newInstance(R.string.fancam);
          break;
        case DanceCover:
          fragment = TabFragment.newInstance(R.string.dance_cover);
          break;
        case Karaoke:
          fragment = TabFragment.newInstance(R.string.karaoke);
          break;
        case Favorites:
          fragment = MainTabsFragment.newInstance(R.string.favorites, true);
          break;
        case Playlist:
          fragment = MainTabsFragment.newInstance(R.string.playlists, true);
          break;
        default:
          fragment = TabFragment.newInstance(R.string.trending);
          break;
      }
      return fragment;
    }

    public static Fragment loadFragment(Context context) {
      HomeSection selectedHome = loadSelected(context);
      return createFragment(selectedHome);
    }

    /**
     * Titles come out in declaration order, so titles[i] names the section that fromIndex(i)
     * returns.
     */
    public static String[] getTitles(Context context) {
      HomeSection[] values = HomeSection.values();
      String[] titles = new String[values.length];
      int i = 0;
      for (HomeSection value : values) {
        titles[i] = context.getString(value.getTitleRes());
        i++;
      }
      return titles;
    }

  }

  /**
   * Passed for unused string slots; the builders below skip empty values, so those keys are left
   * out of the request.
   */
  public static String getEmptyValue() {
    return "";
  }

  /**
   * Appends query parameters after any query baseUrl already has. The integer codes are added only
   * when zero or more, the strings only when non-null and non-empty, and "ai"="1" is always added
   * last; Uri.Builder encodes each value. For example os=-1, tt=2, vt="1", vst="3" with the rest
   * empty adds tt=2&vt=1&vst=3&ai=1.
   */
  private static String buildSearchUrl(String baseUrl, int osCode, int ttCode,
                                       String vtVal, String vstVal, String cnVal, String lkVal, String aoVal) {
    Uri.Builder builder = Uri.parse(baseUrl).buildUpon();
    if (osCode >= 0) builder.appendQueryParameter("os", Integer.toString(osCode));
    if (ttCode >= 0) builder.appendQueryParameter("tt", Integer.toString(ttCode));
    if (!TextUtils.isEmpty(vtVal)) builder.appendQueryParameter("vt", vtVal);
    if (!TextUtils.isEmpty(vstVal)) builder.appendQueryParameter("vst", vstVal);
    if (!TextUtils.isEmpty(cnVal)) builder.appendQueryParameter("cn", cnVal);
    if (!TextUtils.isEmpty(lkVal)) builder.appendQueryParameter("lk", lkVal);
    if (!TextUtils.isEmpty(aoVal)) builder.appendQueryParameter("ao", aoVal);
    builder.appendQueryParameter("ai", "1");
    return builder.build().toString();
  }

  /**
   * Uses the same filtering as buildSearchUrl plus the "ci" value, but collects the result into a
   * HashMap, so the keys have no fixed order. "ai" is always present.
   */
  private static Map<String, String> buildQueryParams(int osCode, int ttCode,
                                                      String vtVal, String vstVal, String cnVal, String ciVal, String lkVal, String aoVal) {
    Map<String, String> params = new HashMap<>();
    if (osCode >= 0) params.put("os", Integer.toString(osCode));
    if (ttCode >= 0) params.put("tt", Integer.toString(ttCode));
    if (!TextUtils.isEmpty(vtVal)) params.put("vt", vtVal);
    if (!TextUtils.isEmpty(vstVal)) params.put("vst", vstVal);
    if (!TextUtils.isEmpty(cnVal)) params.put("cn", cnVal);
    if (!TextUtils.isEmpty(ciVal)) params.put("ci", ciVal);
    if (!TextUtils.isEmpty(lkVal)) params.put("lk", lkVal);
    if (!TextUtils.isEmpty(aoVal)) params.put("ao", aoVal);
    params.put("ai", "1");
    return params;
  }

  /**
   * Title resources of the ten tab sections. A resource's position here is the row index used in
   * sectionCodes, filterValuesBySection and subTitleIdsBySection.
   */
  private static int[] sectionTitleIds = {
      R.string.trending,
      R.string.todays_hotlists,
      R.string.brand_new_music,
      R.string.top_charts,
      R.string.music,
      R.string.video,
      R.string.tv_shows,
      R.string.fancam,
      R.string.dance_cover,
      R.string.karaoke
  };

  /**
   * Server section code for the entry of sectionTitleIds at the same position.
   */
  private static int[] sectionCodes = {
      /*trending*/101,
      /*hotlists*/102,
      /*brand new music*/103,
      /*charts*/104,
      /*music*/1,
      /*video*/2,
      /*tvshow*/3,
      /*fancam*/5,
      /*cover*/7,
      /*karaoke*/9
  };

  /**
   * Sub-tab codes per section; filterValuesBySection lists these rows in the same order as
   * sectionTitleIds.
   */
  private static int[] trendingFilters = {2, 3};
  private static int[] todaysHotlistsFilters = {2, 3, 4, 5, 6, 7, 8, 9};
  private static int[] brandNewMusicFilters = {2, 3, 4, 5, 6, 7, 8, 9};
  private static int[] topChartsFilters = {2, 3};
  private static int[] musicFilters = {2, 3, 4, 5};
  private static int[] videoFilters = {0};
  private static int[] tvShowFilters = {0, 2, 3, 4, 5, 6};
  private static int[] fancamFilters = {0};
  private static int[] danceCoverFilters = {0};
  private static int[] karaokeFilters = {0};

  /**
   * Indexed like sectionTitleIds. Within a row, position j is the code returned for the sub-tab at
   * position j of the matching subTitleIdsBySection row.
   */
  private static int[][] filterValuesBySection = {
      trendingFilters,
      todaysHotlistsFilters,
      brandNewMusicFilters,
      topChartsFilters,
      musicFilters,
      videoFilters,
      tvShowFilters,
      fancamFilters,
      danceCoverFilters,
      karaokeFilters
  };

  /**
   * An unknown title id falls back to index 0, the trending code 101. For example R.string.music
   * sits at index 4 and gives code 1.
   */
  public static int getSectionCode(int sectionTitleId) {
    int sectionIndex = AppUtils.indexOfValue(sectionTitleIds, sectionTitleId);
    if (sectionIndex < 0) sectionIndex = 0;
    return sectionCodes[sectionIndex];
  }

  /**
   * Finds the section row the same way, then the sub-tab's position in its subtitle row, and
   * returns the filter code at that same position; unknown ids fall back to position 0. For
   * example trending with popular_artists finds position 1 and returns trendingFilters[1], which
   * is 3. The filter row must be longer than the position found, or the read throws
   * ArrayIndexOutOfBoundsException.
   */
  public static int getSubCode(int sectionTitleId, int subTitleId) {
    int sectionIndex = AppUtils.indexOfValue(sectionTitleIds, sectionTitleId);
    if (sectionIndex < 0) sectionIndex = 0;
    int[] subTitleIds = subTitleIdsBySection[sectionIndex];
    int[] filterValues = filterValuesBySection[sectionIndex];
    int subIndex = AppUtils.indexOfValue(subTitleIds, subTitleId);
    if (subIndex < 0) subIndex = 0;
    return filterValues[subIndex];
  }

  /**
   * Sub-tab title rows, gathered into subTitleIdsBySection for getSubCode and getSubTitleIds.
   */
  private static int[] trendingSubTitleIds = {
      R.string.trending_hotlist,
      R.string.popular_artists
  };
  private static int[] musicSubTitleIds = {
      R.string.music,
      R.string.dance,
      R.string.ballad,
      R.string.hiphop,
      R.string.rnb,
      R.string.rock,
      R.string.ost,
      R.string.indie_folk
  };
  private static int[] musicSubTitleIdsAlt = {
      R.string.released,
      R.string.music,
      R.string.dance,
      R.string.ballad,
      R.string.hiphop_rnb,
      R.string.ost,
      R.string.indie_folk,
      R.string.newcomers
  };
  private static int[] topChartsSubTitleIds = {
      R.string.weekly_top_100_songs,
      R.string.weekly_top_100_music_videos
  };
  private static int[] videoSubTitleIds = {
      R.string.latest_videos,
      R.string.teasers,
      R.string.making_films,
      R.string.dance_practice
  };
  private static int[] fancamSubTitleIds = {
      R.string.latest_videos
  };
  private static int[] tvShowSubTitleIds = {
      R.string.latest,
      R.string.kbs,
      R.string.mbc,
      R.string.sbs,
      R.string.mnet,
      R.string.arirang
  };
  private static int[] danceCoverSubTitleIds = {
      R.string.latest_videos
  };
  private static int[] karaokeSubTitleIds = {
      R.string.latest_videos
  };
  private static int[] favoritesSubTitleIds = {
    R.string.latest_videos
  };
  /**
   * Indexed by the position of the section's title in sectionTitleIds, as found by getSubTitleIds
   * and getSubCode.
   */
  private static int[][] subTitleIdsBySection = {
      trendingSubTitleIds,
      musicSubTitleIds,
      musicSubTitleIdsAlt,
      topChartsSubTitleIds,
      videoSubTitleIds,
      fancamSubTitleIds,
      tvShowSubTitleIds,
      danceCoverSubTitleIds,
      karaokeSubTitleIds,
      favoritesSubTitleIds
  };

  /**
   * Returns the shared static array itself, so a caller that modifies it changes the table for
   * every later lookup. An unknown section gets row 0.
   */
  public static int[] getSubTitleIds(int sectionTitleId) {
    int sectionIndex = AppUtils.indexOfValue(sectionTitleIds, sectionTitleId);
    if (sectionIndex < 0) sectionIndex = 0;
    return subTitleIdsBySection[sectionIndex];
  }

  public static String getPrimaryBaseUrl() {
    return KPOPTubeConfiguration.KT.Endpoints.primaryBaseUrl;
  }

  public static String getSecondaryBaseUrl() {
    return KPOPTubeConfiguration.KT.Endpoints.secondaryBaseUrl;
  }

  public static String getTertiaryBaseUrl() {
    return KPOPTubeConfiguration.KT.Endpoints.tertiaryBaseUrl;
  }

  /**
   * Passes the search parameters by position into the vt, vst, cn, ci, lk and ao slots of
   * buildQueryParams, in that order; empty ones are dropped.
   */
  public static Map<String, String> buildParamsFor(int os, int tt, SearchParams searchParams) {
    return buildQueryParams(os, tt, searchParams.getCountry(), searchParams.getDuration(),
        searchParams.getUploadDate(), searchParams.getChannelSort(), searchParams.getFilteredQuery(), searchParams.getSortOrder());
  }

  /**
   * Four sections pick a fixed endpoint URL. Every other section gets sectionSearchUrl with its
   * section code as vt and its sub-tab code as vst. For brand new music and today's hotlists, the
   * filter code minus 2 indexes the URL array, so code 2 selects element 0 and code 9 selects
   * element 7; every filter in those rows is at least 2.
   */
  public static String buildUrlForSection(int os, int tt, int sectionId, int subId) {
    String homeUrl;
    switch (sectionId) {
      case R.string.brand_new_music:
        int bIndex = KpopTubeHelper.getSubCode(sectionId, subId) - 2;
        homeUrl = KPOPTubeConfiguration.KT.Endpoints.brandNewMusicUrls[bIndex];
        break;
      case R.string.todays_hotlists:
        int dIndex = KpopTubeHelper.getSubCode(sectionId, subId) - 2;
        homeUrl = KPOPTubeConfiguration.KT.Endpoints.todaysHotlistsUrls[dIndex];
        break;
      case R.string.top_charts:
        // A sub-tab other than the two weekly lists falls back to topChartsUrl.
        if (subId == R.string.weekly_top_100_songs) {
          homeUrl = KPOPTubeConfiguration.KT.Endpoints.weeklyTopSongsUrl;
        } else if (subId == R.string.weekly_top_100_music_videos) {
          homeUrl = KPOPTubeConfiguration.KT.Endpoints.weeklyTopMusicVideosUrl;
        } else {
          homeUrl = KPOPTubeConfiguration.KT.Endpoints.topChartsUrl;
        }
        break;
      case R.string.trending:
        // Any sub-tab other than trending_hotlist, including an unknown one, gets the popular
        // artists URL.
        homeUrl = subId == R.string.trending_hotlist ? KPOPTubeConfiguration.KT.Endpoints.trendingHotlistUrl
            : KPOPTubeConfiguration.KT.Endpoints.popularArtistsUrl;
        break;
      default:
        int section = getSectionCode(sectionId);
        int sub = KpopTubeHelper.getSubCode(sectionId, subId);
        // cn, lk and ao are empty and so omitted; os and tt appear only when not negative.
        homeUrl = buildSearchUrl(KPOPTubeConfiguration.KT.Endpoints.sectionSearchUrl, os, tt, Integer.toString(section), Integer.toString(sub),
            KpopTubeHelper.getEmptyValue(), KpopTubeHelper.getEmptyValue(), KpopTubeHelper.getEmptyValue());
    }
    return homeUrl;
  }

  /**
   * Map form of the default branch of buildUrlForSection: the section code as vt and the sub code
   * as vst, with ci, cn, lk and ao left empty and therefore omitted.
   */
  public static Map<String, String> buildSectionParams(int os, int tt, int sectionId, int subId) {
    int section = getSectionCode(sectionId);
    int sub = getSubCode(sectionId, subId);
    return buildQueryParams(os, tt, Integer.toString(section), Integer.toString(sub),
        KpopTubeHelper.getEmptyValue(), KpopTubeHelper.getEmptyValue(), KpopTubeHelper.getEmptyValue(), KpopTubeHelper.getEmptyValue());
  }

  /**
   * The "vn" value of a related-list request: the channel key ("0" for any channel) and the
   * video's server number, joined with "_".
   */
  public static String buildChannelParam(String channelKey, String number) {
    return channelKey + "_" + number;
  }

  /**
   * Both values are required; if either is null or empty, the map is returned empty rather than
   * with one key.
   */
  public static Map<String, String> buildVideoIdParams(String artistName, String vId) {
    Map<String, String> params = new HashMap<>();
    if (!TextUtils.isEmpty(artistName) && !TextUtils.isEmpty(vId)) {
      params.put("vn", artistName);
      params.put("vi", vId);
    }
    return params;
  }

  /**
   * Expects a 19-character ISO 8601 timestamp and keeps only the year, month and day, read from
   * characters 0 to 3, 5 to 6 and 8 to 9. The result is "1_" + year + "_" + month + "_" + day +
   * "_" + sessionId. Any other length, or an empty or null value, gives the fixed default with the
   * same sessionId suffix.
   */
  public static String formatDate(String sessionId, String iso8601Date) {
    String defaultDate = "1_1900_01_01_" + sessionId;
    return !TextUtils.isEmpty(iso8601Date) && iso8601Date.length() == 19 ? "1_" + iso8601Date.substring(0, 4) + "_" + iso8601Date.substring(5, 7) + "_" + iso8601Date.substring(8, 10) + "_" + sessionId : defaultDate;
  }

  /**
   * Unlike buildQueryParams, every key is always put, even when its value is null or empty.
   */
  public static Map<String, String> buildVideoQueryParams(String vId, String vt, String vst, String en) {
    Map<String, String> params = new HashMap<>();
    params.put("vi", vId);
    params.put("vt", vt);
    params.put("vst", vst);
    params.put("en", en);
    return params;
  }

  /**
   * optString turns a missing key into an empty string rather than null. Arguments are passed in
   * the constructor's order.
   */
  public static VideoItem parseVideoItem(JSONObject dataObject) {
    String number = dataObject.optString("no");
    String artistName = dataObject.optString("vn");
    String videoId = dataObject.optString("vi");
    String title = dataObject.optString("vtt");
    String publishedAt = dataObject.optString("pae");
    final String videoType = dataObject.optString("vt");
    final String videoSubType = dataObject.optString("vst");
    final String channelName = dataObject.optString("cn");
    final String channelId = dataObject.optString("ci");
    final String channelTitle = dataObject.optString("ct");
    final String channelAvatarUrl = dataObject.optString("ctu");
    return new VideoItem(number, artistName, videoId, title, publishedAt, videoType, videoSubType, channelName, channelId, channelTitle, channelAvatarUrl);
  }

  public static VideoItem parseUserVideoItem(JSONObject dataObject) {
    final String videoId = dataObject.optString("encrypted_id");
    String title = dataObject.optString("title");
    String publishedAt = dataObject.optString("time_created");
    // The user id is stored with a "UC" prefix to form the channelId value. Fields this source lacks are
    // set to "".
    String channelId = "UC" + dataObject.optString("user_id");
    String channelTitle = dataObject.optString("author");
    return new VideoItem("", "", videoId, title, publishedAt, "", "", "", channelId, channelTitle, "");
  }

  /**
   * q is inserted exactly as given after search_query=, so the caller supplies any encoding it
   * needs. page is written in decimal, and the JSON style and English language parameters are
   * fixed.
   */
  public static String buildSearchAjaxUrl(String q, int page) {
    return KPOPTubeConfiguration.KT.Endpoints.searchAjaxUrl + "?style=json&search_query=" + q + "&page=" + Integer.toString(page) + "&hl=en";
  }

}
