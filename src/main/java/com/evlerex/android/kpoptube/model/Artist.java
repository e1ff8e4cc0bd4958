/*
 * Holds one artist's names, social account ids and three groups of channels: official, related and
 * agency. Each group is kept as parallel name, id and URL lists, indexed together up to that
 * group's count field. The constructor derives the image URL, the has* flags and the total channel
 * count, and getChannels flattens the three groups into Channel objects labelled with string
 * resources. writeToParcel and the Parcel constructor must handle the same fields in the same
 * order, and the has* flags are rebuilt from the ids rather than parcelled.
 */
package com.evlerex.android.kpoptube.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.evlerex.android.kpoptube.KPOPTubeConfiguration;

import com.evlerex.android.kpoptube.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Artist implements Parcelable {

    private int artistId;
    private int imageId;
    private String imageUrl;
    private String name;
    private String group;
    private String instagramId;
    /**
     * True when instagramId is non-empty; both constructors derive it, and writeToParcel never
     * writes it.
     */
    private boolean hasInstagram;
    private String twitterId;
    private boolean hasTwitter;
    private String facebookId;
    private boolean hasFacebook;
    /**
     * Each count sets how many entries getChannels reads from its lists, so those lists must be at
     * least that long or List.get throws IndexOutOfBoundsException.
     */
    private int memberCount;
    private int officialChannelCount;
    private int relatedChannelCount;
    private int agencyChannelCount;
    /**
     * Sum of the three channel counts, set in the constructor and carried through the parcel
     * unchanged.
     */
    private int totalChannelCount;
    /**
     * Member names and ids are parallel, so index i of each describes the same member.
     */
    private List<String> memberNames;
    private List<String> memberIds;
    private List<String> officialChannelNames;
    private List<String> officialChannelIds;
    private List<String> officialChannelUrls;
    private List<String> relatedChannelNames;
    private List<String> relatedChannelIds;
    private List<String> relatedChannelUrls;
    private List<String> agencyChannelNames;
    private List<String> agencyChannelIds;
    private List<String> agencyChannelUrls;

    public String getImageUrl() {
        return this.imageUrl;
    }

    public String getName() {
        return this.name;
    }

    public String getGroup() {
        return this.group;
    }

    /**
     * Joins group and name with " - "; a null part appears as "null".
     */
    public String getFullName() {
        return this.group + " - " + this.name;
    }

    public boolean hasInstagram() {
        return this.hasInstagram;
    }

    /**
     * The URL is built even with no id, giving the bare site address; hasInstagram tells whether
     * it points at an account.
     */
    public String getInstagramUrl() {
        return "https://www.instagram.com/" + this.instagramId;
    }

    public boolean hasTwitter() {
        return this.hasTwitter;
    }

    public String getTwitterUrl() {
        return "https://twitter.com/" + this.twitterId;
    }

    public boolean hasFacebook() {
        return this.hasFacebook;
    }

    public String getFacebookUrl() {
        return "https://www.facebook.com/" + this.facebookId;
    }

    public int getMemberCount() {
        return this.memberCount;
    }

    /**
     * This and the has*Channels checks look only at the count fields, not at the lists.
     */
    public boolean hasMembers() {
        return this.memberCount > 0;
    }

    /**
     * True only for exactly one member; zero members is not solo.
     */
    public boolean isSoloMember() {
        return this.memberCount == 1;
    }

    /**
     * The index must be below the list size, or List.get throws IndexOutOfBoundsException.
     */
    public String getMemberName(int index) {
        return this.memberNames.get(index);
    }

    public String getMemberId(int index) {
        return this.memberIds.get(index);
    }

    public int getOfficialChannelCount() {
        return this.officialChannelCount;
    }

    public boolean hasOfficialChannels() {
        return this.officialChannelCount > 0;
    }

    public String getOfficialChannelName(int index) {
        return this.officialChannelNames.get(index);
    }

    public String getOfficialChannelId(int index) {
        return this.officialChannelIds.get(index);
    }

    public String getOfficialChannelUrl(int index) {
        return this.officialChannelUrls.get(index);
    }

    public int getRelatedChannelCount() {
        return this.relatedChannelCount;
    }

    public boolean hasRelatedChannels() {
        return this.relatedChannelCount > 0;
    }

    public String getRelatedChannelName(int index) {
        return this.relatedChannelNames.get(index);
    }

    public String getRelatedChannelId(int index) {
        return this.relatedChannelIds.get(index);
    }

    public String getRelatedChannelUrl(int index) {
        return this.relatedChannelUrls.get(index);
    }

    public int getAgencyChannelCount() {
        return this.agencyChannelCount;
    }

    public boolean hasAgencyChannels() {
        return this.agencyChannelCount > 0;
    }

    public String getAgencyChannelName(int index) {
        return this.agencyChannelNames.get(index);
    }

    public String getAgencyChannelId(int index) {
        return this.agencyChannelIds.get(index);
    }

    public String getAgencyChannelUrl(int index) {
        return this.agencyChannelUrls.get(index);
    }

    /**
     * Uses the precomputed total, so it is true when any of the three groups has a positive count.
     */
    public boolean hasAnyChannels() {
        return this.totalChannelCount > 0;
    }

    /**
     * Lists are kept by reference, so later changes the caller makes to them show through this
     * object.
     */
    public Artist(int artistId, int imageId, String name, String groupName,
                  String instagramId, String twitterId, String facebookId,
                  int memberCount, int officialChannelCount, int relatedChannelCount, int agencyChannelCount,
                  List<String> memberNames, List<String> memberIds,
                  List<String> officialNames, List<String> officialIds, List<String> officialUrls,
                  List<String> relatedNames, List<String> relatedIds, List<String> relatedUrls,
                  List<String> agencyNames, List<String> agencyIds, List<String> agencyUrls) {
        this.artistId = artistId;
        this.imageId = imageId;
        // Images are stored as <millions>/<thousands>/<id>.jpg
        int page = imageId / 1000000;
        int folder = (imageId - 1000000 * page) / 1000;
        // Both folder parts are zero-padded to three digits. For imageId 1234567, page is 1 and
        // folder is 234, so the path is "001/234/1234567.jpg".
        String path = String.format(Locale.US, "%03d/%03d/%d.jpg", page, folder, imageId);
        this.imageUrl = KPOPTubeConfiguration.KT.Endpoints.artistImageUrl + path;
        this.name = name;
        this.group = groupName;
        this.instagramId = instagramId;
        this.hasInstagram = !TextUtils.isEmpty(this.instagramId);
        this.twitterId = twitterId;
        this.hasTwitter = !TextUtils.isEmpty(this.twitterId);
        this.facebookId = facebookId;
        this.hasFacebook = !TextUtils.isEmpty(this.facebookId);
        this.memberCount = memberCount;
        this.officialChannelCount = officialChannelCount;
        this.relatedChannelCount = relatedChannelCount;
        this.agencyChannelCount = agencyChannelCount;
        // Kept as a field so hasAnyChannels needs no recomputation and the value survives the
        // parcel round trip.
        this.totalChannelCount = officialChannelCount + relatedChannelCount + agencyChannelCount;
        this.memberNames = memberNames;
        this.memberIds = memberIds;
        this.officialChannelNames = officialNames;
        this.officialChannelIds = officialIds;
        this.officialChannelUrls = officialUrls;
        this.relatedChannelNames = relatedNames;
        this.relatedChannelIds = relatedIds;
        this.relatedChannelUrls = relatedUrls;
        this.agencyChannelNames = agencyNames;
        this.agencyChannelIds = agencyIds;
        this.agencyChannelUrls = agencyUrls;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. The has* flags are recomputed
     * from the ids because they are not written.
     */
    protected Artist(Parcel in) {
        this.artistId = in.readInt();
        this.imageId = in.readInt();
        // imageUrl is read as stored instead of being rebuilt from imageId.
        this.imageUrl = in.readString();
        this.name = in.readString();
        this.group = in.readString();
        // instagramId is read before hasInstagram is derived from it; Twitter and Facebook follow
        // the same pattern.
        this.instagramId = in.readString();
        this.hasInstagram = !TextUtils.isEmpty(this.instagramId);
        this.twitterId = in.readString();
        this.hasTwitter = !TextUtils.isEmpty(this.twitterId);
        this.facebookId = in.readString();
        this.hasFacebook = !TextUtils.isEmpty(this.facebookId);
        this.memberCount = in.readInt();
        this.officialChannelCount = in.readInt();
        this.relatedChannelCount = in.readInt();
        this.agencyChannelCount = in.readInt();
        this.totalChannelCount = in.readInt();
        // Each list is read into a fresh ArrayList using String's class loader, matching writeList
        // on the writing side.
        this.memberNames = new ArrayList<>();
        in.readList(this.memberNames, String.class.getClassLoader());
        this.memberIds = new ArrayList<>();
        in.readList(this.memberIds, String.class.getClassLoader());
        this.officialChannelNames = new ArrayList<>();
        in.readList(this.officialChannelNames, String.class.getClassLoader());
        this.officialChannelIds = new ArrayList<>();
        in.readList(this.officialChannelIds, String.class.getClassLoader());
        this.officialChannelUrls = new ArrayList<>();
        in.readList(this.officialChannelUrls, String.class.getClassLoader());
        this.relatedChannelNames = new ArrayList<>();
        in.readList(this.relatedChannelNames, String.class.getClassLoader());
        this.relatedChannelIds = new ArrayList<>();
        in.readList(this.relatedChannelIds, String.class.getClassLoader());
        this.relatedChannelUrls = new ArrayList<>();
        in.readList(this.relatedChannelUrls, String.class.getClassLoader());
        this.agencyChannelNames = new ArrayList<>();
        in.readList(this.agencyChannelNames, String.class.getClassLoader());
        this.agencyChannelIds = new ArrayList<>();
        in.readList(this.agencyChannelIds, String.class.getClassLoader());
        this.agencyChannelUrls = new ArrayList<>();
        in.readList(this.agencyChannelUrls, String.class.getClassLoader());
    }

    /**
     * Lets Android rebuild an Artist from a parcel through the protected constructor.
     */
    public static final Parcelable.Creator<Artist> CREATOR = new Parcelable.Creator<Artist>() {
        @Override
        public Artist createFromParcel(Parcel in) {
            return new Artist(in);
        }

        @Override
        public Artist[] newArray(int size) {
            return new Artist[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Changing this order, or adding a field, needs the same change in the Parcel constructor,
        // or every later field is read into the wrong place.
        dest.writeInt(this.artistId);
        dest.writeInt(this.imageId);
        dest.writeString(this.imageUrl);
        dest.writeString(this.name);
        dest.writeString(this.group);
        dest.writeString(this.instagramId);
        dest.writeString(this.twitterId);
        dest.writeString(this.facebookId);
        dest.writeInt(this.memberCount);
        dest.writeInt(this.officialChannelCount);
        dest.writeInt(this.relatedChannelCount);
        dest.writeInt(this.agencyChannelCount);
        dest.writeInt(this.totalChannelCount);
        dest.writeList(this.memberNames);
        dest.writeList(this.memberIds);
        dest.writeList(this.officialChannelNames);
        dest.writeList(this.officialChannelIds);
        dest.writeList(this.officialChannelUrls);
        dest.writeList(this.relatedChannelNames);
        dest.writeList(this.relatedChannelIds);
        dest.writeList(this.relatedChannelUrls);
        dest.writeList(this.agencyChannelNames);
        dest.writeList(this.agencyChannelIds);
        dest.writeList(this.agencyChannelUrls);
    }

    /**
     * Returns a new list of official, then related, then agency channels, each group in index
     * order. Counts of 2, 0 and 1 give three channels, with the last labelled as agency.
     */
    public List<Channel> getChannels() {
        ArrayList<Channel> list = new ArrayList<>();
        if (hasOfficialChannels()) {
            int count = getOfficialChannelCount();
            for (int i = 0; i < count; i++) {
                String name = getOfficialChannelName(i);
                String id = getOfficialChannelId(i);
                String url = getOfficialChannelUrl(i);
                // The label resource marks which group the channel came from; name, id and URL
                // share index i.
                list.add(new Channel(R.string.official_channel, name, id, url));
            }
        }
        if (hasRelatedChannels()) {
            int count = getRelatedChannelCount();
            for (int i = 0; i < count; i++) {
                String name = getRelatedChannelName(i);
                String id = getRelatedChannelId(i);
                String url = getRelatedChannelUrl(i);
                list.add(new Channel(R.string.related_channel, name, id, url));
            }
        }
        if (hasAgencyChannels()) {
            int count = getAgencyChannelCount();
            for (int i = 0; i < count; i++) {
                String name = getAgencyChannelName(i);
                String id = getAgencyChannelId(i);
                String url = getAgencyChannelUrl(i);
                list.add(new Channel(R.string.agency_channel, name, id, url));
            }
        }
        return list;
    }

    /**
     * A non-static inner class, so each Channel holds a reference to the Artist that created it;
     * its constructor is package-private.
     */
    public class Channel {

        /**
         * A string resource id naming the channel group, not display text.
         */
        private int titleResId;
        private String name;
        private String id;
        private String url;

        public int getTitleResId() {
            return this.titleResId;
        }

        public String getName() {
            return this.name;
        }

        public String getId() {
            return this.id;
        }

        public String getUrl() {
            return this.url;
        }

        Channel(int titleResId, String name, String id, String url) {
            this.titleResId = titleResId;
            this.name = name;
            this.id = id;
            this.url = url;
        }
    }
}
