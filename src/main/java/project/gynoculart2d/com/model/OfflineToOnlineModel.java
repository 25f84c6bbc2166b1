/*
 * A bean with a getter and setter for the id and the name of one patient still held locally.
 * Nothing here checks or converts the values.
 */
package project.gynoculart2d.com.model;

// One pending local patient in the sync list.
public class OfflineToOnlineModel {
    private String patId;
    private String patName;

    public String getPatId() {
        return patId;
    }

    public void setPatId(String patId) {
        this.patId = patId;
    }

    public String getPatName() {
        return patName;
    }

    public void setPatName(String patName) {
        this.patName = patName;
    }
}
