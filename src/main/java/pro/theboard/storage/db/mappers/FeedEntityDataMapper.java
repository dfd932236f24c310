/*
 * Converts feedback records between the network model classes and the Realm storage classes, in
 * both directions, field by field. Going to storage, transformFeedbackForDB builds a new storage
 * Feedback and hands the nested author, location, category ids and images to private helpers, and
 * transformFeedListForDB applies it to each element in order. Coming back, transformFeedListFromDB
 * and transformFeedbackFromDB mirror that path with the FromDB helpers, so a field added to one
 * side needs a matching line in both directions. All methods are static and keep no state, and
 * every storage object is built with new, so it is not attached to a Realm until a caller stores
 * it. Standalone category lists are converted separately and keep their names, unlike the id-only
 * categories inside a feedback.
 */
package pro.theboard.storage.db.mappers;

import io.realm.RealmList;
import io.realm.RealmResults;

import java.util.LinkedList;
import java.util.List;

import pro.theboard.network.data.models.feedback.Feedback;
import pro.theboard.network.data.models.feedback.ImageIncident;
import pro.theboard.storage.db.models.feed.Category;

public class FeedEntityDataMapper {

    /**
     * Keeps input order, and an empty input gives an empty list; the input must not be null
     * because its size is read directly.
     */
    public static List<pro.theboard.storage.db.models.feed.Feedback> transformFeedListForDB(List<Feedback> networkFeedList){
        List<pro.theboard.storage.db.models.feed.Feedback> dbFeedList=new LinkedList<>();
        for (int i=0;i<networkFeedList.size();i++){
            dbFeedList.add(transformFeedbackForDB(networkFeedList.get(i)));
        }
        return dbFeedList;
    }

    /**
     * Copies scalar fields directly and converts nested objects through the helpers below. A null
     * author or location stays null, but categories and images must be non-null because their
     * helpers read length and size without a check. The join count moves from getJoinCount to
     * setJoined_count.
     */
    public static pro.theboard.storage.db.models.feed.Feedback transformFeedbackForDB(Feedback networkFeedback){
        pro.theboard.storage.db.models.feed.Feedback dbFeedback=new pro.theboard.storage.db.models.feed.Feedback();
        dbFeedback.setCreatedAt(networkFeedback.getCreatedAt());
        dbFeedback.setDescription(networkFeedback.getDescription());
        dbFeedback.setId(networkFeedback.getId());
        dbFeedback.setTitle(networkFeedback.getTitle());
        dbFeedback.setStatus(networkFeedback.getStatus());
        dbFeedback.setJoined(networkFeedback.isJoined());
        dbFeedback.setCommentsCount(networkFeedback.getCommentsCount());
        dbFeedback.setJoined_count(networkFeedback.getJoinCount());
        dbFeedback.setAuthor(transformProfileForDB(networkFeedback.getAuthor()));
        dbFeedback.setLocation(transformLocationForDB(networkFeedback.getLocation()));
        dbFeedback.setCategories(convertCategoriesForDB(networkFeedback.getCategories()));
        dbFeedback.setImages(transformImageIncidentForDB(networkFeedback.getImages()));
        dbFeedback.setUpdatedAt(networkFeedback.getUpdatedAt());
        return dbFeedback;
    }

    /**
     * Only id and name are carried over into the stored profile.
     */
    private static pro.theboard.storage.db.models.Profile transformProfileForDB(pro.theboard.network.data.models.Profile profile){
        if(profile==null){
            return null;
        }
        pro.theboard.storage.db.models.Profile dbProfile=new pro.theboard.storage.db.models.Profile();
        dbProfile.setId(profile.getId());
        dbProfile.setName(profile.getName());
        return dbProfile;
    }

    /**
     * Copies coordinates and address; the storage Location later reports a stored zero coordinate
     * as null.
     */
    private static pro.theboard.storage.db.models.feed.Location transformLocationForDB(pro.theboard.network.data.models.feedback.Location location){
        if(location==null){
            return null;
        }
        pro.theboard.storage.db.models.feed.Location dbLocation=new pro.theboard.storage.db.models.feed.Location();
        dbLocation.setLat(location.getLat());
        dbLocation.setLon(location.getLon());
        dbLocation.setAddress(location.getAddress());
        return dbLocation;
    }


    /**
     * Each id becomes a storage Category with only its id set. For example, ids {3, 7} give two
     * categories with ids 3 and 7 and null names, in array order.
     */
    private static RealmList<pro.theboard.storage.db.models.feed.Category> convertCategoriesForDB(int[] categories) {
        RealmList<pro.theboard.storage.db.models.feed.Category> dbCategories=new RealmList<>();
        for (int i=0;i<categories.length;i++){
            pro.theboard.storage.db.models.feed.Category category=new pro.theboard.storage.db.models.feed.Category();
            category.setId(categories[i]);
            dbCategories.add(category);
        }
        return dbCategories;
    }


    /**
     * Copies id, source and link of each image in list order; the storage ImageIncident uses id as
     * its primary key.
     */
    private static RealmList<pro.theboard.storage.db.models.feed.ImageIncident> transformImageIncidentForDB(List<ImageIncident> networkIncidents){
        RealmList<pro.theboard.storage.db.models.feed.ImageIncident> dbImageIncidents=new RealmList<>();
        for(int i=0;i<networkIncidents.size();i++){
            ImageIncident imageIncident=networkIncidents.get(i);
            pro.theboard.storage.db.models.feed.ImageIncident dbImageIncident=new pro.theboard.storage.db.models.feed.ImageIncident();
            dbImageIncident.setId(imageIncident.getId());
            dbImageIncident.setSource(imageIncident.getSource());
            dbImageIncident.setLink(imageIncident.getLink());
            dbImageIncidents.add(dbImageIncident);
        }
        return dbImageIncidents;
    }

    /**
     * Unlike the per-feedback category conversion, this keeps both name and id.
     */
    public static List<Category> transformCategoryForDB(List<pro.theboard.network.data.models.feedback.Category> networkCategories){
        List<Category> dbCategories=new LinkedList<>();
        for(int i=0;i<networkCategories.size();i++){
            pro.theboard.network.data.models.feedback.Category networkCategory= networkCategories.get(i);
            pro.theboard.storage.db.models.feed.Category category=new pro.theboard.storage.db.models.feed.Category();
            category.setName(networkCategory.getName());
            category.setId(networkCategory.getId());
            dbCategories.add(category);
        }
        return dbCategories;
    }


    /**
     * Reads each result by index and copies name and id into a new network Category, so the
     * returned list holds network objects rather than the Realm results.
     */
    public static List<pro.theboard.network.data.models.feedback.Category> transformCategoryFromDB(RealmResults<pro.theboard.storage.db.models.feed.Category> dbCategories){
        List<pro.theboard.network.data.models.feedback.Category> categories=new LinkedList<>();
        for (int i=0;i<dbCategories.size();i++){
            pro.theboard.storage.db.models.feed.Category dbCategory= dbCategories.get(i);
            pro.theboard.network.data.models.feedback.Category category=new pro.theboard.network.data.models.feedback.Category();
            category.setName(dbCategory.getName());
            category.setId(dbCategory.getId());
            categories.add(category);
        }
        return categories;
    }

    public static List<Feedback> transformFeedListFromDB(RealmResults<pro.theboard.storage.db.models.feed.Feedback> dbFeedList){
        List<Feedback> networkFeedList=new LinkedList<>();
        for (int i=0;i<dbFeedList.size();i++){
            networkFeedList.add(transformFeedbackFromDB(dbFeedList.get(i)));
        }
        return networkFeedList;
    }

    /**
     * A null input gives an empty network Feedback rather than null. The location is passed
     * through addLocation with the result of transformLocationFromDB, which may be null.
     */
    public static Feedback transformFeedbackFromDB(pro.theboard.storage.db.models.feed.Feedback dbFeedback){
        Feedback networkFeedback =new Feedback();
        if(dbFeedback==null){
            return networkFeedback;
        }
        networkFeedback.setCreatedAt(dbFeedback.getCreatedAt());
        networkFeedback.setDescription(dbFeedback.getDescription());
        networkFeedback.setTitle(dbFeedback.getTitle());
        networkFeedback.setId(dbFeedback.getId());
        networkFeedback.setJoinCount(dbFeedback.getJoined_count());
        networkFeedback.setStatus(dbFeedback.getStatus());
        networkFeedback.setJoined(dbFeedback.isJoined());
        networkFeedback.setCommentsCount(dbFeedback.getCommentsCount());
        networkFeedback.setAuthor(transformProfileFromDB(dbFeedback.getAuthor()));
        networkFeedback.addLocation(transformLocationFromDB(dbFeedback.getLocation()));
        networkFeedback.setCategories(convertCategoriesFrom(dbFeedback.getCategories()));
        networkFeedback.setImages(transformImageIncidentFromDB(dbFeedback.getImages()));
        networkFeedback.setUpdatedAt(dbFeedback.getUpdatedAt());
        return networkFeedback;
    }

    private static pro.theboard.network.data.models.Profile transformProfileFromDB(pro.theboard.storage.db.models.Profile dbProfile){
        if(dbProfile==null){
            return null;
        }
        pro.theboard.network.data.models.Profile profile=new pro.theboard.network.data.models.Profile();
        profile.setId(dbProfile.getId());
        profile.setName(dbProfile.getName());
        return profile;
    }

    /**
     * The coordinates come from the storage getters, which return null instead of 0.0 for a zero
     * coordinate.
     */
    private static pro.theboard.network.data.models.feedback.Location transformLocationFromDB(pro.theboard.storage.db.models.feed.Location dbLocation){
        if(dbLocation==null){
            return null;
        }
        pro.theboard.network.data.models.feedback.Location location=new pro.theboard.network.data.models.feedback.Location();
        location.setLat(dbLocation.getLat());
        location.setLon(dbLocation.getLon());
        location.setAddress(dbLocation.getAddress());
        return location;
    }


    /**
     * Reverses convertCategoriesForDB by keeping only the ids, in list order, and dropping any
     * stored names. For example, categories with ids 3 and 7 give {3, 7}.
     */
    private static int[] convertCategoriesFrom(RealmList<pro.theboard.storage.db.models.feed.Category> categories) {
        int[] convertedCategories=new int[categories.size()];
        for (int i=0;i<categories.size();i++){
            convertedCategories[i]=categories.get(i).getId();
        }
        return convertedCategories;
    }


    /**
     * Builds new network ImageIncident objects, copying id, source and link in list order.
     */
    private static List<ImageIncident> transformImageIncidentFromDB(List<pro.theboard.storage.db.models.feed.ImageIncident> dbIncidents){
        List<ImageIncident> imageIncidents=new LinkedList<>();
        for(int i=0;i<dbIncidents.size();i++){
            pro.theboard.storage.db.models.feed.ImageIncident dbIncident=dbIncidents.get(i);
            ImageIncident imageIncident=new ImageIncident();
            imageIncident.setId(dbIncident.getId());
            imageIncident.setSource(dbIncident.getSource());
            imageIncident.setLink(dbIncident.getLink());
            imageIncidents.add(imageIncident);
        }
        return imageIncidents;
    }




}
