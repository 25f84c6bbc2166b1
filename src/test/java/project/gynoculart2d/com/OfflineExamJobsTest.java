/*
 * Robolectric tests that drive the offline exam workflow through the real activities: saving a new
 * exam in offline mode, the home screen count, offline search and reopening, syncing chosen
 * records to the server, and the refusals along the way. Before each test, setUp applies
 * AppTestSupport.useStub and opens a DatabaseHelper on the same Application, so assertions read
 * the same database the screens write. The helpers fill EditTexts found by view tag, save with
 * btnSaveExam, and then idle the main looper so posted work finishes before anything is checked.
 * Sync results arrive asynchronously, so those tests poll the latest alert dialog message with
 * AppTestSupport.waitFor. The last two tests rebuild the database file at an older schema version
 * and reopen it through the helper.
 */
package project.gynoculart2d.com;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;


import project.gynoculart2d.com.database.DatabaseHelper;
import project.gynoculart2d.com.model.ExamDataModel;
import project.gynoculart2d.com.model.OnlinePatineDataModel;
import project.gynoculart2d.com.volleylibrary.CryptLib;

/** Offline exams (new exam, offline search and reopening, sync to the server), CryptLib, model defaults. */
@RunWith(RobolectricTestRunner.class)
public class OfflineExamJobsTest {

    /**
     * Both fields are reassigned by setUp before every test.
     */
    private Application app;
    private DatabaseHelper db;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Applied before any activity is built, so every screen built later in the test starts
        // from the same AppTestSupport setup.
        AppTestSupport.useStub(app);
        // Built on the same Application as the activities, so it reads and writes the same
        // database file they use.
        db = new DatabaseHelper(app);
    }

    private void offlineMode(boolean on) {
        // commit writes synchronously, so the flag is already stored when the next activity reads
        // it; apply would not guarantee that.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("IsOfflineMode", on).commit();
    }

    /**
     * findViewWithTag searches the whole window from the decor view and returns null when no view
     * has the tag, so an unknown key ends in a NullPointerException rather than a silent no-op.
     */
    private static void type(Activity screen, String key, String text) {
        ((EditText) screen.getWindow().getDecorView().findViewWithTag(key)).setText(text);
    }

    private static String field(Activity screen, String key) {
        return ((EditText) screen.getWindow().getDecorView().findViewWithTag(key)).getText().toString();
    }

    private static String latestDialogMessage() {
        // Returns null until any alert dialog has been shown, so the waitFor comparisons stay
        // false until a dialog appears.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    /** The exam form as the home screen's New exam opens it in offline mode, with the names typed and saved. */
    private AddExam_Activity saveNewExam(String first, String last, String refNo) {
        // Offline mode must be set before the activity is built, because the form reads the flag
        // while it starts.
        offlineMode(true);
        // The ids "0" and FlagNewHome "NewExam" mark a new patient rather than an existing record.
        Intent intent = new Intent(app, AddExam_Activity.class).putExtra("Encounter_id", "0")
                .putExtra("Patient_id", "0").putExtra("FlagNewHome", "NewExam");
        AddExam_Activity exam = Robolectric.buildActivity(AddExam_Activity.class, intent).setup().get();
        type(exam, "FirstName", first);
        type(exam, "LastName", last);
        type(exam, "MobilePatientRefNo", refNo);
        exam.findViewById(R.id.btnSaveExam).performClick();
        // The activity is returned even when saving fails, which lets offlineEntryRefusals use
        // this helper to check a rejected save.
        shadowOf(exam.getMainLooper()).idle();
        return exam;
    }

    @Test
    public void newExamOfflineIsStoredAndCountedOnTheHomeScreen() {
        // The returned intent carries the logged-in session the home screen expects.
        Intent homeIntent = AppTestSupport.login(app);
        offlineMode(true);
        NewHomeScreen_Activity home = Robolectric.buildActivity(NewHomeScreen_Activity.class, homeIntent).setup().get();
        home.findViewById(R.id.RlNewExam).performClick();
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        // Request code 2 is the code the home screen uses when it opens the exam form with
        // startActivityForResult.
        assertEquals(2, started.requestCode);

        // Building the form from the captured intent reproduces exactly what the home screen would
        // launch.
        AddExam_Activity exam = Robolectric.buildActivity(AddExam_Activity.class, started.intent).setup().get();
        type(exam, "FirstName", "Amara");
        type(exam, "LastName", "Okafor");
        type(exam, "G_Value", "2");
        type(exam, "Notes", "Follow up in 6 months");
        ((Spinner) exam.findViewById(R.id.spnDiagnosis)).setSelection(2);
        exam.findViewById(R.id.btnSaveExam).performClick();
        shadowOf(exam.getMainLooper()).idle();

        assertEquals(Activity.RESULT_OK, shadowOf(exam).getResultCode());
        assertTrue(exam.isFinishing());
        // Three empty filters return every stored patient, so exactly one row means one save
        // produced one record.
        List<project.gynoculart2d.com.others.PatientDataModel> stored = db.FetchAll("", "", "");
        assertEquals(1, stored.size());
        assertEquals("Amara", stored.get(0).getFirstName());
        // The exam is looked up by the patient's local id as a string.
        ExamDataModel saved = db.GetExamDetails(String.valueOf(stored.get(0).getId()));
        assertEquals("2", saved.G_Value);
        assertEquals("Follow up in 6 months", saved.Notes);
        assertEquals("Grade 2/ High grade CIN", saved.Provisional_Diagnosis);
        // Neither date is typed, so a non-empty value shows the save filled both in.
        assertTrue(saved.Examination_date.length() > 0 && saved.Encounter_CreatedDate.length() > 0);

        // Returning RESULT_OK to the home screen makes it refresh the pending count: one saved
        // exam gives "1", and the badge becomes visible.
        shadowOf(home).receiveResult(started.intent, Activity.RESULT_OK, null);
        TextView badge = home.findViewById(R.id.txtCount);
        assertEquals("1", badge.getText().toString());
        assertEquals(View.VISIBLE, badge.getVisibility());
    }

    @Test
    public void offlineSearchListsFiltersAndReopensTheExamWithoutADuplicate() {
        // Two patients are saved, so both the unfiltered list and the date search expect a count
        // of 2.
        saveNewExam("Amara", "Okafor", "REF-1");
        saveNewExam("Bisi", "Adeyemi", "REF-2");

        SearchPatient_Activity search = Robolectric.buildActivity(SearchPatient_Activity.class).setup().get();
        ListView list = search.findViewById(R.id.listview);
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        // Row 0 holds Bisi, the second exam saved; the two spaces between the names match how the
        // row joins them.
        assertEquals("Bisi  Adeyemi", ((TextView) row.findViewById(R.id.txtSecond)).getText().toString());

        ((EditText) search.findViewById(R.id.txtSearchText)).setText("okafor");
        search.findViewById(R.id.btnSearch).performClick();
        assertEquals(1, list.getAdapter().getCount());

        Spinner criteria = search.findViewById(R.id.spnSearchCriteria);
        // Position 2 switches the criteria to the reference number; idling lets the spinner's
        // selection callback run before txtPatientId is used.
        criteria.setSelection(2);
        shadowOf(search.getMainLooper()).idle();
        ((EditText) search.findViewById(R.id.txtPatientId)).setText("REF-2");
        search.findViewById(R.id.btnSearch).performClick();
        assertEquals(1, list.getAdapter().getCount());

        // The date picker opens on today, the day both exams were made.
        criteria.setSelection(1);
        shadowOf(search.getMainLooper()).idle();
        search.findViewById(R.id.txtApptDate).performClick();
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(search.getMainLooper()).idle();
        assertEquals(2, list.getAdapter().getCount());

        // Row 1 is Amara, the earlier save, given the ordering checked above.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        AddExam_Activity reopened = Robolectric.buildActivity(AddExam_Activity.class,
                shadowOf(search).getNextStartedActivity()).setup().get();
        assertEquals("Amara", field(reopened, "FirstName"));
        assertEquals("REF-1", field(reopened, "MobilePatientRefNo"));
        type(reopened, "Notes", "Reviewed");
        reopened.findViewById(R.id.btnSaveExam).performClick();
        shadowOf(reopened.getMainLooper()).idle();

        // The count stays at 2, so saving a reopened exam updates the record instead of adding a
        // second one.
        assertEquals(2, db.GetPatientsCount());
        List<project.gynoculart2d.com.others.PatientDataModel> amara = db.FetchAll("Amara", "", "");
        assertEquals(1, amara.size());
        assertEquals("Reviewed", db.GetExamDetails(String.valueOf(amara.get(0).getId())).Notes);
    }

    /** Only names are filled: empty optional fields pass the sync, and the stand-in must reverse CryptLib to find the name. */
    @Test
    public void syncSendsTheChosenRecordAndTheOnlineSearchFindsIt() {
        Robolectric.buildActivity(NewHomeScreen_Activity.class, AppTestSupport.login(app)).setup();
        saveNewExam("Syncia", "Tester", "REF-9");

        OfflineToOnline_Activity sync = Robolectric.buildActivity(OfflineToOnline_Activity.class).setup().get();
        ListView list = sync.findViewById(R.id.listView_offlineToOnline);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Syncia Tester", ((TextView) row.findViewById(R.id.txtPatName)).getText().toString());
        // The list has one row, and clicking the checkbox selects it for sync.
        sync.findViewById(R.id.checkbox_offline_to_online).performClick();
        sync.findViewById(R.id.syncBtn_offlineToOnline).performClick();
        String saved = app.getString(R.string.Data_Saved_successfully);
        AppTestSupport.waitFor(() -> saved.equals(latestDialogMessage()));
        // A successful sync removes the sent record from the local database.
        assertEquals(0, db.GetPatientsCount());

        // The online search screen is opened only after offline mode is switched off.
        offlineMode(false);
        OnlinePatientSearch_Activity online = Robolectric.buildActivity(OnlinePatientSearch_Activity.class).setup().get();
        ListView found = online.findViewById(R.id.lst_Patients);
        // Waits for the first load to set an adapter before typing, so the search is not
        // overwritten by that load.
        AppTestSupport.waitFor(() -> found.getAdapter() != null);
        ((EditText) online.findViewById(R.id.txtSearchText)).setText("Syncia");
        online.findViewById(R.id.btnSearch).performClick();
        AppTestSupport.waitFor(() -> found.getAdapter() != null && found.getAdapter().getCount() == 1);
        OnlinePatineDataModel patient = (OnlinePatineDataModel) found.getAdapter().getItem(0);
        assertEquals("Syncia Tester", patient.FirstName + " " + patient.LastName);
    }

    /** Records sent before whose images were left, two under each SYNC state; the org code has a space. */
    @Test
    public void syncFinishesEveryRecordLeftByAnEarlierSync() {
        AppTestSupport.login(app);
        // This map is changed in place, so the finally block restores the org code for later
        // tests.
        Map<String, String> account = AppTestSupport.stubStore().conf;
        account.put("account.OrgnCode", "ORG 01");
        // The local ClientMaster row is given the same spaced code, so the app's record and the
        // account agree.
        db.getWritableDatabase().execSQL("UPDATE ClientMaster SET OrgnCode = ?", new Object[]{"ORG 01"});
        try {
            // Three rounds: SYNSuccess absent, false, then true, each with two records left
            // half-synced.
            for (Boolean state : new Boolean[]{null, false, true}) {
                SharedPreferences.Editor sync = app.getSharedPreferences("SYNC", 0).edit();
                (state == null ? sync.remove("SYNSuccess") : sync.putBoolean("SYNSuccess", state)).commit();
                for (int n = 1; n <= 2; n++) {
                    saveNewExam("Left" + n, "Behind", "");
                    int id = db.FetchAll("Left" + n, "", "").get(0).getId();
                    // Cloud ids of the form 900 + n, e.g. 901 and "901_1" for n = 1, mark the
                    // record as already sent, with only its images left to upload.
                    db.UpdatePatient(id, 900 + n);
                    db.UpdateCloudidToEncounterTable((900 + n) + "_1", id);
                }
                // Clearing old dialogs stops the previous round's success message from satisfying
                // this round's wait.
                ShadowAlertDialog.reset();
                OfflineToOnline_Activity screen = Robolectric.buildActivity(OfflineToOnline_Activity.class).setup().get();
                screen.findViewById(R.id.checkbox_offline_to_online).performClick();
                screen.findViewById(R.id.syncBtn_offlineToOnline).performClick();
                String saved = app.getString(R.string.Data_Saved_successfully);
                AppTestSupport.waitFor(() -> saved.equals(latestDialogMessage()));
                // Each round has to empty the table, so the next round starts again from two
                // records.
                assertEquals(0, db.GetPatientsCount());
            }
        } finally {
            account.put("account.OrgnCode", "ORG01");
        }
    }

    @Test
    public void offlineEntryRefusals() throws Exception {
        // A missing last name: a message and nothing stored.
        offlineMode(true);
        // A first name alone is refused: the name-required message appears and nothing is stored.
        saveNewExam("Amara", "", "");
        assertEquals(app.getString(R.string.addexam_name_required), latestDialogMessage());
        assertEquals(0, db.GetPatientsCount());

        // With 20 exams pending, New exam is refused.
        ActivityController<NewHomeScreen_Activity> home = Robolectric.buildActivity(NewHomeScreen_Activity.class).setup();
        for (int i = 0; i < 20; i++) {
            project.gynoculart2d.com.model.PatientDataModel patient = new project.gynoculart2d.com.model.PatientDataModel();
            patient.First_Name = "P" + i;
            patient.Last_Name = "Q" + i;
            // Records are created straight through the helper, which bypasses the form's own
            // checks.
            db.CreateExam(patient, new ExamDataModel());
        }
        home.pause().resume();
        home.get().findViewById(R.id.RlNewExam).performClick();
        // No started activity means the form was never opened.
        assertNull(shadowOf(home.get()).getNextStartedActivity());
        assertEquals("Please sync records before saving a New Patient.", latestDialogMessage());

        // An offline search with every field empty.
        SearchPatient_Activity search = Robolectric.buildActivity(SearchPatient_Activity.class).setup().get();
        // Every search field is left empty.
        search.findViewById(R.id.btnSearch).performClick();
        assertEquals(app.getString(R.string.One_Field_To_Search), latestDialogMessage());
    }

    @Test
    public void syncRefusals() throws Exception {
        AppTestSupport.login(app);
        saveNewExam("Dee", "Activated", "");
        OfflineToOnline_Activity sync = Robolectric.buildActivity(OfflineToOnline_Activity.class).setup().get();

        // Nothing chosen.
        sync.findViewById(R.id.syncBtn_offlineToOnline).performClick();
        // The sync button with no row checked only shows this message.
        assertEquals("Please select atleast one", latestDialogMessage());

        // The account was deactivated on the server since the last login: nothing is sent.
        Map<String, String> account = AppTestSupport.stubStore().conf;
        // Reset in finally so a failed wait cannot leave the account inactive for later tests.
        account.put("account.ActiveYn", "false");
        try {
            sync.findViewById(R.id.checkbox_offline_to_online).performClick();
            sync.findViewById(R.id.syncBtn_offlineToOnline).performClick();
            String deactivated = app.getString(R.string.Account_Deactivted);
            AppTestSupport.waitFor(() -> deactivated.equals(latestDialogMessage()));
        } finally {
            account.put("account.ActiveYn", "true");
        }
        // After the refusal the record is still stored locally and still listed for sync.
        assertEquals(1, db.GetPatientsCount());
        assertEquals(1, ((ListView) sync.findViewById(R.id.listView_offlineToOnline)).getAdapter().getCount());
    }

    /** What the sync reads back after the server gave the record its id (900): the video and the consent image. */
    @Test
    public void syncReadsTheStoredVideoAndConsentImage() throws Exception {
        project.gynoculart2d.com.model.PatientDataModel patient = new project.gynoculart2d.com.model.PatientDataModel();
        patient.First_Name = "Amara";
        ExamDataModel exam = new ExamDataModel();
        // Only the first consent image is set, so its bytes can be checked after they are read
        // back.
        exam.Consent_Image_One = new byte[]{1, 2};
        String id = String.valueOf(db.CreateExam(patient, exam));
        // All eleven image arguments are empty; only the last one, the video URI, is set, and it
        // is read back as Video1.
        db.insertimageUri(id, "", "", "", "", "", "", "", "", "", "", "", "file:///video1.mp4");
        db.UpdatePatient(Long.parseLong(id), 900);
        // Cloud id 900 and "900_1" put the record in the state the sync reads after the server has
        // assigned an id.
        db.UpdateCloudidToEncounterTable("900_1", Integer.parseInt(id));
        assertEquals("file:///video1.mp4", db.getAllImageUris(id).Video1);
        // The unsynced-encounter query returns this encounter first, with the consent bytes
        // unchanged.
        assertArrayEquals(new byte[]{1, 2}, db.getUnSyncedEncountersToS3().get(0).Consent_Image_One);
    }

    /** Opens, through the app, the tables an older app version left at the given version. */
    private SQLiteDatabase upgradeFrom(int version, String... statements) {
        // The helper's connection is closed first, so deleting the file does not leave an open
        // handle behind.
        db.close();
        // This name has to match the file DatabaseHelper opens, or the rebuilt tables would never
        // be read.
        app.deleteDatabase("Gyno_Test_Db");
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("Gyno_Test_Db"), null);
        for (String statement : statements) {
            old.execSQL(statement);
        }
        // The stored version is what getWritableDatabase compares against when the helper reopens
        // the file.
        old.setVersion(version);
        old.close();
        return db.getWritableDatabase();
    }

    @Test
    public void upgradeAddsTheVideoColumnAndKeepsImageQuality() {
        // The version-8 IMAGESURI table has no Video1 column, so finding one shows the upgrade
        // added it.
        SQLiteDatabase v8 = upgradeFrom(8, "CREATE TABLE PATIENT (Patient_Id INTEGER)",
                "CREATE TABLE ENCOUNTER (Patient_Id INTEGER)", "CREATE TABLE IMAGESURI (Patient_Id TEXT, CloudId TEXT)");
        assertTrue(db.checkColumnExists("Video1", "IMAGESURI", v8));

        SQLiteDatabase v10 = upgradeFrom(10, "CREATE TABLE PATIENT (Patient_Id INTEGER)",
                "CREATE TABLE ENCOUNTER (Patient_Id INTEGER, ImageQuality Text)", "INSERT INTO ENCOUNTER VALUES (1, 'Good')",
                "CREATE TABLE IMAGESURI (Patient_Id TEXT, CloudId TEXT)");
        // Starting from version 10, an existing ImageQuality value survives the upgrade.
        assertEquals("Good", DatabaseUtils.stringForQuery(v10, "SELECT ImageQuality FROM ENCOUNTER", null));
    }
}
