/*
 * Drives the app's screens under Robolectric without the web service. Each test builds activities,
 * clicks views or menu items, and checks toasts, started intents and drawer state through
 * Robolectric shadows. Network state is faked by disconnect and wifiOnly, which WebJobsTest also
 * calls. Sign-in state is the "id" entry of the "abi92" preferences. Robolectric resets both for
 * each test, so a test that stores no id runs as a user who has not signed in.
 */
package fenteno.mobile.fenteno.de.abi92;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void startShowsTitle() {
        // The first start runs with Robolectric's default network state.
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        assertEquals("Abi92-Revival", main.getTitle().toString());
        assertNotNull(main.findViewById(R.id.fab));

        // With no mobile network info at all but wifi connected, the start must still count as
        // online, so neither start may show a toast.
        wifiOnly();
        Robolectric.setupActivity(MainActivity.class);
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void startWithoutNetworkSaysSo() {
        // Both network types are disconnected, and the check at start must report this by toast.
        disconnect();
        Robolectric.setupActivity(MainActivity.class);
        assertEquals("Keine Internetverbindung möglich!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void mailActionOpensChooser() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.fab).performClick();
        // Runs the posted work that shows the snackbar, so its action view exists to be found.
        shadowOf(Looper.getMainLooper()).idle();
        TextView action = (TextView) main.findViewById(android.support.design.R.id.snackbar_action);
        assertEquals("Mail senden", action.getText().toString());
        action.performClick();
        // The action wraps the mail intent in a chooser, and the ACTION_SEND intent travels as the
        // chooser's EXTRA_INTENT.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("webmaster@klassentreffen.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Frage zu Abi92-Revival", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void drawerItemsOpenTheirScreensAndClose() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        NavigationView nav = (NavigationView) main.findViewById(R.id.nav_view);
        // Items and screens are matched by index, so both arrays must keep the same order and
        // length.
        int[] items = {R.id.nav_jahrgang, R.id.nav_meinedaten, R.id.nav_bilder, R.id.nav_ueber};
        Class<?>[] screens = {JahrgangActivity.class, MeineDatenActivity.class, BilderActivity.class, UeberActivity.class};
        for (int i = 0; i < items.length; i++) {
            // Opening without animation puts the drawer fully open at once, so each pass starts
            // from the same state.
            drawer.openDrawer(GravityCompat.START, false);
            // Fires the item as a tap would, through the navigation view's listener.
            nav.getMenu().performIdentifierAction(items[i], 0);
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
            // Closing animates, so the drawer only reports closed after settle has run.
            settle(drawer);
            assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        }

        drawer.openDrawer(GravityCompat.START, false);
        // Back with an open drawer must close the drawer and leave the activity running.
        main.onBackPressed();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(main.isFinishing());
    }

    @Test
    public void upArrowLeadsToParentScreen() {
        UeberActivity ueber = Robolectric.setupActivity(UeberActivity.class);
        // clickMenuItem returns true only if the activity handled the home item.
        assertTrue(shadowOf(ueber).clickMenuItem(android.R.id.home));
        assertEquals(MainActivity.class.getName(), ueber.getSupportParentActivityIntent().getComponent().getClassName());
    }

    @Test
    public void optionsMenuItemsDoTheirJobs() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        shadowOf(main).clickMenuItem(R.id.action_settings);
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        shadowOf(main).clickMenuItem(R.id.info);
        assertEquals(About.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        shadowOf(main).clickMenuItem(R.id.update);
        // No id is stored in this test, so update refuses with the sign-in prompt instead of
        // asking for confirmation.
        assertEquals("Bitte erst die korrekten Anmeldedaten hinterlegen!", ShadowToast.getTextOfLatestToast());
        shadowOf(main).clickMenuItem(R.id.ende);
        // The end item finishes the activity.
        assertTrue(main.isFinishing());
    }

    @Test
    public void bilderUeberAndInfoShowTheirScreens() {
        // Id 2 stands for a signed-in member, so Bilder shows its content instead of the sign-in
        // prompt.
        RuntimeEnvironment.getApplication().getSharedPreferences("abi92", Context.MODE_PRIVATE).edit().putInt("id", 2).commit();
        Activity bilder = Robolectric.setupActivity(BilderActivity.class);
        assertEquals("Bilder vom Jahrgang 1992", content(bilder).getText().toString());
        assertEquals("Über", Robolectric.setupActivity(UeberActivity.class).getTitle().toString());

        About about = Robolectric.setupActivity(About.class);
        assertNotNull(((ImageView) about.findViewById(R.id.image)).getDrawable());
        assertEquals("V1.4\n\u00a9 2000-" + Calendar.getInstance().get(Calendar.YEAR) + " Erika Beispiel, klassentreffen.example",
                ((TextView) about.findViewById(R.id.about_copyright)).getText().toString());
    }

    @Test
    public void screensAskToLogInFirst() {
        // Without a stored id, each of these screens shows only the prompt as its content.
        for (Class<? extends Activity> screen : new Class[]{JahrgangActivity.class, MeineDatenActivity.class, BilderActivity.class}) {
            assertEquals("Bitte erst die korrekten Anmeldedaten hinterlegen!",
                    content(Robolectric.setupActivity(screen)).getText().toString());
        }
    }

    /** Neither mobile nor wifi connected. */
    static void disconnect() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Types 0 and 1 are ConnectivityManager.TYPE_MOBILE and TYPE_WIFI, and both get a
        // DISCONNECTED info.
        for (int type = 0; type < 2; type++) {
            shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    type, 0, true, NetworkInfo.State.DISCONNECTED));
        }
    }

    /** A tablet without mobile network hardware, on wifi. */
    static void wifiOnly() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null removes the mobile entry altogether.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Runs the drawer's slide to its end, as the frames drawn on a device do. */
    private static void settle(DrawerLayout drawer) {
        // Advances the looper clock by a second so the drawer's delayed callbacks run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Lets the drag helper apply its final scroll position, which would otherwise only happen
        // while drawing.
        drawer.computeScroll();
        // Runs what the previous step posted, such as the drawer's state change.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static TextView content(Activity activity) {
        // The first child of android.R.id.content is the activity's own root view. The cast only
        // works for screens whose root is a single TextView.
        return (TextView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }
}
