package project.gynoculart2d.com.model;

// Gson target of the AccountUser reply (active flag and access token).
public class ClientWebModel {
    /**
     * Field names must match the JSON keys of the reply, because Gson fills fields by name.
     */
    public String ActiveYn;
    public String AccessToken;
}
