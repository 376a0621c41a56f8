/*
 * Shows a floating form for emailing a file with a password. onCreate reads the token, file URL,
 * sender email and file name from the launching intent, fills the file and sender boxes and locks
 * them, and sizes the window. In the recipient, password and subject boxes, the keyboard's Next
 * action moves focus to the following box and its Send action presses the send button. Pressing
 * send checks that the recipient, password and subject are filled, then hands every value plus the
 * token to sendEncryptService, which runs asynchronously; otherwise it shows an error dialog.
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
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

public class encryptActivity extends AppCompatActivity {


    Button sendEncryptBTN;
    /**
     * Values from the launching intent's TOK, FURL, CE and FNAME extras, which getFilesService
     * fills in; any of them is null when its key is missing.
     */
    String token;
    String fileURL;
    String email;
    String fileName;
    ImageButton closeBtn;
    EditText fileET, emailFromET, emailToET, passwordET, subjectET, messageET;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_encrypt);
        Intent intent = getIntent();
        token = intent.getStringExtra("TOK");
        fileURL = intent.getStringExtra("FURL");
        email = intent.getStringExtra("CE");
        fileName = intent.getStringExtra("FNAME");
        fileET = findViewById(R.id.fileTF);
        emailFromET = findViewById(R.id.emailToTF);
        emailToET = findViewById(R.id.emailFromTF);
        // This listener and the next two read sendEncryptBTN, passwordET, subjectET and messageET,
        // which are assigned further down. That works because editor actions arrive only after
        // onCreate has returned.
        emailToET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                switch (actionId){
                    case EditorInfo.IME_ACTION_SEND:
                        sendEncryptBTN.performClick();
                        break;
                    case EditorInfo.IME_ACTION_NEXT:
                        passwordET.requestFocus();
                        break;
                }
                // Returning false leaves the action unconsumed, so the system's own handling of
                // the key still runs after the focus change or click.
                return false;
            }
        });
        passwordET = findViewById(R.id.passwordTF_E);
        passwordET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                switch (actionId){
                    case EditorInfo.IME_ACTION_SEND:
                        sendEncryptBTN.performClick();
                        break;
                    case EditorInfo.IME_ACTION_NEXT:
                        subjectET.requestFocus();
                        break;
                }
                return false;
            }
        });
        subjectET = findViewById(R.id.subjectTF);
        subjectET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                switch (actionId){
                    case EditorInfo.IME_ACTION_SEND:
                        sendEncryptBTN.performClick();
                        break;
                    case EditorInfo.IME_ACTION_NEXT:
                        messageET.requestFocus();
                        break;
                }
                return false;
            }
        });
        messageET = findViewById(R.id.messageTF);
            sendEncryptBTN = findViewById(R.id.sendEncryptBTN);
            closeBtn = findViewById(R.id.E_closeBTN);
            fileET.setText(fileName);
            emailFromET.setText(email);
            // Disabling the boxes and making them unclickable keeps the intent's file name and
            // sender from being edited, so they are sent exactly as received.
            fileET.setEnabled(false);
            fileET.setClickable(false);
            emailFromET.setEnabled(false);
            emailFromET.setClickable(false);
            //Tamaño activity
            DisplayMetrics dm= new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            int width= dm.widthPixels;
            int height= dm.heightPixels;
            // The window takes 90% of each screen dimension, and the casts truncate. For example,
            // a 1080x1920 display gives 972x1728 pixels.
            getWindow().setLayout((int)(width*.9),(int)(height*.9));
            // The transparent window background lets the layout's own shape show. The centre
            // gravity with x = 0 and y = -20 sets the window's offset from the centred position.
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams wp= getWindow().getAttributes();
            wp.gravity= Gravity.CENTER;
            wp.x=0;
            wp.y=-20;
            getWindow().setAttributes(wp);

            closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

            sendEncryptBTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String emailTo, emailFrom, password, subject, message;
                emailTo = emailToET.getText().toString();
                emailFrom = emailFromET.getText().toString();
                password = passwordET.getText().toString();
                subject = subjectET.getText().toString();
                message = messageET.getText().toString();
                // The message body is the one field allowed to be empty, and the sender box is not
                // checked here.
                if(!emailTo.isEmpty() && !password.isEmpty() && !subject.isEmpty()) {
                    if (message.isEmpty()) {
                        message = "";
                    }
                    // sendEncryptService takes its arguments in this order: file name, file URL,
                    // sender, recipient, password, subject, message, token, then this activity as
                    // context.
                    sendEncryptService sendEncrypt = new sendEncryptService(fileName, fileURL, emailFrom, emailTo, password, subject, message, token, encryptActivity.this);
                    sendEncrypt.execute();
                }else{
                    // The error dialog reuses the alert_dialog_cloud layout, filling its title and
                    // message views.
                    LayoutInflater inflater = LayoutInflater.from(encryptActivity.this);
                    final View subView = inflater.inflate(R.layout.alert_dialog_cloud, null);

                    final Button okBtn = subView.findViewById(R.id.OkBtn);
                    final TextView Tresponse = subView.findViewById(R.id.CloudResponseTV);
                    final TextView Tmessage = subView.findViewById(R.id.CloudMessageTV);

                    Tresponse.setText("Error");
                    Tmessage.setText("There are empty fields.");

                    final AlertDialog.Builder alertDialog = new AlertDialog.Builder(encryptActivity.this);
                    alertDialog.setView(subView);
                    final AlertDialog ad = alertDialog.create();
                    ad.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                    ad.show();
                    // Attaching the OK listener after show() works because the button belongs to
                    // subView, which was built before the dialog. Tapping it only dismisses the
                    // dialog, and the form keeps what was typed.
                    okBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ad.dismiss();
                        }
                    });
                }
                }
        });
    }
}
