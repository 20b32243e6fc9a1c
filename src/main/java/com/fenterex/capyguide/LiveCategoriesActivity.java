/*
 * Forwards live-TV requests straight to the player, or to login when no session is stored. It
 * carries over the open-guide flag and an optional category, then finishes so it never stays on
 * the back stack.
 */
package com.fenterex.capyguide;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class LiveCategoriesActivity extends Activity {
    static final String EXTRA_OPEN_GUIDE = "open_guide";
    static final String EXTRA_CATEGORY = "category";

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Session session = SessionStore.load(this);
        if (session == null) {
            startActivity(new Intent(this, LoginActivity.class));
        } else {
            Intent intent = new Intent(this, PlayerActivity.class);
            // A missing flag is passed on as false, so the player gets an explicit value.
            intent.putExtra(EXTRA_OPEN_GUIDE, getIntent().getBooleanExtra(EXTRA_OPEN_GUIDE, false));
            String category = getIntent().getStringExtra(EXTRA_CATEGORY);
            // The category is forwarded only when the caller supplied one.
            if (category != null) intent.putExtra(EXTRA_CATEGORY, category);
            startActivity(intent);
        }
        finish();
    }
}
