/*
 * Stores one image attached to a feedback, with its link and source, as a Realm object.
 */
package pro.theboard.storage.db.models.feed;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class ImageIncident extends RealmObject {

    /**
     * Primary key, so each stored image needs a distinct id.
     */
    @PrimaryKey
    private int id;
    private String link;
    private String source;

    public void setId(int id) {
        this.id = id;
    }

    public String getLink() {
        return link;
    }


    public void setLink(String link) {
        this.link = link;
    }

    public int getId() {
        return id;
    }


    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }
}
