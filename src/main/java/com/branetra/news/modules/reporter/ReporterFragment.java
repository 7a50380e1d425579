/*
 * The reporter form: a message, a phone number, an e-mail address and an optional photo, taken
 * with the camera or picked from the gallery. The photo's file path is kept in
 * CustomApplication.currentPhotoPath while the camera or gallery runs, so it outlives this screen.
 * Sending posts everything with NewsNC2RESTClient.sendReporterMessage (the photo as a multipart
 * file part) in the background and tells the user how it went.
 */
package com.branetra.news.modules.reporter;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.branetra.basic.DialogActionBarActivity;
import com.branetra.news.CustomApplication;
import com.branetra.news.R;
import com.branetra.news.utils.log.Log;
import com.branetra.news.utils.network.NetworkUtils;
import com.branetra.news.utils.network.NewsNC2RESTClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import retrofit2.Response;

/**
 * The hosting activity must be a DialogActionBarActivity: send and SendTask cast getActivity() to
 * it for the alert dialogs and the loading overlay.
 */
public class ReporterFragment extends Fragment {

    private static final String TAG = "ReporterFragment";

    /**
     * The request codes tell onActivityResult whether a camera result or a gallery result arrived.
     */
    static final int REQUEST_CAMERA = 1;
    static final int REQUEST_GALLERY = 2;

    private EditText mMessage;
    private EditText mPhone;
    private EditText mEmail;
    private ImageView mPhoto;
    private View mSend;

    public static Fragment newInstance() {
        return new ReporterFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_reporter, container, false);
        mMessage = view.findViewById(R.id.reporterMessage);
        mPhone = view.findViewById(R.id.reporterPhone);
        mEmail = view.findViewById(R.id.reporterEmail);
        mPhoto = view.findViewById(R.id.reporterPhoto);
        mSend = view.findViewById(R.id.reporterSend);

        view.findViewById(R.id.reporterCamera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePhoto();
            }
        });
        view.findViewById(R.id.reporterGallery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
                pick.setType("image/*");
                startForResult(pick, REQUEST_GALLERY);
            }
        });
        mSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
        // Shows a photo chosen earlier again whenever the view is rebuilt, as its path lives in
        // CustomApplication and not in this fragment.
        showPhoto();
        return view;
    }

    private void takePhoto() {
        File photo = newPhotoFile();
        // Stored before the camera starts because the result carries no path: the camera writes
        // into the file behind uri, and onActivityResult and showPhoto only read this stored path.
        CustomApplication.getInstance().currentPhotoPath = photo.getAbsolutePath();
        // getUriForFile throws IllegalArgumentException unless a FileProvider with this authority
        // covers the cache "reporter" directory.
        Uri uri = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".fileprovider", photo);
        Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        // The camera app needs this grant to write into the content URI.
        capture.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startForResult(capture, REQUEST_CAMERA);
    }

    /**
     * When no app handles the intent the failure is only logged; showPhoto then finds no file of
     * nonzero length and shows nothing.
     */
    private void startForResult(Intent intent, int requestCode) {
        try {
            startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "no app for " + intent.getAction(), e);
        }
    }

    private File newPhotoFile() {
        File dir = new File(getActivity().getCacheDir(), "reporter");
        dir.mkdirs();
        // A new millisecond-stamped file for each photo, so a new capture or pick does not
        // overwrite an earlier file.
        return new File(dir, "photo_" + System.currentTimeMillis() + ".jpg");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        CustomApplication app = CustomApplication.getInstance();
        if (resultCode != Activity.RESULT_OK) {
            // a cancelled camera leaves an empty file behind
            if (requestCode == REQUEST_CAMERA) {
                // A cancelled gallery pick keeps the photo chosen before.
                app.currentPhotoPath = null;
            }
        } else if (requestCode == REQUEST_GALLERY && data != null && data.getData() != null) {
            // The picked content is copied into a file of its own so that the upload can read a
            // plain file path instead of a content URI.
            File photo = newPhotoFile();
            // A null stream from openInputStream would throw NullPointerException at in.read,
            // which the catch below treats like a failed copy.
            try (InputStream in = getActivity().getContentResolver().openInputStream(data.getData());
                 OutputStream out = new FileOutputStream(photo)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                // Set only after the whole copy succeeded; a failed copy keeps the previous path.
                app.currentPhotoPath = photo.getAbsolutePath();
            } catch (IOException | NullPointerException e) {
                Log.w(TAG, "could not copy the picked photo", e);
            }
        }
        // Runs for every result so the preview matches the current path.
        showPhoto();
    }

    private void showPhoto() {
        String path = CustomApplication.getInstance().currentPhotoPath;
        // The length test hides the empty file left by a cancelled capture; a missing file also
        // has length 0.
        if (!TextUtils.isEmpty(path) && new File(path).length() > 0) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Decodes at a quarter of the width and height, for example a 4000x3000 photo as
            // 1000x750; the upload still sends the full file.
            options.inSampleSize = 4;
            mPhoto.setImageBitmap(BitmapFactory.decodeFile(path, options));
            mPhoto.setVisibility(View.VISIBLE);
        } else {
            mPhoto.setVisibility(View.GONE);
        }
    }

    private void send() {
        // A message of only spaces counts as missing; phone and e-mail may stay empty.
        if (TextUtils.isEmpty(mMessage.getText().toString().trim())) {
            mMessage.setError(getString(R.string.reporter_message_missing));
            return;
        }
        if (!NetworkUtils.getInstance(getActivity()).isOnline()) {
            ((DialogActionBarActivity) getActivity()).openAlertDialog(R.string.info, R.string.device_is_offline);
            return;
        }
        // Disabled against a second send while SendTask runs; onPostExecute enables it again.
        mSend.setEnabled(false);
        ((DialogActionBarActivity) getActivity()).showLoadingOverlay(R.string.info, R.string.reporter_sending);
        // doInBackground reads these by position: message, phone, e-mail, photo path, which may be
        // null.
        new SendTask().execute(mMessage.getText().toString(), mPhone.getText().toString(),
                mEmail.getText().toString(), CustomApplication.getInstance().currentPhotoPath);
    }

    private class SendTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                Response<String> response;
                MediaType text = MediaType.parse("text/plain; charset=utf-8");
                RequestBody message = RequestBody.create(text, params[0]), phone = RequestBody.create(text, params[1]),
                        email = RequestBody.create(text, params[2]);
                File photo = TextUtils.isEmpty(params[3]) ? null : new File(params[3]);
                // A missing or empty photo file is sent without an image part, through the
                // three-part overload.
                if (photo != null && photo.length() > 0) {
                    MultipartBody.Part image = MultipartBody.Part.createFormData("image", photo.getName(),
                            RequestBody.create(MediaType.parse("image/jpeg"), photo));
                    response = NewsNC2RESTClient.getInstance()
                            .sendReporterMessage(message, phone, email, image).execute();
                } else {
                    response = NewsNC2RESTClient.getInstance()
                            .sendReporterMessage(message, phone, email).execute();
                }
                // Any unsuccessful HTTP status counts as failure, as does any exception below.
                return response.isSuccessful();
            } catch (Exception e) {
                Log.w(TAG, "sending the report failed", e);
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean sent) {
            DialogActionBarActivity activity = (DialogActionBarActivity) getActivity();
            // A detached fragment has no activity; the result is then dropped and the overlay and
            // button are left as they were.
            if (activity == null) {
                return;
            }
            activity.hideLoadingOverlay();
            mSend.setEnabled(true);
            // After success the local photo file is deleted and the path and message are cleared;
            // phone and e-mail stay filled in for the next report.
            if (sent) {
                String path = CustomApplication.getInstance().currentPhotoPath;
                if (!TextUtils.isEmpty(path)) {
                    new File(path).delete();
                }
                CustomApplication.getInstance().currentPhotoPath = null;
                mMessage.setText("");
                showPhoto();
                activity.openAlertDialog(R.string.info, R.string.reporter_sent);
            } else {
                activity.openAlertDialog(R.string.info, R.string.reporter_failed);
            }
        }
    }
}
