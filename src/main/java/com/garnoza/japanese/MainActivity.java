/*
 * Shows a setup screen whose three buttons open the system input method settings, show the input
 * method picker, and open the subtype settings for this package's input method.
 */
package com.garnoza.japanese;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import java.util.List;

public class MainActivity extends Activity implements View.OnClickListener {
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.enableButton:
                Intent intent = new Intent(Settings.ACTION_INPUT_METHOD_SETTINGS);
                // NEW_TASK starts the settings screen in its own task.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                break;
            case R.id.chooseButton:
                InputMethodManager imeManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imeManager.showInputMethodPicker();
                break;
            case R.id.layoutButton:
                intent = new Intent(Settings.ACTION_INPUT_METHOD_SUBTYPE_SETTINGS);
                imeManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                List<InputMethodInfo> inputList = imeManager.getEnabledInputMethodList();
                // Only an enabled input method of this package supplies the id; if none is enabled
                // the extra is omitted, and with several the last one wins.
                for(int i=0; i<inputList.size(); i++) {
                    InputMethodInfo imi = inputList.get(i);
                    if(getPackageName().equals(imi.getPackageName())) {
                        intent.putExtra(Settings.EXTRA_INPUT_METHOD_ID, imi.getId());
                    }
                }
                // Passes the enableLayout string as the screen title.
                intent.putExtra(Intent.EXTRA_TITLE, getString(R.string.enableLayout));
                startActivity(intent);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All three buttons share this activity as listener and are told apart by id in onClick.
        setContentView(R.layout.activity_main);

        Button button;
        button = findViewById(R.id.enableButton);
        button.setOnClickListener(this);

        button = findViewById(R.id.chooseButton);
        button.setOnClickListener(this);

        button = findViewById(R.id.layoutButton);
        button.setOnClickListener(this);
    }
}
