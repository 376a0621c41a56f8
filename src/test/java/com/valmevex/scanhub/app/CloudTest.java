/*
 * Robolectric tests drive the login, register and encrypt screens from a photo opened in the
 * full-screen view, against a local Backend whose users, uploads and outbox the assertions
 * inspect. backend() starts and resets that server and writes alpha.jpg into Pictures before each
 * test. Helpers open the login screen, register or log in, and result() waits for the services'
 * answer dialog. Backend.replies rewrites the server's replies, so tests can check how the app
 * treats refusals, null values and unexpected fields.
 */
package com.valmevex.scanhub.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import scanhub.host.Backend;
import scanhub.host.Device;

/** The cloud screens and services against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CloudTest extends ScanHubTest {
    /**
     * Photo written before each test; FullScreenTest.open shows it, so it is the file every cloud
     * action sends.
     */
    File alpha;

    @Before
    public void backend() throws Exception {
        Backend.start();
        // Reset after start so that users, files and mail from earlier tests are gone.
        Backend.reset();
        alpha = Device.photo(new File(pictures(), "alpha.jpg"));
    }

    /** The full screen's cloud (2) or encrypt (3) button opens the login screen. */
    loginActivity login(int button) {
        FullScreenActivity screen = FullScreenTest.open(null, "alpha.jpg");
        screen.findViewById(button).performClick();
        // Builds the login screen from the intent the full screen actually started, so it gets
        // exactly the extras the app passed, such as the file's path.
        return Robolectric.buildActivity(loginActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Waits for the services' result dialog and gives its heading. */
    static String result() throws InterruptedException {
        // The services answer on another thread, so this polls until the latest dialog is showing
        // and holds the response view before reading its text.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.CloudResponseTV) != null);
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.CloudResponseTV)).getText().toString();
    }

    /** A reply object with a field that the app does not read. */
    static String withAnotherField(String reply) {
        // Adds a null "server" field at the front of a JSON object: {"success":true} becomes
        // {"server":null,"success":true}. A reply that does not start with { passes through
        // unchanged.
        return reply.startsWith("{") ? "{\"server\":null," + reply.substring(1) : reply;
    }

    /**
     * The first password is always "secret", so any other password2 makes the two fields differ.
     */
    registerActivity register(String password2) {
        loginActivity login = login(R.id.fabOpcCloud);
        login.findViewById(R.id.L_RegisterBTN).performClick();
        registerActivity register = Robolectric.buildActivity(registerActivity.class,
                shadowOf(login).getNextStartedActivity()).setup().get();
        type(register, R.id.usernameTF_R, "ana");
        type(register, R.id.emailTF_R, "ana@mail.example");
        type(register, R.id.passwordTF_E, "secret");
        type(register, R.id.repeatPasswordTF_R, password2);
        register.findViewById(R.id.R_registerBTN).performClick();
        return register;
    }

    /**
     * Later steps need the account on the Backend, so this waits until the answer dialog says
     * Success.
     */
    void signUp() throws Exception {
        register("secret");
        assertEquals("Success", result());
    }

    /**
     * The remember flag sets the Remember checkbox before Login is pressed, which decides whether
     * the credentials are kept in preferences.
     */
    loginActivity logIn(int button, String password, boolean remember) {
        loginActivity login = login(button);
        type(login, R.id.usernameTF_R, "ana");
        type(login, R.id.passwordTF_E, password);
        ((CheckBox) login.findViewById(R.id.checkBoxRemember)).setChecked(remember);
        login.findViewById(R.id.L_LoginBTN).performClick();
        return login;
    }

    @Test
    public void registerThenLoginScreenKeepsTheFile() throws Exception {
        registerActivity register = register("secret");
        assertEquals("Success", result());
        assertNotNull(Backend.user("ana"));
        register.findViewById(R.id.R_loginBTN).performClick();
        Intent back = shadowOf(register).getNextStartedActivity();
        // The login button must carry the original file's URI back under FP, so the login screen
        // can still send that file.
        assertEquals(Uri.fromFile(alpha).toString(), back.getStringExtra("FP"));
        Robolectric.buildActivity(loginActivity.class, back).setup();
    }

    @Test
    public void differentPasswordsAreRefusedWithoutSending() {
        register("other");
        // No wait is needed here: the mismatch is caught before any request, so the ERROR dialog
        // is already showing.
        assertEquals("ERROR", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.CloudResponseTV)).getText());
        assertNull(Backend.user("ana"));
    }

    @Test
    public void rememberMeFillsTheFieldsOnReopen() throws Exception {
        signUp();
        logIn(R.id.fabOpcCloud, "secret", true);
        assertEquals("Success", result());
        loginActivity again = login(R.id.fabOpcCloud);
        assertEquals("ana", ((EditText) again.findViewById(R.id.usernameTF_R)).getText().toString());
        assertEquals("secret", ((EditText) again.findViewById(R.id.passwordTF_E)).getText().toString());
        assertTrue(((CheckBox) again.findViewById(R.id.checkBoxRemember)).isChecked());
    }

    @Test
    public void refusedLoginShowsTheErrorAndRemembersNoPassword() throws Exception {
        signUp();
        loginActivity login = logIn(R.id.fabOpcCloud, "guess", true);
        assertEquals("ERROR", result());
        // A refused login must leave the remember-me user data empty, even with Remember checked.
        assertEquals("", login.getSharedPreferences(loginActivity.SHARED_PREFS, Context.MODE_PRIVATE)
                .getString(loginActivity.usrDataP, ""));
        // A 200 reply that refuses the login, or holds a null where a name is read, is an error too.
        for (String[] refusal : new String[][]{{"\"response\":1", "\"response\":0"},
                {"\"email\":\"ana@mail.example\"", "\"email\":null"}}) {
            // Closes the previous answer so that result() waits for the new dialog rather than
            // reading the old one.
            ShadowDialog.getLatestDialog().dismiss();
            // Each pass rewrites the next replies: first the response flag turns from 1 to 0, then
            // the email becomes null, and both cases must end in ERROR.
            Backend.replies = r -> r.replace(refusal[0], refusal[1]);
            logIn(R.id.fabOpcCloud, "secret", false);
            assertEquals("ERROR", result());
        }
        // None of the refused logins uploaded the image.
        assertTrue(Backend.user("ana").files.isEmpty());
    }

    @Test
    public void forgotPasswordMailsOnlyAKnownEmail() throws Exception {
        signUp();
        // An extra field the app does not read must not break the parsing of any reply.
        Backend.replies = CloudTest::withAnotherField;
        loginActivity login = login(R.id.fabOpcCloud);
        for (String email : new String[]{"ana@mail.example", "bob@mail.example"}) {
            login.findViewById(R.id.Fpassword).performClick();
            android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
            login.input.setText(email);
            ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Waits until a dialog other than the input prompt appears and holds an alert title.
            waitFor(() -> ShadowDialog.getLatestDialog() != ask && ShadowDialog.getLatestDialog().findViewById(R.id.alertTitle) != null);
            Dialog answer = ShadowDialog.getLatestDialog();
            assertEquals(email.startsWith("ana") ? "Success" : "Error",
                    ((TextView) answer.findViewById(R.id.alertTitle)).getText().toString());
            answer.dismiss();
        }
        // Only the known address received mail; the unknown one produced Error and left the outbox
        // unchanged.
        assertEquals(1, Backend.outbox.size());
        assertEquals("ana@mail.example", Backend.outbox.get(0).get("to"));
    }

    @Test
    public void uploadToCloudStoresTheImageForTheUser() throws Exception {
        signUp();
        logIn(R.id.fabOpcCloud, "secret", false);
        assertEquals("Success", result());
        byte[] stored = Backend.user("ana").files.get("alpha.jpg");
        // The stored bytes must decode as an image, here 200 pixels wide.
        assertEquals(200, BitmapFactory.decodeByteArray(stored, 0, stored.length).getWidth());
    }

    @Test
    public void sendEncryptedUploadsFirstThenMailsTheFileLink() throws Exception {
        Backend.replies = CloudTest::withAnotherField;
        signUp();
        loginActivity login = logIn(R.id.fabOpcEncrypt, "secret", false);
        // The encrypt form starts only after the upload returns, so the test waits for the started
        // intent before checking the stored file.
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertTrue(Backend.user("ana").files.containsKey("alpha.jpg"));
        Intent form = shadowOf(login).getNextStartedActivity();
        encryptActivity encrypt = Robolectric.buildActivity(encryptActivity.class, form).setup().get();
        assertEquals("alpha.jpg", ((EditText) encrypt.findViewById(R.id.fileTF)).getText().toString());
        assertEquals("ana@mail.example", ((EditText) encrypt.findViewById(R.id.emailToTF)).getText().toString());

        encrypt.findViewById(R.id.sendEncryptBTN).performClick();
        // The first send, with the sender, password and subject still empty, is refused.
        assertEquals("Error", result());
        ShadowDialog.getLatestDialog().dismiss();
        type(encrypt, R.id.emailFromTF, "bob@mail.example");
        type(encrypt, R.id.passwordTF_E, "pdf-pass");
        type(encrypt, R.id.subjectTF, "Receipt");
        encrypt.findViewById(R.id.sendEncryptBTN).performClick();
        assertEquals("Success", result());
        Map<String, String> mail = Backend.outbox.get(0);
        assertEquals("bob@mail.example", mail.get("to"));
        // The mail carries the FURL link that the login screen passed to the form, and that link
        // ends with the uploaded file's name.
        assertEquals(form.getStringExtra("FURL"), mail.get("file"));
        assertTrue(mail.get("file").endsWith("/alpha.jpg"));
    }

    @Test
    public void clientUploadsAFilePartUnderItsName() throws Exception {
        // Calls the Retrofit Client interface directly, without any screen, sending a JPEG file
        // part and a text part.
        Client client = new Retrofit.Builder().baseUrl("https://www.app-backend.example/")
                .addConverterFactory(GsonConverterFactory.create()).build().create(Client.class);
        byte[] image = Files.readAllBytes(alpha.toPath());
        MultipartBody.Part part = MultipartBody.Part.createFormData("file", "alpha.jpg",
                RequestBody.create(MediaType.parse("image/jpeg"), image));
        Response<UploadObject> reply = client.uploadFile(part,
                RequestBody.create(MediaType.parse("text/plain"), "receipt-1")).execute();
        assertEquals(200, reply.code());
        assertEquals("true", reply.body().getSuccess());
        // The server stores the uploaded bytes under the text part's value, so the key is
        // "receipt-1" rather than the file name.
        assertArrayEquals(image, Backend.uploads.get("receipt-1"));
    }
}
