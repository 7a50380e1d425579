/*
 * Hosts the font size settings (FontFragment, which sets the title) with an up arrow that closes
 * the screen.
 */
package com.branetra.news.modules.font;

import androidx.fragment.app.Fragment;

import com.branetra.basic.SingleFragmentActionBarActivity;

public class FontActivity extends SingleFragmentActionBarActivity {

    public FontActivity() {
        super(0);
    }

    @Override
    public Fragment createFragment() {
        return FontFragment.newInstance();
    }
}
