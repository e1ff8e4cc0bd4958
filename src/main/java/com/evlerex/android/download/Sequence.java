/*
 * Holds one record's text and numeric fields and carries them between components as a Parcelable
 * and through Java serialization. Accessor names differ from the names of the fields they read and
 * write, so each getter or setter pairs with one particular field. Several fields have setters but
 * no getter. writeToParcel and readFromParcel must list the fields in the same order with the same
 * types, since a Parcel holds no field names.
 */
package com.evlerex.android.download;

import android.os.Parcel;
import android.os.Parcelable;

import com.evlerex.android.kpoptube.AppUtils;

import java.io.Serializable;

@SuppressWarnings("serial")
public class Sequence implements Parcelable, Serializable
{
   public String getContent()
   {
      return code;
   }

   public String getLinkUrl()
   {
      return category;
   }

   public String getDownload()
   {
      return subtitle;
   }

   public String getOsVersions()
   {
      return imageUrl;
   }

   public String getAppVersions()
   {
      return thumbUrl;
   }

   public String getRequired()
   {
      return owner;
   }

   public int getSeq()
   {
      return seq;
   }

   public String getTitle()
   {
      return address;
   }

   public int getType()
   {
      return rank;
   }

   public int getUpdateVersion()
   {
      return level;
   }

   public String getUpdateVersionName()
   {
      return note;
   }

   public boolean isFlagged()
   {
      return flagged;
   }

   /**
    * The fields written by setBody, setClosedOption, setEndDate, setEndTime, setStartDate,
    * setStartTime and setProvide have no getter here. Within this class they are read back only by
    * writeToParcel.
    */
   public void setBody(String body)
   {
      this.key = body;
   }

   public void setClosedOption(String closedOption)
   {
      this.label = closedOption;
   }

   public void setContent(String content)
   {
      this.code = content;
   }

   public void setEndDate(String endDate)
   {
      this.region = endDate;
   }

   public void setEndTime(String endTime)
   {
      this.phone = endTime;
   }

   public void setStartDate(String startDate)
   {
      this.host = startDate;
   }

   public void setStartTime(String startTime)
   {
      this.city = startTime;
   }

   public void setLinkUrl(String linkUrl)
   {
      this.category = linkUrl;
   }

   public void setDownload(String download)
   {
      this.subtitle = download;
   }

   public void setOsVersions(String osVersions)
   {
      this.imageUrl = osVersions;
   }

   public void setAppVersions(String appVersions)
   {
      this.thumbUrl = appVersions;
   }

   public void setProvide(String provide)
   {
      this.station = provide;
   }

   public void setRequired(String required)
   {
      this.owner = required;
   }

   /**
    * The numeric setters take text and convert it with AppUtils.parseIntSafe before storing it.
    */
   public void setSeq(String seq)
   {
      this.seq = AppUtils.parseIntSafe(seq);
   }

   public void setTitle(String title)
   {
      this.address = title;
   }

   public void setType(String type)
   {
      this.rank = AppUtils.parseIntSafe(type);
   }

   public void setUpdateVersion(String updateVersion)
   {
      this.level = AppUtils.parseIntSafe(updateVersion);
   }

   public void setUpdateVersionName(String updateVersionName)
   {
      this.note = updateVersionName;
   }

   public void setFlagged(boolean flagged)
   {
      this.flagged = flagged;
   }

   @Override
   public String toString()
   {
      // For example, seq 7 gives "Seq: 7"; no other field is included.
      return "Seq: " + seq;
   }

   @Override
   public int describeContents()
   {
      // 0 declares that the flattened form holds no file descriptors.
      return 0;
   }

   @Override
   public void writeToParcel(Parcel out, int flags)
   {
      // Ints, strings and the boxed flag are written in an order that readFromParcel repeats.
      // Adding a field means adding it at the same position in both methods.
      out.writeInt(seq);
      out.writeInt(rank);
      out.writeString(label);
      out.writeString(station);
      out.writeString(address);
      out.writeString(code);
      out.writeString(key);
      out.writeString(category);
      out.writeString(subtitle);
      out.writeInt(level);
      out.writeString(owner);
      out.writeString(note);
      out.writeString(imageUrl);
      out.writeString(thumbUrl);
      out.writeString(host);
      out.writeString(region);
      out.writeString(city);
      out.writeString(phone);
      // writeValue stores the boolean boxed with a type tag, which readValue and a Boolean cast
      // match on the reading side.
      out.writeValue(flagged);
   }

   /**
    * Android finds this field by name to rebuild instances; createFromParcel delegates to
    * readFromParcel.
    */
   public static final Parcelable.Creator<Sequence> CREATOR = new Parcelable.Creator()
   {
      public Sequence[] newArray(int size)
      {
         return new Sequence[size];
      }

      public Sequence createFromParcel(Parcel in)
      {
         return readFromParcel(in);
      }
   };

   // The field names are the stored form of a saved notice (NoticeStore serializes it), so they
   // stay as they are; the accessors name what each field holds.
   private static final long serialVersionUID = -2093235864128322163L;

   private String key;
   private String label;
   private String station;
   private String code;
   private String category;
   private String subtitle;
   private String imageUrl;
   private String thumbUrl;
   private String owner;
   private String region;
   private String city;
   private String address;
   private String note;
   private String host;
   private String phone;
   /**
    * seq, rank and level are ints set from text and returned by getSeq, getType and
    * getUpdateVersion.
    */
   private int seq;
   private int rank;
   private int level;
   private boolean flagged;

   private static Sequence readFromParcel(Parcel in)
   {
      // Uses the implicit no-argument constructor, then fills each field directly in the write
      // order.
      Sequence sequence = new Sequence();
      sequence.seq = in.readInt();
      sequence.rank = in.readInt();
      sequence.label = in.readString();
      sequence.station = in.readString();
      sequence.address = in.readString();
      sequence.code = in.readString();
      sequence.key = in.readString();
      sequence.category = in.readString();
      sequence.subtitle = in.readString();
      sequence.level = in.readInt();
      sequence.owner = in.readString();
      sequence.note = in.readString();
      sequence.imageUrl = in.readString();
      sequence.thumbUrl = in.readString();
      sequence.host = in.readString();
      sequence.region = in.readString();
      sequence.city = in.readString();
      sequence.phone = in.readString();
      // readValue(null) uses the default class loader, which is enough for a Boolean; the cast
      // then unboxes into the primitive field.
      sequence.flagged = (Boolean) in.readValue(null);
      return sequence;
   }
}
