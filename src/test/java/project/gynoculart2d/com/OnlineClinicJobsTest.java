/*
 * Drives the clinic-side online screens with Robolectric, in the order a user would take them: the
 * day's appointment scheduler, the incoming and outgoing referral lists, and the exam form for a
 * new, a listed and the demo encounter. Each test starts at the home screen. It moves on with the
 * helpers imported from OnlinePatientJobsTest: they click a view or a list row, take the intent
 * the app started, and build that activity. The results are read from the text the list adapters
 * draw (rows) and from exam fields found by tag inside llExamFields (field, setField, fields).
 * Asynchronous loads are awaited with AppTestSupport.waitFor before anything is asserted.
 */
package project.gynoculart2d.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static project.gynoculart2d.com.OnlinePatientJobsTest.assertRecycledRowsLookFresh;
import static project.gynoculart2d.com.OnlinePatientJobsTest.click;
import static project.gynoculart2d.com.OnlinePatientJobsTest.home;
import static project.gynoculart2d.com.OnlinePatientJobsTest.next;
import static project.gynoculart2d.com.OnlinePatientJobsTest.patientHome;
import static project.gynoculart2d.com.OnlinePatientJobsTest.pickDate;
import static project.gynoculart2d.com.OnlinePatientJobsTest.rows;
import static project.gynoculart2d.com.OnlinePatientJobsTest.scrollToEnd;
import static project.gynoculart2d.com.OnlinePatientJobsTest.start;
import static project.gynoculart2d.com.OnlinePatientJobsTest.tap;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import project.gynoculart2d.com.volleylibrary.AppController;

/** The scheduler, the referral lists with the home screen's badge, and AddExam online. */
@RunWith(RobolectricTestRunner.class)
public class OnlineClinicJobsTest {

    @Test
    public void schedulerShowsADaysAppointmentsAndOpensTheSignedExamReadOnly() {
        OnlineAppointments_Activity day = next(home(), R.id.RlScheduler);
        TextView date = day.findViewById(R.id.lblCurrentDateDisplay);
        Calendar today = Calendar.getInstance();
        // Calendar months are zero-based, hence MONTH + 1. The label opens on today as
        // month/day/year with no zero padding, whereas after Previous and Next it shows the
        // two-digit form asserted below.
        assertEquals((today.get(Calendar.MONTH) + 1) + "/" + today.get(Calendar.DATE) + "/" + today.get(Calendar.YEAR),
                date.getText().toString());
        ListView list = day.findViewById(R.id.listView_Appointments);
        // The month is passed as a zero-based Calendar constant, as DatePickerDialog.updateDate
        // expects.
        pickDate(day, R.id.lblCurrentDateDisplay, 2024, Calendar.JUNE, 18);
        AppTestSupport.waitFor(() -> rows(list).toString().contains("Grace Owusu\n02:15 PM"));
        // Drawing row 0 with a null convertView gives a fresh row, so the icon comes from this
        // appointment's data alone. The drawable is identified by the resource id it was created
        // from.
        ImageView status = list.getAdapter().getView(0, null, list).findViewById(R.id.ImgAppointmentStatus);
        assertEquals(R.drawable.appointment_old, shadowOf(status.getDrawable()).getCreatedFromResId());

        // The toast count is taken before stepping the date, so the wait below passes only on a
        // new toast and not on one left over from earlier.
        int toasts = ShadowToast.shownToastCount();
        AppTestSupport.tapWord(day, "Previous");
        // The label changes as soon as the tap is handled and is asserted before any wait, while
        // the list reload and its toast arrive asynchronously.
        assertEquals("06/17/2024", date.getText().toString());
        AppTestSupport.waitFor(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals("No appointments on this date.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, rows(list).size());
        AppTestSupport.tapWord(day, "Next");
        assertEquals("06/18/2024", date.getText().toString());
        AppTestSupport.waitFor(() -> rows(list).size() == 1);

        // The filter applies as the text changes, with no search tap and no wait. Matching ignores
        // case, since the lowercase "grace" still keeps the row.
        EditText filter = day.findViewById(R.id.txtSearchText);
        filter.setText("lopez");
        assertEquals(0, rows(list).size());
        filter.setText("grace");
        assertEquals(1, rows(list).size());

        Intent open = tap(day, list, "Grace Owusu");
        assertEquals("3", open.getStringExtra("Encounter_id"));
        assertEquals("3", open.getStringExtra("Patient_id"));
        // A signed encounter opens read-only, which the last two assertions check: the Notes field
        // is disabled and the save button is gone.
        assertTrue(open.getBooleanExtra("isSigned", false));
        AddExam_Activity exam = start(open);
        // The exam fields fill asynchronously, so FirstName is awaited before the other fields are
        // read.
        AppTestSupport.waitFor(() -> field(exam, "FirstName").equals("Grace"));
        assertEquals("Second opinion requested", field(exam, "Notes"));
        assertFalse(exam.findViewById(R.id.llExamFields).findViewWithTag("Notes").isEnabled());
        assertEquals(View.GONE, exam.findViewById(R.id.btnSaveExam).getVisibility());
    }

    @Test
    public void referralsListBothDirectionsSearchAndOpenTheExamOrThePatient() {
        Referrals_Activity referrals = next(home(), R.id.RlReferrals);
        ListView list = referrals.findViewById(R.id.lst_Patients);
        // The screen opens on the incoming direction and its first load brings two rows.
        AppTestSupport.waitFor(() -> rows(list).size() == 2);
        assertTrue(rows(list).toString(), rows(list).get(0).startsWith("Grace Owusu\n")
                && rows(list).get(0).contains("Dr. Ada Mensah") && rows(list).get(1).startsWith("Maria Lopez\n"));
        // A scroll to the end asks for another page. The status text reports the end, and the
        // count staying at two shows that no rows were appended twice.
        scrollToEnd(list);
        TextView status = referrals.findViewById(R.id.txtStatus);
        AppTestSupport.waitFor(() -> status.getText().toString().equals("No more referrals to display"));
        assertEquals(2, rows(list).size());

        // Switching to outgoing reloads the list, and the test waits for the new direction's rows.
        click(referrals, R.id.rbOutgoing);
        AppTestSupport.waitFor(() -> rows(list).size() == 2 && rows(list).get(1).startsWith("Amina Bello\n"));
        // The outgoing rows must not carry text or a status icon over from an earlier row when
        // their views are recycled.
        assertRecycledRowsLookFresh(list);
        ((EditText) referrals.findViewById(R.id.etv_Referrals_PatientName)).setText("bello");
        AppTestSupport.tapWord(referrals, "Search");
        AppTestSupport.waitFor(() -> rows(list).size() == 1);
        ((EditText) referrals.findViewById(R.id.etv_Referrals_PatientName)).setText(" ");
        click(referrals, R.id.btn_referrals_Search);
        assertEquals("Please enter a patient name to search.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        AppTestSupport.tapWord(referrals, "Reset");
        AppTestSupport.waitFor(() -> rows(list).size() == 2);

        // A referral that has an encounter opens the exam with that encounter's id and that
        // patient's id, both passed as strings.
        Intent open = tap(referrals, list, "Amina Bello");
        assertEquals(AddExam_Activity.class.getName(), open.getComponent().getClassName());
        assertEquals("4", open.getStringExtra("Encounter_id"));
        assertEquals("4", open.getStringExtra("Patient_id"));
        // a referral with no appointment yet opens the patient's home page, which keeps the patient's (empty) email
        Intent page = tap(referrals, list, "Jane Demo");
        assertEquals(PatientHomePageActivity.class.getName(), page.getComponent().getClassName());
        // The booking screen is reached from the patient home page that the referral opened.
        OnlineAppointBooking_Activity booking = next(start(page), R.id.btnBookAppt);
        assertEquals("", ((TextView) booking.findViewById(R.id.txtPEmail)).getText().toString());

    }

    @Test
    public void outgoingReferralsFromTheHomeScreenListEachReferralOnce() {
        // This counts finished Volley requests whose URL contains "Referral?". The listener runs
        // once per request when it finishes, whether it succeeded or not.
        AtomicInteger loads = new AtomicInteger();
        AppController.getInstance().getRequestQueue().addRequestFinishedListener(
                request -> loads.addAndGet(request.getUrl().contains("Referral?") ? 1 : 0));
        Referrals_Activity referrals = next(home(), R.id.RlOutReferrals);
        ListView list = referrals.findViewById(R.id.lst_Patients);
        // onCreate's setChecked and onResume each start a load: wait until both have ended.
        AppTestSupport.waitFor(() -> loads.get() == 2);
        // After both loads there are still only two rows, so the second load replaced the list
        // instead of appending to it.
        assertEquals(2, rows(list).size());
    }

    @Test
    public void newExamOnlineSavesANewPatientAndEncounter() {
        // This entry opens a blank exam form, with no encounter to load.
        AddExam_Activity exam = next(home(), R.id.RlNewExam);
        setField(exam, "FirstName", "Nora");
        setField(exam, "LastName", "Newcase");
        setField(exam, "DOB", "02/03/1990");
        setField(exam, "Notes", "First visit");
        click(exam, R.id.btnSaveExam);
        // The activity finishes once the save has gone through, and its result code is checked
        // next.
        AppTestSupport.waitFor(exam::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(exam).getResultCode());
        // The flag is true after saving a new encounter. The test below expects false after
        // updating an existing one.
        assertTrue(AppController.getNewEncounterSaved());

        // The new patient is found again by a full-name search of the online list, which shows the
        // server stored them.
        Intent homePage = patientHome("Nora Newcase");
        PatientHomePageActivity page = start(homePage);
        assertEquals("Nora Newcase", ((TextView) page.findViewById(R.id.txtPatName)).getText().toString());
    }

    @Test
    public void examOpenedFromAListLoadsThatEncounterAndSavesBackToIt() {
        // Path: home, patient search, that patient's home page, then the past encounters list.
        OnlinePastEncounters_Activity past = next(start(patientHome("Amina Bello")), R.id.btnPastEncounters);
        ListView list = past.findViewById(R.id.lv_Appointents);
        AppTestSupport.waitFor(() -> rows(list).size() > 0);
        Intent open = tap(past, list, "07/01/2024");
        AddExam_Activity exam = start(open);
        AppTestSupport.waitFor(() -> field(exam, "FirstName").equals("Amina"));
        // A snapshot of every field in FIELDS order, taken before the edit.
        Map<String, String> loaded = fields(exam);
        assertEquals("Referred for treatment", loaded.get("Notes"));
        assertEquals("27 Hill Avenue", loaded.get("Address"));

        setField(exam, "Notes", "LEEP done");
        click(exam, R.id.btnSaveExam);
        AppTestSupport.waitFor(exam::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(exam).getResultCode());
        // Saving back to an existing encounter leaves the new-encounter flag false.
        assertFalse(AppController.getNewEncounterSaved());

        // The same intent is reopened, so the encounter is loaded from the server again.
        AddExam_Activity again = start(open);
        AppTestSupport.waitFor(() -> field(again, "FirstName").equals("Amina"));
        // The snapshot is edited to match the saved change. The map comparison below then shows
        // that only Notes changed and every other field came back as it was.
        loaded.put("Notes", "LEEP done");
        assertEquals(loaded, fields(again));
    }

    @Test
    public void demoEntryOpensTheDemoEncounter() {
        // The demo entry opens the exam directly, with no search step, and loads the demo
        // encounter.
        AddExam_Activity exam = next(home(), R.id.RLDemoPatient);
        AppTestSupport.waitFor(() -> field(exam, "FirstName").equals("Jane"));
        assertEquals("Demo", field(exam, "LastName"));
        assertEquals("Demo encounter", field(exam, "Notes"));
    }

    /**
     * The lookup runs only inside llExamFields. A tag with no view there gives a
     * NullPointerException, and a view that is not an EditText gives a ClassCastException.
     */
    static String field(AddExam_Activity exam, String key) {
        return ((EditText) exam.findViewById(R.id.llExamFields).findViewWithTag(key)).getText().toString();
    }

    /**
     * This uses the same tag lookup as field, writing the value instead of reading it.
     */
    static void setField(AddExam_Activity exam, String key, String value) {
        ((EditText) exam.findViewById(R.id.llExamFields).findViewWithTag(key)).setText(value);
    }

    /**
     * Each FIELDS row keeps its tag at index 1. The LinkedHashMap keeps FIELDS order for readable
     * failure messages, although Map.equals ignores order.
     */
    static Map<String, String> fields(AddExam_Activity exam) {
        Map<String, String> out = new LinkedHashMap<>();
        for (String[] f : AddExam_Activity.FIELDS) {
            out.put(f[1], field(exam, f[1]));
        }
        return out;
    }
}
