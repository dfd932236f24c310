/*
 * Holds two integer settings, for notifications and location, that travel between components as a
 * Parcelable; the Parcel constructor and writeToParcel both handle notifications first, then
 * location.
 */
package pro.theboard.network.data.models.settings;

import android.os.Parcel;
import android.os.Parcelable;

public class UserAppSettings implements Parcelable {
    public static final String NOTIFICATIONS = "notif_permis";
    public static final String LOCATION = "loc_permis";

    private int notifications;
    private int location;

    public UserAppSettings() {
    }

    /**
     * Reads notifications before location; swapping the order on only one side would silently
     * exchange the two values.
     */
    protected UserAppSettings(Parcel in) {
        notifications = in.readInt();
        location = in.readInt();
    }

    public int getNotifications() {
        return notifications;
    }

    public void setNotifications(int notifications) {
        this.notifications = notifications;
    }

    public int getLocation() {
        return location;
    }

    public void setLocation(int location) {
        this.location = location;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Rebuilds instances through the protected Parcel constructor; newArray only allocates an
     * empty array.
     */
    public static final Creator<UserAppSettings> CREATOR = new Creator<UserAppSettings>() {
        @Override
        public UserAppSettings createFromParcel(Parcel in) {
            return new UserAppSettings(in);
        }

        @Override
        public UserAppSettings[] newArray(int size) {
            return new UserAppSettings[size];
        }
    };

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(notifications);
        parcel.writeInt(location);
    }
}
