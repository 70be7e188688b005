/*
 * Base Parcelable entity that carries only a database row id, which starts at Constants.NO_ID
 * until a subclass sets it. Subclasses supply their own columns through getContentValues and call
 * super in their parcel code, so the id is written and read first.
 */
package com.ixridor.adformtrackingsdk.entities;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

import com.ixridor.adformtrackingsdk.Constants;

/**
 * The class defines base parameters for any database entity.
 */
public class DatabaseEntity implements Parcelable {

    protected long _id = Constants.NO_ID;

    /**
     * Returns database id.
     *
     * @return id entity
     */
    public long getId() {
        return _id;
    }

    /**
     * Returns ContentValues for put into database.
     */
    public ContentValues getContentValues() {
        // Returns an empty set, so an entity that does not override this stores no columns of its
        // own.
        return new ContentValues();
    }

    public DatabaseEntity() {
    }

    protected DatabaseEntity(Parcel in) {
        // Reads the id from the same position that writeToParcel writes it. Subclass parcel
        // constructors call this first, so their own fields must follow it.
        _id = in.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(_id);
    }

    public static final Creator<DatabaseEntity> CREATOR = new Creator<DatabaseEntity>() {
        @Override
        public DatabaseEntity createFromParcel(Parcel in) {
            return new DatabaseEntity(in);
        }

        @Override
        public DatabaseEntity[] newArray(int size) {
            return new DatabaseEntity[size];
        }
    };

    @Override
    public String toString() {
        return "DatabaseEntity{" +
                "_id=" + _id +
                '}';
    }
}
