/*
 * Prepares free-text search input for the server and persists two search preferences.
 * formatSearchQuery turns user text into terms joined by "|"; quotePhrase and hasSpecialChars are
 * standalone helpers. SearchInPrefs stores the search-in type list under "search_in", and
 * SearchOperator stores the operator ordinal under "search_blank", both in the default shared
 * preferences.
 */
package com.evlerex.android.kpoptube;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class SearchUtils {

  public static String quotePhrase(String vst, String phrase) {
    return "\"" + vst +"\" \"" + phrase + "\"";
  }

  /**
   * Detects the pipe, which formatSearchQuery uses as the term separator, and the backslash, which
   * it uses to escape %.
   */
  public static boolean hasSpecialChars(String vst) {
    return vst.contains("|") || vst.contains("\\");
  }

  /**
   * Escapes %, takes each double-quoted phrase as a single term, then splits the remaining text on
   * whitespace. For example a "b c" d yields phrase "b c", leaves "a  d" and returns "b c|a|d", so
   * phrases always come before loose words. Empty input returns "".
   */
  public static String formatSearchQuery(String vst) {
    if (vst.contains("%")) {
      // escape wildcard char
      vst = vst.replace("%", "\\%");
    }

    List<String> words = new ArrayList<>();
    // Quotes pair up from left to right; an unmatched last quote starts no phrase and stays in the
    // text as part of a word.
    String[] quotedPhrases = StringUtils.substringsBetween(vst, "\"", "\"");
    if (quotedPhrases != null) {
      String remainingKeywords = vst;
      for (String phrase : quotedPhrases) {
        // Blank phrases are not added, but they are still removed from the remaining text below.
        if (!TextUtils.isEmpty(phrase.trim()))
          words.add(phrase);
        // remove phrase from input text
        remainingKeywords = StringUtils.remove(remainingKeywords, "\"" + phrase + "\"");
      }
      // Trimming first prevents split from producing a leading empty token.
      String[] unquotedWords = remainingKeywords.trim().split("\\s+");
      for (String word : unquotedWords) {
        if (!TextUtils.isEmpty(word.trim()))
          words.add(word);
      }
    } else {
      // if no double quotes found then look for spaces
      for (String word : vst.split("\\s+")) {
        if (!TextUtils.isEmpty(word.trim()))
          words.add(word);
      }
    }

    return StringUtils.join(words, "|");
  }

  public enum SearchInPrefs {
    INSTANCE;

    /**
     * Keeps only positive codes and joins them with commas. For example {0, 3, 5} is saved as
     * "3,5", an array with no positive codes as "", and a single code as just its number.
     */
    public void saveSearchInTypes(Context context, int[] ttCodes) {
      List<Integer> list = new ArrayList<>();
      for (int code : ttCodes) {
        if (code > 0) list.add(code);
      }
      int count = list.size();
      String searchIns = "";
      if (count > 0) {
        if (count == 1) {
          searchIns = list.get(0).toString();
        } else {
          searchIns = StringUtils.join(list, ",");
        }
      }

      this.saveSearchIn(context, searchIns);
    }

    public void saveSearchIn(Context context, String searchIn) {
      SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
      SharedPreferences.Editor editor = preferences.edit();
      editor.putString("search_in", searchIn);
      editor.commit();
    }

    /**
     * Returns "" when nothing was saved.
     */
    public String loadSearchIn(Context context) {
      SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
      return preferences.getString("search_in", "");
    }
  }

  public enum SearchOperator {

    AND, OR;

    /**
     * 0 is AND; 1 and every other value is OR.
     */
    public static SearchOperator fromIndex(int index) {
      SearchOperator value;
      switch (index) {
        case 0:
          value = AND;
          break;
        case 1:
          value = OR;
          break;
        default:
          value = OR;
      }
      return value;
    }

    /**
     * Stored as the ordinal, so the AND and OR declaration order must stay in step with fromIndex.
     */
    public static void saveSearchBlankMode(Context context, SearchOperator operator) {
      SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
      SharedPreferences.Editor editor = preferences.edit();
      editor.putInt("search_blank", operator.ordinal());
      editor.commit();
    }

    public static SearchOperator loadSearchBlankMode(Context context) {
      SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
      // The default 1 means OR when nothing was saved.
      return fromIndex(preferences.getInt("search_blank", 1));
    }

  }

}
