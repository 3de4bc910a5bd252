/*
 * Settings screen loaded from the preferencias XML resource; its panic-insistent checkbox decides
 * whether panic notifications are insistent.
 */
package com.quarovio.marshallvecinal;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class ConfiguracionActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferencias);
    }
}
