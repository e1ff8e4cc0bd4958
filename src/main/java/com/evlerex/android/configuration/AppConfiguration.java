/*
 * Loads the app's settings from an encrypted, Base64-encoded XML asset into the static singletons
 * Config, Url, Ads and Display, plus the static screenSize and languageIndex read from resources.
 * loadConfigurationFile copies the asset into private storage, decrypts it with the key from
 * KeyProvider, and walks the XML with a pull parser. Element names known to Tag go to the matching
 * singleton, and any other name goes to an optional ConfigListener. saveState and restoreState
 * carry the same static state through an activity Bundle as Parcelables, so it survives the
 * process being recreated. checkVersion and clearVersion keep a version int in the default shared
 * preferences, and the dialog helpers show fixed alerts.
 */
package com.evlerex.android.configuration;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

import com.evlerex.android.base.AlertDialogs;
import com.evlerex.android.base.AppResources;
import com.evlerex.android.crypto.Base64Codec;
import com.evlerex.android.crypto.KeyProvider;
import com.evlerex.android.crypto.TeaCipher;
import com.evlerex.android.kpoptube.AppUtils;
import com.evlerex.android.storage.StorageUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class AppConfiguration {
    /**
     * Integer part of the screen_size dimension resource, since the float from getDimension is
     * cast and truncated (2.7 becomes 2). It is 0 when the resource can't be read.
     */
    public static int screenSize = 0;
    /**
     * Parsed from the lang_index string resource, and 0 when that resource is missing or not a
     * number.
     */
    public static int languageIndex = 0;

    private static final String[] screenSizeNames = {"normal", "large", "xlarge"};

    /**
     * Constant names must equal the XML element names exactly, because Tag.valueOf(name) maps an
     * element to its handler. A name that matches none of them, in any letter case, is treated as
     * a custom tag.
     */
    private enum Tag {
        config, url, ads, display
    }

    public static class Config implements Parcelable {
        /**
         * Filled in place by loadConfigurationFile but replaced by a new object in restoreState. A
         * reference kept from before a restore no longer sees later changes, so read
         * Config.instance each time.
         */
        public static Config instance = new Config();

        /**
         * Each constant's name() is the attribute name looked up in the XML, so renaming a
         * constant changes which attribute is read.
         */
        private enum Attr {appName, version, eos, niz}

        public String appName;
        public int versionCode;
        public String versionName;
        public byte[] keyBytes;
        public boolean endOfService;
        public boolean notInZone;

        private Config() {}

        /**
         * getAttributeValue gives null for an absent attribute. Boolean.parseBoolean(null) is
         * false, so a missing eos or niz means false. versionName keeps the raw text, while
         * versionCode holds whatever AppUtils.parseIntSafe makes of it.
         */
        void readAttributes(XmlPullParser parser, byte[] keyBytes) {
            this.appName = parser.getAttributeValue(null, Attr.appName.name());
            String version = parser.getAttributeValue(null, Attr.version.name());
            this.versionCode = AppUtils.parseIntSafe(version);
            this.versionName = version;
            this.keyBytes = keyBytes;
            this.endOfService = Boolean.parseBoolean(parser.getAttributeValue(null, Attr.eos.name()));
            this.notInZone = Boolean.parseBoolean(parser.getAttributeValue(null, Attr.niz.name()));
        }

        /**
         * Reads the fields in exactly the order writeToParcel writes them. The int before the key
         * is a length: a key of 16 bytes arrives as 16 followed by the array, while 0 means no
         * array follows and keyBytes becomes null. An empty array written out therefore comes back
         * as null.
         */
        private Config(Parcel in) {
            this.appName = in.readString();
            this.versionCode = in.readInt();
            this.versionName = in.readString();
            int len = in.readInt();
            if (len != 0) {
                this.keyBytes = new byte[len];
                in.readByteArray(this.keyBytes);
            } else {
                this.keyBytes = null;
            }
            this.endOfService = in.readByte() != 0;
            this.notInZone = in.readByte() != 0;
        }

        public static final Creator<Config> CREATOR = new Creator<Config>() {
            public Config createFromParcel(Parcel in) {
                return new Config(in);
            }

            public Config[] newArray(int size) {
                return new Config[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.appName);
            dest.writeInt(this.versionCode);
            dest.writeString(this.versionName);
            // The length prefix tells the reader whether an array follows, and a null key writes
            // only 0.
            if (this.keyBytes != null) {
                dest.writeInt(this.keyBytes.length);
                dest.writeByteArray(this.keyBytes);
            } else {
                dest.writeInt(0);
            }
            // Each boolean takes one byte, 1 or 0, and is read back as "not 0".
            dest.writeByte((byte) (this.endOfService ? 1 : 0));
            dest.writeByte((byte) (this.notInZone ? 1 : 0));
        }
    }

    public static class Display implements Parcelable {
        /**
         * Only measureScreen fills this, and only when the loaded XML contains a display element.
         */
        public static Display instance = new Display();

        /**
         * Each row is {width, height} at 16:9, ordered from largest to smallest.
         */
        public static final int[][] widescreenSizes = {
                {2560, 1440}, // 16:9
                {1920, 1080},
                {1600, 900},
                {1280, 720},
                {960, 540},
                {800, 450},
                {640, 360},
                {480, 270},
        };
        /**
         * Each row is {width, height} at 4:3, ordered from largest to smallest.
         */
        public static final int[][] standardSizes = {
                {2048, 1536}, // 4:3
                {1600, 1200},
                {1440, 1080},
                {1400, 1050},
                {1280, 960},
                {1024, 768},
                {800, 600},
                {640, 480},
                {320, 240},
        };

        public int width;
        public int height;
        public int shortSide;
        public int longSide;

        /**
         * Sent through the parcel with a count prefix, so a null or empty list comes back as null.
         */
        public List<String> labels;

        private Display() {}

        /**
         * width and height are the default display's pixel size in the current orientation, while
         * longSide and shortSide do not depend on orientation. For example, a 1080×1920 portrait
         * screen gives longSide 1920 and shortSide 1080. A square screen takes the first branch,
         * so both sides are equal.
         */
        void measureScreen(Activity activity) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int widthPixels = displayMetrics.widthPixels;
            int heightPixels = displayMetrics.heightPixels;
            this.width = widthPixels;
            this.height = heightPixels;
            if (widthPixels >= heightPixels) {
                this.longSide = widthPixels;
                this.shortSide = heightPixels;
            } else {
                this.longSide = heightPixels;
                this.shortSide = widthPixels;
            }
        }

        /**
         * The order here is labels, width, height, longSide, shortSide, which matches
         * writeToParcel. A count of 0 leaves labels null.
         */
        private Display(Parcel in) {
            if (in.readInt() > 0) {
                this.labels = new ArrayList<String>();
                in.readStringList(this.labels);
            }
            this.width = in.readInt();
            this.height = in.readInt();
            this.longSide = in.readInt();
            this.shortSide = in.readInt();
        }

        public static final Creator<Display> CREATOR = new Creator<Display>() {
            public Display createFromParcel(Parcel in) {
                return new Display(in);
            }

            public Display[] newArray(int size) {
                return new Display[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The count goes first so the reader knows whether writeStringList was called at all.
            int len = this.labels != null ? this.labels.size() : 0;
            dest.writeInt(len);
            if (len > 0) {
                dest.writeStringList(this.labels);
            }
            dest.writeInt(this.width);
            dest.writeInt(this.height);
            dest.writeInt(this.longSide);
            dest.writeInt(this.shortSide);
        }
    }

    public static class Url implements Parcelable {
        /**
         * Filled by readAttributes when the XML contains a url element, and replaced in
         * restoreState.
         */
        public static Url instance = new Url();

        /**
         * The constant names are the XML attribute names. Their order here doesn't matter to
         * parcelling.
         */
        private enum Attr {home, announcements, qnaMail, qnaWeb, appMarket, appDownload, configDownload, dataDownload, notice, loading, pvMarket}

        public String home;

        public String announcements;

        public String qnaMail;

        public String qnaWeb;

        public String appMarket;

        public String appDownload;
        public String dataDownload;
        public String configDownload;
        public String notice;
        public String loading;
        public String pvMarket;

        private Url() {}

        /**
         * Every field is overwritten on each url element: it takes the attribute of the same name,
         * or null when that attribute is absent.
         */
        void readAttributes(XmlPullParser parser) {
            this.home = parser.getAttributeValue(null, Attr.home.name());
            this.announcements = parser.getAttributeValue(null, Attr.announcements.name());
            this.qnaMail = parser.getAttributeValue(null, Attr.qnaMail.name());
            this.qnaWeb = parser.getAttributeValue(null, Attr.qnaWeb.name());
            this.appMarket = parser.getAttributeValue(null, Attr.appMarket.name());
            this.appDownload = parser.getAttributeValue(null, Attr.appDownload.name());
            this.dataDownload = parser.getAttributeValue(null, Attr.dataDownload.name());
            this.configDownload = parser.getAttributeValue(null, Attr.configDownload.name());
            this.notice = parser.getAttributeValue(null, Attr.notice.name());
            this.loading = parser.getAttributeValue(null, Attr.loading.name());
            this.pvMarket = parser.getAttributeValue(null, Attr.pvMarket.name());
        }

        /**
         * Reads 11 strings in writeToParcel's order, which puts dataDownload before configDownload
         * unlike the Attr order. Adding a field means changing both methods at the same position.
         */
        private Url(Parcel in) {
            this.home = in.readString();
            this.announcements = in.readString();
            this.qnaMail = in.readString();
            this.qnaWeb = in.readString();
            this.appMarket = in.readString();
            this.appDownload = in.readString();
            this.dataDownload = in.readString();
            this.configDownload = in.readString();
            this.notice = in.readString();
            this.loading = in.readString();
            this.pvMarket = in.readString();
        }

        public static final Creator<Url> CREATOR = new Creator<Url>() {
            public Url createFromParcel(Parcel in) {
                return new Url(in);
            }

            public Url[] newArray(int size) {
                return new Url[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.home);
            dest.writeString(this.announcements);
            dest.writeString(this.qnaMail);
            dest.writeString(this.qnaWeb);
            dest.writeString(this.appMarket);
            dest.writeString(this.appDownload);
            dest.writeString(this.dataDownload);
            dest.writeString(this.configDownload);
            dest.writeString(this.notice);
            dest.writeString(this.loading);
            dest.writeString(this.pvMarket);
        }
    }

    public static class Ads implements Parcelable {
        /**
         * Filled by readAttributes when the XML contains an ads element, and replaced in
         * restoreState.
         */
        public static Ads instance = new Ads();

        /**
         * The constants are the literal attribute names in the XML, and each one feeds exactly one
         * field in readAttributes.
         */
        private enum Attr {
            amtdidr, amtdide, amaid,
            ambuid, amiuid, adbuid, adiuid,
            iarc, siap,
            ambk, adbk, ambbk, adbbk, amik, adik, amibk, adibk,
            ambkn, adbkn, ambbkn, adbbkn, amikn, adikn, amibkn, adibkn,
            sadp, sadt, sadm
        }

        public String testDeviceId;
        public String testDeviceIdEmulator;
        public String appId;
        public String adMobBannerUnitId;
        public String adMobInterstitialUnitId;
        public String adBannerUnitId;
        public String adInterstitialUnitId;
        public int iarcKind;
        public int siapKind;
        public int adMobBannerKey;
        public int adBannerKey;
        public int adMobBannerBKey;
        public int adBannerBKey;
        public int adMobInterstitialKey;
        public int adInterstitialKey;
        public int adMobInterstitialBKey;
        public int adInterstitialBKey;
        public int adMobBannerKeyN;
        public int adBannerKeyN;
        public int adMobBannerBKeyN;
        public int adBannerBKeyN;
        public int adMobInterstitialKeyN;
        public int adInterstitialKeyN;
        public int adMobInterstitialBKeyN;
        public int adInterstitialBKeyN;
        public int sadPeriod;
        public String sadTime;
        public String sadMessage;

        public boolean enabled;

        private Ads() {}

        /**
         * String fields keep the raw attribute text, or null when the attribute is absent. Numeric
         * fields take whatever AppUtils.parseIntSafe returns for the text, absent ones included.
         * enabled isn't set here and keeps its current value.
         */
        void readAttributes(XmlPullParser parser) {
            this.testDeviceId = parser.getAttributeValue(null, Attr.amtdidr.name());
            this.testDeviceIdEmulator = parser.getAttributeValue(null, Attr.amtdide.name());
            this.appId = parser.getAttributeValue(null, Attr.amaid.name());
            this.adMobBannerUnitId = parser.getAttributeValue(null, Attr.ambuid.name());
            this.adMobInterstitialUnitId = parser.getAttributeValue(null, Attr.amiuid.name());
            this.adBannerUnitId = parser.getAttributeValue(null, Attr.adbuid.name());
            this.adInterstitialUnitId = parser.getAttributeValue(null, Attr.adiuid.name());

            this.iarcKind = AppUtils.parseIntSafe(parser.getAttributeValue(null, Attr.iarc.name()));
            this.siapKind = AppUtils.parseIntSafe(parser.getAttributeValue(null, Attr.siap.name()));

            this.adMobBannerKey = AppUtils.parseIntSafe(parser.getAttributeValue(null, Attr.ambk.name()));
            this.adBannerKey = AppUtils.parseIntSafe(parser.getAttributeValue(null, Attr.adbk.name()));
            this.adMobBannerBKey = AppUtils.parseIntSafe(parser.getAttributeValue(null, Attr.ambbk.name()));
            this.adBannerBKey = AppUtils.parseIntSafe(parser.getAttributeValue(null, Attr.adbbk.name()));

            this.adMobInterstitialKey = AppUtils.parseIntSafe(parser.getAttributeValue(null, Attr.amik.name()));
            this.adInterstitialKey = AppUtils.parseIntSafe(parser.getAttributeValue(null, Attr.adik.name()));
            this.adMobInterstitialBKey = AppUtils.parseIntSafe(parser.getAttributeValue(null, Attr.amibk.name()));
            this.adInterstitialBKey = AppUtils.parseIntSafe(parser.getAttributeValue(null, Attr.adibk.name()));

            this.adMobBannerKeyN = AppUtils.parseIntSafe(parser.getAttributeValue(null, Attr.ambkn.name()));
            this.adBannerKeyN = AppUtils.parseIntSafe(parser.getAttributeValue(null, Attr.adbkn.name()));
            this.adMobBannerBKeyN = AppUtils.parseIntSafe(parser.getAttributeValue(null, Attr.ambbkn.name()));
            this.adBannerBKeyN = AppUtils.parseIntSafe(parser.getAttributeValue(null, Attr.adbbkn.name()));

            this.adMobInterstitialKeyN = AppUtils.parseIntSafe(parser.getAttributeValue(null, Attr.amikn.name()));
            this.adInterstitialKeyN = AppUtils.parseIntSafe(parser.getAttributeValue(null, Attr.adikn.name()));
            this.adMobInterstitialBKeyN = AppUtils.parseIntSafe(parser.getAttributeValue(null, Attr.amibkn.name()));
            this.adInterstitialBKeyN = AppUtils.parseIntSafe(parser.getAttributeValue(null, Attr.adibkn.name()));

            this.sadPeriod = AppUtils.parseIntSafe(parser.getAttributeValue(null, Attr.sadp.name()));
            this.sadTime = parser.getAttributeValue(null, Attr.sadt.name());
            this.sadMessage = parser.getAttributeValue(null, Attr.sadm.name());
        }

        /**
         * Must mirror writeToParcel item for item: 7 strings, the 2 kind ints, 16 key ints,
         * sadPeriod, sadTime and sadMessage, then enabled as one byte. Any change in order or
         * count shifts every later field.
         */
        private Ads(Parcel in) {
            this.testDeviceId = in.readString();
            this.testDeviceIdEmulator = in.readString();
            this.appId = in.readString();
            this.adMobBannerUnitId = in.readString();
            this.adMobInterstitialUnitId = in.readString();
            this.adBannerUnitId = in.readString();
            this.adInterstitialUnitId = in.readString();

            this.iarcKind = in.readInt();
            this.siapKind = in.readInt();

            this.adMobBannerKey = in.readInt();
            this.adBannerKey = in.readInt();
            this.adMobBannerBKey = in.readInt();
            this.adBannerBKey = in.readInt();

            this.adMobInterstitialKey = in.readInt();
            this.adInterstitialKey = in.readInt();
            this.adMobInterstitialBKey = in.readInt();
            this.adInterstitialBKey = in.readInt();

            this.adMobBannerKeyN = in.readInt();
            this.adBannerKeyN = in.readInt();
            this.adMobBannerBKeyN = in.readInt();
            this.adBannerBKeyN = in.readInt();

            this.adMobInterstitialKeyN = in.readInt();
            this.adInterstitialKeyN = in.readInt();
            this.adMobInterstitialBKeyN = in.readInt();
            this.adInterstitialBKeyN = in.readInt();

            this.sadPeriod = in.readInt();
            this.sadTime = in.readString();
            this.sadMessage = in.readString();

            this.enabled = in.readByte() != 0;
        }

        public static final Creator<Ads> CREATOR = new Creator<Ads>() {
            public Ads createFromParcel(Parcel in) {
                return new Ads(in);
            }

            public Ads[] newArray(int size) {
                return new Ads[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.testDeviceId);
            dest.writeString(this.testDeviceIdEmulator);
            dest.writeString(this.appId);
            dest.writeString(this.adMobBannerUnitId);
            dest.writeString(this.adMobInterstitialUnitId);
            dest.writeString(this.adBannerUnitId);
            dest.writeString(this.adInterstitialUnitId);

            dest.writeInt(this.iarcKind);
            dest.writeInt(this.siapKind);

            dest.writeInt(this.adMobBannerKey);
            dest.writeInt(this.adBannerKey);
            dest.writeInt(this.adMobBannerBKey);
            dest.writeInt(this.adBannerBKey);

            dest.writeInt(this.adMobInterstitialKey);
            dest.writeInt(this.adInterstitialKey);
            dest.writeInt(this.adMobInterstitialBKey);
            dest.writeInt(this.adInterstitialBKey);

            dest.writeInt(this.adMobBannerKeyN);
            dest.writeInt(this.adBannerKeyN);
            dest.writeInt(this.adMobBannerBKeyN);
            dest.writeInt(this.adBannerBKeyN);

            dest.writeInt(this.adMobInterstitialKeyN);
            dest.writeInt(this.adInterstitialKeyN);
            dest.writeInt(this.adMobInterstitialBKeyN);
            dest.writeInt(this.adInterstitialBKeyN);

            dest.writeInt(this.sadPeriod);
            dest.writeString(this.sadTime);
            dest.writeString(this.sadMessage);

            dest.writeByte((byte) (this.enabled ? 1 : 0));
        }
    }

    /**
     * Packs all static state into a nested bundle under "appconfig". The listener writes into that
     * same nested bundle, so its keys must not collide with screen_size, lang, config, url, ads or
     * display.
     */
    public static void saveState(Bundle outState, ConfigListener customizedSave) {
        Bundle appConfig = new Bundle();
        appConfig.putInt("screen_size", screenSize);
        appConfig.putInt("lang", languageIndex);
        appConfig.putParcelable(Tag.config.name(), Config.instance);
        appConfig.putParcelable(Tag.url.name(), Url.instance);
        appConfig.putParcelable(Tag.ads.name(), Ads.instance);
        appConfig.putParcelable(Tag.display.name(), Display.instance);
        if (customizedSave != null) {
            customizedSave.onSave(appConfig);
        }
        // Attached only after the listener has added its keys, so they are saved together.
        outState.putBundle("appconfig", appConfig);
    }

    /**
     * Needs a savedInstanceState that holds the "appconfig" bundle from saveState. Without it,
     * getBundle returns null and the next call throws a NullPointerException.
     */
    public static void restoreState(Bundle savedInstanceState, ConfigListener customizedRestore) {
        Bundle appConfig = savedInstanceState.getBundle("appconfig");
        // A bundle restored in a new process reads its parcelables with the app's class loader.
        appConfig.setClassLoader(AppConfiguration.class.getClassLoader());
        screenSize = appConfig.getInt("screen_size");
        languageIndex = appConfig.getInt("lang");

        // Each singleton is replaced by the restored object. If a key is absent, getParcelable
        // returns null and that instance becomes null.
        Config.instance = appConfig.getParcelable(Tag.config.name());
        Url.instance = appConfig.getParcelable(Tag.url.name());
        Ads.instance = appConfig.getParcelable(Tag.ads.name());
        Display.instance = appConfig.getParcelable(Tag.display.name());
        if (customizedRestore != null) {
            customizedRestore.onRestore(appConfig);
        }
    }

    /**
     * Any exception, such as a missing resource, is printed and gives 0.
     */
    private static int readScreenSize(Context context) {
        int dim = 0;
        try {
            dim = (int) context.getResources().getDimension(AppResources.Dimens.screen_size);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dim;
    }

    /**
     * A missing resource or a non-numeric string, which makes parseInt throw, gives 0.
     */
    private static int readLanguage(Context context) {
        int lang = 0;
        try {
            lang = Integer.parseInt(context.getString(AppResources.Strings.lang_index));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return lang;
    }

    /**
     * Same as loadConfigurationFile with the asset name fixed to appconfig.dat.
     */
    public static boolean loadConfiguration(Context context, ConfigListener customizedLoad, boolean copyAssetFileForced) {
        return loadConfigurationFile(context, customizedLoad, copyAssetFileForced, "appconfig.dat");
    }

    /**
     * Returns true once the whole document has been walked, and false on any exception. Singletons
     * filled before a failure keep their new values, and screenSize and languageIndex are set
     * first, so they are updated even when decryption or parsing fails.
     */
    public static boolean loadConfigurationFile(Context context, ConfigListener customizedLoad, boolean copyAssetFileForced, String configFileAssetName) {
        try {
            screenSize = readScreenSize(context);
            languageIndex = readLanguage(context);

            // The read below uses context.getFileStreamPath(configFileAssetName), so it depends on
            // this call having placed the asset under that name. copyAssetFileForced is passed
            // straight through.
            StorageUtils.copyAssetToFile(context, configFileAssetName, copyAssetFileForced, false);
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();

            // The stored file is Base64 text of the encrypted XML
            byte[] keyBytes = KeyProvider.getKey(context).getBytes();
            // The file text is Base64-decoded, decrypted by TeaCipher with keyBytes, and parsed as
            // UTF-8. The same keyBytes is later stored in Config.keyBytes.
            parser.setInput(new ByteArrayInputStream(
                    TeaCipher.decrypt(Base64Codec.decode(FileUtils.readFileToString(context.getFileStreamPath(configFileAssetName))), keyBytes)
            ), "utf-8");

            Tag tag;

            // This is 0 before the first next(). An end tag reports the depth of its start tag, at
            // least 1, so no END_TAG ever ends the loop: for the root's end tag at depth 1, 1 > 0
            // keeps going, and the loop stops at END_DOCUMENT.
            int startingDepth = parser.getDepth();

            int eventType;
            while (((eventType = parser.next()) != XmlPullParser.END_TAG || parser.getDepth() > startingDepth)
                    && eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    // Only start tags are acted on, and nested elements are visited too, so a
                    // known element name matches at any depth.
                    case XmlPullParser.START_TAG:
                        String name = parser.getName();
                        boolean customTag = false;
                        try {
                            // valueOf throws IllegalArgumentException for any name that isn't an
                            // exact constant name. That includes a root element not named after a
                            // Tag constant, which also reaches the listener.
                            tag = Tag.valueOf(name);
                        } catch (IllegalArgumentException e) {
                            customTag = true;
                            tag = null;
                        }
                        if (!customTag) {
                            switch (tag) {
                                case config:
                                    // The decryption key is kept in Config along with the
                                    // attributes.
                                    Config.instance.readAttributes(parser, keyBytes);
                                    break;
                                case url:
                                    Url.instance.readAttributes(parser);
                                    break;
                                case ads:
                                    Ads.instance.readAttributes(parser);
                                    break;
                                case display:
                                    // The cast needs context to be an Activity. Any other Context
                                    // throws ClassCastException, which the last catch turns into
                                    // false.
                                    Display.instance.measureScreen((Activity) context);
                                    break;
                            }
                        } else if (customizedLoad != null) {
                            // The listener gets the parser sitting on this start tag. If it
                            // advances the parser, the loop carries on from wherever it stopped.
                            customizedLoad.onCustomTag(context, parser);
                        }
                        break;
                }
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Returns true and stores currentVersion when it differs from the stored "version", which
     * reads as 0 when absent. Calling twice with 5 returns true, then false. Calling with 0 on a
     * fresh install returns false because it equals the default.
     */
    public static boolean checkVersion(Context context, int currentVersion) {
        ApplicationInfo info = context.getApplicationInfo();
        File privateRoot = new File(info.dataDir);
        File sharedPrefDir = new File(privateRoot, "shared_prefs");
        // Creates the shared_prefs directory under the app's data directory when it is missing,
        // ignoring mkdir's result.
        if (!sharedPrefDir.exists()) {
            sharedPrefDir.mkdir();
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (currentVersion != prefs.getInt("version", 0)) {
            SharedPreferences.Editor edit = prefs.edit();
            edit.putInt("version", currentVersion);
            // commit writes synchronously, so the new version is persisted before true is
            // returned.
            edit.commit();
            return true;
        }
        return false;
    }

    /**
     * After this, the next checkVersion with any nonzero version returns true.
     */
    public static void clearVersion(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        if (pref.contains("version")) {
            SharedPreferences.Editor edit = pref.edit();
            edit.remove("version");
            edit.commit();
        }
    }

    public static void showEndOfServiceDialog(Context context, int nameStringId, DialogInterface.OnClickListener okButtonClickListener) {
        String title = context.getString(nameStringId);
        String message = context.getString(AppResources.Strings.end_of_service);
        showDialog(context, okButtonClickListener, title, message);
    }

    /**
     * The app name is a format argument of the could_not_initialize_app string.
     */
    public static void showInitErrorDialog(Context context, int nameStringId, DialogInterface.OnClickListener okButtonClickListener) {
        String name = context.getString(nameStringId);
        String title = context.getString(AppResources.Strings.could_not_initialize_app, name);
        String message = context.getString(AppResources.Strings.app_restart_required);
        showDialog(context, okButtonClickListener, title, message);
    }

    /**
     * The only button given a listener is labelled with the ok string. The other arguments are
     * false or null.
     */
    private static void showDialog(Context context, DialogInterface.OnClickListener okButtonClickListener, CharSequence title, CharSequence message) {
        AlertDialogs.showAlertDialog(context
                , title
                , message
                , false
                , context.getString(AppResources.Strings.ok)
                , okButtonClickListener
                , null
                , null
                , null
                , null
        );
    }
}
