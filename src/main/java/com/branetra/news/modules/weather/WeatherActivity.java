/*
 * Single-fragment activity whose title comes from R.string.weather and whose content is a new
 * WeatherFragment.
 */
package com.branetra.news.modules.weather;

import androidx.fragment.app.Fragment;

import com.branetra.basic.SingleFragmentActionBarActivity;
import com.branetra.news.R;

/**
 * Hosts the weather page.
 */
public class WeatherActivity extends SingleFragmentActionBarActivity {

    public WeatherActivity() {
        super(R.string.weather);
    }

    @Override
    public Fragment createFragment() {
        return WeatherFragment.newInstance();
    }
}
