/*
 * Tests the settings tab of both home screens. settingsOf signs a user in, builds the parent or
 * driver home by role and opens the tab. Tests read the profile fields, save new details and a
 * password and confirm them through the backend, and toggle the driver passcode's visibility. The
 * photo tests answer the picker's activity request with a prepared result and read the stored
 * image name back with profileImageOf. A last test checks that logout clears the session.
 */
package com.pelranor.ctapps.pelranor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class SettingsFragmentTest extends AppTestBase {

    private FragmentActivity settingsOf(int userId, String email, int role) {
        // The static flag is set for both roles, although only the parent home class holds it.
        ParentHomeActivity.isDismissed = true;
        signIn(userId, email, role);
        // Role 1 picks the parent home; any other role picks the driver home.
        Class<? extends FragmentActivity> type = role == 1 ? ParentHomeActivity.class : DriverHomeActivity.class;
        FragmentActivity home = Robolectric.buildActivity(type).setup().get();
        settle();
        home.findViewById(R.id.btnTabSettings).performClick();
        settle();
        return home;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void loadsTheProfileAndSavesNewDetailsAndPassword() throws Exception {
        FragmentActivity home = settingsOf(1, "alice@example.com", 1);
        // The profile header shows the first and last name joined by a comma.
        assertEquals("Alice, Smith", text(home, R.id.txtProfileName));
        assertEquals("Parent", text(home, R.id.txtUserType));
        assertEquals("555-0101", text(home, R.id.txtEditMobile));
        assertEquals("alice@example.com", text(home, R.id.txtEditEmail));
        // The driver passcode block is hidden for a parent.
        assertEquals(View.GONE, home.findViewById(R.id.layoutDriverPasscode).getVisibility());

        ((EditText) home.findViewById(R.id.txtEditFirstname)).setText("Alicia");
        // Both the update and the password change are clicked before a single settle, so both
        // requests are pending together.
        home.findViewById(R.id.btnUpdate).performClick();
        ((EditText) home.findViewById(R.id.txtEditPassword)).setText("newSecret9");
        home.findViewById(R.id.btnChangePassword).performClick();
        settle();

        assertTrue(call("GET", "users/1/profile", null).contains("\"firstname\":\"Alicia\""));
        // A login with the new password succeeding shows that the change reached the backend.
        assertTrue(call("POST", "user/login", "email=alice@example.com&password=newSecret9&role=1").contains("\"status\":true"));
    }

    @Test
    public void driverShowsAndHidesThePasscode() {
        FragmentActivity home = settingsOf(3, "dan@example.com", 2);
        EditText passcode = home.findViewById(R.id.txtEditPasscode);
        TextView show = home.findViewById(R.id.btnShowPasscode);
        assertEquals(View.VISIBLE, home.findViewById(R.id.layoutDriverPasscode).getVisibility());
        // The driver sees the stored passcode 1234 in the field.
        assertEquals("1234", passcode.getText().toString());

        show.performClick();
        // The first click makes the passcode readable and turns the label to "hide". The second
        // click restores a text field with the password variation and the label "show".
        assertEquals(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, passcode.getInputType());
        assertEquals("hide", show.getText().toString());
        show.performClick();
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, passcode.getInputType());
        assertEquals("show", show.getText().toString());
    }

    /** Taps the photo, picks a source in the chooser, and answers that source's request. */
    private void choosePhoto(FragmentActivity home, int sourceButton, String sourceAction, Intent result) {
        home.findViewById(R.id.imageViewProfileImage).performClick();
        // Running the main looper adds the chooser dialog fragment, so it can be found by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment chooser = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("dialog");
        chooser.getDialog().findViewById(sourceButton).performClick();

        ShadowActivity.IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
        // A source button may start more than one activity for result; requests are skipped until
        // one with the expected action comes up.
        while (!sourceAction.equals(request.intent.getAction())) {
            request = shadowOf(home).getNextStartedActivityForResult();
        }
        // Answers that request with RESULT_OK and the prepared intent, as the camera or gallery
        // would.
        shadowOf(home).receiveResult(request.intent, Activity.RESULT_OK, result);
        settle();
    }

    private static String profileImageOf(int userId) throws Exception {
        // The greedy patterns on both sides keep only the profileImagePath value. If the key is
        // missing, the whole body comes back unchanged and the .jpg checks fail.
        return call("GET", "users/" + userId + "/profile", null).replaceAll(".*\"profileImagePath\":\"([^\"]+)\".*", "$1");
    }

    @Test
    public void aPhotoFromTheCameraIsUploadedAndShown() throws Exception {
        FragmentActivity home = settingsOf(1, "alice@example.com", 1);
        // A 40 by 30 blue bitmap goes in the "data" extra, the place where a camera capture
        // without an output Uri returns its thumbnail.
        Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        choosePhoto(home, R.id.btnChooseCamera, MediaStore.ACTION_IMAGE_CAPTURE, new Intent().putExtra("data", picture));

        String imageName = profileImageOf(1);
        assertTrue(imageName.endsWith(".jpg"));
        // The uploaded name must be servable: image/show/<name>/300 on the configured API URL must
        // answer HTTP 200.
        assertEquals(200, ((HttpURLConnection) new URL(home.getString(R.string.apiUrl) + "image/show/" + imageName + "/300")
                .openConnection()).getResponseCode());
        ImageView photo = home.findViewById(R.id.imageViewProfileImage);
        // The image loader sets the photo asynchronously with a rounded displayer, so the test
        // waits until the drawable is a RoundedDrawable.
        waitFor(() -> photo.getDrawable() instanceof RoundedBitmapDisplayer.RoundedDrawable);
    }

    @Test
    public void aPhotoFromTheGalleryIsUploaded() throws Exception {
        FragmentActivity home = settingsOf(3, "dan@example.com", 2);
        Bitmap picture = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        // The gallery result is a content Uri. The test encodes a 20 by 20 PNG and registers its
        // bytes as that Uri's stream, so reading the Uri gives a real image.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(home.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png.toByteArray()));
        choosePhoto(home, R.id.btnChooseGallery, Intent.ACTION_GET_CONTENT, new Intent().setData(picked));

        // The picked PNG is still stored under a .jpg name.
        assertTrue(profileImageOf(3).endsWith(".jpg"));
    }

    @Test
    public void logoutClearsTheSessionAndGoesHome() {
        FragmentActivity home = settingsOf(1, "alice@example.com", 1);
        // The parent's settings use the btnParentLogout id for logout.
        home.findViewById(R.id.btnParentLogout).performClick();

        assertEquals(HomeActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertTrue(home.isFinishing());
        // Logout removes every stored preference, not only the session keys.
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(home).getAll().size());
    }
}
