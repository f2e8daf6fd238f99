/*
 * Exercises the screens that talk to the web service replacement: sign-in, the update download,
 * the class list with search and details, and editing the member's own entry. The service is
 * started once per class through WebServiceStub. Robolectric gives each test fresh preferences, so
 * tests that need a filled list run update first. Sign-in state is the "id" in the "abi92"
 * preferences; loggedInMain and the my-data tests set it directly. The update helper blocks until
 * the app's download thread has closed its progress dialog.
 */
package fenteno.mobile.fenteno.de.abi92;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 5 to 9 against the web service's replacement in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class WebJobsTest {
    /**
     * Names in the order the class list shows them, and the row positions used below index into
     * this list. The update log reports 5 entries received while only these 4 are kept, so one
     * received row never reaches the list.
     */
    private static final List<String> CLASS_LIST = Arrays.asList("Bauer, Jan", "Müller, Max", "Schäfer, Eva", "Weiß, Anna");

    @BeforeClass
    public static void startWebService() throws Exception {
        // start returns at once if another test class has already started the service in this JVM.
        WebServiceStub.start();
    }

    @Test
    public void signInStoresTheMembersIdAndAWrongPasswordClearsIt() {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        // For these credentials the service answers with member id 3, which the screen stores.
        signIn(login, "eschaefer", "kreide");
        assertEquals("Anmeldung erfolgreich!", ShadowToast.getTextOfLatestToast());
        assertEquals(3, prefs().getInt("id", 0));

        login = Robolectric.setupActivity(LoginActivity.class);
        // The second login screen fills the password in from the stored preferences.
        assertEquals("kreide", text(login, R.id.password));
        signIn(login, "eschaefer", "falsch");
        assertEquals("Fehler bei der Anmeldung!", ShadowToast.getTextOfLatestToast());
        // The default of -1 shows that a failed sign-in writes id 0 rather than removing the key.
        // The user name stays, and the password is cleared to an empty string.
        assertEquals(0, prefs().getInt("id", -1));
        assertEquals("eschaefer", prefs().getString("user", null));
        assertEquals("", prefs().getString("password", null));
    }

    @Test
    public void updateDownloadsEveryMemberButTheGuest() {
        update(loggedInMain().get());
        // getList("") with an empty filter returns every stored member: 4 here, one for each
        // CLASS_LIST name.
        assertEquals(CLASS_LIST.size(), new DataHelper(RuntimeEnvironment.getApplication()).getList("").size());
        // The first log entry counts all 5 rows the service sent.
        assertEquals("Update erfolgreich. 5 Einträge empfangen.",
                new DataHelper(RuntimeEnvironment.getApplication()).getLogList().get(0).get("Entry"));
    }

    @Test
    public void secondUpdateAfterVisitingAnotherScreenLeavesEachMemberOnce() {
        ActivityController<MainActivity> main = loggedInMain();
        update(main.get());
        // Leaving for another screen and returning runs the full pause-to-resume cycle. The second
        // update must replace the rows rather than add to them, so the count stays 4.
        main.pause().stop().restart().resume();
        update(main.get());
        assertEquals(CLASS_LIST.size(), new DataHelper(RuntimeEnvironment.getApplication()).getList("").size());
    }

    @Test
    public void classListIsSortedAndSearchable() {
        update(loggedInMain().get());
        JahrgangActivity jahrgang = Robolectric.setupActivity(JahrgangActivity.class);
        assertEquals(CLASS_LIST, names(jahrgang));
        View first = list(jahrgang).getAdapter().getView(0, null, list(jahrgang));
        // Row 0 is "Bauer, Jan"; its class, mail and mobile fields are joined with spaces so one
        // comparison checks all three.
        assertEquals("13a jan.bauer@example.org 0172 3333333", ((TextView) first.findViewById(R.id.Klasse)).getText() + " "
                + ((TextView) first.findViewById(R.id.EMail)).getText() + " " + ((TextView) first.findViewById(R.id.Mobil)).getText());

        // Search text matches the class (13b gives Schäfer and Weiß), a first name (Anna gives
        // Weiß) and a mobile number (0172 gives Bauer).
        search(jahrgang, "13b");
        assertEquals(CLASS_LIST.subList(2, 4), names(jahrgang));
        search(jahrgang, "Anna");
        assertEquals(CLASS_LIST.subList(3, 4), names(jahrgang));
        search(jahrgang, "0172");
        assertEquals(CLASS_LIST.subList(0, 1), names(jahrgang));
    }

    @Test
    public void tappedRowOpensThatMembersDetails() {
        update(loggedInMain().get());
        JahrgangActivity jahrgang = Robolectric.setupActivity(JahrgangActivity.class);
        // Position 2 and id 2 select "Schäfer, Eva" in the sorted list; the view argument is left
        // null.
        list(jahrgang).performItemClick(null, 2, 2);
        Intent intent = shadowOf(jahrgang).getNextStartedActivity();
        // Robolectric records the intent but does not start the activity, so Details is built
        // directly from that intent.
        Details details = Robolectric.buildActivity(Details.class, intent).setup().get();
        assertEquals("Dr.", text(details, R.id.textTitel));
        assertEquals("Eva Schäfer", text(details, R.id.textName));
        // Street, postcode and town share one field on two lines.
        assertEquals("Lindenweg 2\n54321 Beispielheim", text(details, R.id.textAddress));
        assertEquals("13b", text(details, R.id.labelKlasse));
        assertEquals("0987 6543", text(details, R.id.textTelefon));
        assertEquals("eva@example.org", text(details, R.id.textEMail));
        assertEquals("0171 2222222", text(details, R.id.textMobil));
        assertEquals("Ärztin", text(details, R.id.textBeruf));
    }

    @Test
    public void searchAfterReturningFromDetailsStillFindsMembers() {
        update(loggedInMain().get());
        ActivityController<JahrgangActivity> jahrgang = Robolectric.buildActivity(JahrgangActivity.class).setup();
        // Opening a row's details and coming back takes the list through pause, stop, restart and
        // resume, and the search must still filter afterwards.
        list(jahrgang.get()).performItemClick(null, 0, 0);
        jahrgang.pause().stop().restart().resume();
        search(jahrgang.get(), "Müller");
        assertEquals(CLASS_LIST.subList(1, 2), names(jahrgang.get()));
    }

    @Test
    public void myDataLoadsTheOwnEntryAndSavesEdits() {
        // Member 5 is signed in. No update runs first, so these fields come from the own entry
        // that the screen loads.
        prefs().edit().putInt("id", 5).commit();
        MeineDatenActivity meine = Robolectric.setupActivity(MeineDatenActivity.class);
        assertEquals("Weiß", text(meine, R.id.name));
        assertEquals("anna@example.org", text(meine, R.id.email));
        assertEquals("München", text(meine, R.id.ort));

        ((EditText) meine.findViewById(R.id.ort)).setText("Köln");
        ((EditText) meine.findViewById(R.id.freetext)).setText("Grüße & Küsse");
        // Saving checks the network, and this save runs with wifi connected and no mobile entry.
        ScreensTest.wifiOnly();
        meine.findViewById(R.id.button_speichern).performClick();
        // Umlauts and an ampersand are sent to the service and must come back unchanged.
        assertEquals("Update erfolgreich!", ShadowToast.getTextOfLatestToast());

        // A new screen loads the entry again, so both the saved values and the untouched first
        // name must appear.
        meine = Robolectric.setupActivity(MeineDatenActivity.class);
        assertEquals("Köln", text(meine, R.id.ort));
        assertEquals("Grüße & Küsse", text(meine, R.id.freetext));
        assertEquals("Anna", text(meine, R.id.vorname));
    }

    @Test
    public void myDataReportsAMissingServiceOrNetwork() {
        prefs().edit().putInt("id", 5).commit();
        String base = System.getProperty("abi92.webservice");
        System.setProperty("abi92.webservice", "http://127.0.0.1:1/webservice/");
        MeineDatenActivity unloaded;
        try {
            unloaded = Robolectric.setupActivity(MeineDatenActivity.class);
        } finally {
            System.setProperty("abi92.webservice", base);
        }
        assertEquals("Fehler beim Ermitteln der eigenen Daten!", ShadowToast.getTextOfLatestToast());
        // Saving on a screen whose entry never loaded reports the same load error. tap goes
        // through touch handling instead of performClick.
        tap(unloaded.findViewById(R.id.button_speichern));
        assertEquals("Fehler beim Ermitteln der eigenen Daten!", ShadowToast.getTextOfLatestToast());

        MeineDatenActivity meine = Robolectric.setupActivity(MeineDatenActivity.class);
        // This screen loaded its entry; disconnecting afterwards means only the save's network
        // check fails.
        ScreensTest.disconnect();
        meine.findViewById(R.id.button_speichern).performClick();
        assertEquals("Keine Internetverbindung möglich!", ShadowToast.getTextOfLatestToast());
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("abi92", Context.MODE_PRIVATE);
    }

    private static ActivityController<MainActivity> loggedInMain() {
        // Stores member 2's id so that update and the list screens act as signed in. The
        // controller is returned so tests can drive the lifecycle.
        prefs().edit().putInt("id", 2).commit();
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Menu update, its confirmation, then waits for the download thread to close the progress dialog. */
    static void update(MainActivity main) {
        shadowOf(main).clickMenuItem(R.id.update);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Update-Bestätigung", shadowOf(confirm).getTitle().toString());
        // Update first asks for confirmation, and the positive button starts the download.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs posted work so the progress dialog is showing before polling starts.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog progress = ShadowDialog.getLatestDialog();
        // Polls up to 300 times every 50 ms, about 15 seconds in all, idling the main looper each
        // time so the download thread's posted dismiss can run. The assert below fails if the
        // dialog never closed.
        for (int wait = 0; progress.isShowing() && wait < 300; wait++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(progress.isShowing());
    }

    /** A finger's tap: down and up, then the click that the view posts. */
    private static void tap(View view) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void signIn(LoginActivity login, String user, String password) {
        ((TextView) login.findViewById(R.id.username)).setText(user);
        ((TextView) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.button_anmelden).performClick();
    }

    /**
     * Typing into the search field refilters the list, and names reads the filtered result through
     * getCount.
     */
    private static void search(JahrgangActivity jahrgang, String text) {
        ((EditText) jahrgang.findViewById(R.id.button_search)).setText(text);
    }

    private static ListView list(JahrgangActivity jahrgang) {
        return (ListView) jahrgang.findViewById(R.id.list);
    }

    private static List<String> names(JahrgangActivity jahrgang) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list(jahrgang).getCount(); i++) {
            // Each row is built fresh with a null convertView, so the result reflects the
            // adapter's current, possibly filtered, contents.
            View row = list(jahrgang).getAdapter().getView(i, null, list(jahrgang));
            names.add(((TextView) row.findViewById(R.id.Name)).getText().toString());
        }
        return names;
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
