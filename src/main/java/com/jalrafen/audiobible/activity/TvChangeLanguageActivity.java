package com.jalrafen.audiobible.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.Locale;

import org.dortefen.lcmbible.R;

/**
 * Lists the languages the app is translated into (R.array.tv_languages, language tags), each in its
 * own name. The chosen one goes back to TvLoginFragment as the Locale extra "selectedLanguage".
 */
public class TvChangeLanguageActivity extends TvActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String[] tags = getResources().getStringArray(R.array.tv_languages);
        Locale[] locales = new Locale[tags.length];
        String[] names = new String[tags.length];
        for (int i = 0; i < tags.length; i++) {
            locales[i] = Locale.forLanguageTag(tags[i]);
            names[i] = locales[i].getDisplayName(locales[i]);
        }

        ListView listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener((parent, view, position, id) -> {
            Intent data = new Intent();
            data.putExtra("selectedLanguage", locales[position]);
            setResult(RESULT_OK, data);
            finish();
        });
        setContentView(listView);
        listView.requestFocus();
    }
}
