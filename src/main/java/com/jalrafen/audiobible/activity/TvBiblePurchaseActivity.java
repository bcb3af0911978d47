package com.jalrafen.audiobible.activity;

import android.os.Bundle;

import org.dortefen.lcmbible.R;

/**
 * Told by TvBibleFragment that the chapter's text (extra mode "text") or audio (mode "audio") is not
 * owned: explains that a purchase is needed and closes again.
 */
public class TvBiblePurchaseActivity extends TvActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean audio = "audio".equals(getIntent().getStringExtra("mode"));
        showMessage(getString(audio ? R.string.tv_bible_purchase_audio_message : R.string.tv_bible_purchase_text_message),
                (dialog, which) -> finish());
    }
}
