/*
 * Describes one service in the service list: an id, display text, a photo URL, the party that
 * provides it, a service key, and whether it is native or web.
 */
package tw.com.caldara.onecampusmobile.models;

public class ThirdPartyServiceRecord {
    public String id;
    public String title;
    public String description;
    public String photoUrl;
    public String partyID;
    public String partyName;
    public String partyWebsite;
    public String serviceKey;
    public ServiceType serviceType;

    public static enum ServiceType {
        NATIVE,
        WEB,
        UNKNOW
    }

    /**
     * serviceKey starts as "" and the party fields stay null until the caller sets them, as the
     * loader does after construction.
     */
    public ThirdPartyServiceRecord(String id, String title, String description, String photoUrl, ServiceType serviceType){
        serviceKey = "";
        this.serviceType = ServiceType.NATIVE;

        this.id = id;
        this.title = title;
        this.description = description;
        this.photoUrl = photoUrl;
        this.serviceType = serviceType;
    }

    @Override
    public String toString(){
        return String.format("id: %s, title: %s, description: %s, photoUrl: %s, serviceType: %s ",
                id,
                title,
                description,
                photoUrl,
                serviceType.toString()
        );
    }
}
