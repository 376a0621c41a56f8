/*
 * Collects a username, a password typed twice and an email, then starts a registerService only
 * when both password fields hold exactly the same text; otherwise it shows an error alert and
 * sends nothing. The close button finishes the screen, and the login button opens loginActivity
 * and finishes this one. The window sizing runs after the listeners are set, each time onCreate
 * runs.
 */
package com.valmevex.scanhub.app;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

/**
 * Registration screen shown as a centered window at 90% of the display. The Cloud and FP extras
 * are kept so they can be handed back to the login screen.
 */
public class registerActivity extends AppCompatActivity {

    ImageButton close;
    EditText user, pass, pass2, email;
    Button register;
    Button login;

    /**
     * Defaults to 0 when the intent has no "Cloud" extra; it is read again only when the login
     * button forwards it.
     */
    int cloud;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        Intent i = getIntent();
        cloud = i.getIntExtra("Cloud", 0);
        user = findViewById(R.id.usernameTF_R);
        pass = findViewById(R.id.passwordTF_E);
        pass2 = findViewById(R.id.repeatPasswordTF_R);
        email = findViewById(R.id.emailTF_R);

        // === CLOSE BUTTON ===
        close = findViewById(R.id.R_closeBTN);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // === REGISTER BUTTON ===
        register = findViewById(R.id.R_registerBTN);
        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This is an exact, case-sensitive comparison, so two empty fields count as a
                // match and the request is still sent.
                if (pass.getText().toString().equals(pass2.getText().toString()))
                    POST();
                else {
                    // ==== ALERT DIALOG ====
                    View view = LayoutInflater.from(registerActivity.this).inflate(R.layout.alert_dialog_cloud, null);
                    Button ok_btn = view.findViewById(R.id.OkBtn);
                    TextView response = view.findViewById(R.id.CloudResponseTV);
                    TextView message = view.findViewById(R.id.CloudMessageTV);
                    response.setText("ERROR");
                    message.setText("The passwords are different, the two passwords must match.");

                    AlertDialog.Builder builder = new AlertDialog.Builder(registerActivity.this).setView(view);
                    final AlertDialog alertDialog = builder.create();
                    alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    alertDialog.show();
                    // The listener is attached after show(), which works because a tap can only
                    // arrive after the dialog is on screen.
                    ok_btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alertDialog.dismiss();
                        }
                    });
                }
            }
        });

        // === LOGIN BUTTON ===
        login= findViewById(R.id.R_loginBTN);
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), loginActivity.class);
                i.putExtra("Cloud", cloud);
                // FP is read from the starting intent at click time and forwarded unchanged, so it
                // is null when that intent had none.
                i.putExtra("FP", getIntent().getStringExtra("FP"));
                startActivity(i);
                finish();
            }
        });

        // === ACTIVITY LOOK ===
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        int width = dm.widthPixels;
        int height = dm.heightPixels;

        // Sizes the window to 90% of the display in each direction; for example, a 1080x1920
        // display gives 972x1728, with the fractions truncated by the int cast.
        getWindow().setLayout((int) (width * .9), (int) (height * .9));

        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.gravity = Gravity.CENTER;
        params.x = 0;
        // With centre gravity, x and y are offsets from the centred position, so the window sits
        // 20 px off vertical centre.
        params.y = -20;

        getWindow().setAttributes(params);
    }

    private boolean POST(){
        // execute() returns at once and the result appears later in registerService's alert, so
        // the value returned here says nothing about the outcome.
        registerService register = new registerService(user.getText().toString(), pass.getText().toString(), pass2.getText().toString(), email.getText().toString(), this);
        register.execute();
        return false;
    }
}
