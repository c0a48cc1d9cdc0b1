/*
 * Hosts the chat screen. On a first creation it puts a CaldavioFragment into the caldavio_chat
 * container, and its info menu item opens a CaldavioPres dialog.
 */
package me.caldavio;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;

import me.caldavio.fragments.CaldavioFragment;
import me.caldavio.fragments.CaldavioPres;

public class CaldavioActivity extends FragmentActivity {

    @Override
    protected void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_caldavio);

        // Only a fresh start adds the fragment, because after recreation the fragment manager
        // restores the earlier one and adding it again would stack a second chat fragment.
        if (savedInstanceState == null) {
            CaldavioFragment fragment = new CaldavioFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.caldavio_chat, fragment)
                    .commit();
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_caldavio, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        if (id == R.id.caldavio_action_info) {
            CaldavioPres pres = new CaldavioPres();
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            // show adds the dialog and commits the transaction itself, and the tag lets the
            // fragment manager find the dialog later.
            pres.show(ft, "caldavio_presentation");
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
