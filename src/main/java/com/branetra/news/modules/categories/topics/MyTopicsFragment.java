/*
 * Lets the user add, toggle and delete search topics while keeping two stores in step: the topic
 * list in MyTopicSettings and the full category configuration in CategoriesSettings. TopicFetchr
 * loads both in the background and installs the adapter; each later change edits mTopics, then
 * addRemoveTopicToCategories edits mCompleteConfiguration and starts TopicSaver to write both.
 * When the stored configuration was empty, each change first fetches it with CategoriesFetcherTask
 * and applies the change in the callback. The atomic flags and isDeleting are shared between these
 * tasks and the UI; onPause cancels a pending configuration fetch, onDestroy the load and the save.
 */
package com.branetra.news.modules.categories.topics;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;

import com.branetra.basic.DialogActionBarActivity;
import com.branetra.news.R;
import com.branetra.news.basic.BaseClearableEditText;
import com.branetra.news.basic.TopicsEditText;
import com.branetra.news.model.Ressort;
import com.branetra.news.modules.categories.CategoriesSettings;
import com.branetra.news.modules.categories.MyTopicSettings;
import com.branetra.news.utils.cache.CategoriesFetcherTask;
import com.branetra.news.utils.log.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;

public class MyTopicsFragment extends ListFragment {

    private static final String TAG = "MyTopicsFragment";

    private TopicsEditText mTopicField;
    /**
     * Text passed in through the activity's EXTRA_ADD_TOPIC; it is only prefilled into the input
     * field in onCreateView, not added automatically.
     */
    private String mNewTopic;
    private View mBottomSeparator;
    private View mTopSeparator;

    private MyTopicSettings mMyTopicSettings;
    private CategoriesSettings mCategoriesSettings;
    private List<Ressort> mTopics;
    MyTopicsAdapter mTopicsAdapter;

    private TopicFetchr mTopicFetchr;
    private TopicSaver mTopicSaver;
    /**
     * Copies taken before each change and read back by TopicSaver.onPostExecute when saving fails.
     */
    private List<Ressort> mTmpTopics;
    private ArrayList<Ressort> mTmpConfiguration;
    private CategoriesFetcherTask mCategoriesFetcherTask;

    /**
     * True when the configuration stored on the device was empty at load time; written on the
     * background thread and read on the UI thread.
     */
    private AtomicBoolean mLoadCompleteConfigFromServer = new AtomicBoolean(false);
    /**
     * Set by TopicSaver while it writes; onBackPressed checks it to show a dialog instead of
     * closing mid-save.
     */
    private AtomicBoolean mSavingInProgress = new AtomicBoolean(false);

    /**
     * Blocks a second delete until the current save finishes, the list reloads, or onPause cancels
     * a pending fetch.
     */
    private boolean isDeleting = false;

    private ArrayList<Ressort> mCompleteConfiguration;

    public static Fragment newInstance() {
        return new MyTopicsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the extra from the hosting activity's intent, so the fragment must already be
        // attached when onCreate runs.
        Intent intent = getActivity().getIntent();
        if (intent.hasExtra(MyTopicsActivity.EXTRA_ADD_TOPIC)) {
            mNewTopic = intent.getStringExtra(MyTopicsActivity.EXTRA_ADD_TOPIC);
        }

        mTopics = new ArrayList<>();

        mCategoriesSettings = CategoriesSettings.getInstance(getActivity());

        mMyTopicSettings = MyTopicSettings.getInstance(getActivity());
        mTopicFetchr = new TopicFetchr();
        // The adapter is only created once this task finishes, so until then the list is empty and
        // the change listener cannot fire.
        mTopicFetchr.execute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent,
            Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_topics, parent, false);

        mTopSeparator = root.findViewById(R.id.topSeparator);
        mBottomSeparator = root.findViewById(R.id.bottomSeparator);

        mTopicField = (TopicsEditText) root.findViewById(R.id.search_bar);
        // done adds the typed text and clears the field; canceled finishes the activity only when
        // isEmpty is false.
        mTopicField.setOnActionListener(new BaseClearableEditText.OnActionListener() {

            @Override
            public void done() {
                addTopic();
                mTopicField.clear();
            }

            @Override
            public void canceled(boolean isEmpty) {
                if (!isEmpty && getActivity() != null) {
                    getActivity().finish();
                }
            }
        });
        if (!TextUtils.isEmpty(mNewTopic)) {
            mTopicField.setText(mNewTopic);
        }

        return root;
    }

    /**
     * Returns true when nothing is added (empty text or a duplicate) and false once the add and
     * its save have been started.
     */
    private boolean addTopic() {
        String topic = String.valueOf(mTopicField.getText());

        if (TextUtils.isEmpty(topic)) {
            return true;
        }

        // Capitalizes only the first character, e.g. "politik" becomes "Politik"; the rest stays
        // as typed.
        topic = Character.toUpperCase(topic.charAt(0)) + topic.substring(1);

        final Ressort newTopic = new Ressort();
        newTopic.setActive(true);
        newTopic.setSearchItem(topic);
        newTopic.setTopic(true);
        newTopic.setShowTopic(true);
        // E.g. topic "Politik" gives the path "Themen|||Politik".
        String ressortPath = "Themen|||" + topic;
        newTopic.setRessortPath(ressortPath);
        if (mTopics.contains(newTopic)) {
            return true;
        }
        else {
            mTmpTopics = new ArrayList<>(mTopics);
            // The list is edited before the save starts; the adapter shares this list but is only
            // redrawn when TopicSaver replaces it.
            mTopics.add(newTopic);
            if (mLoadCompleteConfigFromServer.get()) {
                // The configuration is fetched first and the topic added in the callback, so the
                // save writes the fetched configuration rather than the empty stored one.
                mCategoriesFetcherTask = new CategoriesFetcherTask(getActivity(), new CategoriesFetcherTask.Callback() {

                    @Override
                    public void fetched(List<Ressort> configuration) {
                        mCompleteConfiguration = new ArrayList<>(configuration);
                        addRemoveTopicToCategories(true, newTopic);
                    }
                });
                mCategoriesFetcherTask.execute();
            }
            else {
                addRemoveTopicToCategories(true, newTopic);
            }

        }
        return false;
    }

    private MyTopicsAdapter.OnTopicChangedListener mOnTopicChangedListener = new MyTopicsAdapter.OnTopicChangedListener() {

        @Override
        public void onChanged(final Ressort topic, final boolean active, int position) {
            if (getActivity() != null && mTopics != null && !mTopics.isEmpty()) {
                // Writes the topic back at the row position the adapter reported; the adapter has
                // already flipped its show and active flags.
                mTmpTopics = new ArrayList<>(mTopics);
                mTopics.set(position, topic);

                if (mLoadCompleteConfigFromServer.get()) {
                    mCategoriesFetcherTask = new CategoriesFetcherTask(getActivity(), new CategoriesFetcherTask.Callback() {

                        @Override
                        public void fetched(List<Ressort> configuration) {
                            mCompleteConfiguration = new ArrayList<>(configuration);
                            // active is the checkbox state, so checking adds the topic to the
                            // configuration and unchecking removes it.
                            addRemoveTopicToCategories(active, topic);
                        }
                    });
                    mCategoriesFetcherTask.execute();
                }
                else {
                    addRemoveTopicToCategories(active, topic);
                }
            }
        }

        @Override
        public void onDeleted(final Ressort topic, int position) {
            if (getActivity() != null && mTopics != null && !mTopics.isEmpty() && !isDeleting) {
                isDeleting = true;
                mTmpTopics = new ArrayList<>(mTopics);
                // Removes by equality, not by the position the adapter passed.
                mTopics.remove(topic);

                if (mTopics.isEmpty()) {
                    mTopSeparator.setVisibility(View.GONE);
                    mBottomSeparator.setVisibility(View.GONE);
                }
                mTopicsAdapter.notifyDataSetChanged();

                if (mLoadCompleteConfigFromServer.get()) {
                    mCategoriesFetcherTask = new CategoriesFetcherTask(getActivity(), new CategoriesFetcherTask.Callback() {

                        @Override
                        public void fetched(List<Ressort> configuration) {
                            mCompleteConfiguration = new ArrayList<>(configuration);
                            addRemoveTopicToCategories(false, topic);
                        }
                    });
                    mCategoriesFetcherTask.execute();
                }
                else {
                    addRemoveTopicToCategories(false, topic);
                }
            }
        }
    };

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Any touch on the list closes the keyboard; returning false lets the list still handle
        // scrolling and clicks.
        getListView().setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard();
                return false;
            }
        });
    }

    /**
     * Needs mCompleteConfiguration to be set, which TopicFetchr or a fetch callback does first.
     * Adds only when absent, so switching a topic on twice leaves one copy; removal uses equals. A
     * new TopicSaver then writes the configuration and mTopics together.
     */
    private void addRemoveTopicToCategories(boolean addTopic, Ressort newTopic) {
        mTmpConfiguration = new ArrayList<>(mCompleteConfiguration);
        if (addTopic) {
            if (!mCompleteConfiguration.contains(newTopic)) {
                mCompleteConfiguration.add(newTopic);
            }
        }
        else {
            mCompleteConfiguration.remove(newTopic);
        }

        mTopicSaver = new TopicSaver();
        mTopicSaver.execute();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mCategoriesFetcherTask != null) {
            // Cleared here because a cancelled fetch never reaches TopicSaver, which would
            // otherwise clear it.
            isDeleting = false;
            mCategoriesFetcherTask.cancel(true);
        }
    }

    @Override
    public void onDestroy() {
        // The load and the save run on while the screen is paused, so they end with the screen.
        if (mTopicFetchr != null) {
            mTopicFetchr.cancel(true);
        }
        if (mTopicSaver != null) {
            mTopicSaver.cancel(true);
        }
        super.onDestroy();
    }

    public boolean hideKeyboard() {
        return mTopicField != null && mTopicField.hideKeyboard();
    }

    /**
     * When hideKeyboard reports it hid the keyboard, the press only closes the keyboard; otherwise
     * close finishes the activity. During a save a dialog offers either to start TopicSaver again
     * or, only if the keyboard had been hidden and close is true, to leave.
     */
    public void onBackPressed(final boolean close) {
        final boolean hidden = hideKeyboard();
        if (mSavingInProgress.get()) {
            ((DialogActionBarActivity) getActivity()).openAlertDialog(R.string.info, R.string.saving_in_progress,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mTopicSaver = new TopicSaver();
                            mTopicSaver.execute();
                        }
                    }, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (hidden && close && getActivity() != null) {
                                getActivity().finish();
                            }
                        }
                    });
        }
        else if (!hidden && close) {
            getActivity().finish();
        }
    }

    private class TopicFetchr extends AsyncTask<Void, Void, ArrayList<Ressort>> {

        @Override
        protected ArrayList<Ressort> doInBackground(Void... params) {

            CategoriesSettings categoriesSettings = CategoriesSettings.getInstance(getActivity());
            mCompleteConfiguration = new ArrayList<>(categoriesSettings.getConfiguration());
            mLoadCompleteConfigFromServer.set(mCompleteConfiguration.isEmpty());
            if (mMyTopicSettings != null && mMyTopicSettings.getTopics() != null) {
                return new ArrayList<>(mMyTopicSettings.getTopics());
            }

            return null;
        }

        @Override
        protected void onPostExecute(ArrayList<Ressort> topics) {
            super.onPostExecute(topics);

            if (topics != null) {
                mTopics.addAll(topics);
            }
            isDeleting = false;
            // Built here rather than in onCreateView because the topic list is only filled now;
            // isDeleting is reset so the fresh list accepts deletes.
            mTopicsAdapter = new MyTopicsAdapter(MyTopicsFragment.this, mTopics, mOnTopicChangedListener);
            setListAdapter(mTopicsAdapter);

            if (!mTopics.isEmpty()) {
                mTopSeparator.setVisibility(View.VISIBLE);
                mBottomSeparator.setVisibility(View.VISIBLE);
            }
        }
    }

    private class TopicSaver extends AsyncTask<Void, Void, Boolean> {

        // Copies taken on the UI thread, so edits made while the save writes do not reach it.
        private final List<Ressort> mConfigurationToSave = new ArrayList<>(mCompleteConfiguration);
        private final List<Ressort> mTopicsToSave = new ArrayList<>(mTopics);

        @Override
        protected Boolean doInBackground(Void... params) {
            mSavingInProgress.set(true);
            try {
                // Any exception from either write reports failure; the configuration is written
                // before the topics, so a failure in saveTopics comes after the configuration was
                // already saved.
                mCategoriesSettings.saveConfiguration(mConfigurationToSave);
                mMyTopicSettings.saveTopics(mTopicsToSave);
            } catch (Exception e) {
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean saveSuccess) {
            super.onPostExecute(saveSuccess);

            if (saveSuccess) {
                // On success the adapter is rebuilt over mTopics so additions made by addTopic
                // show up.
                mTopicsAdapter = new MyTopicsAdapter(MyTopicsFragment.this, mTopics, mOnTopicChangedListener);
                setListAdapter(mTopicsAdapter);
                if (mTopics != null && !mTopics.isEmpty()) {
                    mTopSeparator.setVisibility(View.VISIBLE);
                    mBottomSeparator.setVisibility(View.VISIBLE);
                }
            }
            else {
                // On failure mTopics and mCompleteConfiguration are reassigned from the copies taken
                // before the change, both are written again, and the user is told the save failed.
                mTopics = mTmpTopics;
                mCompleteConfiguration = mTmpConfiguration;

                try {
                    mCategoriesSettings.saveConfiguration(mCompleteConfiguration);
                    mMyTopicSettings.saveTopics(mTopics);
                } catch (JSONException e) {
                    Log.w(TAG, "topics reset failed", e);
                }

                mTopicsAdapter = new MyTopicsAdapter(MyTopicsFragment.this, mTopics, mOnTopicChangedListener);
                setListAdapter(mTopicsAdapter);
                DialogActionBarActivity activity = (DialogActionBarActivity) getActivity();
                if (activity != null) {
                    activity.openAlertDialog(R.string.info, R.string.topic_saving_failed);
                }

            }

            // Clearing both flags last reopens deletes and lets back close the screen normally.
            isDeleting = false;
            mSavingInProgress.set(false);
        }
    }

}
