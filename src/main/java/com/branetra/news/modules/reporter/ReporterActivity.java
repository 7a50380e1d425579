/*
 * The reader reporter ("Lesereporter"): opened from the drawer and from the action tile, whose
 * intent names this class. Hosts ReporterFragment with an up arrow that closes the screen.
 */
package com.branetra.news.modules.reporter;

import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import com.branetra.basic.SingleFragmentActionBarActivity;
import com.branetra.news.R;

public class ReporterActivity extends SingleFragmentActionBarActivity {

    @Override
    public Fragment createFragment() {
        return ReporterFragment.newInstance();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.reporter_title);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
