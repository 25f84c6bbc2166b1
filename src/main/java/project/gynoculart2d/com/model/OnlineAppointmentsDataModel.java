package project.gynoculart2d.com.model;

// One appointment / encounter row of the online appointment lists.
public class OnlineAppointmentsDataModel {
    public String EncounterId;
    public String PatientName;
    public String TimeSlot;
    public String ProviderName;
    public String PatientId;
    /**
     * Stays false when the source leaves it unset.
     */
    public boolean Sign;
}
