package com.evlerex.android.download;

import android.os.Parcel;
import android.os.Parcelable;

import com.evlerex.android.kpoptube.AppUtils;

import java.io.Serializable;

@SuppressWarnings("serial")
public class Sequence implements Parcelable, Serializable
{
   public String getCode()
   {
      return code;
   }

   public String getCategory()
   {
      return category;
   }

   public String getSubtitle()
   {
      return subtitle;
   }

   public String getImageUrl()
   {
      return imageUrl;
   }

   public String getThumbUrl()
   {
      return thumbUrl;
   }

   public String getOwner()
   {
      return owner;
   }

   public int getSeq()
   {
      return seq;
   }

   public String getAddress()
   {
      return address;
   }

   public int getRank()
   {
      return rank;
   }

   public int getLevel()
   {
      return level;
   }

   public String getNote()
   {
      return note;
   }

   public boolean isFlagged()
   {
      return flagged;
   }

   public void setKey(String key)
   {
      this.key = key;
   }

   public void setLabel(String label)
   {
      this.label = label;
   }

   public void setCode(String code)
   {
      this.code = code;
   }

   public void setRegion(String region)
   {
      this.region = region;
   }

   public void setPhone(String phone)
   {
      this.phone = phone;
   }

   public void setHost(String host)
   {
      this.host = host;
   }

   public void setCity(String city)
   {
      this.city = city;
   }

   public void setCategory(String category)
   {
      this.category = category;
   }

   public void setSubtitle(String subtitle)
   {
      this.subtitle = subtitle;
   }

   public void setImageUrl(String imageUrl)
   {
      this.imageUrl = imageUrl;
   }

   public void setThumbUrl(String thumbUrl)
   {
      this.thumbUrl = thumbUrl;
   }

   public void setStation(String station)
   {
      this.station = station;
   }

   public void setOwner(String owner)
   {
      this.owner = owner;
   }

   public void setSeq(String seq)
   {
      this.seq = AppUtils.parseIntSafe(seq);
   }

   public void setAddress(String address)
   {
      this.address = address;
   }

   public void setRank(String rank)
   {
      this.rank = AppUtils.parseIntSafe(rank);
   }

   public void setLevel(String level)
   {
      this.level = AppUtils.parseIntSafe(level);
   }

   public void setNote(String note)
   {
      this.note = note;
   }

   public void setFlagged(boolean flagged)
   {
      this.flagged = flagged;
   }

   @Override
   public String toString()
   {
      return "Seq: " + seq;
   }

   @Override
   public int describeContents()
   {
      return 0;
   }

   @Override
   public void writeToParcel(Parcel out, int flags)
   {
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
      out.writeValue(flagged);
   }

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
   private int seq;
   private int rank;
   private int level;
   private boolean flagged;

   private static Sequence readFromParcel(Parcel in)
   {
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
      sequence.flagged = (Boolean) in.readValue(null);
      return sequence;
   }
}
