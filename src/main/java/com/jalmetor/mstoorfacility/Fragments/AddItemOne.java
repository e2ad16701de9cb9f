/*
 * First step of creating an item: collects an Arabic and English title and description plus a
 * cover picture, then sends them in one multipart POST. Tapping the cover checks storage
 * permissions, asking through PopupPrompt and the permission launcher if needed, then opens the
 * gallery, whose result is turned into a bitmap in _Thumbnail and shown. Proceed validates the
 * four fields in order, then Bitmap2File writes the bitmap to a JPEG in imageFileToSend and chains
 * SendPicture, which posts fields and file. On success the returned item_id opens an Item screen
 * and the creator's callbacks run. The field task always holds the step under way so onDestroyView
 * can cancel it.
 */
package com.jalmetor.mstoorfacility.Fragments;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.makeramen.roundedimageview.RoundedImageView;
import com.jalmetor.mstoorfacility.Elements.PoppinsEditText;
import com.jalmetor.mstoorfacility.MainActivity;
import com.jalmetor.mstoorfacility.R;
import com.jalmetor.mstoorfacility.Utils.GetThumbnail;
import com.jalmetor.mstoorfacility.Utils.GlobalMethods;
import com.jalmetor.mstoorfacility.Utils.SPM;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class AddItemOne extends Fragment {

    public AddItemOne() {
    }

    /**
     * Run once after a successful upload, before the Item screen is added; onPostExecute calls it
     * directly, so the creator must set it before an upload can succeed.
     */
    private OnItemAddSuccess onItemAddSuccess;

    public interface OnItemAddSuccess {

        void doAction();

    }

    public void setOnItemAddSuccess(OnItemAddSuccess onItemAddSuccess) {

        this.onItemAddSuccess = onItemAddSuccess;

    }

    private Context context;

    private ImageView back;
    private RoundedImageView coverPicture;
    private ProgressBar progressBar;
    private LinearLayout proceed;

    private PoppinsEditText titleAr, titleEn, descriptionAr, descriptionEn;

    /**
     * Stays "0" until a success response supplies item_id; this value is what the Item screen
     * receives.
     */
    private String _itemId = "0";
    private String _titleAr;
    private String _titleEn;
    private String _descriptionAr;
    private String _descriptionEn;
    /**
     * Bitmap picked from the gallery; set to null once written to imageFileToSend, after which the
     * file is what gets sent.
     */
    private Bitmap _Thumbnail;

    /**
     * Not called by this screen itself; it is handed to the Item screen's delete callback after a
     * successful upload.
     */
    private OnItemDeleteSuccess onItemDeleteSuccess;

    public interface OnItemDeleteSuccess {

        void doAction();

    }

    public void setOnItemDeleteSuccess(OnItemDeleteSuccess onItemDeleteSuccess) {

        this.onItemDeleteSuccess = onItemDeleteSuccess;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept for the tasks, launchers and toasts, which all run after view creation.
        context = getContext();
        return inflater.inflate(R.layout.fragment_add_item_one, container, false);
    }

    private RequestQueue requestQueue;
    // The conversion or upload under way, which onDestroyView cancels.
    private AsyncTask<Void, Void, Integer> task;

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // A queue per view, cancelled and stopped in onDestroyView.
        requestQueue = Volley.newRequestQueue(context);

        back = view.findViewById(R.id.back);
        coverPicture = view.findViewById(R.id.coverPicture);
        proceed = view.findViewById(R.id.proceed);
        progressBar = view.findViewById(R.id.progressBar);

        titleAr = view.findViewById(R.id.titleAr);
        titleEn = view.findViewById(R.id.titleEn);
        descriptionAr = view.findViewById(R.id.descriptionAr);
        descriptionEn = view.findViewById(R.id.descriptionEn);

        // With both permissions granted the gallery opens at once; otherwise a prompt explains why
        // and only its allow button leads on to the system request.
        coverPicture.setOnClickListener(view1 -> {

            if (checkPermissions())
                openGallery();
            else {
                Bundle bundle = new Bundle();
                bundle.putString("message", getString(R.string.permission_storage_message));

                PopupPrompt prompt = new PopupPrompt();
                prompt.setArguments(bundle);
                ((MainActivity) context).addFragmentWithAnimation(prompt);

                // Allow asks for the permissions, and the gallery opens only once that request
                // returns with none denied; cancel leaves the picture unchanged.
                prompt.setOnAllowClick(new PopupPrompt.OnAllowClick() {
                    @Override
                    public void doAction() {
                        requestPermissions();
                    }

                    @Override
                    public void cancelAction() {

                    }
                });
            }

        });

        // Fields are checked in screen order and the first blank one stops the click with an error
        // and focus; whitespace-only text such as "  " trims to empty and fails, while text that
        // passes is stored and sent untrimmed.
        proceed.setOnClickListener(view1 -> {

            _titleAr = titleAr.getText().toString();
            if (TextUtils.isEmpty(_titleAr.trim())) {
                titleAr.setError(getString(R.string.title_ar));
                titleAr.requestFocus();
                return;
            }

            _titleEn = titleEn.getText().toString();
            if (TextUtils.isEmpty(_titleEn.trim())) {
                titleEn.setError(getString(R.string.title_en));
                titleEn.requestFocus();
                return;
            }

            _descriptionAr = descriptionAr.getText().toString();
            if (TextUtils.isEmpty(_descriptionAr.trim())) {
                descriptionAr.setError(getString(R.string.description_ar));
                descriptionAr.requestFocus();
                return;
            }

            _descriptionEn = descriptionEn.getText().toString();
            if (TextUtils.isEmpty(_descriptionEn.trim())) {
                descriptionEn.setError(getString(R.string.description_en));
                descriptionEn.requestFocus();
                return;
            }

            // A file from an earlier conversion is sent directly, so a retry after a failed upload
            // skips the conversion; with neither a file nor a bitmap nothing is sent.
            if (imageFileToSend != null)
                task = new SendPicture().execute();
            else if (_Thumbnail != null)
                task = new Bitmap2File().execute();
            else
                Toast.makeText(context, getString(R.string.picture_not_ready), Toast.LENGTH_SHORT).show();

        });

        back.setOnClickListener(view1 -> getParentFragmentManager().popBackStack());

    }

    /**
     * Written by Bitmap2File on its background thread, read by SendPicture, and deleted only after
     * a successful upload.
     */
    private File imageFileToSend;

    /**
     * Turns _Thumbnail into a JPEG file and, when that works, starts SendPicture; returns 1 on
     * success and 0 on a write failure.
     */
    private class Bitmap2File extends AsyncTask<Void, Void, Integer> {

        ProgressDialog progressDialog;

        Bitmap2File() {
            // Built in the constructor, which runs on the calling UI thread when the task is
            // created.
            progressDialog = new GlobalMethods().progressDialog(context, getString(R.string.processing), "");
        }

        @Override
        protected void onPreExecute() {
            progressDialog.show();
        }

        @Override
        protected Integer doInBackground(Void... voids) {

            ByteArrayOutputStream bos = new ByteArrayOutputStream();

            // Quality 100 keeps the most detail; the whole compressed image is held in memory
            // before writing.
            _Thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            byte[] bitmapData = bos.toByteArray();

            // The name joins the app name, an underscore and the current time in milliseconds,
            // ending in ".jpg", so each conversion gets a new file in the external cache
            // directory.
            imageFileToSend = new File(context.getExternalCacheDir(), context.getString(R.string.app_name) + "_" + System.currentTimeMillis() + ".jpg");

            // The stream is closed by try-with-resources; any IOException yields 0, which shows
            // the picture-not-ready toast.
            try (FileOutputStream fos = new FileOutputStream(imageFileToSend)) {
                fos.write(bitmapData);
                fos.flush();
            } catch (IOException e) {
                return 0;
            }

            return 1;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            progressDialog.dismiss();

            // The new task replaces this one in task so onDestroyView cancels the upload rather
            // than the finished conversion.
            if (integer == 1) {
                clearUnusedFilesAndVariables();
                task = new SendPicture().execute();
            } else
                Toast.makeText(context, getString(R.string.picture_not_ready), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Sends the token, the four texts and the image file as multipart form data and returns a
     * status code: 1 for success, 40 to 80 for error codes named by the server, and 10, 20, 30 or
     * 90 for local failures, which onPostExecute treats like any unlisted code.
     */
    private class SendPicture extends AsyncTask<Void, Void, Integer> {

        final int successCode = 1;
        final int errorCode = 40;
        final int inactiveServiceCode = 50;
        final int inactiveChannelCode = 60;
        final int hackCode = 70;
        final int missingCode = 80;

        ProgressDialog progressDialog;

        String stringError;

        SendPicture() {
            progressDialog = new GlobalMethods().progressDialog(context, getString(R.string.processing), "");
        }

        @Override
        protected void onPreExecute() {
            progressDialog.show();
        }

        @Override
        protected Integer doInBackground(Void... voids) {

            // The absolute path both opens the file and becomes the filename in the picture part's
            // header.
            String filePath = imageFileToSend.getAbsolutePath();

            // Token of the stored user, sent as the first form field.
            String token = SPM.getInstance(context).getUser().getToken();

            String attachmentName = "picture";
            String crlf = "\r\n";
            String twoHyphens = "--";
            // Each part opens with "--*****" and CRLF, and the body ends with "--*****--" and
            // CRLF, matching the boundary in the Content-Type header.
            String boundary = "*****";
            String attachmentFileName = filePath;
            String attachmentNameString = "Content-Disposition: form-data; name=\"" + attachmentName + "\"; filename=\"" + attachmentFileName + "\"" + crlf;

            HttpURLConnection httpUrlConnection;
            URL url;
            int bytesRead, bytesAvailable, bufferSize;
            byte[] buffer;
            // Caps each read and write at 1 MiB.
            int maxBufferSize = 1024 * 1024;
            DataOutputStream request = null;

            try {

                url = new URL("https://app-api-v1.storefront.example/api/merchants/items/submit");
                httpUrlConnection = (HttpURLConnection) url.openConnection();

                httpUrlConnection.setDoInput(true);
                httpUrlConnection.setDoOutput(true);
                httpUrlConnection.setUseCaches(false);
                // Chunked mode with 1024-byte chunks streams the body without a Content-Length, so
                // the file need not be buffered whole.
                httpUrlConnection.setChunkedStreamingMode(1024);

                httpUrlConnection.setRequestMethod("POST");
                httpUrlConnection.setRequestProperty("Connection", "Keep-Alive");
                httpUrlConnection.setRequestProperty("ENCTYPE", "multipart/form-data");
                httpUrlConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
                httpUrlConnection.setRequestProperty("Accept-Charset", "UTF-8");

                // Opening the output stream connects, so every request property must be set above
                // this line.
                request = new DataOutputStream(httpUrlConnection.getOutputStream());

                // >>> Token
                request.writeBytes(twoHyphens + boundary + crlf);
                request.writeBytes("Content-Disposition: form-data; name=\"token\"" + crlf);
                request.writeBytes(crlf);
                request.writeBytes(token);
                request.writeBytes(crlf);
                // <<< Token

                // >>> Title Ar
                request.writeBytes(twoHyphens + boundary + crlf);
                request.writeBytes("Content-Disposition: form-data; name=\"title_ar\"" + crlf);
                request.writeBytes(crlf);
                // Texts are written as UTF-8 bytes because writeBytes keeps only the low byte of
                // each char and would corrupt them.
                request.write(_titleAr.getBytes(StandardCharsets.UTF_8));
                request.writeBytes(crlf);
                // <<< Title Ar

                // >>> Title En
                request.writeBytes(twoHyphens + boundary + crlf);
                request.writeBytes("Content-Disposition: form-data; name=\"title_en\"" + crlf);
                request.writeBytes(crlf);
                request.write(_titleEn.getBytes(StandardCharsets.UTF_8));
                request.writeBytes(crlf);
                // <<< Title En

                // >>> Description Ar
                request.writeBytes(twoHyphens + boundary + crlf);
                request.writeBytes("Content-Disposition: form-data; name=\"description_ar\"" + crlf);
                request.writeBytes(crlf);
                request.write(_descriptionAr.getBytes(StandardCharsets.UTF_8));
                request.writeBytes(crlf);
                // <<< Description Ar

                // >>> Description En
                request.writeBytes(twoHyphens + boundary + crlf);
                request.writeBytes("Content-Disposition: form-data; name=\"description_en\"" + crlf);
                request.writeBytes(crlf);
                request.write(_descriptionEn.getBytes(StandardCharsets.UTF_8));
                request.writeBytes(crlf);
                // <<< Description En

                // >>> Picture
                request.writeBytes(twoHyphens + boundary + crlf);
                // An empty path ends the request after a bare boundary and returns 30.
                if (TextUtils.isEmpty(filePath)) {
                    request.flush();
                    request.close();
                    return 30;
                }
                request.writeBytes(attachmentNameString);
                request.writeBytes(crlf);

                FileInputStream fileInputStream = new FileInputStream(filePath);

                // available() sizes the buffer: a 300,000-byte file fits one 300,000-byte buffer,
                // while a 2,500,000-byte file gives min(2,500,000, 1,048,576) = 1 MiB chunks.
                bytesAvailable = fileInputStream.available();
                bufferSize = Math.min(bytesAvailable, maxBufferSize);
                buffer = new byte[bufferSize];

                bytesRead = fileInputStream.read(buffer, 0, bufferSize);

                // At end of file available() gives 0, so bufferSize becomes 0 and a read of zero
                // bytes returns 0, which ends the loop.
                while (bytesRead > 0) {

                    try {
                        try {
                            request.write(buffer, 0, bufferSize);
                        } catch (OutOfMemoryError e) {
                            fileInputStream.close();
                            request.flush();
                            request.close();
                            request = null;
                            stringError = e.getMessage();
                            return 10;
                        }

                        bytesAvailable = fileInputStream.available();
                        bufferSize = Math.min(bytesAvailable, maxBufferSize);
                        bytesRead = fileInputStream.read(buffer, 0, bufferSize);
                    } catch (Exception e) {
                        fileInputStream.close();
                        request.flush();
                        request.close();
                        stringError = context.getString(R.string.failed_connection);
                        return 20;
                    }

                }

                // The CRLF ends the file data and the closing boundary ends the body.
                request.writeBytes(crlf);
                request.writeBytes(twoHyphens + boundary + twoHyphens + crlf);

                fileInputStream.close();

                // Reading the response code is what sends the request. A non-200 status is a
                // failure.
                if (httpUrlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {

                    // The whole body is read into one string, lines joined without separators,
                    // before JSON parsing.
                    InputStream inputStream = httpUrlConnection.getInputStream();
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                    StringBuilder result = new StringBuilder();

                    String inputLine;

                    while ((inputLine = bufferedReader.readLine()) != null)
                        result.append(inputLine);
                    bufferedReader.close();

                    JSONObject jsonObject = new JSONObject(result.toString());

                    // success is read as a string and compared with "true"; any other value is a
                    // failure with a code.
                    if (jsonObject.getString("success").equals("true"))
                        _itemId = jsonObject.getString("item_id");
                    else {

                        request.flush();
                        request.close();

                        // Known server codes map to 40, 50, 60, 80 and 70; the stream is already
                        // closed before returning.
                        switch (jsonObject.getString("code")) {
                            case "error":
                                return errorCode;
                            case "inactive_service":
                                return inactiveServiceCode;
                            case "inactive_channel":
                                return inactiveChannelCode;
                            case "missing":
                                return missingCode;
                            case "hack":
                                return hackCode;
                        }

                        // Unrecognized codes end up in the failure path below
                        request = null;

                    }

                } else {
                    // A non-200 status returns 40 without reading the body.
                    request.close();
                    return errorCode;
                }

                // Reached on success, with _itemId already set.
                request.flush();
                request.close();

                return successCode;

            } catch (Exception e) {
                // Network errors, bad JSON and missing keys all land here and return 90.
                stringError = context.getString(R.string.failed_connection);
                return 90;
            }

        }

        @Override
        protected void onPostExecute(Integer integer) {
            progressDialog.dismiss();

            // Success removes the temporary file and opens the new item; 40, 50, 60 and every
            // unlisted code show the connection failure toast, while 70 and 80 show a warning.
            switch (integer) {
                case successCode:
                    imageFileToSend.delete();
                    getParentFragmentManager().popBackStack();

                    // The Item screen loads the new item by the id returned from the server.
                    final Bundle bundle = new Bundle();
                    bundle.putString("item_id", _itemId);

                    Item item = new Item();
                    item.setArguments(bundle);

                    onItemAddSuccess.doAction();
                    ((MainActivity) context).addFragment(item);

                    // Deleting the item from the Item screen is reported to whoever set
                    // onItemDeleteSuccess on this fragment.
                    item.setOnItemDeleteSuccess(() -> onItemDeleteSuccess.doAction());
                    break;
                case errorCode:
                case inactiveServiceCode:
                case inactiveChannelCode:
                    Toast.makeText(context, getString(R.string.failed_connection), Toast.LENGTH_SHORT).show();
                    break;
                case missingCode:
                case hackCode:
                    Toast.makeText(context, "Be careful, try again", Toast.LENGTH_SHORT).show();
                    break;
                default:
                    Toast.makeText(context, getString(R.string.failed_connection), Toast.LENGTH_SHORT).show();
                    break;
            }

        }

    }

    /**
     * Registered as a field so it exists before the fragment is created, as the result API
     * requires; an empty result also opens the gallery, because containsValue(false) is then
     * false.
     */
    ActivityResultLauncher<String[]> activityResultLauncherPermissions = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), result -> {
        if (!result.containsValue(false))
            openGallery();
    });

    private void openGallery() {
        Intent mediaIntent = new Intent();
        mediaIntent.setType("image/*");
        mediaIntent.setAction(Intent.ACTION_GET_CONTENT);
        activityResultLauncherGallery.launch(mediaIntent);
    }

    /**
     * Only RESULT_OK with an Intent changes the picture; a null thumbnail or an IOException leaves
     * _Thumbnail and the cover image as they were.
     */
    ActivityResultLauncher<Intent> activityResultLauncherGallery = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {

        if (result.getResultCode() == Activity.RESULT_OK) {

            Intent intent = result.getData();

            if (intent != null) {

                Uri uri = intent.getData();

                try {

                    _Thumbnail = new GetThumbnail(context).getThumbnail(uri);

                    if (_Thumbnail != null) coverPicture.setImageBitmap(_Thumbnail);

                } catch (IOException e) {
                    e.printStackTrace();
                }

            }

        }

    });

    /**
     * Both read and write access must be granted for the gallery to open directly.
     */
    private boolean checkPermissions() {
        return ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    private void requestPermissions() {
        activityResultLauncherPermissions.launch(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE});
    }

    /**
     * Only the bitmap is dropped here; the file stays until a successful upload deletes it.
     */
    private void clearUnusedFilesAndVariables() {

        _Thumbnail = null;

    }

    @Override
    public void onDestroyView() {
        // Cancels anything queued on this fragment's Volley queue and stops its threads. The
        // AsyncTask under way is cancelled too: an upload still finishes, but its result reaches
        // no detached screen. The tasks' background work reads strings through the context for
        // the same reason.
        requestQueue.cancelAll(request -> true);
        requestQueue.stop();
        if (task != null) task.cancel(false);
        super.onDestroyView();
    }

}
