/*
 * Keeps a local SQLite store of patients, their exam encounter, consent data, image URIs, the
 * signed-in client account and an error log, and maps rows to and from the app's model objects.
 * Tables are built in onCreate and brought up to the current schema in onUpgrade, which adds
 * whatever columns or tables are absent. Most readers fetch rows with SELECT * and read columns by
 * position, so the column order fixed by the CREATE statements and the ALTER steps is a contract
 * every reader relies on. Most public methods open the database through the helper, do their work
 * and close it before returning; errors are mostly passed to Utility.parseErrorResponse and turned
 * into default results. Export state moves through PATIENT.ExportStatus: CreateExam writes
 * 'false', UpdatePatient writes 'true', and the two sync queries pick only 'true' rows.
 */
package project.gynoculart2d.com.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.crypto.NoSuchPaddingException;

import project.gynoculart2d.com.Utility;
import project.gynoculart2d.com.model.ClientDataModel;
import project.gynoculart2d.com.model.ExamDataModel;
import project.gynoculart2d.com.model.ExceptionDataModel;
import project.gynoculart2d.com.model.ImageUriModel;
import project.gynoculart2d.com.others.PatientDataModel;
import project.gynoculart2d.com.volleylibrary.AppController;
import project.gynoculart2d.com.volleylibrary.CryptLib;

/**
 * Extends SQLiteOpenHelper, so the framework calls onCreate for a new database file and onUpgrade
 * when the stored version is lower than DATABASE_VERSION, both before getReadableDatabase or
 * getWritableDatabase return.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    // All Static variables
    // Database Version
    private static final int DATABASE_VERSION = 11;
    // Database Name
    private static final String DATABASE_NAME = "Gyno_Test_Db";

    private static final String PATIENT_TABLE_NAME = "PATIENT";

    /**
     * The trailing space is part of the string. SQL text tolerates it, but it also becomes part of
     * any key built from this constant.
     */
    private static final String KEY_ID = "Patient_Id ";
    private static final String KEY_FIRST_NAME = "First_Name";
    private static final String KEY_LAST_NAME = "Last_Name";
    private static final String KEY_DOB = "DOB";
    private static final String KEY_ADDRESS = "Address";
    private static final String KEY_EMAIL = "Email_id";
    private static final String KEY_PHONE = "Phone_number";
    private static final String KEY_IMAGE = "ProfilePic";
    private static final String KEY_WEBEXPORT = "Web_Export_Status";

    private static final String ORGANISATION_TABLE_NAME = "ClientMaster";
    private static final String ORGANISATION_CLIENT_ID = "Id";
    private static final String ORGANISATION_CLIENT_NAME = "ClientName";
    private static final String ORGANISATION_EMAILID = "EmailId";
    private static final String ORGANISATION_PASSWORD = "Password";
    private static final String ORGANISATION_PHONENUM = "PhoneNumber";
    private static final String ORGANISATION_ACTIVATIONCODE = "ActivationCode";
    private static final String ORGANISATION_AUTOLOGIN = "AutoLogin";
    private static final String ORGANISATION_ORGNCODE = "OrgnCode";
    private static final String ORGANISATION_ORGNNAME = "OrgnName";
    /**
     * Set in the constructor; it stays null when CryptLib's setup throws.
     */
    CryptLib _CryptLib;

    /**
     * Only records the name and version. The file is opened, and onCreate or onUpgrade run, lazily
     * on the first getReadableDatabase or getWritableDatabase call.
     */
    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        try {
            _CryptLib = new CryptLib();
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            // The failure is reported and swallowed, so construction still succeeds and the SQLite
            // methods stay usable.
            Utility.parseErrorResponse(null, "APK Internal Error", "", "", false, null, e);        }
    }

    // Creating Tables
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Every table is created inside one try. If a statement throws, the tables after it are
        // not created and the error is only reported, yet the framework still stamps the file with
        // DATABASE_VERSION, so onUpgrade will not run for it later.
        try {

            // Column positions the readers use: 0 Patient_Id, 1 First_Name, 2 Last_Name, 3 DOB, 4
            // Address, 5 Email_id, 6 Phone_number, 7 ProfilePic blob, 8 CreateDate, 9
            // ExportStatus, 10 PatientId, 11 UniqueEmailId, 12 City, 13 State, 14 Country, 15 Zip,
            // 16 UniqueEmailPwd, 17 Age. Appending a column keeps these; inserting one in the
            // middle shifts every index after it.
            String CREATE_PATIENT_TABLE = "CREATE TABLE " + PATIENT_TABLE_NAME + " ( "
                    + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + KEY_FIRST_NAME + " Text, "
                    + KEY_LAST_NAME + " Text, "
                    + KEY_DOB + " Date,"
                    + KEY_ADDRESS + " Text,"
                    + KEY_EMAIL + " Text,"
                    + KEY_PHONE + " Date,"
                    + KEY_IMAGE + " Blob,"
                    + "CreateDate Date,"
                    + "ExportStatus Bit, "
                    + "PatientId Text,"
                    + "UniqueEmailId Text,"
                    + "City Text,"
                    + "State Text,"
                    + "Country Text ,"
                    + "Zip Text,"
                    + "UniqueEmailPwd Text "
                    + ","+ "Age INTEGER" + ")";

            db.execSQL(CREATE_PATIENT_TABLE);


            // Positions read by FetchAllClients: 0 Id, 1 ClientName, 2 EmailId, 3 Password, 4
            // PhoneNumber, 5 ActivationCode, 6 AutoLogin, 7 OrgnCode, 8 OrgnName. Id has no
            // AUTOINCREMENT, so CreateClient supplies its value.
            String CREATE_ORGANISATION_TABLE = "CREATE TABLE " + ORGANISATION_TABLE_NAME + "("
                    + ORGANISATION_CLIENT_ID + " INTEGER PRIMARY KEY,"
                    + ORGANISATION_CLIENT_NAME + " TEXT,"
                    + ORGANISATION_EMAILID + " TEXT,"
                    + ORGANISATION_PASSWORD + " TEXT,"
                    + ORGANISATION_PHONENUM + " TEXT,"
                    + ORGANISATION_ACTIVATIONCODE + " TEXT,"
                    + ORGANISATION_AUTOLOGIN + " Bit,"
                    + ORGANISATION_ORGNCODE + " Int,"
                    + ORGANISATION_ORGNNAME + " TEXT" + ")";
            db.execSQL(CREATE_ORGANISATION_TABLE);

            // GetExamDetails reads this layout by position: Patient_Id at 1, Biospy_Result at 25,
            // the six RightOd/LeftOs blobs at 26 to 31, Biospy_Locations_Image at 40, Image1 to
            // Image6 file names at 54 to 59, treatment blobs at 62 to 64, CloudId at 71,
            // TypeofCervix at 72, ColposcopyExamResultforCervix at 73 and ImageQuality at 74. From
            // CytologyYear onward the order matches the order in which onUpgrade appends these
            // columns.
            String CREATE_ENCOUNTER_TABLE = "CREATE TABLE ENCOUNTER  ("
                    + "Encounter_Id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "Patient_Id INTEGER, "
                    + "Examination_date Date, "
                    + "Colonoscopy_Reason Text, "
                    + "G_Value Text, "
                    + "P_value Text,"
                    + "AB_value Text,"
                    + "LMP Date,"
                    + "Pregnant Text,"
                    + "Menopause Text,"
                    + "Abnormal_Bleeding Text,"
                    + "Current_Contraceptives Text,"
                    + "History_STD Text,"
                    + "History_LGT Text,"
                    + "HIV_Status Text,"
                    + "HPV_Vaccinated Text,"
                    + "HPV_Test_Result Text,"
                    + "VIA_PLUS Text,"
                    + "Previous_Pap_Smear_Date Date,"
                    + "Previous_Pap_Result Text,"
                    + "Previous_Colonoscopy_Date Date,"
                    + "Previous_Colonoscopy_Result Text,"
                    + "Previous_Treatment_Date Date,"
                    + "Previous_Treatment_Result Text,"
                    + "Notes Text,"
                    + "Biospy_Result Text,"
                    + "RightOd_One Blob,"
                    + "RightOd_Two Blob,"
                    + "RightOd_Three Blob,"
                    + "LeftOs_One Blob,"
                    + "LeftOs_Two Blob,"
                    + "LeftOs_Three Blob,"
                    + "Examiner_name Text,"
                    + "Colonoscopy_Exam_Satisfactory Text,"
                    + "Vessels Text,"
                    + "Margins Text,"
                    + "Aceto_Uptake Text,"
                    + "Lesions Text,"
                    + "Iodine Text,"
                    + "Total_Swede_Score Text,"
                    + "Biospy_Locations_Image Blob,"
                    + "Plan_Management Text,"
                    + "Smoking_Status Text,"
                    + "Encounter_CreatedDate Date,"

                    + "Hep_A Text ,"
                    + "Hep_B Text ,"
                    + "Patient_History Text  ,"
                    + "Other_Medical_Conditions Text, "
                    + "Current_Medical_Treatment Text, "
                    + "Allergies Text, "

                    + "Vaginal_Colposcopy_Exam_Findings Text, "
                    + "Vulva_Colposcopy_Exam_Findings Text, "

                    + "Provisional_Diagnosis Text, "
                    + "Vaccination_Used Text, "

                    + "Image1_FileName Text,"
                    + "Image2_FileName Text,"
                    + "Image3_FileName Text,"
                    + "Image4_FileName Text,"
                    + "Image5_FileName Text,"
                    + "Image6_FileName Text,"

                    + "CytologyYear Text ,"
                    + "Cervix_Colposcopy_Exam_Findings Text ,"

                    + "Treatment_Image_One Blob ,"
                    + "Treatment_Image_Two Blob ,"
                    + "Treatment_Image_Three Blob ,"

                    + "Treatment_Image_One_FileName Text ,"
                    + "Treatment_Image_Two_FileName Text ,"
                    + "Treatment_Image_Three_FileName Text ,"

                    + "Treatment Text ,"
                    + "Treatment_Comments Text,"

                    + "Histopathology_Result Text,"
                    + "CloudId Text, "
                    + "TypeofCervix Text,"
                    + "ColposcopyExamResultforCervix Text,"
                    + "ImageQuality Text )";

            db.execSQL(CREATE_ENCOUNTER_TABLE);

            // GetExamDetails reads positions 3 to 11, IsExplained through VictimSignFileName.
            // Future1 and Future2 are written as empty strings by CreateExam.
            String CREATE_CONSENT_TABLE = "CREATE TABLE CONSENTDATA (Id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "Patient_Id INTEGER, "
                    + "Encounter_Id INTEGER, "
                    + "IsExplained Text,"
                    + "IsSamplesCollected Text,"
                    + "ForensicLabData Text,"
                    + "Identification1 Blob, "
                    + "Identification2 Blob, "
                    + "VictimSign Blob, "
                    + "Identification1FileName Text,"
                    + "Identification2FileName Text,"
                    + "VictimSignFileName Text,"
                    + "Future1 Text,"
                    + "Future2 Text)";
            db.execSQL(CREATE_CONSENT_TABLE);
            // ErrorId grows with each insert; fetchLogData reads positions 0 to 3 and
            // deleteLogData removes rows by ErrorId.
            String CREATE_LOG_TABLE = "CREATE TABLE LOGDATA (ErrorId INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "DateTime Text, "
                    + "TimeZone Text, "
                    + "ErrorMessage Text)";
            db.execSQL(CREATE_LOG_TABLE);
            // This table has no primary key; rows are matched by Patient_Id text. Positions: 0
            // Patient_Id, 1 to 6 exam images, 7 to 9 treatment images, 10 and 11 consent images,
            // 12 CloudId, 13 Video1.
            String CREATE_IMAGEURI_TABLE = "CREATE TABLE IMAGESURI (Patient_Id TEXT,"
                    + "Image_One TEXT,"
                    + "Image_two TEXT,"
                    + "Image_three TEXT,"
                    + "Image_four TEXT,"
                    + "Image_five TEXT,"
                    + "Image_six TEXT,"
                    + "TreatmentImage_One TEXT,"
                    + "TreatmentImage_Two TEXT,"
                    + "TreatmentImage_Three TEXT,"
                    + "ConsentImage_One TEXT,"
                    + "ConsentImage_Two TEXT,"
                    + "CloudId Text,"
                    + "Video1 TEXT)";
                               db.execSQL(CREATE_IMAGEURI_TABLE);
        } catch (Exception e) {
            Utility.parseErrorResponse(null, "APK Internal Error", "", "", false, null, e);        }
    }

    // Upgrading database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The framework calls this only when the stored version is lower than DATABASE_VERSION, so
        // the guard passes on every call. Column steps probe first, so running them on a database
        // that already has the column does nothing.
        if (oldVersion != newVersion) {
            // Add any missing columns and tables
            try {


                // Each step adds a column only when a probe SELECT of it fails, so a database that
                // already has it is left alone whatever its version. The Update that follows fills
                // existing rows with an empty string, or 0 for Age, so readers see that value
                // instead of NULL.
                if (!checkColumnExists("CytologyYear", "ENCOUNTER", db))
                {
                    // CytologyYear is the one added column that gets no backfill, so rows that
                    // existed before it was added keep NULL there.
                    db.execSQL("ALTER TABLE ENCOUNTER ADD COLUMN CytologyYear Text");
                }
                if (!checkColumnExists("Cervix_Colposcopy_Exam_Findings", "ENCOUNTER", db)) {
                    db.execSQL("ALTER TABLE ENCOUNTER ADD COLUMN Cervix_Colposcopy_Exam_Findings Text");
                    db.execSQL("Update ENCOUNTER Set Cervix_Colposcopy_Exam_Findings = '' ");
                }
                if (!checkColumnExists("Treatment_Image_One", "ENCOUNTER", db)) {
                    db.execSQL("ALTER TABLE ENCOUNTER ADD COLUMN Treatment_Image_One Blob");
                    db.execSQL("Update ENCOUNTER Set Treatment_Image_One = '' ");
                }
                if (!checkColumnExists("Treatment_Image_Two", "ENCOUNTER", db)) {
                    db.execSQL("ALTER TABLE ENCOUNTER ADD COLUMN Treatment_Image_Two Blob");
                    db.execSQL("Update ENCOUNTER Set Treatment_Image_Two = '' ");
                }
                if (!checkColumnExists("Treatment_Image_Three", "ENCOUNTER", db)) {
                    db.execSQL("ALTER TABLE ENCOUNTER ADD COLUMN Treatment_Image_Three Blob");
                    db.execSQL("Update ENCOUNTER Set Treatment_Image_Three = '' ");
                }
                if (!checkColumnExists("Treatment_Image_One_FileName", "ENCOUNTER", db)) {
                    db.execSQL("ALTER TABLE ENCOUNTER ADD COLUMN Treatment_Image_One_FileName Text");
                    db.execSQL("Update ENCOUNTER Set Treatment_Image_One_FileName = '' ");
                }
                if (!checkColumnExists("Treatment_Image_Two_FileName", "ENCOUNTER", db)) {
                    db.execSQL("ALTER TABLE ENCOUNTER ADD COLUMN Treatment_Image_Two_FileName Text");
                    db.execSQL("Update ENCOUNTER Set Treatment_Image_Two_FileName = '' ");
                }
                if (!checkColumnExists("Treatment_Image_Three_FileName", "ENCOUNTER", db)) {
                    db.execSQL("ALTER TABLE ENCOUNTER ADD COLUMN Treatment_Image_Three_FileName Text");
                    db.execSQL("Update ENCOUNTER Set Treatment_Image_Three_FileName = '' ");
                }
                if (!checkColumnExists("Treatment", "ENCOUNTER", db)) {
                    db.execSQL("ALTER TABLE ENCOUNTER ADD COLUMN Treatment Text");
                    db.execSQL("Update ENCOUNTER Set Treatment = '' ");
                }
                if (!checkColumnExists("Treatment_Comments", "ENCOUNTER", db)) {
                    db.execSQL("ALTER TABLE ENCOUNTER ADD COLUMN Treatment_Comments Text");
                    db.execSQL("Update ENCOUNTER Set Treatment_Comments = '' ");
                }
                if (!checkColumnExists("Histopathology_Result", "ENCOUNTER", db)) {
                    db.execSQL("ALTER TABLE ENCOUNTER ADD COLUMN Histopathology_Result Text");
                    db.execSQL("Update ENCOUNTER Set Histopathology_Result = '' ");
                }
                // Age is the only column added to PATIENT here; readers fetch it at index 17 with
                // getInt.
                if (!checkColumnExists("Age", "PATIENT", db)) {
                    db.execSQL("ALTER TABLE PATIENT ADD COLUMN Age INTEGER");
                    db.execSQL("Update PATIENT Set Age = 0 ");
                }
                if(!checkColumnExists("CloudId", "ENCOUNTER", db))
                {
                    db.execSQL("ALTER TABLE ENCOUNTER ADD COLUMN CloudId Text");
                    // SQLite accepts "" as an empty string literal here because no column has that
                    // name, so this sets the same value as the '' form used above.
                    db.execSQL("Update ENCOUNTER Set CloudId =\"\"");
                }
                if(!checkColumnExists("TypeofCervix", "ENCOUNTER", db))
                {
                    db.execSQL("ALTER TABLE ENCOUNTER ADD COLUMN TypeofCervix Text");
                    db.execSQL("Update ENCOUNTER Set TypeofCervix =\"\"");
                }
                if(!checkColumnExists("ColposcopyExamResultforCervix", "ENCOUNTER", db))
                {
                    db.execSQL("ALTER TABLE ENCOUNTER ADD COLUMN ColposcopyExamResultforCervix Text");
                    db.execSQL("Update ENCOUNTER Set ColposcopyExamResultforCervix =\"\"");
                }
                if(!checkColumnExists("ImageQuality", "ENCOUNTER", db))
                {
                    db.execSQL("ALTER TABLE ENCOUNTER ADD COLUMN ImageQuality Text");
                    db.execSQL("Update ENCOUNTER Set ImageQuality =\"\"");
                }
                // The CONSENTDATA and LOGDATA statements below have no IF NOT EXISTS. They rely on
                // the version threshold to run only where the table is absent; a second run would
                // throw and skip the steps after it.
                if (oldVersion <= 5) {

                    String CREATE_CONSENT_TABLE = "CREATE TABLE CONSENTDATA (Id INTEGER PRIMARY KEY AUTOINCREMENT,"
                            + "Patient_Id INTEGER, "
                            + "Encounter_Id INTEGER, "
                            + "IsExplained Text,"
                            + "IsSamplesCollected Text,"
                            + "ForensicLabData Text,"
                            + "Identification1 Blob, "
                            + "Identification2 Blob, "
                            + "VictimSign Blob, "
                            + "Identification1FileName Text,"
                            + "Identification2FileName Text,"
                            + "VictimSignFileName Text,"
                            + "Future1 Text,"
                            + "Future2 Text)";
                    db.execSQL(CREATE_CONSENT_TABLE);
                }
                // Runs after the CONSENTDATA step, so a database at version 5 or lower gets both
                // tables in one upgrade.
                if(oldVersion <= 6){
                    String CREATE_LOG_TABLE = "CREATE TABLE LOGDATA (ErrorId INTEGER PRIMARY KEY AUTOINCREMENT,"
                            + "DateTime Text, "
                            + "TimeZone Text, "
                            + "ErrorMessage Text)";
                    db.execSQL(CREATE_LOG_TABLE);
                }
                // This IMAGESURI definition has no Video1 column. The oldVersion <= 10 step below
                // adds it, so both steps run in this order for any database at version 8 or older.
                // A version 8 database may already have IMAGESURI, so it is created only if absent.
                if(oldVersion <= 8)
                {
                    String CREATE_IMAGEURI_TABLE = "CREATE TABLE IF NOT EXISTS IMAGESURI (Patient_Id TEXT,"
                            + "Image_One TEXT,"
                            + "Image_two TEXT,"
                            + "Image_three TEXT,"
                            + "Image_four TEXT,"
                            + "Image_five TEXT,"
                            + "Image_six TEXT,"
                            + "TreatmentImage_One TEXT,"
                            + "TreatmentImage_Two TEXT,"
                            + "TreatmentImage_Three TEXT,"
                            + "ConsentImage_One TEXT,"
                            + "ConsentImage_Two TEXT,"
                            + "CloudId TEXT)";
                    db.execSQL(CREATE_IMAGEURI_TABLE);
                }
                // Video1 is added without a probe, unlike the ENCOUNTER columns. If this ALTER
                // throws, the catch below also skips the ImageQuality backfill that follows it.
                if(oldVersion <= 10)
                {
                    db.execSQL("ALTER TABLE IMAGESURI ADD COLUMN Video1 Text");
                    // Only NULL values are touched, so ImageQuality text already stored is kept.
                    db.execSQL("Update ENCOUNTER Set ImageQuality =\"\" Where ImageQuality Is Null");
                }

            } catch (
                    Exception e) {
                // Any failure ends the upgrade at that step and is only reported; the framework
                // still records the new version. A later DATABASE_VERSION increase reruns the
                // probe-guarded column steps, but not the oldVersion-gated ones once the stored
                // version has passed their threshold.
                Utility.parseErrorResponse(null, "APK Internal Error", "", "", false, null, e);            }
        }
    }



    /**
     * Always inserts a new row without looking for an existing one. CheckImageUriRecordExistance
     * together with updateImageUriTable gives the insert-or-update choice; a second insert for the
     * same patientId adds another row, and getAllImageUris reads only one matching row. CloudId is
     * left NULL here and is filled by UpdateCloudidToEncounterTable.
     */
    public void insertimageUri(String patientId,String image_one,String image_two,String image_three,String image_four,String image_five,String image_six,String treatmentImage_one,String treatmentImage_two,String treatmentImage_three,String consentImage_one,String consentImage_two,String video1) {
        try{
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("Patient_Id", patientId);
        values.put("Image_One", image_one);
        values.put("Image_two", image_two);
        values.put("Image_three", image_three);
        values.put("Image_four", image_four);
        values.put("Image_five", image_five);
        values.put("Image_six", image_six);
        values.put("TreatmentImage_One", treatmentImage_one);
        values.put("TreatmentImage_Two", treatmentImage_two);
        values.put("TreatmentImage_Three", treatmentImage_three);
        values.put("ConsentImage_One", consentImage_one);
        values.put("ConsentImage_Two", consentImage_two);
            // A database opened through this helper reports DATABASE_VERSION, which is 11, so
            // Video1 is stored.
            if (db.getVersion()>=10)
            values.put("Video1", video1);

        // Inserting Row
        db.insert("IMAGESURI", null, values);
        // Failures go only to printStackTrace, not through Utility.parseErrorResponse, so the
        // caller gets no sign that the insert failed.
        db.close(); // Closing database connection
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Overwrites every URI column, null arguments included, on all rows whose Patient_Id equals
     * patientId; Patient_Id and CloudId are left as they are. When no row matches nothing changes,
     * so a caller that needs the row to exist checks CheckImageUriRecordExistance and uses
     * insertimageUri instead. String.valueOf turns a null patientId into the text "null".
     */
    public void updateImageUriTable(String patientId,String image_one,String image_two,String image_three,String image_four,String image_five,String image_six,String treatmentImage_one,String treatmentImage_two,String treatmentImage_three,String consentImage_one,String consentImage_two,String video1)
    {   try
    {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();

        values.put("Image_One", image_one);
        values.put("Image_two", image_two);
        values.put("Image_three", image_three);
        values.put("Image_four", image_four);
        values.put("Image_five", image_five);
        values.put("Image_six", image_six);
        values.put("TreatmentImage_One", treatmentImage_one);
        values.put("TreatmentImage_Two", treatmentImage_two);
        values.put("TreatmentImage_Three", treatmentImage_three);
        values.put("ConsentImage_One", consentImage_one);
        values.put("ConsentImage_Two", consentImage_two);

        if (db.getVersion()>=10)
            values.put("Video1", video1);


        // updating row
        db.update("IMAGESURI", values, "Patient_Id=?",
                new String[]{String.valueOf(patientId)});
        db.close(); // Closing database connection
    }catch (
    Exception ex)
    {
        Utility.parseErrorResponse(null, "APK Internal Error", "", "", false, null, ex);
     }
}
    /**
     * Returns an ImageUriModel whose fields keep their defaults when no row matches. On a match it
     * copies positions 1 to 11 and, at version 10 or later, Video1 at 13; Patient_Id at 0 and
     * CloudId at 12 are not copied.
     */
    public ImageUriModel getAllImageUris(String patientId) {
        SQLiteDatabase db = this.getReadableDatabase();
        ImageUriModel dataModel = new ImageUriModel();
        String query = "SELECT * FROM  IMAGESURI  where Patient_Id = ?";
        Cursor cursor = db.rawQuery(query, new String[]{patientId});
        if (cursor != null) {
            // On a fresh cursor moveToNext lands on the first row; with no rows it moves past the
            // end, which the count check below guards against.
            cursor.moveToNext();
        }


        if (cursor.getCount() > 0) {

          {
                try {

                    dataModel.Image_One=cursor.getString(1);
                    dataModel.Image_two=cursor.getString(2);
                    dataModel.Image_three=cursor.getString(3);
                    dataModel.Image_four=cursor.getString(4);
                    dataModel.Image_five=cursor.getString(5);
                    dataModel.Image_six=cursor.getString(6);
                    dataModel.TreatmentImage_One=cursor.getString(7);
                    dataModel.TreatmentImage_Two=cursor.getString(8);
                    dataModel.TreatmentImage_Three=cursor.getString(9);
                    dataModel.ConsentImage_One=cursor.getString(10);
                    dataModel.ConsentImage_Two=cursor.getString(11);
                    if (db.getVersion()>=10)
                        dataModel.Video1=cursor.getString(13);

                } catch (Exception ex) {
                    Utility.parseErrorResponse(null, "APK Internal Error", "", "", false, null, ex);                            }
            }

        }
            // The row's values are already copied into dataModel, so closing the database before
            // the cursor loses nothing.
            db.close();
            cursor.close();
        return dataModel;
    }

    // A column exists when selecting it does not fail.
    public boolean checkColumnExists(String columnName,String tableName,SQLiteDatabase db)
    {
    // A missing table also makes the probe fail, so this returns false for it too. Both names are
    // spliced into SQL text, so they must be plain identifiers.
    boolean columnExists = true;
    try {
        String ckecktableQuery="SELECT "+columnName+" FROM "+tableName;
        // rawQuery compiles the statement before returning, so an unknown column throws here
        // without any row being read; the cursor is closed at once.
        db.rawQuery(ckecktableQuery, null).close();
    } catch (Exception e) {
        columnExists = false;
    }
        return  columnExists;
    }


    /**
     * True when at least one IMAGESURI row has this Patient_Id. Any error, such as a missing
     * table, leaves the result false.
     */
    public boolean CheckImageUriRecordExistance(String patientid)
    {   boolean exists=false;
        try
        {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor=db.rawQuery("Select * from IMAGESURI where Patient_Id=?",new String[]{patientid});
            if (cursor != null) {
                cursor.moveToFirst();
                if(cursor.getCount()>0)
                    exists=true;
            }
            cursor.close();


        }catch(Exception ex)
          {
              Utility.parseErrorResponse(null, "APK Internal Error", "", "", false, null, ex);
          }
        return exists;
    }


    /**
     * Inserts a bare PATIENT row: address, email and phone are empty strings, ExportStatus and Age
     * stay NULL, and CreateDate is the current time. Unlike most methods here there is no try, so
     * a failure to open the database reaches the caller.
     */
    public void CreatePatient(PatientDataModel patientData) {

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        Calendar cal = Calendar.getInstance();
        // Locale.US keeps ASCII digits whatever the device locale, so the stored text, such as
        // 2024-01-05 09:30:00 in this pattern, sorts and compares as a date in SQL.
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss", Locale.US);
        String datetime = dateFormat.format(cal.getTime());
        ContentValues values1 = new ContentValues();
        values1.put(KEY_FIRST_NAME, patientData.getFirstName());
        values1.put(KEY_LAST_NAME, patientData.getLastName());
        values1.put(KEY_DOB, patientData.getDob());
        values1.put(KEY_ADDRESS, "");
        values1.put(KEY_EMAIL, "");
        values1.put(KEY_PHONE, "");
        values1.put(KEY_IMAGE, patientData.getImageUrl());
        values1.put("CreateDate", datetime);
        values1.put("PatientId", patientData.getPatientId());
        values1.put("UniqueEmailId", patientData.getUniqueEmailId());
        values1.put("UniqueEmailPwd", patientData.getUniqueEmailPwd());
        // Inserting Row
        db.insert(PATIENT_TABLE_NAME, null, values1);
        db.close(); // Closing database connection

    }

    /**
     * Returns the PATIENT row with this local row id as a PatientDataModel, or null when no row
     * matches or reading fails. The id is an int, so splicing it into the SQL text cannot change
     * the statement's shape.
     */
    public PatientDataModel FetchPatient(int p_Id) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        PatientDataModel data = null;

        try {
            String query = "";

            query = ("SELECT * FROM " + PATIENT_TABLE_NAME + " where Patient_Id " + " =" + p_Id);
            cursor = db.rawQuery(query, null);
            // If no row matches, the cursor sits past the end and the getString calls below throw.
            // The outer catch then closes the cursor and db and leaves data as null.
            if (cursor != null) {
                cursor.moveToNext();
            }

            // Arguments follow the model's constructor order, not the table order: PatientId at 10
            // comes before ExportStatus at 9, and Zip at 15 comes before Country at 14.
            data = new PatientDataModel(Integer.parseInt(cursor.getString(0)),
                    cursor.getString(1),
                    cursor.getString(2),
                    cursor.getString(3),
                    cursor.getString(4),
                    cursor.getString(5),
                    cursor.getString(6),
                    cursor.getBlob(7),
                    cursor.getString(10),
                    cursor.getString(11),
                    cursor.getString(12),
                    cursor.getString(13),
                    cursor.getString(15),
                    cursor.getString(14),
                    cursor.getString(16),
                    cursor.getString(9));
            // Age sits at index 17 from version 5 on; a database opened by this helper reports
            // version 11, so Age is read.
            if (db.getVersion()>=5)
            {
                try{
                    data.setAge(cursor.getInt(17));
                }catch (Exception ex){
                    Utility.parseErrorResponse(null, "APK Internal Error", "", "", false, null, ex);
                    return data;
                }
            }

            db.close();
            cursor.close();

        } catch (Exception ex) {
            if (cursor != null)
                cursor.close();
            db.close();
            Utility.parseErrorResponse(null, "APK Internal Error", "", "", false, null, ex);        }

        return data;
    }


    /**
     * Returns every PATIENT row when patient_id is empty, otherwise only the row whose local
     * Patient_Id equals it; no ExportStatus filter is applied. A null patient_id throws inside the
     * try and yields an empty list.
     */
    public List<PatientDataModel> FetchAllPendingPatients(String patient_id) {
        List<PatientDataModel> lstData = new ArrayList<PatientDataModel>();
        String selectPatientQuery = "";


        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        PatientDataModel data = null;
        try {
            // Stays null for the unfiltered query, which rawQuery accepts as no arguments.
            String[] selectionArgs = null;
            if (patient_id.isEmpty())
                selectPatientQuery = "SELECT * FROM " + PATIENT_TABLE_NAME;
            else {
                selectPatientQuery = "SELECT * FROM " + PATIENT_TABLE_NAME + " Where Patient_Id " + " = ?";
                selectionArgs = new String[]{patient_id};
            }

            cursor = db.rawQuery(selectPatientQuery, selectionArgs);

            if (cursor != null) {
                cursor.moveToNext();
            }

            // When the query matched nothing the loop is skipped and the empty list is returned.
            if (cursor.getCount() > 0) {

                do {
                    {
                        try {
                            int id = Integer.parseInt(cursor.getString(0));
                            String firstName = cursor.getString(1);
                            String lastName = cursor.getString(2);
                            String dob = cursor.getString(3);
                            String address = cursor.getString(4);
                            String email = cursor.getString(5);
                            String phoneNumber = cursor.getString(6);
                            byte[] imageUrl = cursor.getBlob(7);
                            String patientId = cursor.getString(10);
                            String uniqueEmailId = cursor.getString(11);
                            String city = cursor.getString(12);
                            String state = cursor.getString(13);
                            String zip = cursor.getString(15);
                            String country = cursor.getString(14);
                            String uniqueEmailPwd = cursor.getString(16);
                            String exportStatus = cursor.getString(9);

                            data = new PatientDataModel(id, firstName, lastName, dob, address, email, phoneNumber, imageUrl, patientId, uniqueEmailId, city, state, zip,  country,  uniqueEmailPwd, exportStatus);
                            if (db.getVersion()>=5)
                            {
                                // Age at index 17 is copied into each model after construction
                                // because the constructor has no age argument.
                                data.setAge(cursor.getInt(17));

                            }

                            lstData.add(data);
                        } catch (Exception ex) {
                            Utility.parseErrorResponse(null, "APK Internal Error", "", "", false, null, ex);
                            // One bad row stops the loop and returns only the rows read so far.
                            db.close();
                            cursor.close();
                            return lstData;
                        }
                    }

                } while (cursor.moveToNext());

        }
            db.close();
            cursor.close();
        } catch (Exception ex) {
            Utility.parseErrorResponse(null, "APK Internal Error", "", "", false, null, ex);        }

        return lstData;
    }
    // Getting All Records

    public List<PatientDataModel> FetchAll(String name, String date,String id) {
        List<PatientDataModel> lstData = new ArrayList<PatientDataModel>();
        SQLiteDatabase db = this.getReadableDatabase();
        PatientDataModel data;
        try {
            List<String> queryArgs = new ArrayList<String>();
            // FullName is a computed alias; SQLite lets the WHERE clause below refer to it, so a
            // search can match first and last name together.
            String selectQuery = "Select pt.*,(pt.First_Name || \" \"|| pt.Last_Name) AS FullName from " + PATIENT_TABLE_NAME + " pt inner join Encounter" + " en on pt.Patient_Id = en.Patient_Id " + " Where pt.Patient_Id >0";
            // This branch rebuilds the query from scratch, which only works because it runs before
            // any other clause is appended. The id is wrapped in % as given, without trimming, and
            // matched against the PatientId text column.
            if (id.trim().length() > 0) {
                selectQuery = "Select pt.*,(pt.First_Name || \" \"|| pt.Last_Name) AS FullName from " + PATIENT_TABLE_NAME + " pt inner join Encounter" + " en on pt.Patient_Id = en.Patient_Id " + " Where pt.Patient_Id >0 and pt.PatientId like ?";
                queryArgs.add("%" + id + "%");
            }
            // A name of " ann " becomes the pattern %ann%, bound three times, so it matches a
            // first name such as Joanne, a last name, or a full name such as "Ann Lee".
            if (name.trim().length() > 0) {
                selectQuery = selectQuery + " and (pt.First_Name like ? or pt.Last_Name like ? or FullName like ?)";
                String namePattern = "%" + name.trim() + "%";
                queryArgs.add(namePattern);
                queryArgs.add(namePattern);
                queryArgs.add(namePattern);
            }
            // Only a value of at least 10 characters, such as a yyyy-MM-dd string, turns the date
            // filter on; shorter input is ignored. date() reduces Encounter_CreatedDate to its
            // yyyy-MM-dd part before the comparison.
            if(date.trim().length() > 9) {
                selectQuery = selectQuery + " and date(en.Encounter_CreatedDate)" + " = ? ";
                queryArgs.add(date.trim());
            }

            selectQuery = selectQuery + " order by " + KEY_ID + " desc";

            // Logs the database path and the final SQL only in debug mode; the bound values are
            // not logged.
            if (AppController.Is_Debug_Mode) {
                Log.e("path", db.getPath());
                Log.e("Query", selectQuery);
            }
            Cursor cursor = db.rawQuery(selectQuery, queryArgs.toArray(new String[0]));

            // The join is not grouped, so a patient with several ENCOUNTER rows appears once for
            // each of them.
            if (cursor != null && cursor.getCount() > 0) {
                // Looping through all rows and adding to list
                cursor.moveToNext();
                do {
                    int rowId = Integer.parseInt(cursor.getString(0));
                    String first_Name = cursor.getString(1);
                    String last_Name = cursor.getString(2);
                    String dob = cursor.getString(3);
                    String address = cursor.getString(4);
                    String email = cursor.getString(5);
                    String phoneNumber = cursor.getString(6);
                    byte[] imageUrl = cursor.getBlob(7);
                    String patientId = cursor.getString(10);
                    String uniqueEmailId = cursor.getString(11);
                    String city = cursor.getString(12);
                    String state = cursor.getString(13);
                    String zip = cursor.getString(15);
                    String country = cursor.getString(14);
                    String uniqueEmailPwd = cursor.getString(16);
                    String exportStatus = cursor.getString(9);


                    data = new PatientDataModel(rowId, first_Name, last_Name, dob, address, email, phoneNumber, imageUrl, patientId, uniqueEmailId, city, state, zip, country, uniqueEmailPwd, exportStatus);

                    if (db.getVersion() >= 5)
                    {
                        data.setAge(cursor.getInt(17));

                    }

                    // Adding patient to list
                    lstData.add(data);
                } while (cursor.moveToNext());



            }
            db.close();
            cursor.close();
        } catch (Exception ex) {
            Utility.parseErrorResponse(null, "APK Internal Error", "", "", false, null, ex);
        }

        return lstData;
    }


    /**
     * getCount forces SQLite to step through every row of the SELECT *, and that total is the
     * count. Any error is reported and 0 is returned.
     */
    public int GetPatientsCount() {

        int count = 0;
        try {
            String countQuery = "SELECT * FROM "
                    + PATIENT_TABLE_NAME;
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery(countQuery, null);


            count = cursor.getCount();

            db.close();
            cursor.close();

        } catch (Exception ex) {
            Utility.parseErrorResponse(null, "APK Internal Error", "", "", false, null, ex);        }
        return count;
    }
    public int  getUnExportRecordsCount(){
        int count = 0;
        try {
            String countQuery = "SELECT * FROM "
                    + PATIENT_TABLE_NAME;
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery(countQuery, null);
            count = cursor.getCount();


            db.close();
            cursor.close();

        }catch (Exception ex){
            Utility.parseErrorResponse(null, "APK Internal Error", "", "", false, null, ex);
        }
        return count;
    }

    /**
     * The map keys are the column constants, so KEY_ID carries its trailing space as a key. Values
     * are taken by position (0 to 3, 5 and 7) of the PATIENT layout listed in FetchPatient.
     */
    public List<HashMap<String, Object>> FetchPatientDataList() {
        List<HashMap<String, Object>> arrcontactList = new ArrayList<HashMap<String, Object>>();
        // Select All Query
        String selectQuery = "SELECT * FROM " + PATIENT_TABLE_NAME;

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                HashMap<String, Object> contact = new HashMap<String, Object>();
                // Patient_Id is read as text and parsed back to an int for the map value.
                contact.put(KEY_ID, Integer.parseInt(cursor.getString(0)));
                contact.put(KEY_FIRST_NAME, cursor.getString(1));
                contact.put(KEY_LAST_NAME, cursor.getString(2));
                contact.put(KEY_DOB, cursor.getString(3));
                contact.put(KEY_EMAIL, cursor.getString(5));
                contact.put(KEY_IMAGE, cursor.getBlob(7));

                // Adding patient to list
                arrcontactList.add(contact);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return arrcontactList;
    }

    // Marks the patient as exported and stores the server patient id.
    public void UpdatePatient(long id, int patientId) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();


            // ExportStatus is stored as the text 'true', matching the 'false' that CreateExam
            // writes and the = 'true' test in the two sync queries. patientId is quoted so
            // PatientId stays text; 42 is stored as '42'.
            db.execSQL("Update Patient Set ExportStatus = 'true'," + "PatientId = '"
                    + patientId + "'" + " Where Patient_Id = " + id);

            db.close(); // Closing database connection
        } catch (Exception ex) {
            Utility.parseErrorResponse(null, "APK Internal Error", "", "", false, null, ex);        }
    }

    /**
     * Clears one of the six encounter image file names on every ENCOUNTER row of this patient.
     * imageNumber builds the column name, so 3 gives Image3_FileName; a number outside 1 to 6
     * names a column that does not exist, and execSQL throws to the caller because nothing here
     * catches it.
     */
    public void UpdatePatientImageSentStatus(long id, int imageNumber) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("Update ENCOUNTER Set Image" + imageNumber + "_FileName = '' Where Patient_Id = " + id);
        db.close(); // Closing database connection
    }

    /**
     * Removes the patient's rows from PATIENT, ENCOUNTER, CONSENTDATA and IMAGESURI by local row
     * id. The version gates skip tables that older versions lack; at version 11 all four deletes
     * run. They are separate statements with no transaction, so a failure part way leaves the
     * earlier deletes in place.
     */
    public void DeletePatient(long id) {
        try {

            SQLiteDatabase db = this.getWritableDatabase();
            db.execSQL("Delete from " + PATIENT_TABLE_NAME + " Where Patient_Id = " + id);
            db.execSQL("Delete from " + "ENCOUNTER" + " Where Patient_Id = " + id);
            if (db.getVersion() > 5) {
                db.execSQL("Delete from " + "CONSENTDATA" + " Where Patient_Id = " + id);
            }
            if(db.getVersion() > 7) {
                db.execSQL("Delete from " + "IMAGESURI" + " Where Patient_Id = " + id);
            }
            db.close();
        } catch (Exception ex) {

            Utility.parseErrorResponse(null, "APK Internal Error", "", "", false, null, ex);        }
    }
    /**
     * The email and password are bound as parameters; only the numeric id is spliced into the
     * text.
     */
    public void UpdatePatientEmail(long Id, String emailid, String Password) {

        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("Update Patient Set UniqueEmailId = ?, UniqueEmailPwd = ? Where Patient_Id = " + Id,
                new Object[]{emailid, Password});
        db.close();
    }

    /**
     * Saves a patient, the patient's encounter and consent data in one call, creating or updating
     * the patient and the consent row, and returns the local PATIENT row id. The encounter's
     * Patient_Id and the consent's Patient_Id both receive that local id, which is what
     * GetExamDetails later looks up.
     */
    public long CreateExam(project.gynoculart2d.com.model.PatientDataModel PatientModel, ExamDataModel exmData) throws SQLException {
        SQLiteDatabase db = this.getWritableDatabase();
        long _PatientId = 0;
        long _EncounterId = 0;
        try {
            ContentValues values = new ContentValues();
            Calendar cal = Calendar.getInstance();
            SimpleDateFormat dateFormat = new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss", Locale.US);
            String datetime = dateFormat.format(cal.getTime());

            values.put(KEY_FIRST_NAME, PatientModel.First_Name);
            values.put(KEY_LAST_NAME, PatientModel.Last_Name);
            values.put(KEY_DOB, PatientModel.Dob);
            values.put(KEY_ADDRESS, String.valueOf(PatientModel.Address));
            values.put(KEY_EMAIL, PatientModel.Personal_Email_id);
            values.put("UniqueEmailId", PatientModel.Unique_Email_id);
            values.put("UniqueEmailPwd", PatientModel.Unique_Email_Pwd);
            values.put(KEY_PHONE, PatientModel.Phone_number);
            values.put(KEY_IMAGE, PatientModel.ProfilePic);
            values.put("CreateDate", datetime);
            // New and updated patients both get ExportStatus 'false', so saving an exported
            // patient again returns it to the unexported state until UpdatePatient runs.
            values.put("ExportStatus", "false");
            values.put("PatientId", PatientModel.PatientId);
            values.put("City", PatientModel.City);
            values.put("State", PatientModel.State);
            values.put("Zip", PatientModel.Zip);
            values.put("Country", PatientModel.Country);
            values.put("Age", PatientModel.Age);


            // An empty id becomes "0". AUTOINCREMENT ids start at 1, so "0" matches no row and the
            // patient is inserted as new.
            if (PatientModel.Patient_Id.length() ==0)
                PatientModel.Patient_Id = "0";


            String query = "SELECT * FROM " + PATIENT_TABLE_NAME + " WHERE "
                    + KEY_ID + " = ?";

            Cursor cursor = db.rawQuery(query, new String[]{PatientModel.Patient_Id});
            int patientCount = cursor.getCount();
            cursor.close();
            if (patientCount > 0) {
                // updating row for Patient  Table.
                db.update(PATIENT_TABLE_NAME, values, KEY_ID + " = ?",
                        new String[]{String.valueOf(PatientModel.Patient_Id)});
                // The existing patient's encounters are deleted just after this, so the encounter
                // lookup below finds none and one fresh encounter row is inserted; each save
                // leaves the patient with a single encounter.
                _PatientId = Long.parseLong(PatientModel.Patient_Id);


                //Deleting Encounter Records in case of exam exist
                db.execSQL("Delete from ENCOUNTER where " + "Patient_Id" + " = ?", new Object[]{PatientModel.Patient_Id});

            } else {
                // Inserting Row for Patient Table.
                _PatientId = db.insert(PATIENT_TABLE_NAME, null, values);
            }


            // Patient_Id here is the local PATIENT row id from the update or insert above, not the
            // server PatientId.
            ContentValues encounterValues = new ContentValues();
            encounterValues.put("Patient_Id", _PatientId);
            encounterValues.put("Examination_date", exmData.Examination_date);
            encounterValues.put("Colonoscopy_Reason", exmData.Colonoscopy_Reason);
            encounterValues.put("G_Value", exmData.G_Value);
            encounterValues.put("P_value", exmData.P_value);
            encounterValues.put("AB_value", exmData.AB_value);
            encounterValues.put("LMP", exmData.LMP);
            encounterValues.put("Pregnant", exmData.Pregnant);
            encounterValues.put("Menopause", exmData.Menopause);
            encounterValues.put("Abnormal_Bleeding", exmData.Abnormal_Bleeding);
            encounterValues.put("Current_Contraceptives", exmData.Current_Contraceptives);
            encounterValues.put("History_STD", exmData.History_STD);
            encounterValues.put("History_LGT", exmData.History_LGT);
            encounterValues.put("HIV_Status", exmData.HIV_Status);
            encounterValues.put("HPV_Vaccinated", exmData.HPV_Vaccinated);
            encounterValues.put("HPV_Test_Result", exmData.HPV_Test_Result);
            encounterValues.put("VIA_PLUS", exmData.VIA_PLUS);
            encounterValues.put("Previous_Pap_Smear_Date", exmData.Previous_Pap_Smear_Date);
            encounterValues.put("Previous_Pap_Result", exmData.Previous_Pap_Result);
            encounterValues.put("Previous_Colonoscopy_Date", exmData.Previous_Colonoscopy_Date);
            encounterValues.put("Previous_Colonoscopy_Result", exmData.Previous_Colonoscopy_Result);
            encounterValues.put("Previous_Treatment_Date", exmData.Previous_Treatment_Date);
            encounterValues.put("Previous_Treatment_Result", exmData.Previous_Treatment_Result);
            encounterValues.put("Notes", exmData.Notes);
            encounterValues.put("Biospy_Result", exmData.Biospy_Result);

            encounterValues.put("RightOd_One", exmData.RightOd_One);
            encounterValues.put("RightOd_Two", exmData.RightOd_Two);
            encounterValues.put("RightOd_Three", exmData.RightOd_Three);
            encounterValues.put("LeftOs_One", exmData.LeftOs_One);
            encounterValues.put("LeftOs_Two", exmData.LeftOs_Two);
            encounterValues.put("LeftOs_Three", exmData.LeftOs_Three);
            encounterValues.put("Examiner_name", exmData.Examiner_name);
            encounterValues.put("Colonoscopy_Exam_Satisfactory", exmData.Colonoscopy_Exam_Satisfactory);
            encounterValues.put("Vessels", exmData.Vessels);
            encounterValues.put("Margins", exmData.Margins);
            encounterValues.put("Aceto_Uptake", exmData.Aceto_Uptake);
            encounterValues.put("Lesions", exmData.Lesions);
            encounterValues.put("Iodine", exmData.Iodine);
            encounterValues.put("Total_Swede_Score", exmData.Total_Swede_Score);
            encounterValues.put("Biospy_Locations_Image", exmData.Biospy_Locations_Image);
            encounterValues.put("Plan_Management", exmData.Plan_Management);
            encounterValues.put("Smoking_Status", exmData.Smoke_Status);
            encounterValues.put("Encounter_CreatedDate", exmData.Encounter_CreatedDate);

            encounterValues.put("Hep_A", exmData.Hep_A);
            encounterValues.put("Hep_B", exmData.Hep_B);
            encounterValues.put("Patient_History", exmData.Patient_History);
            encounterValues.put("Other_Medical_Conditions", exmData.Other_Medical_Conditions);
            encounterValues.put("Current_Medical_Treatment", exmData.Current_Medical_Treatment);
            encounterValues.put("Allergies", exmData.Allergies);

            encounterValues.put("Vaginal_Colposcopy_Exam_Findings", exmData.Vaginal_Colposcopy_Exam_Findings);
            encounterValues.put("Vulva_Colposcopy_Exam_Findings", exmData.Vulva_Colposcopy_Exam_Findings);

            encounterValues.put("Provisional_Diagnosis", exmData.Provisional_Diagnosis);
            encounterValues.put("Vaccination_Used", exmData.Vaccination_Used);

            encounterValues.put("Image1_FileName", exmData. Image1_FileName);
            encounterValues.put("Image2_FileName", exmData.Image2_FileName);
            encounterValues.put("Image3_FileName", exmData.Image3_FileName);
            encounterValues.put("Image4_FileName", exmData.Image4_FileName);
            encounterValues.put("Image5_FileName", exmData.Image5_FileName);
            encounterValues.put("Image6_FileName", exmData.Image6_FileName);

            encounterValues.put("CytologyYear", exmData.CytologyYear);
            encounterValues.put("Cervix_Colposcopy_Exam_Findings", exmData.CervixColposcopyExamFindings);

            encounterValues.put("Treatment_Image_One", exmData.Trearment_Image_One);
            encounterValues.put("Treatment_Image_Two", exmData.Trearment_Image_Two);
            encounterValues.put("Treatment_Image_Three", exmData.Trearment_Image_Three);

            encounterValues.put("Treatment_Image_One_FileName", exmData.Trearment_Image_One_FileName);
            encounterValues.put("Treatment_Image_Two_FileName", exmData.Trearment_Image_Two_FileName);
            encounterValues.put("Treatment_Image_Three_FileName", exmData.Trearment_Image_Three_FileName);

            encounterValues.put("Treatment", exmData.Treatment);
            encounterValues.put("Treatment_Comments", exmData.TreatmentComments);
            encounterValues.put("Histopathology_Result", exmData.Histopathology_Result);

            // These columns exist from version 9 and 10 on; a database opened by this helper
            // reports 11, so both gates pass.
            if (db.getVersion() > 8) {
                encounterValues.put("TypeofCervix", exmData.TypeofCervix);
                encounterValues.put("ColposcopyExamResultforCervix", exmData.ColposcopyExamReultforCervix);
            }
            if (db.getVersion() > 9) {
                encounterValues.put("ImageQuality", exmData.ImageQuality);
            }
            // Inserting Row for Encounter  Table.
            query = "SELECT * FROM ENCOUNTER WHERE "
                    + "Patient_Id" + " = ?";
            // The lookup uses the model's Patient_Id. For an existing patient its rows were just
            // deleted, and for a new one the id is "0", so the insert branch normally runs and
            // _EncounterId gets the new row id; on the update branch _EncounterId stays 0.
            cursor = db.rawQuery(query, new String[]{PatientModel.Patient_Id});


            int count_encounter = cursor.getCount();
            cursor.close();

            if (count_encounter > 0) {
                db.update("ENCOUNTER", encounterValues, "Patient_Id" + " = ?",
                        new String[]{String.valueOf(PatientModel.Patient_Id)});
            } else {
                // SQLite table names are case-insensitive, so Encounter is the ENCOUNTER table.
                _EncounterId = db.insert("Encounter", null, encounterValues);

            }


            //insert consent data
            ContentValues consentvalues = new ContentValues();
            consentvalues.put("Patient_Id", _PatientId);
            consentvalues.put("Encounter_Id", _EncounterId);
            consentvalues.put("IsExplained", exmData.ExamExplainToPatientStatus);
            consentvalues.put("IsSamplesCollected", exmData.MedSampleCollectionStatus);
            consentvalues.put("ForensicLabData", exmData.ForensicLabExmStatus);
            consentvalues.put("Identification1", exmData.Consent_Image_One);
            consentvalues.put("Identification2", exmData.Consent_Image_Two);
            consentvalues.put("VictimSign", exmData.consentSign);
            consentvalues.put("Identification1FileName", exmData.Consent_Image_One_FileName);
            consentvalues.put("Identification2FileName", exmData.Consent_Image_Two_FileName);
            consentvalues.put("VictimSignFileName", exmData.Consent_VictimSign_Date);  // Holds the sign date, not a file name.
            consentvalues.put("Future1", "");
            consentvalues.put("Future2", "");
            // For an existing patient the consent row is updated in place and keeps its Id;
            // otherwise a new CONSENTDATA row is added.
            query = "SELECT * FROM " + "CONSENTDATA" + " WHERE "
                    + "Patient_Id" + " = ?";
            cursor = db.rawQuery(query, new String[]{PatientModel.Patient_Id});
            int consentCount_encounter = cursor.getCount();
            cursor.close();
            if (consentCount_encounter > 0) {
                db.update("CONSENTDATA", consentvalues, "Patient_Id" + " = ?",
                        new String[]{String.valueOf(PatientModel.Patient_Id)});
            } else {
                db.insert("CONSENTDATA", null, consentvalues);
            }
            db.close(); // Closing database connection

        } catch (Exception e) {
            // The return value shows how far the work got: 0 if the failure came before the
            // patient write, otherwise the patient id even when the encounter or consent step
            // failed. SQLiteDatabase.insert reports its own failures as -1 instead of throwing.
            db.close();
            Utility.parseErrorResponse(null, "APK Internal Error", "", "", false, null, e);        }
        return _PatientId;


    }

    /**
     * Fills one ExamDataModel from the patient's ENCOUNTER row and then its CONSENTDATA row,
     * reading both by the positions listed at their CREATE statements. patientId is the local
     * PATIENT row id as text. Either part with no match leaves those fields at the model's
     * defaults.
     */
    public ExamDataModel GetExamDetails(String patientId) {

        SQLiteDatabase db = this.getReadableDatabase();
        ExamDataModel dataModel = new ExamDataModel();
        try {

            String query = "SELECT * FROM  ENCOUNTER  where Patient_Id = ?";
            Cursor cursor = db.rawQuery(query, new String[]{patientId});
            if (cursor != null) {
                cursor.moveToNext();
            }


            dataModel = new ExamDataModel();

            // With no encounter row the cursor sits past the end, so every read is skipped and
            // only the consent part below can fill the model.
            if (cursor.getCount() > 0) {

                dataModel.Patient_Id = Integer.parseInt(cursor.getString(1));
                dataModel.Examination_date = cursor.getString(2);
                dataModel.Colonoscopy_Reason = cursor.getString(3);
                dataModel.G_Value = cursor.getString(4);
                dataModel.P_value = cursor.getString(5);
                dataModel.AB_value = cursor.getString(6);
                dataModel.LMP = cursor.getString(7);
                dataModel.Pregnant = cursor.getString(8);
                dataModel.Menopause = cursor.getString(9);
                dataModel.Abnormal_Bleeding = cursor.getString(10);
                dataModel.Current_Contraceptives = cursor.getString(11);
                dataModel.History_STD = cursor.getString(12);
                dataModel.History_LGT = cursor.getString(13);
                dataModel.HIV_Status = cursor.getString(14);
                dataModel.HPV_Vaccinated = cursor.getString(15);
                dataModel.HPV_Test_Result = cursor.getString(16);
                dataModel.VIA_PLUS = cursor.getString(17);
                dataModel.Previous_Pap_Smear_Date = cursor.getString(18);
                dataModel.Previous_Pap_Result = cursor.getString(19);
                dataModel.Previous_Colonoscopy_Date = cursor.getString(20);
                dataModel.Previous_Colonoscopy_Result = cursor.getString(21);
                dataModel.Previous_Treatment_Date = cursor.getString(22);
                dataModel.Previous_Treatment_Result = cursor.getString(23);
                dataModel.Notes = cursor.getString(24);

                dataModel.Biospy_Result = cursor.getString(25);

                dataModel.RightOd_One = cursor.getBlob(26);
                dataModel.RightOd_Two = cursor.getBlob(27);
                dataModel.RightOd_Three = cursor.getBlob(28);
                dataModel.LeftOs_One = cursor.getBlob(29);
                dataModel.LeftOs_Two = cursor.getBlob(30);
                dataModel.LeftOs_Three = cursor.getBlob(31);

                dataModel.Examiner_name = cursor.getString(32);
                dataModel.Colonoscopy_Exam_Satisfactory = cursor.getString(33);
                dataModel.Vessels = cursor.getString(34);
                dataModel.Margins = cursor.getString(35);
                dataModel.Aceto_Uptake = cursor.getString(36);
                dataModel.Lesions = cursor.getString(37);
                dataModel.Iodine = cursor.getString(38);
                dataModel.Total_Swede_Score = cursor.getString(39);
                dataModel.Biospy_Locations_Image = cursor.getBlob(40);
                dataModel.Plan_Management = cursor.getString(41);
                dataModel.Smoke_Status = cursor.getString(42);
                dataModel.Encounter_CreatedDate = cursor.getString(43);

                dataModel.Hep_A = cursor.getString(44);
                dataModel.Hep_B = cursor.getString(45);
                dataModel.Patient_History = cursor.getString(46);
                dataModel.Other_Medical_Conditions = cursor.getString(47);
                dataModel.Current_Medical_Treatment = cursor.getString(48);
                dataModel.Allergies = cursor.getString(49);
                dataModel.Vaginal_Colposcopy_Exam_Findings = cursor.getString(50);
                dataModel.Vulva_Colposcopy_Exam_Findings = cursor.getString(51);
                dataModel.Provisional_Diagnosis = cursor.getString(52);
                dataModel.Vaccination_Used = cursor.getString(53);

                dataModel.Image1_FileName = cursor.getString(54);
                dataModel.Image2_FileName = cursor.getString(55);
                dataModel.Image3_FileName = cursor.getString(56);
                dataModel.Image4_FileName = cursor.getString(57);
                dataModel.Image5_FileName = cursor.getString(58);
                dataModel.Image6_FileName = cursor.getString(59);

                dataModel.CytologyYear = cursor.getString(60);
                dataModel.CervixColposcopyExamFindings = cursor.getString(61);

                dataModel.Trearment_Image_One = cursor.getBlob(62);
                dataModel.Trearment_Image_Two = cursor.getBlob(63);
                dataModel.Trearment_Image_Three = cursor.getBlob(64);

                dataModel.Trearment_Image_One_FileName = cursor.getString(65);
                dataModel.Trearment_Image_Two_FileName = cursor.getString(66);
                dataModel.Trearment_Image_Three_FileName = cursor.getString(67);

                dataModel.Treatment = cursor.getString(68);
                dataModel.TreatmentComments = cursor.getString(69);
                dataModel.Histopathology_Result = cursor.getString(70);

                // Index 71 holds CloudId, which this method does not copy; the gated columns
                // follow it. A database opened by this helper reports version 11, so all three are
                // read.
                if (db.getVersion() > 8) {
                    dataModel.TypeofCervix = cursor.getString(72);
                    dataModel.ColposcopyExamReultforCervix = cursor.getString(73);
                }
                if (db.getVersion() > 9) {
                    dataModel.ImageQuality = cursor.getString(74);
                }

            }

            String query1 = "SELECT * FROM  CONSENTDATA  where Patient_Id = ?";
            // The encounter cursor is closed before the variable is reused for the consent query.
            cursor.close();
            cursor = db.rawQuery(query1, new String[]{patientId});
            if (cursor != null) {
                cursor.moveToNext();
            }

            if (cursor.getCount() > 0) {
                // Positions 0 to 2 (Id, Patient_Id, Encounter_Id) are not copied;
                // VictimSignFileName at 11 carries the sign date, as CreateExam notes.
                dataModel.ExamExplainToPatientStatus = cursor.getString(3);
                dataModel.MedSampleCollectionStatus = cursor.getString(4);
                dataModel.ForensicLabExmStatus = cursor.getString(5);
                dataModel.Consent_Image_One = cursor.getBlob(6);
                dataModel.Consent_Image_Two = cursor.getBlob(7);
                dataModel.consentSign = cursor.getBlob(8);
                dataModel.Consent_Image_One_FileName = cursor.getString(9);
                dataModel.Consent_Image_Two_FileName = cursor.getString(10);
                dataModel.Consent_VictimSign_Date = cursor.getString(11);
            }

            db.close();
            cursor.close();

        } catch (Exception ex) {
            // On error the model is returned with whatever fields were filled before the failure.
            Utility.parseErrorResponse(null, "APK Internal Error", "", "", false, null, ex);        }
        return dataModel;

    }

    /**
     * Inserts the client with a caller-supplied Id as the primary key; ActivationCode starts empty
     * and AutoLogin as "TRUE". An Id that already exists makes insert fail and return -1 instead
     * of throwing, so the existing row stays.
     */
    public void CreateClient(ClientDataModel clientData, int Id) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put(ORGANISATION_CLIENT_ID, Id);
            values.put(ORGANISATION_CLIENT_NAME, clientData.ClientName);
            values.put(ORGANISATION_EMAILID, clientData.Email);
            values.put(ORGANISATION_PASSWORD, clientData.Password);
            values.put(ORGANISATION_PHONENUM, clientData.PhoneNumber);
            values.put(ORGANISATION_ACTIVATIONCODE, "");
            values.put(ORGANISATION_AUTOLOGIN, "TRUE");
            values.put(ORGANISATION_ORGNCODE, clientData.OrgnCode);
            values.put(ORGANISATION_ORGNNAME, clientData.OrgnName);

            // Inserting Row
            db.insert(ORGANISATION_TABLE_NAME, null, values);
            db.close(); // Closing database connection
        } catch (Exception ex) {
            Utility.parseErrorResponse(null, "APK Internal Error", "", "", false, null, ex);        }
    }

    public void UpdateClient(String Id, String OldActivationCode, String newActivationCode) {
        SQLiteDatabase db = this.getWritableDatabase();

        db.execSQL("Update ClientMaster set ActivationCode = ?, Id = ?",
                new Object[]{OldActivationCode, Id});
        db.close();

    }

    /**
     * There is no WHERE clause, so AutoLogin is set on every ClientMaster row.
     */
    public void setActiveStatus(boolean status) {

        try {
            SQLiteDatabase db = this.getWritableDatabase();

            if (status) {
                db.execSQL("Update ClientMaster set AutoLogin = 'true' ");
            } else {
                db.execSQL("Update ClientMaster set AutoLogin = 'false' ");
            }

            db.close();
        } catch (Exception ex) {
            Utility.parseErrorResponse(null, "APK Internal Error", "", "", false, null, ex);        }
    }

    public void updatePassword(String newPwd) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            // There is no WHERE clause, so every ClientMaster row gets the new password; the value
            // is bound, not spliced into the SQL.
            db.execSQL("Update ClientMaster set Password = ? ", new Object[]{newPwd});
            db.close();
        } catch (Exception ex) {
            Utility.parseErrorResponse(null, "APK Internal Error", "", "", false, null, ex);        }
    }
    // Getting clients count
    public int GetClientsCount() {
        // Unlike most readers here there is no try, so a database or query failure reaches the
        // caller.
        String countQuery = "SELECT * FROM "
                + ORGANISATION_TABLE_NAME;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);

        int count = cursor.getCount();

        db.close();
        cursor.close();
        return count;
    }

//
//**** below method for fetch client data from SQL lite database .
//
    public List<ClientDataModel> FetchAllClients() {

        // Maps every ClientMaster row by position. Id is read with getString though the column is
        // INTEGER, so it comes back as text such as "7". VerifyCode and ProviderId are both taken
        // from ActivationCode at index 5.
        List<ClientDataModel> model = new ArrayList<ClientDataModel>();
        ClientDataModel dataModel = null;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            String selectQuery = "Select * from " + ORGANISATION_TABLE_NAME;
            Cursor cursor = db.rawQuery(selectQuery, null);

            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToNext();
                    do {
                        dataModel = new ClientDataModel();

                        dataModel.ClientName = cursor.getString(1);
                        dataModel.Email = cursor.getString(2);
                        dataModel.Password = cursor.getString(3);
                        dataModel.PhoneNumber = cursor.getString(4);
                        dataModel.VerifyCode = cursor.getString(5);
                        dataModel.Id = cursor.getString(0);
                        dataModel.AutoLoginStatus = cursor.getString(6);
                        dataModel.OrgnCode = cursor.getString(7);
                        dataModel.OrgnName = cursor.getString(8);
                        dataModel.ProviderId = cursor.getString(5); // LogIn_Activity keeps the provider id in ActivationCode
                        model.add(dataModel);

                    } while (cursor.moveToNext());
                }

                db.close();
                cursor.close();
            }
        } catch (Exception ex) {
            Utility.parseErrorResponse(null, "APK Internal Error", "", "", false, null, ex);        }
        return model;
    }

    /**
     * Trims cloudIds and writes the same text to CloudId on the patient's ENCOUNTER rows and
     * IMAGESURI rows. patientId is the local PATIENT row id; the two sync readers below return
     * these CloudId values, and deleteEncounterData later matches against them.
     */
    public void UpdateCloudidToEncounterTable(String cloudIds, int patientId)
    {
        try{

            SQLiteDatabase db = this.getWritableDatabase();

            db.execSQL("Update ENCOUNTER set CloudId = ? where Patient_Id =" + patientId, new Object[]{cloudIds.trim()});
            db.execSQL("Update IMAGESURI set CloudId = ? where Patient_Id =" + patientId, new Object[]{cloudIds.trim()});
            db.close();
        }
        catch (Exception ex) {
            Utility.parseErrorResponse(null, "APK Internal Error", "", "", false, null, ex);        }
    }

    /**
     * Returns one ImageUriModel per IMAGESURI row whose patient has ExportStatus 'true'. The WHERE
     * test on pat drops image rows with no matching patient, so the first outer join acts as an
     * inner one. Video1 is named in the select list, so a database without that column makes the
     * query fail and the catch returns an empty list.
     */
    public List<ImageUriModel> getUnSyncedImageFilesToS3() {

        List<ImageUriModel> lstiMageUriResult = new ArrayList<ImageUriModel>();
        try {
            SQLiteDatabase db = this.getReadableDatabase();

            String query = "SELECT imf.Patient_Id, imf.Image_One,imf.Image_two,imf.Image_three ,imf.Image_four,imf.Image_five,imf.Image_six,imf.TreatmentImage_One,imf.TreatmentImage_Two" +
                    " ,imf.TreatmentImage_Three ,imf.ConsentImage_One ,imf.ConsentImage_Two ,imf.CloudId " + ",imf.Video1 FROM IMAGESURI imf   \n" +
                    "LEFT OUTER JOIN Patient pat ON pat.Patient_Id=imf.Patient_Id\n" +
                    "LEFT OUTER JOIN  Encounter en ON pat.PatientId==en.Patient_Id\n" +
                    "LEFT OUTER JOIN  Consentdata  con ON pat.PatientId==con.Patient_Id\n where pat.ExportStatus = 'true'";

            Cursor cursor = db.rawQuery(query, null);

            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToNext();
                    do {


                        ImageUriModel imgUriModelobj = new ImageUriModel();
                        // Holds the local PATIENT row id stored in IMAGESURI.Patient_Id, not the
                        // server PatientId.
                        imgUriModelobj.SQLLitePatient_ID = cursor.getString(0);
                        imgUriModelobj.Image_One = cursor.getString(1);
                        imgUriModelobj.Image_two = cursor.getString(2);
                        imgUriModelobj.Image_three = cursor.getString(3);
                        imgUriModelobj.Image_four = cursor.getString(4);
                        imgUriModelobj.Image_five = cursor.getString(5);
                        imgUriModelobj.Image_six = cursor.getString(6);
                        imgUriModelobj.TreatmentImage_One = cursor.getString(7);
                        imgUriModelobj.TreatmentImage_Two = cursor.getString(8);
                        imgUriModelobj.TreatmentImage_Three = cursor.getString(9);
                        imgUriModelobj.ConsentImage_One = cursor.getString(10);
                        imgUriModelobj.ConsentImage_Two = cursor.getString(11);
                        // Both gates pass at version 11; CloudId and Video1 sit at 12 and 13
                        // because the select list names them in that order.
                        if (db.getVersion() > 5) {
                            imgUriModelobj.CloudID=cursor.getString(12);
                        }
                        if (db.getVersion() > 9) {
                          imgUriModelobj.Video1=cursor.getString(13);
                        }
                        lstiMageUriResult.add(imgUriModelobj);


                    } while (cursor.moveToNext());
                }

                db.close();
                cursor.close();
            }

        }
        catch (Exception ex) {
            Utility.parseErrorResponse(null, "APK Internal Error", "", "", false, null, ex);        }
        return  lstiMageUriResult;
    }
    /**
     * Returns one ExamDataModel per ENCOUNTER row whose patient has ExportStatus 'true', carrying
     * the patient id, the nine encounter image blobs, the two consent identification blobs and
     * CloudId. Patients without a consent row still appear, with null consent blobs, since that
     * join is an outer one.
     */
    public List<ExamDataModel> getUnSyncedEncountersToS3() {

        List<ExamDataModel> examList = new ArrayList<ExamDataModel>();

        try {
            SQLiteDatabase db = this.getReadableDatabase();

            String query = "SELECT en.Patient_Id,en.Encounter_Id,en.RightOd_One,en.RightOd_Two,en.RightOd_Three,en.LeftOs_One,en.LeftOs_Two,en.LeftOs_Three ,en.Treatment_Image_One,en.Treatment_Image_Two,en.Treatment_Image_Three,\n" +
                    "con.Identification1,con.Identification2,en.CloudId\n" +
                    "FROM Encounter en  \n" +
                    "LEFT OUTER JOIN Patient pat ON pat.Patient_Id=en.Patient_Id\n" +
                    "LEFT OUTER JOIN  Consentdata  con ON pat.Patient_Id==con.Patient_Id\n" +
                    "where pat.ExportStatus = 'true'";

            Cursor cursor = db.rawQuery(query, null);


            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToNext();
                    do {

                        ExamDataModel exam = new ExamDataModel();


                        // Positions follow the select list, not the table layout; Encounter_Id at
                        // 1 is skipped.
                        exam.Patient_Id = Integer.parseInt(cursor.getString(0));
                        exam.RightOd_One = cursor.getBlob(2);
                        exam.RightOd_Two = cursor.getBlob(3);
                        exam.RightOd_Three = cursor.getBlob(4);

                        exam.LeftOs_One = cursor.getBlob(5);
                        exam.LeftOs_Two = cursor.getBlob(6);
                        exam.LeftOs_Three = cursor.getBlob(7);
                        exam.Trearment_Image_One = cursor.getBlob(8);
                        exam.Trearment_Image_Two = cursor.getBlob(9);
                        exam.Trearment_Image_Three = cursor.getBlob(10);
                        exam.Consent_Image_One = cursor.getBlob(11);
                        exam.Consent_Image_Two = cursor.getBlob(12);

                        if (db.getVersion() > 5) {
                            exam.CloudId = cursor.getString(13);
                        }


                        examList.add(exam);

                    } while (cursor.moveToNext());
                }

                db.close();
                cursor.close();
            }
        }

        catch (Exception ex) {
            Utility.parseErrorResponse(null, "APK Internal Error", "", "", false, null, ex);        }
        return  examList;

    }

    /**
     * Deletes every ENCOUNTER row whose CloudId contains cloudId anywhere: "ab" matches "xab1". An
     * empty cloudId gives the pattern %% and deletes every row with a non-NULL CloudId. SQLite's
     * LIKE ignores case for ASCII letters. There is no try, so failures reach the caller.
     */
    public void deleteEncounterData(String cloudId){
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("Delete from ENCOUNTER Where CloudId like ?", new Object[]{"%" + cloudId + "%"});

        db.close();
    }

    /**
     * Writes one LOGDATA row with the values as given. Opening the database happens before the
     * try, so a failure there reaches the caller; later failures close the database and are only
     * printed, not passed to Utility.parseErrorResponse.
     */
    public void insertLogData(String dateTime,String TimeZone,String errorMessage)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        try
        {
            ContentValues values = new ContentValues();
            values.put("DateTime", dateTime);
            values.put("TimeZone", TimeZone);
            values.put("ErrorMessage", errorMessage);
            db.insert("LOGDATA", null, values);
            db.close(); // Closing database connection
        }catch (Exception ex)
        {   db.close();
            ex.printStackTrace();
        }
    }

    public void deleteLogData(int errorId)
    {
        try
        {    SQLiteDatabase db = this.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put("Field1", "bob");
            values.put("Field2", 19);
            values.put("Field3", "male");

            // errorId is an int, so it is spliced into the text directly; it matches the errorID
            // that fetchLogData returns for each row.
            db.execSQL("Delete from " + "LOGDATA" + " Where ErrorId = " + errorId);

            db.close();
        }catch (Exception ex)
        {

            Utility.parseErrorResponse(null, "APK Internal Error", "", "", false, null, ex);
        }
    }


    /**
     * Returns every LOGDATA row with its ErrorId so each can be removed with deleteLogData. An
     * error part way through the loop is reported and the rows read so far are returned.
     */
    public List<ExceptionDataModel> fetchLogData() {

        List<ExceptionDataModel> execeptionList = new ArrayList<ExceptionDataModel>();
        try {

            SQLiteDatabase db = this.getReadableDatabase();
            String selectQuery = "SELECT * FROM " + "LOGDATA";
            Cursor cursor = db.rawQuery(selectQuery, null);

            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToNext();
                    do {
                        ExceptionDataModel obj = new ExceptionDataModel();

                        obj.Logdate = cursor.getString(1);
                        obj.TimeZone = cursor.getString(2);
                        obj.ErrorMessage = cursor.getString(3);
                        obj.errorID = cursor.getInt(0);

                        execeptionList.add(obj);

                    } while (cursor.moveToNext());
                }

                db.close();
                cursor.close();

            }
        }
        catch (Exception ex)
        {

            Utility.parseErrorResponse(null, "APK Internal Error", "", "", false, null, ex);
        }
    return execeptionList;
    }

    /**
     * Returns an open cursor over every PATIENT row, or null when the query fails. The database is
     * left open so the cursor stays readable, and the caller owns closing the cursor.
     */
    public Cursor synchPatients() {
        String countQuery = "Select * from PATIENT";
        Cursor cursor = null;
        try {
          cursor = this.getReadableDatabase().rawQuery(countQuery, null);
        } catch (Exception ex) {
            Utility.parseErrorResponse(null, "APK Internal Error", "", "", false, null, ex);        }
        return cursor;
    }
}
