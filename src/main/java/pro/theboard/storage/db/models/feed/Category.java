/*
 * Stores a feed category, identified by its id and with an optional name, as a Realm object.
 */
package pro.theboard.storage.db.models.feed;

import io.realm.RealmObject;

public class Category extends RealmObject {

    private int id;
    private String name;

    public static final String CATEGORY_TAG="feed_category_tag";

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Hash and equality use only id, so two categories with id 5 but different names are equal and
     * collapse to one entry in a HashSet.
     */
    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        if(o instanceof  Category){
            return this.id==((Category)o).id;
        }
        return false;
    }
}
