/*
 * Holds one patient row from the online lists and is Serializable, so the whole object can be
 * passed in an Intent extra. Most String fields start null; only DOB and Age start as "", and
 * AppointmentDate is null explicitly. Readers must check for null on the rest.
 */
package project.gynoculart2d.com.model;

import java.io.Serializable;

// One patient row of the online search / referral lists (passed as extra "PatientObj").
public class OnlinePatineDataModel implements Serializable {
    public String PatientId;
    public String FirstName;
    public String LastName;
    public String City;
    public String Country;
    public String Email_id;
    public String HomePh;
    public String UniqueEmail;
    public String ReferedToProvider;
    public String ReferredBy;
    public String ReferralAnswer;
    public String ReferralAnswerGivenBy;
    public String ReferralDateAndTime;
    public String EncounterId;
    public String State;
    public String Zip;
    public String ProfilePicStr;
    public String Address;
    public String MobilePatientRefNo;
    public String DOB = "";
    public String AppointmentDate = null;
    public String Age = "";
    public boolean ReferralReplied;
    public boolean IsProfilePicUrl;
}
