/*
 * Exercises the patient-side online screens: paged patient search by each criterion, the patient
 * home page and the screens it opens, demographics, appointment booking (including an unreachable
 * server) and the encounter lists. It also holds the navigation helpers the other test classes
 * import. home logs in and builds the home screen, click performs a click and then drains the main
 * looper, and next clicks and builds whatever activity the app started. tap finds a list row by
 * its text and clicks it, and rows turns each adapter row into its visible text. Every activity is
 * built from an intent the app itself started, so each chain follows the path a user takes.
 */
package project.gynoculart2d.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import project.gynoculart2d.com.model.OnlinePatineDataModel;

/** Online patient search, patient home page, demographics, booking, encounter lists. */
@RunWith(RobolectricTestRunner.class)
public class OnlinePatientJobsTest {

    @Test
    public void searchListsPatientsPageByPageFiltersByEachCriterionAndOpensTheHomePage() {
        OnlinePatientSearch_Activity search = next(home(), R.id.RlsearchPatient);
        ListView list = search.findViewById(R.id.lst_Patients);
        TextView status = search.findViewById(R.id.txtStatus);
        // The first page holds at least four patients before any scrolling.
        AppTestSupport.waitFor(() -> rows(list).size() >= 4);
        // Each pass records the row count, scrolls to the end, and waits until either more rows
        // arrive or the status reports the end. The loop stops only when that end-of-list text
        // appears.
        while (!status.getText().toString().equals("No more patients to display")) {
            int shown = rows(list).size();
            scrollToEnd(list);
            AppTestSupport.waitFor(() -> rows(list).size() > shown || status.getText().toString().equals("No more patients to display"));
        }
        // Each row's texts are joined with newlines, so a row reads name, then date of birth, each
        // followed by a line break.
        assertTrue(rows(list).toString(), rows(list).toString().contains("Jane Demo\n04/12/1988\n"));

        // Searching with every field empty only raises an alert.
        click(search, R.id.btnSearch);
        assertEquals("Please fill in at least one field to search.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        // Spinner position 2 goes with the patient id field here. The tests pair position 0 with
        // the name text and position 1 with the examination date.
        select(search, 2);
        ((EditText) search.findViewById(R.id.txtPatientId)).setText("3");
        click(search, R.id.btnSearch);
        AppTestSupport.waitFor(() -> rows(list).size() == 1 && rows(list).get(0).startsWith("Grace Owusu\n"));
        // Clear drops the criterion and brings back the unfiltered list.
        AppTestSupport.tapWord(search, "Clear");
        AppTestSupport.waitFor(() -> rows(list).size() >= 4);

        select(search, 0);
        ((EditText) search.findViewById(R.id.txtSearchText)).setText("lopez");
        click(search, R.id.btnSearch);
        AppTestSupport.waitFor(() -> rows(list).size() == 1 && rows(list).get(0).startsWith("Maria Lopez\n"));
        Intent open = tap(search, list, "Maria Lopez");
        assertEquals(PatientHomePageActivity.class.getName(), open.getComponent().getClassName());
        // The patient travels as a serialized OnlinePatineDataModel, and its id is a string.
        assertEquals("2", ((OnlinePatineDataModel) open.getSerializableExtra("PatientObj")).PatientId);
    }

    @Test
    public void searchByExaminationDateOpensThatDaysExamAndClearedRowsOpenTheHomePage() {
        OnlinePatientSearch_Activity search = next(home(), R.id.RlsearchPatient);
        ListView list = search.findViewById(R.id.lst_Patients);
        AppTestSupport.waitFor(() -> rows(list).size() >= 4);
        // In date mode, picking the date runs the search itself, with no search tap.
        select(search, 1);
        pickDate(search, R.id.txtApptDate, 2024, Calendar.JUNE, 10);
        AppTestSupport.waitFor(() -> rows(list).size() == 1 && rows(list).get(0).startsWith("Maria Lopez"));

        // Rows found by examination date carry that day's encounter, so a tap opens the exam and
        // not the home page.
        Intent exam = tap(search, list, "Maria Lopez");
        assertEquals(AddExam_Activity.class.getName(), exam.getComponent().getClassName());
        assertEquals("2", exam.getStringExtra("Encounter_id"));
        assertEquals("2", exam.getStringExtra("Patient_id"));

        // cleared, the rows carry no encounter again: a tap opens the patient's home page
        click(search, R.id.btnClear);
        AppTestSupport.waitFor(() -> rows(list).size() >= 4);
        // Every row text contains the empty string, so this taps the first row.
        assertEquals(PatientHomePageActivity.class.getName(), tap(search, list, "").getComponent().getClassName());
    }

    @Test
    public void referralModeRowsDrawnIntoRecycledViewsShowOnlyTheirOwnDetails() {
        // This logs in first; the referral-mode screen is then built directly from an intent.
        home();
        // The "Referral" extra set to "O" starts the search screen in referral mode.
        OnlinePatientSearch_Activity referrals = start(new Intent(RuntimeEnvironment.getApplication(),
                OnlinePatientSearch_Activity.class).putExtra("Referral", "O"));
        ListView list = referrals.findViewById(R.id.lst_Patients);
        AppTestSupport.waitFor(() -> rows(list).size() == 2);
        assertRecycledRowsLookFresh(list);
    }

    @Test
    public void patientHomePageShowsTheHeaderAndOpensEachScreen() {
        Intent homePage = patientHome("Jane Demo");
        PatientHomePageActivity page = start(homePage);
        String header = AppTestSupport.visibleTexts(page.getWindow().getDecorView());
        // The header shows the date of birth followed by the age in "yr(s)". yearsSince computes
        // the age from today, so the expected text stays right as time passes.
        assertTrue(header, header.contains("Jane Demo\n04/12/1988 " + yearsSince(1988, Calendar.APRIL, 12) + "yr(s)\n"));

        // Each row holds a button id, the activity it should open and the "Type" extra it should
        // pass, with null where no type is sent.
        Object[][] buttons = {{R.id.btnViewDetails, PatientDemographicsActivity.class, null},
                {R.id.btnBookAppt, OnlineAppointBooking_Activity.class, null},
                {R.id.btnPastEncounters, OnlinePastEncounters_Activity.class, "Past"},
                {R.id.btnFutureEncounters, OnlinePastEncounters_Activity.class, "Future"},
                {R.id.btnCurrentEncounters, OnlinePastEncounters_Activity.class, "Current"}};
        for (Object[] b : buttons) {
            // Each button gets a freshly built page, so the intent checked is the one this click
            // started.
            PatientHomePageActivity fresh = start(homePage);
            click(fresh, (Integer) b[0]);
            Intent opened = shadowOf(fresh).getNextStartedActivity();
            assertEquals(((Class<?>) b[1]).getName(), opened.getComponent().getClassName());
            assertEquals("1", ((OnlinePatineDataModel) opened.getSerializableExtra("PatientObj")).PatientId);
            // A null expectation asserts that the intent carries no Type extra at all.
            assertEquals(b[2], opened.getStringExtra("Type"));
        }
        // Both the quit button and the home text close the page.
        for (int close : new int[]{R.id.btnQuit, R.id.txthome}) {
            PatientHomePageActivity fresh = start(homePage);
            click(fresh, close);
            assertTrue(fresh.isFinishing());
        }
    }

    @Test
    public void demographicsShowThePatientsDetails() {
        PatientHomePageActivity page = start(patientHome("Grace Owusu"));
        Activity details = next(page, R.id.btnViewDetails);
        String shown = AppTestSupport.visibleTexts(details.getWindow().getDecorView());
        for (String value : new String[]{"Grace Owusu", "07/21/1992 " + yearsSince(1992, Calendar.JULY, 21) + "yr(s)",
                "grace.owusu@example.test", "5550133", "9 Market Lane", "Tamale", "Northern", "00233", "Ghana"}) {
            // Each value must end a visible text (value plus newline), so matching only the start
            // of a longer text does not pass.
            assertTrue(value + " in " + shown, shown.contains(value + "\n"));
        }
        click(details, R.id.txthome);
        assertTrue(details.isFinishing());
    }

    @Test
    public void bookingSavesTheAppointmentAndShowsItInThatDaysList() {
        Intent homePage = patientHome("Amina Bello");
        OnlineAppointBooking_Activity booking = next(start(homePage), R.id.btnBookAppt);
        Calendar day = Calendar.getInstance();
        // The appointment is set nine days ahead, which makes it a future one; the new-appointment
        // icon is checked for it below.
        day.add(Calendar.DATE, 9);
        pickDate(booking, R.id.btnApptDate, day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE));
        click(booking, R.id.btnApptTime);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // 15:40 on the picker is shown in 12-hour form with zero padding, as "03:40 PM".
        time.updateTime(15, 40);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("03:40 PM", ((TextView) booking.findViewById(R.id.btnApptTime)).getText().toString());

        click(booking, R.id.btnSaveAppointment);
        // The save first shows a ProgressDialog, and the wait lasts until a different alert has
        // replaced it.
        AppTestSupport.waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog saved = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Appointment saved sucessfully", shadowOf(saved).getMessage());
        saved.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Draining the looper runs the OK handler, which starts that day's appointment list.
        shadowOf(Looper.getMainLooper()).idle();
        Intent dayList = shadowOf(booking).getNextStartedActivity();
        // The date handed to the day list is unpadded month/day/year.
        assertEquals((day.get(Calendar.MONTH) + 1) + "/" + day.get(Calendar.DATE) + "/" + day.get(Calendar.YEAR),
                dayList.getStringExtra("ApptDate"));
        ListView list = start(dayList).findViewById(R.id.listView_Appointments);
        AppTestSupport.waitFor(() -> rows(list).toString().contains("Amina Bello\n03:40 PM"));
        ImageView status = list.getAdapter().getView(0, null, list).findViewById(R.id.ImgAppointmentStatus);
        assertEquals(R.drawable.appointments_new, shadowOf(status.getDrawable()).getCreatedFromResId());

        OnlineAppointBooking_Activity again = next(start(homePage), R.id.btnBookAppt);
        // Cancel returns to the patient home page with the same patient object.
        Intent back = clickAndNext(again, R.id.btnCancelAppointment);
        assertEquals(PatientHomePageActivity.class.getName(), back.getComponent().getClassName());
        assertEquals("4", ((OnlinePatineDataModel) back.getSerializableExtra("PatientObj")).PatientId);
    }

    @Test
    public void bookingWithTheServerUnreachableShowsAMessageInsteadOfStopping() throws Exception {
        OnlineAppointBooking_Activity booking = next(start(patientHome("Grace Owusu")), R.id.btnBookAppt);
        // The booking screen's REST address is taken from useStub, then stored under LocalApiUrl
        // with only its port swapped for a closed one.
        String stub = AppTestSupport.useStub(booking);
        int closed = AppTestSupport.closedPort();
        PreferenceManager.getDefaultSharedPreferences(booking).edit()
                .putString("LocalApiUrl", stub.replace(":" + new URL(stub).getPort() + "/", ":" + closed + "/")).commit();
        click(booking, R.id.btnSaveAppointment);
        AppTestSupport.waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        // The failed connection ends in this message and not in a crash.
        assertEquals("No internet connection. Please try again when you are online.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void encounterListsShowThePatientsVisitsByTypeAndOpenTheExam() {
        Intent homePage = patientHome("Jane Demo");
        OnlinePastEncounters_Activity past = next(start(homePage), R.id.btnPastEncounters);
        ListView list = past.findViewById(R.id.lv_Appointents);
        AppTestSupport.waitFor(() -> rows(list).size() > 0);
        assertEquals("Past appointments", ((TextView) past.findViewById(R.id.txtHdrTitle)).getText().toString());
        // Each encounter row shows the date, a "Provider:" label, the provider's name and the
        // time, each followed by a newline.
        assertTrue(rows(list).toString(), rows(list).toString().contains("05/02/2024\nProvider:\nDr. Ada Mensah\n09:30 AM"));

        Intent exam = tap(past, list, "05/02/2024");
        assertEquals(AddExam_Activity.class.getName(), exam.getComponent().getClassName());
        assertEquals("1", exam.getStringExtra("Encounter_id"));
        assertEquals("1", exam.getStringExtra("Patient_id"));
        ListAdapter before = list.getAdapter();
        // This simulates coming back from the exam without saving. The screen still reloads, which
        // shows up as a new adapter instance.
        shadowOf(past).receiveResult(exam, Activity.RESULT_CANCELED, null);
        AppTestSupport.waitFor(() -> list.getAdapter() != before && rows(list).size() > 0);

        OnlinePastEncounters_Activity current = next(start(homePage), R.id.btnCurrentEncounters);
        // This patient has no current encounters, so the screen shows a "No results found" alert
        // in place of rows.
        AppTestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "No results found".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        assertEquals("Current appointments", ((TextView) current.findViewById(R.id.txtHdrTitle)).getText().toString());
    }

    // ---- navigation as a user does it ----

    static NewHomeScreen_Activity home() {
        // AppTestSupport.login returns the intent that opens the home screen. Every navigation
        // chain in these tests starts from the activity built here.
        return start(AppTestSupport.login(RuntimeEnvironment.getApplication()));
    }

    /** Searches the online patients by full name and taps that row: the intent of the screen it opens. */
    static Intent patientHome(String name) {
        OnlinePatientSearch_Activity search = next(home(), R.id.RlsearchPatient);
        ListView list = search.findViewById(R.id.lst_Patients);
        // The first load has to finish before the name is typed, so that it cannot replace the
        // search result.
        AppTestSupport.waitFor(() -> rows(list).size() > 0);
        ((EditText) search.findViewById(R.id.txtSearchText)).setText(name);
        click(search, R.id.btnSearch);
        // Waiting for "name" plus a newline ensures a row shows the whole name as its first text.
        AppTestSupport.waitFor(() -> rows(list).toString().contains(name + "\n"));
        return tap(search, list, name);
    }

    @SuppressWarnings("unchecked")
    static <T extends Activity> T start(Intent intent) {
        // The class named in the intent's component is resolved, then built through its whole
        // startup with setup(). The unchecked cast lets callers assign the result to any Activity
        // subtype; a wrong type fails at the call site.
        try {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return (T) Robolectric.buildActivity(cls, intent).setup().get();
        } catch (ClassNotFoundException e) {
            // A class that cannot be found fails the test and is not thrown as a checked
            // exception.
            throw new AssertionError(e);
        }
    }

    static void click(Activity activity, int id) {
        // Draining the main looper runs the handlers and posted work the click set off, before any
        // assertion reads the screen.
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Intent clickAndNext(Activity activity, int id) {
        click(activity, id);
        // getNextStartedActivity takes the oldest started intent from the shadow's queue. Null
        // means the click opened nothing, and the test fails with a message.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull("no screen opened", next);
        return next;
    }

    static <T extends Activity> T next(Activity activity, int id) {
        return start(clickAndNext(activity, id));
    }

    static void select(Activity activity, int criterion) {
        ((Spinner) activity.findViewById(R.id.spnSearchCriteria)).setSelection(criterion);
        // The looper is drained so the spinner's selection listener runs now.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The click on the view is expected to show a DatePickerDialog, which becomes the latest
     * dialog. The month is zero-based.
     */
    static void pickDate(Activity activity, int id, int year, int month, int day) {
        click(activity, id);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((DatePickerDialog) dialog).updateDate(year, month, day);
        ((DatePickerDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts each row of the list shows, as the adapter draws it. */
    static List<String> rows(ListView list) {
        List<String> out = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        // A null adapter gives an empty list. Each row is drawn into a new view, so no recycled
        // state affects the text.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            out.add(AppTestSupport.visibleTexts(adapter.getView(i, null, list)));
        }
        return out;
    }

    /** Each row drawn into a view recycled from each other row looks as it does in a fresh view. */
    static void assertRecycledRowsLookFresh(ListView list) {
        ListAdapter adapter = list.getAdapter();
        // For every ordered pair of rows, including a row with itself, row j is drawn first and
        // row i is redrawn into that view. The result must equal row i drawn fresh, giving
        // count-squared comparisons.
        for (int i = 0; i < adapter.getCount(); i++) {
            for (int j = 0; j < adapter.getCount(); j++) {
                assertEquals(drawn(adapter.getView(i, null, list)), drawn(adapter.getView(i, adapter.getView(j, null, list), list)));
            }
        }
    }

    static String drawn(View row) {
        // The visibility is appended as its int code (0 for VISIBLE, 8 for GONE), so a status icon
        // left visible by a reused view changes the string. Every row must contain imgStatus.
        return AppTestSupport.visibleTexts(row) + row.findViewById(R.id.imgStatus).getVisibility();
    }

    /** Scrolls the list to its last row and lets it come to rest, as a user's fling does. */
    static void scrollToEnd(ListView list) {
        // The list's own scroll listener is called directly. First visible 0 and visible count
        // equal to the total mark the last row as on screen; the idle state that follows is what
        // lets the screen ask for more.
        AbsListView.OnScrollListener listener = shadowOf(list).getOnScrollListener();
        int count = list.getAdapter().getCount();
        listener.onScroll(list, 0, count, count);
        listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the first row showing {@code text}; returns the intent of the screen it opens. */
    static Intent tap(Activity activity, ListView list, String text) {
        List<String> shown = rows(list);
        for (int i = 0; i < shown.size(); i++) {
            if (shown.get(i).contains(text)) {
                // The click passes the row's position and an id of 0, on a freshly drawn view of
                // that row.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, 0);
                shadowOf(Looper.getMainLooper()).idle();
                Intent next = shadowOf(activity).getNextStartedActivity();
                assertNotNull("no screen opened", next);
                return next;
            }
        }
        throw new AssertionError(text + " not in " + shown);
    }

    static int yearsSince(int year, int month, int day) {
        // The age is the difference in years, minus one while this year's birthday has not yet
        // come. The month is compared zero-based, as the Calendar constants the callers pass.
        Calendar now = Calendar.getInstance();
        int years = now.get(Calendar.YEAR) - year;
        boolean before = now.get(Calendar.MONTH) < month || now.get(Calendar.MONTH) == month && now.get(Calendar.DATE) < day;
        // For example, a birthday one day after today's date gives the year difference minus one;
        // on the birthday itself the full difference is returned.
        return before ? years - 1 : years;
    }
}
