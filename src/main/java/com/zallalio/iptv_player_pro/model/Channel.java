/*
 * Holds one channel's fields and flattens them into a Parcel. writeToParcel and the Parcel
 * constructor use the same field order, and CREATOR rebuilds instances from it, which a Bundle
 * needs to carry lists of channels.
 */
package com.zallalio.iptv_player_pro.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One channel of a playlist; travels to the player and the cast service inside a Bundle.
 */
public class Channel implements Parcelable {
    private String name;
    private int number;
    private String url;
    private String img;
    private boolean isFavorite;
    private int color;

    public Channel(String name, int number, String url, String img, boolean isFavorite, int color) {
        this.name = name;
        this.number = number;
        this.url = url;
        this.img = img;
        this.isFavorite = isFavorite;
        this.color = color;
    }

    /**
     * Reads must follow the order of writeToParcel exactly; a swapped pair would shift every later
     * field.
     */
    protected Channel(Parcel in) {
        name = in.readString();
        number = in.readInt();
        url = in.readString();
        img = in.readString();
        // The flag travels as a byte: true is written as 1 and read back as true because 1 != 0.
        isFavorite = in.readByte() != 0;
        color = in.readInt();
    }

    public static final Creator<Channel> CREATOR = new Creator<Channel>() {
        @Override
        public Channel createFromParcel(Parcel in) {
            return new Channel(in);
        }

        @Override
        public Channel[] newArray(int size) {
            return new Channel[size];
        }
    };

    public String getName() {
        return name;
    }

    public int getNumber() {
        return number;
    }

    public String getUrl() {
        return url;
    }

    public String getImg() {
        return img;
    }

    public boolean isFavorite() {
        return isFavorite;
    }

    /**
     * The favourite flag is the only field that can change after construction.
     */
    public void setFavorite(boolean favorite) {
        isFavorite = favorite;
    }

    public int getColor() {
        return color;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are needed.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeInt(number);
        dest.writeString(url);
        dest.writeString(img);
        dest.writeByte((byte) (isFavorite ? 1 : 0));
        dest.writeInt(color);
    }
}
