package pro.theboard.network.data.models.settings;

/**
 * A social media link of the home page footer; media_type names the network (see SocialType).
 */
public class HomeSocialSettings {

    private String media_type;
    private String link;

    public String getMedia_type() {
        return media_type;
    }

    public void setMedia_type(String media_type) {
        this.media_type = media_type;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }
}
