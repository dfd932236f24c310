/*
 * A Realm row with an id and a name. Without a primary key, Realm allows several rows with the
 * same id.
 */
package pro.theboard.storage.db.models;

import io.realm.RealmObject;

/**
 * Stored author of a feedback report.
 */
public class Profile extends RealmObject {

    private int id;
    private String name;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
