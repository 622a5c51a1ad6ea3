/*
 * Downloads each URL in order into its own temporary file on a background thread. It reports
 * progress to a Callback and hands over the list of file paths when finished. Each processed URL
 * adds exactly one entry at its own index: the file path on success, or null on failure. A cancel
 * stops the task between reads and between URLs. Instead of reaching onDone, a cancelled task
 * deletes every file it saved.
 */
package com.dalmetra.StudyChineseVocabulary;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

class DownloadFilesTask extends AsyncTask<Void, Integer, Void> {

    Context context;
    ArrayList<String> filePaths = new ArrayList<String>();
    ArrayList<String> strUrls;
    Callback callback;

    interface Callback {
        void onProgress(int percent);
        void onDone(ArrayList<String> paths);
    }

    DownloadFilesTask(Context context, ArrayList<String> strUrls, Callback callback) {
        this.context = context;
        this.strUrls = strUrls;
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(Void... params) {
        int n = 0;
        while (n < strUrls.size() && !isCancelled()) {
            String strUrl = strUrls.get(n);
            InputStream input = null;
            OutputStream output = null;
            File file = null;
            try {
                URL url = new URL(strUrl);
                URLConnection connection = url.openConnection();
                connection.connect();
                // this will be useful to display download percentage
                // might be -1: server did not report the length
                long fileLength = connection.getContentLength();

                // download the file
                input = new BufferedInputStream(url.openStream());

                // Created in the default temp directory with a download_ prefix and no suffix. On
                // success the file is kept so that its path can go to onDone.
                file = File.createTempFile("download_", "");
                output = new FileOutputStream(file);

                byte data[] = new byte[1024];
                long total = 0;
                int count;
                // Checking isCancelled inside the read loop stops a large file mid-transfer
                // instead of after it.
                while ((count = input.read(data)) != -1 && !isCancelled()) {
                    total += count;
                    // publish the progress
                    int percent = (int) (((float)n / strUrls.size() * 1000) + ((float) total / fileLength / strUrls.size() * 1000));
                    // Progress is counted in thousandths of the whole batch: finished URLs add
                    // n/size, and the current URL adds its read fraction. With 2 URLs, n = 1 and
                    // half of the second file read, the value is 500 + 250 = 750.
                    publishProgress(percent);
                    output.write(data, 0, count);
                }

                output.flush();

                // Added only after the read loop ends, so the entry is written after every byte
                // that was read.
                filePaths.add(file.getAbsolutePath());
            } catch (MalformedURLException e) {
                e.printStackTrace();
                // The null keeps the list in step with the URL index. It marks the failure for the
                // callback and for the cleanup in finally.
                filePaths.add(null);
            } catch (IOException e) {
                e.printStackTrace();
                filePaths.add(null);
            } catch (Exception e) {
                e.printStackTrace();
                filePaths.add(null);
            } finally {
                // Every download closes its streams, and a failed one leaves no partial file behind.
                try {
                    if (output != null) output.close();
                    if (input != null) input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // filePaths.get(n) is this URL's own entry, and it is null only when a catch ran,
                // so the temp file is removed only on failure.
                if (file != null && filePaths.get(n) == null) file.delete();
            }
            n++;
        }

        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        // Runs on the main thread, so the callback may touch views.
        callback.onProgress(values[0]);
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        callback.onDone(filePaths);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // onDone is not called after a cancel, so the files are deleted here rather than left in
        // the temp directory.
        flush();
    }

    @Override
    protected void onCancelled(Void aVoid) {
        super.onCancelled(aVoid);
        flush();
    }

    /**
     * Null entries from failed downloads are skipped, because doInBackground already deleted their
     * files.
     */
    void flush() {
        for (String path : filePaths) {
            if (path != null) {
                new File(path).delete();
            }
        }
    }

}
