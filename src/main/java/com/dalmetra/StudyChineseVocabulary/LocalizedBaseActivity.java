package com.dalmetra.StudyChineseVocabulary;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

/**
 * Shows each screen in the stored native language's locale.
 */
public class LocalizedBaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Shared shared = new Shared(this);
        String nativeLanguageCode = shared.getNativeLanguageCode();
        // Set before super.onCreate so the views inflate in this locale; an empty code, before a
        // language is chosen, leaves the locale as it is.
        if (!nativeLanguageCode.isEmpty())
            shared.setLocale(createLocale(nativeLanguageCode));
        super.onCreate(savedInstanceState);
    }

    /**
     * The locale of a language code such as "en" or "vi"; an empty code gives the root locale.
     */
    Locale createLocale(String languageCode) {
        return new Locale(languageCode);
    }
}
