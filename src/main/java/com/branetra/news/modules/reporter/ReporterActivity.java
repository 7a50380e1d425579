/*
 * The reader reporter ("Lesereporter"): opened from the drawer and from the action tile, whose
 * intent names this class. Hosts ReporterFragment with an up arrow that closes the screen.
 */
package com.branetra.news.modules.reporter;

import androidx.fragment.app.Fragment;

import com.branetra.basic.SingleFragmentActionBarActivity;
import com.branetra.news.R;

public class ReporterActivity extends SingleFragmentActionBarActivity {

    public ReporterActivity() {
        super(R.string.reporter_title);
    }

    @Override
    public Fragment createFragment() {
        return ReporterFragment.newInstance();
    }
}
