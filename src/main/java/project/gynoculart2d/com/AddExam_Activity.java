/*
 * Builds a long exam form at run time from FIELDS, with one label and one EditText per row, each
 * keyed by its JSON name, plus a diagnosis spinner, six picture slots and a consent signature. A
 * Patient_id other than "0" fills the form first: offline through reflection on ExamDataModel's
 * public fields, online from the encounter JSON in LoadEncounter. paths and urls hold the state of
 * each slot and showSlot redraws it from them; the camera (request 30 + slot) fills a slot and the
 * image viewer may clear one. saveExam copies the form back into exam, then either writes the
 * local patient, exam and image rows, or posts through SaveEncounter and uploads the pictures.
 * With isSigned set, fields, spinner and signing are disabled and Save is hidden.
 */
package project.gynoculart2d.com;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.InputType;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import com.androidquery.AQuery;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import project.gynoculart2d.com.adapter.DropDownAdapters.DropDownAdapter;
import project.gynoculart2d.com.database.DatabaseHelper;
import project.gynoculart2d.com.model.ExamDataModel;
import project.gynoculart2d.com.model.ImageUriModel;
import project.gynoculart2d.com.others.PatientDataModel;
import project.gynoculart2d.com.volleylibrary.AppController;
import project.gynoculart2d.com.volleylibrary.CryptLib;

/**
 * The exam form. With pref IsOfflineMode it reads and writes the local database (a new patient for
 * Patient_id "0", else that local patient); online it reads an encounter from
 * GetVersion2Encounter and saves through SaveVersion2Encounter with the sync's prepareData.
 */
public class AddExam_Activity extends FragmentActivity {

    // {ExamDataModel field ("" = patient field), key of the SaveVersion2Encounter / GetVersion2Encounter JSON};
    // the labels are R.array.addexam_labels in the same order.
    static final String[][] FIELDS = {
            {"", "FirstName"}, {"", "LastName"}, {"", "DOB"}, {"", "Age"}, {"", "Email_id"}, {"", "HomePh"},
            {"", "Address"}, {"", "MobilePatientRefNo"}, {"", "City"}, {"", "State"}, {"", "Zip"}, {"", "Country"},
            {"Examination_date", "Examination_date"}, {"Examiner_name", "Examiner_name"},
            {"Colonoscopy_Reason", "Cytology_Description"}, {"CytologyYear", "Cytology_Year"},
            {"G_Value", "G_Value"}, {"P_value", "P_value"}, {"AB_value", "AB_value"}, {"LMP", "LMP"},
            {"Pregnant", "Pregnant"}, {"Menopause", "Menopause"}, {"Abnormal_Bleeding", "Abnormal_Bleeding"},
            {"Smoke_Status", "Smoker_Status"}, {"Current_Contraceptives", "Current_Contraceptives"},
            {"History_STD", "History_STD"}, {"History_LGT", "History_LGT"}, {"HIV_Status", "HIV_Status"},
            {"HPV_Vaccinated", "HPV_Vaccinated"}, {"HPV_Test_Result", "HPV_Test_Result"}, {"VIA_PLUS", "VIA_PLUS"},
            {"Previous_Pap_Smear_Date", "Previous_Pap_Smear_Date"}, {"Previous_Pap_Result", "Previous_Pap_Result"},
            {"Previous_Colonoscopy_Date", "Previous_Colonoscopy_Date"}, {"Previous_Colonoscopy_Result", "Previous_Colonoscopy_Result"},
            {"Previous_Treatment_Date", "Previous_Treatment_Date"}, {"Previous_Treatment_Result", "Previous_Treatment_Result"},
            {"Patient_History", "PatientHistory"}, {"Other_Medical_Conditions", "OtherMedicalConditions"},
            {"Current_Medical_Treatment", "CurrentMedicalTreatment"}, {"Allergies", "Allergies"},
            {"Hep_A", "Hep_A"}, {"Hep_B", "Hep_B"}, {"Vaccination_Used", "Vaccination_Used"},
            {"Colonoscopy_Exam_Satisfactory", "Colonoscopy_Exam_Satisfactory"}, {"TypeofCervix", "TypeOfCervix"},
            {"CervixColposcopyExamFindings", "CervixColposcopyExamFindings"},
            {"Vaginal_Colposcopy_Exam_Findings", "Vaginal_Colposcopy_Exam_Findings"},
            {"Vulva_Colposcopy_Exam_Findings", "Vulva_Colposcopy_Exam_Findings"},
            {"Margins", "Margins"}, {"Vessels", "Vessels"}, {"Lesions", "Lesions"}, {"Iodine", "Iodine"},
            {"Aceto_Uptake", "Aceto_Uptake"}, {"Total_Swede_Score", "Total_Swede_Score"},
            {"ColposcopyExamReultforCervix", "ColposcopyExaminationResultForCervix"}, {"ImageQuality", "ImageQuality"},
            {"Biospy_Result", "Biospy_Result"}, {"Histopathology_Result", "Histopathologyresult"},
            {"Treatment", "TypeOfTreatment"}, {"TreatmentComments", "TreamentImagesCommnets"},
            {"Plan_Management", "Plan_Management"}, {"Notes", "Notes"},
            {"ExamExplainToPatientStatus", "IsExplained"}, {"MedSampleCollectionStatus", "IsSamplesCollected"},
            {"ForensicLabExmStatus", "ForensicLabData"}};

    // The values OfflineToOnline_Activity.prepareData maps for the server, and what the server keeps.
    static final String[] DIAGNOSIS = {"", "Grade 1/Low grade CIN", "Grade 2/ High grade CIN", "Invasive cervical cancer"};
    /**
     * Index-aligned with DIAGNOSIS: selectDiagnosis matches either spelling to one spinner
     * position, so a loaded "High grade CIN" selects position 2, while saveExam always stores the
     * DIAGNOSIS text of the selected position.
     */
    static final String[] SERVER_DIAGNOSIS = {"", "Low grade CIN", "High grade CIN", "Cancer"};

    // The image viewers' slot tags, in the order of ImageUriModel Image_One..Image_six.
    static final String[] TAGS = {"Right_Od_One_Bmp", "Right_Od_Two_Bmp", "Right_Od_Three_Bmp",
            "Left_Od_One_Bmp", "Left_Od_Two_Bmp", "Left_Od_Three_Bmp"};

    /**
     * Camera requests use codes 30 to 35, so the slot comes back as requestCode - 30;
     * onActivityResult treats every code of 30 or more as a camera result, so any other request
     * code must stay below 30.
     */
    static final int REQUEST_SIGN = 20, REQUEST_VIEWER = 21, REQUEST_CAMERA = 30; // camera: 30 + slot

    /**
     * isOffline comes from the IsOfflineMode preference and readOnly from the isSigned extra; both
     * are read once in onCreate.
     */
    boolean isOffline, readOnly;
    /**
     * A patientId of "0" is a new form with nothing to load; an encounterId of "0" is a new
     * encounter online and leaves EncounterId out of the save.
     */
    String encounterId, patientId;
    DatabaseHelper db;
    SharedPreferences pref;
    /**
     * Maps each FIELDS JSON key to its EditText; value and setValue look it up, so a key that is
     * not in FIELDS gives null and a NullPointerException.
     */
    HashMap<String, EditText> edits = new HashMap<>();
    Spinner spnDiagnosis;
    ImageView imgConsentSign;
    /**
     * Slots 0 to 2 go in the right row and 3 to 5 in the left row, matching TAGS.
     */
    ImageView[] slots = new ImageView[6];
    // Local file of each slot ("" if none) and, online, its cloud URL ("" if none).
    String[] paths = {"", "", "", "", "", ""};
    String[] urls = {"", "", "", "", "", ""};
    /**
     * Kept for the life of the screen, so the signature and Encounter_CreatedDate set while
     * loading or signing are still there when saveExam fills the rest.
     */
    ExamDataModel exam = new ExamDataModel();
    ImageUriModel uriModel = new ImageUriModel();
    /**
     * Set only by loadLocalExam; an offline save copies its profile picture and unique e-mail
     * fields into the rewritten patient.
     */
    PatientDataModel loadedPatient;
    /**
     * File the camera writes into, read back when the result arrives.
     */
    File cameraFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_exam);
        if (savedInstanceState != null) {
            // Restores the pending camera file if the screen was rebuilt while the camera was
            // open, so the result can still find the picture.
            cameraFile = (File) savedInstanceState.getSerializable("cameraFile");
        }

        db = new DatabaseHelper(this);
        pref = PreferenceManager.getDefaultSharedPreferences(this);
        isOffline = pref.getBoolean("IsOfflineMode", false);
        // SearchPatient_Activity puts Encounter_id as an int, the other callers as a String.
        encounterId = String.valueOf(getIntent().getExtras().get("Encounter_id"));
        patientId = getIntent().getStringExtra("Patient_id");
        readOnly = getIntent().getBooleanExtra("isSigned", false);

        String[] labels = getResources().getStringArray(R.array.addexam_labels);
        LinearLayout llFields = (LinearLayout) findViewById(R.id.llExamFields);
        // R.array.addexam_labels needs at least FIELDS.length entries, or labels[i] throws.
        for (int i = 0; i < FIELDS.length; i++) {
            TextView label = new TextView(this);
            label.setText(labels[i]);
            llFields.addView(label);
            EditText edit = new EditText(this);
            // The tag is the JSON key, the same key used in edits.
            edit.setTag(FIELDS[i][1]);
            // Only Age gets a numeric keyboard, because saveExam parses it with Integer.parseInt.
            if (FIELDS[i][1].equals("Age")) {
                edit.setInputType(InputType.TYPE_CLASS_NUMBER);
            }
            edit.setEnabled(!readOnly);
            llFields.addView(edit);
            edits.put(FIELDS[i][1], edit);
        }

        spnDiagnosis = (Spinner) findViewById(R.id.spnDiagnosis);
        // Cloned so the static DIAGNOSIS keeps "" at index 0; only the displayed copy gets the
        // prompt text.
        String[] diagnosisText = DIAGNOSIS.clone();
        diagnosisText[0] = getResources().getString(R.string.addexam_select);
        spnDiagnosis.setAdapter(new DropDownAdapter(this, DIAGNOSIS, diagnosisText));
        spnDiagnosis.setEnabled(!readOnly);

        // 96 dp converted to pixels, so a density of 2.0 gives 192-pixel square slots.
        int size = (int) (96 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < 6; i++) {
            final int slot = i;
            slots[i] = new ImageView(this);
            slots[i].setTag(TAGS[i]);
            slots[i].setScaleType(ImageView.ScaleType.CENTER_CROP);
            slots[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A slot with a local file or a URL opens the viewer even when readOnly; an
                    // empty slot starts the camera only when editing is allowed.
                    if (!paths[slot].isEmpty() || !urls[slot].isEmpty()) {
                        openViewer(slot);
                    } else if (!readOnly) {
                        takePicture(slot);
                    }
                }
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            // These margins are raw pixels and are not scaled by density.
            params.setMargins(4, 4, 4, 4);
            ((LinearLayout) findViewById(i < 3 ? R.id.llRightOd : R.id.llLeftOd)).addView(slots[i], params);
            // paths and urls are still empty here, so every slot starts with the camera icon.
            showSlot(i);
        }

        imgConsentSign = (ImageView) findViewById(R.id.imgConsentSign);
        Button btnSign = (Button) findViewById(R.id.btnConsentSign);
        btnSign.setEnabled(!readOnly);
        btnSign.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(AddExam_Activity.this, MyDrawView_Activity.class), REQUEST_SIGN);
            }
        });

        Button btnSave = (Button) findViewById(R.id.btnSaveExam);
        btnSave.setVisibility(readOnly ? View.GONE : View.VISIBLE);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveExam();
            }
        });

        ImageView btnHome = (ImageView) findViewById(R.id.txthome);
        btnHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Nothing is loaded for a new patient ("0"); the form stays blank.
        if (!patientId.equals("0")) {
            if (isOffline) {
                loadLocalExam();
            } else {
                // Loading runs asynchronously, so the fields are filled later in onPostExecute.
                new LoadEncounter().execute();
            }
        }
    }

    private String value(String key) {
        return edits.get(key).getText().toString().trim();
    }

    private void setValue(String key, String text) {
        edits.get(key).setText(text);
    }

    private void loadLocalExam() {
        // patientId must parse as an int local id here, or parseInt throws.
        loadedPatient = db.FetchPatient(Integer.parseInt(patientId));
        setValue("FirstName", loadedPatient.getFirstName());
        setValue("LastName", loadedPatient.getLastName());
        setValue("DOB", loadedPatient.getDob());
        setValue("Age", String.valueOf(loadedPatient.getAge()));
        setValue("Email_id", loadedPatient.getEmail());
        setValue("HomePh", loadedPatient.getPhoneNo());
        setValue("Address", loadedPatient.getAddress());
        setValue("MobilePatientRefNo", loadedPatient.getPatientId());
        setValue("City", loadedPatient.getCity());
        setValue("State", loadedPatient.getState());
        setValue("Zip", loadedPatient.getZipCode());
        setValue("Country", loadedPatient.getCountry());

        // field[0] must name a public String field of ExamDataModel; a missing name or another
        // type fails the cast or lookup and ends in a RuntimeException. Rows with "" are patient
        // fields, which are filled above.
        exam = db.GetExamDetails(patientId);
        try {
            for (String[] field : FIELDS) {
                if (!field[0].isEmpty()) {
                    setValue(field[1], (String) ExamDataModel.class.getField(field[0]).get(exam));
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        selectDiagnosis(exam.Provisional_Diagnosis);
        showSign();

        uriModel = db.getAllImageUris(patientId);
        // The order Image_One to Image_six matches TAGS, so paths[i] belongs to slot i.
        paths = new String[]{uriModel.Image_One, uriModel.Image_two, uriModel.Image_three,
                uriModel.Image_four, uriModel.Image_five, uriModel.Image_six};
        for (int i = 0; i < 6; i++) {
            showSlot(i);
        }
    }

    private void selectDiagnosis(String diagnosis) {
        for (int i = 0; i < DIAGNOSIS.length; i++) {
            // There is no break, so every index is checked; a null diagnosis matches nothing and
            // leaves the current selection, while "" matches index 0.
            if (DIAGNOSIS[i].equals(diagnosis) || SERVER_DIAGNOSIS[i].equals(diagnosis)) {
                spnDiagnosis.setSelection(i);
            }
        }
    }

    private void showSign() {
        // A null signature clears the view instead of leaving an old one.
        imgConsentSign.setImageBitmap(exam.consentSign == null ? null
                : BitmapFactory.decodeByteArray(exam.consentSign, 0, exam.consentSign.length));
    }

    private void showSlot(int i) {
        if (!paths[i].isEmpty()) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // An inSampleSize of 8 decodes 1/8 of each side, so a 4000x3000 photo becomes a
            // 500x375 thumbnail, 1/64 of the pixels.
            options.inSampleSize = 8;
            slots[i].setImageBitmap(BitmapFactory.decodeFile(paths[i], options));
        } else if (!urls[i].isEmpty()) {
            // For a slot with no local file, AQuery loads the cloud image into the view
            // asynchronously.
            new AQuery(this).id(slots[i]).image(urls[i]);
        } else {
            slots[i].setImageResource(android.R.drawable.ic_menu_camera);
        }
    }

    private void takePicture(int slot) {
        // getExternalFilesDir returns null when external storage is unavailable; the app's
        // internal files dir is used instead.
        File dir = getExternalFilesDir(null);
        if (dir == null) {
            dir = getFilesDir();
        }
        // The name is stamped with the capture time to the second; saveExam keeps it as the image
        // file name.
        cameraFile = new File(dir, "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".jpg");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera app writes the full-size picture to cameraFile through a content URI, which
        // needs the write grant added below.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", cameraFile));
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(intent, REQUEST_CAMERA + slot);
    }

    // The screen may be rebuilt while the camera is open (rotation, low memory): keep the picture's file.
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("cameraFile", cameraFile);
    }

    private void openViewer(int slot) {
        // ImageViewer_Activity needs all six hashMap keys; "" (neither flag) is an empty slot.
        HashMap<Integer, String> hashMap = new HashMap<>();
        for (int i = 0; i < 6; i++) {
            hashMap.put(i, !paths[i].isEmpty() ? paths[i] + "@false" : !urls[i].isEmpty() ? urls[i] + "@true" : "");
        }
        // Brings uriModel up to date with paths before it goes to the viewer.
        setImageUris();
        Intent intent = new Intent(this, ImageViewer_Activity.class);
        intent.putExtra("ImageUri", uriModel);
        intent.putExtra("hashMap", hashMap);
        intent.putExtra("position", slot);
        intent.putExtra("imageTag", TAGS[slot]);
        intent.putExtra("offlineImageUri", paths[slot]);
        // The viewer takes this flag as the text "Yes" or "No", not a boolean.
        intent.putExtra("HideDeleteButton", readOnly ? "Yes" : "No");
        startActivityForResult(intent, REQUEST_VIEWER);
    }

    private void setImageUris() {
        uriModel.Image_One = paths[0];
        uriModel.Image_two = paths[1];
        uriModel.Image_three = paths[2];
        uriModel.Image_four = paths[3];
        uriModel.Image_five = paths[4];
        uriModel.Image_six = paths[5];
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled camera, viewer or signature leaves everything unchanged.
        if (resultCode != RESULT_OK) {
            return;
        }
        // Covers the camera codes 30 to 35.
        if (requestCode >= REQUEST_CAMERA) {
            // The new local path wins over any URL in the same slot, because showSlot checks paths
            // first.
            paths[requestCode - REQUEST_CAMERA] = cameraFile.getAbsolutePath();
            showSlot(requestCode - REQUEST_CAMERA);
        } else if (requestCode == REQUEST_VIEWER) {
            // The viewer names the deleted slot by its tag.
            for (int i = 0; i < 6; i++) {
                // The viewer reports the slot through the static AppController.RemovableImageName;
                // both the file and the URL are cleared, so the slot returns to the camera icon.
                if (TAGS[i].equals(AppController.RemovableImageName)) {
                    paths[i] = "";
                    urls[i] = "";
                    showSlot(i);
                }
            }
        } else if (requestCode == REQUEST_SIGN) {
            // An empty pad leaves finalImg null: no signature is kept.
            if (MyDrawView_Activity.finalImg != null) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // The signature is stored as PNG; PNG is lossless and ignores the quality
                // argument.
                MyDrawView_Activity.finalImg.compress(Bitmap.CompressFormat.PNG, 100, out);
                exam.consentSign = out.toByteArray();
                // The signing time is recorded with the signature and cleared together with it
                // below.
                exam.Consent_VictimSign_Date = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US).format(new Date());
            } else {
                exam.consentSign = null;
                exam.Consent_VictimSign_Date = "";
            }
            showSign();
        }
    }

    private void saveExam() {
        // First and last name are the only required fields; nothing is written when either is
        // blank.
        if (value("FirstName").isEmpty() || value("LastName").isEmpty()) {
            AppController.ShowPopUpMessage(this, getResources().getString(R.string.addexam_name_required));
            return;
        }
        try {
            // Copies every exam row of the form into exam by reflection, with the same field rules
            // as loading.
            for (String[] field : FIELDS) {
                if (!field[0].isEmpty()) {
                    ExamDataModel.class.getField(field[0]).set(exam, value(field[1]));
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // Position 0 stores "", meaning no diagnosis.
        exam.Provisional_Diagnosis = DIAGNOSIS[spnDiagnosis.getSelectedItemPosition()];
        // An empty examination date defaults to today's date in MM/dd/yyyy.
        if (exam.Examination_date.isEmpty()) {
            exam.Examination_date = new SimpleDateFormat("MM/dd/yyyy", Locale.US).format(new Date());
        }
        // Set only when empty, so a loaded encounter keeps its original creation time.
        if (exam.Encounter_CreatedDate.isEmpty()) {
            // The form SQLite's date() reads: the offline search filters on date(Encounter_CreatedDate).
            exam.Encounter_CreatedDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        }
        // AppController.getImageCreateDate reads the capture date from these names.
        exam.Image1_FileName = new File(paths[0]).getName();
        exam.Image2_FileName = new File(paths[1]).getName();
        exam.Image3_FileName = new File(paths[2]).getName();
        exam.Image4_FileName = new File(paths[3]).getName();
        exam.Image5_FileName = new File(paths[4]).getName();
        exam.Image6_FileName = new File(paths[5]).getName();
        // uriModel now carries the same six paths, used by the image rows and by the cloud upload.
        setImageUris();
        // An empty age becomes 0; any other text must parse as an int.
        int age = value("Age").isEmpty() ? 0 : Integer.parseInt(value("Age"));

        if (!isOffline) {
            // Online saves build the other PatientDataModel, the one prepareData takes, and leave
            // the local database untouched.
            PatientDataModel patient = new PatientDataModel(Integer.parseInt(patientId), value("FirstName"), value("LastName"),
                    value("DOB"), value("Address"), value("Email_id"), value("HomePh"), null, value("MobilePatientRefNo"), "",
                    value("City"), value("State"), value("Zip"), value("Country"), "", "false");
            patient.setAge(age);
            new SaveEncounter(patient).execute();
            return;
        }

        // Fully qualified because the imported PatientDataModel is a different class.
        project.gynoculart2d.com.model.PatientDataModel patient = new project.gynoculart2d.com.model.PatientDataModel();
        patient.First_Name = value("FirstName");
        patient.Last_Name = value("LastName");
        patient.Dob = value("DOB");
        patient.Age = age;
        patient.Personal_Email_id = value("Email_id");
        patient.Phone_number = value("HomePh");
        patient.Address = value("Address");
        patient.PatientId = value("MobilePatientRefNo");
        patient.City = value("City");
        patient.State = value("State");
        patient.Zip = value("Zip");
        patient.Country = value("Country");
        // "0" inserts a new patient; a local id makes CreateExam update that patient and replace its exam.
        patient.Patient_Id = patientId;
        // Only a patient loaded from the database has these values to carry over; a new patient
        // leaves them unset.
        if (loadedPatient != null) {
            patient.ProfilePic = loadedPatient.getImageUrl();
            patient.Unique_Email_id = loadedPatient.getUniqueEmailId();
            patient.Unique_Email_Pwd = loadedPatient.getUniqueEmailPwd();
        }
        // id stays 0 if CreateExam throws, so both a failure result and an exception end in the
        // same message with the form left open.
        long id = 0;
        try {
            id = db.CreateExam(patient, exam);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        if (id <= 0) {
            AppController.ShowPopUpMessage(this, getResources().getString(R.string.addexam_save_failed));
            return;
        }
        String localId = String.valueOf(id);
        // The image row is keyed by the returned local id: it is updated when it exists and
        // inserted otherwise.
        if (db.CheckImageUriRecordExistance(localId)) {
            db.updateImageUriTable(localId, uriModel.Image_One, uriModel.Image_two, uriModel.Image_three, uriModel.Image_four,
                    uriModel.Image_five, uriModel.Image_six, uriModel.TreatmentImage_One, uriModel.TreatmentImage_Two,
                    uriModel.TreatmentImage_Three, uriModel.ConsentImage_One, uriModel.ConsentImage_Two, uriModel.Video1);
        } else {
            db.insertimageUri(localId, uriModel.Image_One, uriModel.Image_two, uriModel.Image_three, uriModel.Image_four,
                    uriModel.Image_five, uriModel.Image_six, uriModel.TreatmentImage_One, uriModel.TreatmentImage_Two,
                    uriModel.TreatmentImage_Three, uriModel.ConsentImage_One, uriModel.ConsentImage_Two, uriModel.Video1);
        }
        // RESULT_OK tells the caller that something was saved.
        setResult(RESULT_OK);
        finish();
    }

    /** Runs the request with the 30 s timeouts of the sync; returns the body on HTTP 200, else null. */
    private static String sendRequest(HttpUriRequest request) throws Exception {
        HttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
        HttpConnectionParams.setSoTimeout(httpParameters, 30000);
        // Every request carries the Access_Token header from AppController.header.
        request.setHeader("Access_Token", AppController.header);
        HttpResponse response = new DefaultHttpClient(httpParameters).execute(request);
        // Any status other than 200 discards the body and returns null, which callers treat as
        // failure.
        if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
            return null;
        }
        return EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
    }

    /**
     * The dialog is not cancelable, so the user cannot leave the form while a request is running.
     */
    private ProgressDialog showProgress(int messageId) {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getResources().getString(messageId));
        progressDialog.show();
        return progressDialog;
    }

    /**
     * Fetches the encounter on a background thread and fills the form on the UI thread; it runs
     * only online for an existing patient.
     */
    class LoadEncounter extends AsyncTask<String, String, String> {
        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = showProgress(R.string.addexam_loading);
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // Both ids go into the query as they are.
                return sendRequest(new HttpGet(AppController.getRestApiUrl() + "EncounterVersion2/GetVersion2Encounter?encounterId="
                        + encounterId + "&patientId=" + patientId));
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            progressDialog.dismiss();
            // A null result (not HTTP 200) or a bad body ends in the catch.
            try {
                JSONObject json = new JSONObject(result);
                for (String[] field : FIELDS) {
                    // optString returns "" for a missing key, so fields absent from the JSON are
                    // cleared, including the patient rows, which are read from the same object.
                    setValue(field[1], json.optString(field[1]));
                }
                selectDiagnosis(json.optString("Provisional_Diagnosis"));
                // The signature arrives as Base64 and is decoded into the same bytes an offline
                // signature would hold.
                if (json.has("ImageconsentsignData")) {
                    exam.consentSign = Base64.decode(json.getString("ImageconsentsignData"), Base64.DEFAULT);
                    exam.Consent_VictimSign_Date = json.optString("ConsentSignImageCaptureDate");
                    showSign();
                }
                // Kept so saveExam does not replace the server's creation date.
                exam.Encounter_CreatedDate = json.optString("Encounter_CreatedDate");
                JSONObject images = json.optJSONObject("Images");
                // Each slot's URL is read by its TAGS key; a missing key gives "" and the slot
                // shows the camera icon.
                for (int i = 0; i < 6 && images != null; i++) {
                    urls[i] = images.optString(TAGS[i]);
                    showSlot(i);
                }
            } catch (Exception e) {
                e.printStackTrace();
                AppController.ShowPopUpMessage(AddExam_Activity.this, getResources().getString(R.string.addexam_load_failed));
            }
        }
    }

    /**
     * Builds the save JSON, posts it and uploads new pictures, all on a background thread; the
     * screen closes only when the server returns a 200 body.
     */
    class SaveEncounter extends AsyncTask<String, String, String> {
        private ProgressDialog progressDialog;
        private PatientDataModel patient;
        // Holds the sync's prepareData; made here because an Activity needs the UI thread's looper.
        private OfflineToOnline_Activity sync = new OfflineToOnline_Activity();

        SaveEncounter(PatientDataModel patient) {
            this.patient = patient;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = showProgress(R.string.addexam_saving);
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // The same request body as the offline sync.
                sync._cryptLib = new CryptLib();
                JSONObject json = new JSONObject();
                for (NameValuePair pair : sync.prepareData(patient, exam, db.FetchAllClients())) {
                    // accumulate turns a repeated name into a JSON array instead of overwriting
                    // it.
                    json.accumulate(pair.getName(), pair.getValue());
                }
                int images = 0;
                // Counts filled slots, local or cloud: two new photos plus one cloud image give
                // "3".
                for (int i = 0; i < 6; i++) {
                    images += paths[i].isEmpty() && urls[i].isEmpty() ? 0 : 1;
                }
                json.put("TotalImagesTaken", String.valueOf(images));
                // A new encounter ("0") is sent without EncounterId.
                if (!encounterId.equals("0")) {
                    json.put("EncounterId", encounterId);
                }
                HttpPost post = new HttpPost(AppController.getRestApiUrl() + "EncounterVersion2/SaveVersion2Encounter");
                post.setEntity(new StringEntity(json.toString(), HTTP.UTF_8));
                post.setHeader("Accept", "application/json");
                post.setHeader("Content-type", "application/json");
                String resp = sendRequest(post);
                if (resp != null) {
                    // The reply is a JSON string; its quotes are removed before it is used in the
                    // folder name.
                    resp = resp.replaceAll("\"", "");
                    // New pictures go to the folder "<patientId>_<encounterId>_<LoginUserId>".
                    AppController.uploadImageFilesToCloud(uriModel, resp + "_" + pref.getString("LoginUserId", ""));
                }
                // A null reply, from a non-200 status or an exception, becomes the failure message
                // in onPostExecute.
                return resp;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            progressDialog.dismiss();
            if (result == null) {
                AppController.ShowPopUpMessage(AddExam_Activity.this, getResources().getString(R.string.addexam_save_failed));
                return;
            }
            // The flag is set only when a new encounter was created, not when an existing one was
            // updated.
            AppController.NewEncounterSaved = encounterId.equals("0");
            setResult(RESULT_OK);
            finish();
        }
    }
}
