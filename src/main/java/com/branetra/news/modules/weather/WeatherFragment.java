/*
 * Shows weather in a web view by joining two independent loads: the HTML template named by the
 * weather_template string, and weather data fetched by WeatherFetcherTask each time the fragment
 * starts. The page reports its own readiness through the JavaScript interface "Weather", which
 * calls setTemplateLoaded and handleTemplateState, while the fetch callback records success or
 * failure and also calls handleTemplateState. Whichever load finishes second triggers the
 * hand-off: the page gets either the local path of the cached JSON or a failure notice, and the
 * application's currentlyLoading flag is cleared.
 */
package com.branetra.news.modules.weather;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.branetra.news.CustomApplication;
import com.branetra.news.R;
import com.branetra.news.basic.WebFragment;
import com.branetra.news.basic.views.CustomWebView;
import com.branetra.news.utils.cache.FetcherTask;
import com.branetra.news.utils.cache.WeatherFetcherTask;
import com.branetra.news.utils.log.Log;

import java.util.List;

public class WeatherFragment extends WebFragment {
    private final static String TAG = "WeatherFragment";
    /**
     * mTemplateLoaded follows what the page reports; mActivityLoaded turns true once the fetch
     * callback has run for this instance, and nothing here sets it back to false.
     */
    private boolean mTemplateLoaded = false, mActivityLoaded = false;

    private boolean mLoadingFailed = false;

    private String mLocalPathToJSON;

    public static Fragment newInstance(){
        Fragment fragment = new WeatherFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so coming back to the fragment fetches again and repeats the
        // hand-off once the page is ready.
        new WeatherFetcherTask(getActivity(), mOnWeatherLoaded).execute("weather.json");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View ret = inflater.inflate(R.layout.webview, container, false);
        mWebView = (CustomWebView) ret.findViewById(R.id.webview);

        // Must come before loadUrl so that the "Weather" interface already exists when the
        // template's script runs.
        initWebView();

        mWebView.loadUrl(getString(R.string.weather_template));

        return ret;
    }

    @Override
    protected void initWebView() {
        super.initWebView();
        mWebView.addJavascriptInterface(new WeatherWebInterface(getActivity(), templateCallback), "Weather");
    }

    WeatherWebInterface.Callback templateCallback = new WeatherWebInterface.Callback() {
        @Override
        public void loadUrl(String url) {
            WeatherFragment.this.loadUrl(url);
        }

        @Override
        public void setTemplateLoaded(boolean state) {
            WeatherFragment.this.setTemplateLoaded(state);
        }

        @Override
        public void handleTemplateState() {
            WeatherFragment.this.handleTemplateState();
        }
    };

    /**
     * The page is handed the cached file of the weather data, or told that it could not be had.
     */
    FetcherTask.Callback<JsonObject> mOnWeatherLoaded = new FetcherTask.Callback<JsonObject>() {
        @Override
        public void oneFetched(JsonObject weather) {
            // A screen already left drops the answer.
            if (getActivity() == null) {
                return;
            }
            // A null result marks failure; otherwise the object is expected to carry a "localPath"
            // string, which is kept for the page.
            mLoadingFailed = weather == null;
            mLocalPathToJSON = mLoadingFailed ? null : weather.get("localPath").getAsString();
            mActivityLoaded = true;
            handleTemplateState();
        }

        @Override
        public void allFetched(List<JsonObject> weather) {
        }
    };

    public void setTemplateLoaded(boolean isLoaded){
        mTemplateLoaded = isLoaded;
    }

    public void handleTemplateState(){
        Log.d(TAG, "temp state: "+mTemplateLoaded+", act state: "+mActivityLoaded);
        // Both flags are needed: if the template is loaded but no data has arrived, nothing
        // happens, and the fetch callback's later call completes the pair.
        if(mTemplateLoaded && mActivityLoaded){
            if(mLoadingFailed){
                loadUrl("javascript:downloadNotSuccessful();");
                ((CustomApplication) getActivity().getApplication()).currentlyLoading.set(false);
            }else{
                // The path is wrapped in single quotes so that it forms a string literal in the
                // JavaScript call.
                loadUrl("javascript:addDownloadedJsonWithPath('"+mLocalPathToJSON+"');");
                ((CustomApplication) getActivity().getApplication()).currentlyLoading.set(false);
            }
        }
    }
}
