/*
 * Holds one stored client record. Every column is a String, so flags such as AutoLoginStatus are
 * kept as text like "true", not as booleans.
 */
package project.gynoculart2d.com.model;

// One row of the SQLite table ClientMaster.
public class ClientDataModel {
    public String Id;
    public String ClientName;
    public String Email;
    public String Password;
    public String PhoneNumber;
    public String VerifyCode;
    public String AutoLoginStatus;
    public String OrgnCode;
    public String OrgnName;
    public String ProviderId;
}
