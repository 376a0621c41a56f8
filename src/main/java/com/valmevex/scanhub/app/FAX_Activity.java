/*
 * Shows the activity_fax_ layout and nothing more; it keeps no state and handles no input.
 */
package com.valmevex.scanhub.app;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class FAX_Activity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fax_);
    }
}
