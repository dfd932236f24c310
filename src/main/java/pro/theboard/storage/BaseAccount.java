/*
 * Declares the contract for a user account store. It covers identifiers (user, device and hash),
 * contact and profile fields, activity counters, and whole lists of notifications, interests, card
 * categories, access groups and RSS categories. Each value has a read side and a write side.
 * Callers depend only on these signatures, so an implementation decides where and how values
 * persist. The birthday appears twice: as a deprecated Long pair and as a String pair.
 */
package pro.theboard.storage;

import java.util.List;

import pro.theboard.network.data.models.profile.AccessGroup;
import pro.theboard.network.data.models.profile.Gender;
import pro.theboard.network.data.models.profile.Interest;
import pro.theboard.network.data.models.rss.RSSCategory;

public interface BaseAccount {
    String getZipcode();

    String getUserID();

    String getDeviceID();

    String getPhoneNumber();

    String getEmail();

    void saveDeviceID(final String deviceId);

    void saveUserID(final String userID);

    /**
     * Unread notifications are replaced as a whole list; clearAllUnreadNotification is the
     * separate call that empties them.
     */
    void saveUnreadNotifications(final List<String> unreadNotifications);

    void saveCardsCategories(final List<Interest> cardsCategories);

    void clearAllUnreadNotification();

    void setEmail(final String email);

    String getUserHash();

    void saveUserHash(final String hash);

    boolean hasUncompletedProfile();

    boolean isAlreadyAuthorized();

    String getFirstName();

    String getLastName();

    Gender getGender();

    void saveAccessGroups(final List<AccessGroup> accessGroups);

    void saveInterests(final List<Interest> interests);

    void saveRssCategoriesState(final List<RSSCategory> rssCategories);

    /**
     * Deprecated timestamp form; the same birthday is also reachable as text through
     * getBirthdayString and setBirthdayString.
     */
    @Deprecated
    Long getBirthday();

    String getBirthdayString();

    boolean isAdult();

    Account.UserLogStatus getUserStatusInSystem();

    List<String> getUnreadNotifications();

    List<Interest> getCardsCategories();

    List<Interest> getInterests();

    /**
     * Counters are boxed Integers, so an implementation may return null when nothing is stored,
     * and callers that unbox must allow for that.
     */
    Integer getNewCards();

    Integer getFeedbackCreated();

    Integer getCardsViewed();

    Integer getCardsSaved();

    Integer getCardsAnswered();

    List<RSSCategory> getRssCategories();

    List<AccessGroup> getAccessGroups();

    void setPhoneNumber(final String number);

    void setFirstName(final String name);

    void setLastName(final String name);

    void setGender(Gender gender);

    void setBirthdayString(final String birthday);

    @Deprecated
    void setBirthday(Long timestamp);

    void setIsAdult(final boolean adult);

    void setNewCards(final Integer newCards);

    void setFeedbackCreated(final Integer feedbacksCreated);

    void setCardsViewed(final Integer cardsViewed);

    void setCardsSaved(final Integer cardsSaved);

    void setCardsAnswered(final Integer cardsAnswered);

    void setUserStatusInSystem(final Account.UserLogStatus userStatusInSystem);

    void setZipcode(String zipcode);
}
