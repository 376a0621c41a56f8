/*
 * Shows the login form as a floating window and starts the login in the background. onCreate
 * restores remembered credentials from the SharedPrefs store and builds a forgot-password dialog
 * that sends the typed email to recoveryService. It also reads the target cloud and file path from
 * the intent. Pressing login first stores the cloud choice under CLOUD, which loginService reads
 * back in its background step, and then starts loginService. loginService calls saveData on this
 * activity after a successful login. Register hands the cloud and path on to registerActivity and
 * closes this form.
 */
package com.valmevex.scanhub.app;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;

public class loginActivity extends AppCompatActivity {

    Button register;
    Button login;
    Button Fpassword;
    EditText input;
    ImageButton close;
    EditText usr, pss;
    CheckBox remember;
    /**
     * Preference file and key names. loginService opens the same file by the literal name
     * SharedPrefs, so changing this constant alone would split the two.
     */
    public static final String SHARED_PREFS = "SharedPrefs";
    public static final String usrDataU = "usrDataU";
    public static final String usrDataP = "usrDataP";
    public static final String usrDataS = "usrDataS";

    boolean saved = false;

    /**
     * U and P hold the name and password to remember, and saveData writes whatever they hold when
     * it is called.
     */
    String U = "";
    String P = "";
    String filepath = "";

    /**
     * cloud comes from the Cloud extra (0 when absent) and decides what loginService does after
     * login.
     */
    int cloud;
    Uri filePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        loadData();
        //Forgot password dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("FORGOT PASSWORD");
        builder.setIcon(R.drawable.scanhublogo);
        builder.setMessage("Please enter your email to reset your password:");
        input=new EditText(this);
        builder.setView(input);
        builder.setPositiveButton("Submit", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String emailUser=input.getText().toString();
                sendRecovery(emailUser);
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        // The dialog is created once here and shown by the forgot-password button. Its single
        // EditText keeps its text between showings.
        final AlertDialog ad = builder.create();
        remember = findViewById(R.id.checkBoxRemember);
        usr = findViewById(R.id.usernameTF_R);
        pss = findViewById(R.id.passwordTF_E);
        Intent intent = getIntent();
        cloud = intent.getIntExtra("Cloud",0);
        filepath = intent.getStringExtra("FP");
        // Uri.parse rejects null, so the FP extra must be present for onCreate to finish.
        filePath = Uri.parse(filepath);
        close = findViewById(R.id.L_closeBTN);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        register = findViewById(R.id.L_RegisterBTN);
        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), registerActivity.class);
                i.putExtra("Cloud",cloud);
                i.putExtra("FP",filepath);
                startActivity(i);
                finish();
            }
        });

        login = findViewById(R.id.L_LoginBTN);
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cloud choice must be saved before the task starts, because loginService
                // reads CLOUD in doInBackground. apply() updates the in-memory preferences at
                // once, so that read sees the new value.
                saveCloudData();
                POST();
                // U and P are set after the task is started. loginService calls saveData only from
                // onPostExecute on the main thread, which cannot run before this handler returns,
                // so it stores the values set here.
                if (remember.isChecked()) {
                    saved = true;
                    U = usr.getText().toString();
                    P = pss.getText().toString();
                } else{
                    saved = false;
                    // When the box is unchecked, the stored name and password become single spaces
                    // and the flag is cleared at once, whether or not the login later succeeds.
                    U=" "; P=" ";
                    saveData();
                }
            }
        });

        Fpassword = findViewById(R.id.Fpassword);
        Fpassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ad.show();
            }
        });

        //Tamaño activity
        DisplayMetrics dm= new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width= dm.widthPixels;
        int height= dm.heightPixels;
        getWindow().setLayout((int)(width*.9),(int)(height*.8));
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams wp= getWindow().getAttributes();
        wp.gravity= Gravity.CENTER;
        wp.x=0;
        wp.y=-20;
        getWindow().setAttributes(wp);

        // saved, U and P were filled by loadData at the start of onCreate; when saved is true, the
        // fields show the remembered values.
        if (saved) {
            usr.setText(U);
            pss.setText(P);
            remember.setChecked(true);
        } else {
            remember.setChecked(false);
        }
    }
    /**
     * The email is passed to recoveryService exactly as typed, even when empty.
     */
    private void sendRecovery(String email){
        recoveryService localRecoveryService = new recoveryService(email,this);
        localRecoveryService.execute();

    }
    public void saveCloudData(){
        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("CLOUD", cloud);
        editor.apply();
    }
    public void saveData() {
        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(usrDataU, U);
        editor.putString(usrDataP, P);

        editor.putBoolean(usrDataS, saved);
        editor.apply();
    }

    public void loadData() {
        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
        saved = sharedPreferences.getBoolean(usrDataS, false);
        // Missing keys give 0, but U and P are shown only when the saved flag is true, and
        // saveData writes the flag together with them.
        U = sharedPreferences.getString(usrDataU, "0");
        P = sharedPreferences.getString(usrDataP, "0");
    }

    /**
     * Passes the typed name, password and file Uri to loginService, which needs this activity as
     * its context. The boolean returned is fixed.
     */
    private boolean POST() {
        loginService autentication = new loginService(usr.getText().toString(), pss.getText().toString(), this,filePath);
        autentication.execute();
        return false;
    }

}
