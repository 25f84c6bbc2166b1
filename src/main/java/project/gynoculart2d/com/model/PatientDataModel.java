/*
 * Holds the patient fields written with an exam. Every String starts as "", so none is null until
 * set, while ProfilePic stays null and Age 0 until assigned. PatientId and Patient_Id are two
 * separate fields.
 */
package project.gynoculart2d.com.model;

// The patient part of an exam saved by DatabaseHelper.CreateExam.
public class PatientDataModel {
    public String First_Name = "";
    public String Last_Name = "";
    public String Dob = "";
    public String Address = "";
    public String Personal_Email_id = "";
    public String Unique_Email_id = "";
    public String Unique_Email_Pwd = "";
    public String Phone_number = "";
    public byte[] ProfilePic;
    public String PatientId = "";
    public String City = "";
    public String State = "";
    public String Zip = "";
    public String Country = "";
    public int Age;
    public String Patient_Id = "";
}
