/*
 * Downloads a file from a URL into the BackGround folder under the app's files directory, showing
 * a modal progress dialog and reporting the outcome to a listener. startDownload runs a
 * DownloadTask: onPreExecute builds and shows the dialog on the UI thread, doInBackground copies
 * the stream and publishes percentages, onProgressUpdate writes them into the dialog's text view,
 * and onPostExecute dismisses the dialog and calls the listener. The raw AsyncTask overrides only
 * cast their arguments and forward to the typed methods.
 */
package droid.background.download;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class BackgroundDownloader {

    Activity activity;
    DownloadListener listener;

    public BackgroundDownloader(Activity activity, DownloadListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public void startDownload(String url) {
        new DownloadTask(url).execute(new Void[0]);
    }

    class DownloadTask extends AsyncTask {

        /**
         * Created in onPreExecute and used later by the progress and result callbacks.
         */
        TextView progressText;
        Dialog progressDialog;

        private final String url;

        DownloadTask(String url) {
            this.url = url;
        }

        protected Boolean download(Void... params) {

            // The BackGround folder must already exist, since FileOutputStream does not create
            // parent folders; the file name is the last segment of the URL, taken via
            // File.getName.
            String filepath = activity.getFilesDir() + "/BackGround";

            try {

                URL mUrl = new URL(url);


                URLConnection conection = mUrl.openConnection();
                conection.connect();

                // This connection supplies only the content length; the body is read through a
                // second stream opened from the same URL.
                int lenghtOfFile = conection.getContentLength();

                InputStream input = new BufferedInputStream(mUrl.openStream(), 8192);

                OutputStream output = new FileOutputStream(new File(filepath + "/" + new File(url).getName()));

                byte data[] = new byte[1024];

                long total = 0;

                int count;

                while ((count = input.read(data)) != -1) {
                    total += count;

                    // Computed in long so total * 100 cannot overflow int; 512 of 2048 bytes gives
                    // 51200 / 2048 = 25.
                    int progress = (int) ((total * 100) / lenghtOfFile);
                    publishProgress(new String[]{"" + progress});
                    output.write(data, 0, count);
                }


                output.flush();
                output.close();
                input.close();

                return true;
            } catch (Exception e) {
                // Any failure, such as a malformed URL or a write error, is reported as false.
                return false;
            }

        }

        protected void showResult(Boolean result) {
            try {
                // Exceptions from dismissing the dialog or from the listener are swallowed.
                progressDialog.dismiss();
                if (result)
                    listener.onSuccess();
                else
                    listener.onFailure();

            } catch (Exception e) {
            }

            super.onPostExecute(result);
        }

        protected void updateProgress(String... progress) {
            Log.d("downloader", progress[0]);
            // Shows the percentage, such as 25%, in the text view found in onPreExecute.
            progressText.setText(progress[0] + "%");

            super.onProgressUpdate(progress);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return download((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showResult((Boolean) result);
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
            View view = activity.getLayoutInflater().inflate(2130903102, null);
            progressText = (TextView) view.findViewById(2131427747);
            progressDialog.setContentView(view);
            // Not cancelable, so the dialog stays up until onPostExecute dismisses it.
            progressDialog.setCancelable(false);

            progressDialog.show();
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            updateProgress((String[]) values);
        }
    }

    public interface DownloadListener {
        void onSuccess();

        void onFailure();
    }
}
