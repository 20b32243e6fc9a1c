/*
 * Routes the app's entry point: with no stored session it opens login, otherwise the player with
 * the open-guide flag set. It then finishes, so Back never lands on this empty screen.
 */
package com.fenterex.capyguide;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class HomeActivity extends Activity {
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Session session = SessionStore.load(this);
        if (session == null) startActivity(new Intent(this, LoginActivity.class));
        else {
            Intent intent = new Intent(this, PlayerActivity.class);
            intent.putExtra(LiveCategoriesActivity.EXTRA_OPEN_GUIDE, true);
            startActivity(intent);
        }
        finish();
    }
}
