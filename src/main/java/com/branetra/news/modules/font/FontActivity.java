/*
 * Hosts the font size settings (FontFragment, which sets the title) with an up arrow that closes
 * the screen.
 */
package com.branetra.news.modules.font;

import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import com.branetra.basic.SingleFragmentActionBarActivity;

public class FontActivity extends SingleFragmentActionBarActivity {

    @Override
    public Fragment createFragment() {
        return FontFragment.newInstance();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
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
