/*
 * Holds one feedback entry as a Realm object: text, status, timestamps, join and comment counts,
 * and links to an author, a location, images and a category list. The mapper fills it through the
 * setters and reads it back through the getters.
 */
package pro.theboard.storage.db.models.feed;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.List;

import pro.theboard.storage.db.models.Profile;

public class Feedback extends RealmObject {

    /**
     * Realm uses this id as the primary key, so it must be unique among stored Feedback objects.
     */
    @PrimaryKey
    private int id;
    private RealmList<ImageIncident> images;
    private String description;
    private long createdAt;
    private long updatedAt;
    private String title;
    private int status;
    private int joined_count;
    private boolean isJoined;
    private int commentsCount;
    private Profile author;
    /**
     * Stored under the field name category, but read and written only through getCategories and
     * setCategories.
     */
    private RealmList<Category> category;
    private Location location;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Returns the stored RealmList typed as List; on a new object it is null until setImages has
     * been called.
     */
    public List<ImageIncident> getImages() {
        return images;
    }

    public void setImages(RealmList<ImageIncident> images) {
        this.images = images;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    public void setCategories(RealmList<Category> categories) {
        this.category=categories;
    }

    public RealmList<Category> getCategories() {
        return category;
    }

    public void setLocation(Location location) {
        this.location=location;
    }

    /**
     * Replaces any existing location with a new one holding only lat and lon, so a previous
     * address is lost, and a zero coordinate later reads back as null.
     */
    public void addLocation(double lat,double lon){
        this.location=new Location();
        location.setLat(lat);
        location.setLon(lon);
    }


    public Location getLocation() {
        return location;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getJoined_count() {
        return joined_count;
    }

    public void setJoined_count(int joined_count) {
        this.joined_count = joined_count;
    }

    public Profile getAuthor() {
        return author;
    }

    public void setAuthor(Profile author) {
        this.author = author;
    }

    public boolean isJoined() {
        return isJoined;
    }

    public void setJoined(boolean joined) {
        this.isJoined = joined;
    }

    public int getCommentsCount() {
        return commentsCount;
    }

    public void setCommentsCount(int commentsCount  ) {
        this.commentsCount = commentsCount;
    }
}
