/*
 * Carries the home screen configuration: a cover image URL, title, description, service items,
 * social media settings and events. Gson fills it from JSON, mapping cover_image_url through its
 * annotation and the other keys by field name. The Parcel constructor and writeToParcel must agree
 * on field order, since a Parcel is read back by position.
 */
package pro.theboard.network.data.models.settings;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import pro.theboard.network.data.models.event.HomePageEvent;

public class HomeScreenSettings implements Parcelable {

    @SerializedName("cover_image_url")
    private String coverImageUrl;

    private String title;
    private String description;

    private List<HomePageServiceItem> items;

    /**
     * Named in snake_case so Gson matches the social_media JSON key without an annotation.
     */
    private List<HomeSocialSettings> social_media;
    private ArrayList<HomePageEvent> events;

    public List<HomePageServiceItem> getItems() {
        return items;
    }

    public void setItems(List<HomePageServiceItem> items) {
        this.items = items;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCoverImageUrl() {
        return coverImageUrl;
    }

    public void setCoverImageUrl(String coverImageUrl) {
        this.coverImageUrl = coverImageUrl;
    }

    protected HomeScreenSettings(Parcel parcel) {
        coverImageUrl = parcel.readString();
        title = parcel.readString();
        description = parcel.readString();
        // Creating the list before readList fills it means events is never null after unparceling.
        events = new ArrayList<>();
        // The app's class loader lets readList load app classes such as HomePageEvent.
        parcel.readList(events, HomePageEvent.class.getClassLoader());
    }

    public List<HomeSocialSettings> getSocial_media() {
        return social_media;
    }

    public void setSocial_media(List<HomeSocialSettings> social_media) {
        this.social_media = social_media;
    }

    public HomeScreenSettings() {
    }

    public List<HomePageEvent> getEvents() {
        return events;
    }

    public void setEvents(ArrayList<HomePageEvent> events) {
        this.events = events;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Rebuilds instances through the protected Parcel constructor; newArray only allocates an
     * empty array.
     */
    public static final Creator<HomeScreenSettings> CREATOR = new Creator<HomeScreenSettings>() {
        @Override
        public HomeScreenSettings createFromParcel(Parcel in) {
            return new HomeScreenSettings(in);
        }

        @Override
        public HomeScreenSettings[] newArray(int size) {
            return new HomeScreenSettings[size];
        }
    };

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Writes cover URL, title, description, then events, the exact order the Parcel
        // constructor reads them; changing one side alone shifts every later value.
        parcel.writeString(coverImageUrl);
        parcel.writeString(title);
        parcel.writeString(description);
        parcel.writeList(events);
    }
}
