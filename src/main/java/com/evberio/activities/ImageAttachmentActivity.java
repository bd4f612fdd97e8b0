/*
 * Previews an image attachment. onCreate sets up a zoomable web view and starts DownloadImageTask,
 * which fetches the attachment with the current cookies and user agent into a cache-directory file
 * and publishes percent progress. When the task ends, onPostExecute hides the progress bar, shows
 * the file through a small HTML page whose base URL is the cache directory, and adds a share
 * action. The share action needs both the downloaded file and the options menu, which can arrive
 * in either order, so both paths call addShareMenu. onDestroy deletes the cached file and cancels
 * the task.
 */
package com.evberio.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.ProgressBar;
import android.widget.ShareActionProvider;

import com.evberio.Basecamp;
import com.evberio.R;
import com.evberio.views.BasecampWebView;
import com.github.kevinsawicki.http.HttpRequest;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ImageAttachmentActivity extends BaseAttachmentActivity {
    private BasecampWebView imageWebView;
    private ProgressBar progressBar;
    private File tempFile;
    private String fileName;
    private DownloadImageTask downloadImageTask;

    private ShareActionProvider mShareActionProvider;
    private MenuItem mShareImage;
    private Menu menu;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    @SuppressWarnings("deprecation")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_image_attachment);

        actionBar.setTitle(attachmentUri.fileName);
        // The safe file name, not the display name, names the cache file, the HTML img src and the
        // share content URI, keeping the three in step.
        fileName = attachmentUri.getSafeFileName();

        progressBar = findViewById(R.id.progress_bar);
        imageWebView = findViewById(R.id.image_webview);
        imageWebView.getSettings().setBuiltInZoomControls(true);

        imageWebView.getSettings().setDisplayZoomControls(false);
        // File access lets the web view read the cached image through the file base URL that
        // displayImage sets.
        imageWebView.getSettings().setAllowFileAccess(true);

        setProgressBarIndeterminateVisibility(true);
        downloadImageTask = new DownloadImageTask();
        // The task is kept in a field so onCreateOptionsMenu can check its status and onDestroy
        // can cancel it.
        downloadImageTask.execute(attachmentUri.toString());
    }

    @Override
    protected void onDestroy() {
        // tempFile is set only after an OK response, so nothing is deleted when the request failed
        // before that.
        if (tempFile != null) {
            Basecamp.logMessage("Deleting the temp file", "ImageAttachment");
            tempFile.delete();
        }

        if (downloadImageTask != null) {
            // cancel(true) interrupts the background thread if it is still running. A cancelled
            // AsyncTask does not call onPostExecute.
            downloadImageTask.cancel(true);
        }

        super.onDestroy();
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.attachment, menu);
        this.menu = menu;
        // While the download runs, onPostExecute adds sharing to this menu.
        if (downloadImageTask.getStatus() == AsyncTask.Status.FINISHED) addShareMenu();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.download_attachment:
                // Without permission nothing is done here. storagePermissionGranted performs the
                // download when the grant is reported.
                if (hasStoragePermission()) {
                    downloadImage();
                }
                return true;
            case R.id.discuss_attachment:
                goToDiscuss();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void storagePermissionGranted() {
        downloadImage();
    }

    private void addShareMenu() {
        // Sharing is added once both the download has finished and the options menu exists,
        // whichever comes last.
        if (menu != null && tempFile != null) {
            Intent defaultIntent = getDefaultIntent();

            if (defaultIntent != null) {
                mShareActionProvider = new ShareActionProvider(this);
                mShareActionProvider.setShareIntent(defaultIntent);

                mShareImage = menu.add("Share");
                mShareImage.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                mShareImage.setActionProvider(mShareActionProvider);
            }
        }
    }

    private Intent getDefaultIntent() {
        if (tempFile != null) {
            // The content URI uses the com.evberio.attachments authority with the file name as
            // its path. The read grant lets the receiving app open it.
            Uri uri = Uri.parse("content://com.evberio.attachments" + File.separator + fileName);

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The stream extra repeats the same URI for receivers that read EXTRA_STREAM instead
            // of the data.
            intent.setDataAndType(uri,"image/*");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            return intent;
        } else {
            return null;
        }
    }

    private void displayImage() {
        if (tempFile != null) {
            // CSS pixels in the page are density-independent, so the view's physical height is
            // converted to dp to cap the image at the visible height. For example, 960 px at 320
            // dpi gives 960 / 2 = 480.
            int maxHeight = (int)convertPixelsToDp(imageWebView.getHeight());
            // The table-cell layout centers the image both ways. max-width and max-height shrink
            // large images, and the auto sizes keep the aspect ratio.
            String html =
                "<html>" +
                    "<head>" +
                        "<style>"+
                            " *{margin:0; padding:0;}" +
                            " html,body{text-align:center; height:100%;}" +
                            " body{display:table; width:100%; height:100%;}" +
                            " body > div{display:table-cell; vertical-align:middle;}" +
                            " img{max-width:100%; max-height:" + maxHeight  + "px; height:auto; width:auto; -webkit-box-shadow: 0 0 3px 0 rgba(0,0,0,0.3);}" +
                        "</style>" +
                    "</head>" +
                    "<body><div>" +
                        "<img src=\"" + fileName + "\"/>" +
                    "</div></body>" +
                "</html>";
            // With the cache directory as base URL, the relative img src resolves to the file
            // DownloadImageTask wrote there.
            imageWebView.loadDataWithBaseURL("file:///" + getCacheDir() + "/", html, "text/html", "utf-8", null);
        }
    }

    private void downloadImage() {
        attachmentUri.enqueueDownloadRequest(this);
    }

    private float convertPixelsToDp(float px){
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // 160 dpi is the baseline where 1 dp equals 1 px. For example, 300 px at 480 dpi gives 300
        // / 3 = 100 dp.
        return px / (metrics.densityDpi / 160f);
    }

    /**
     * Runs the fetch off the UI thread. Its single String parameter is the attachment URL,
     * progress values are percentages, and the result is the written file or null.
     */
    class DownloadImageTask extends AsyncTask<String, Integer, File> {
        private int imageSize;

        @Override
        protected File doInBackground(String... params) {
            try {
                HttpRequest request = getFileRequest(params[0]);

                if (request.ok()) {
                    // The field is assigned from the background thread. The file is marked for
                    // deletion at VM exit, in addition to the delete in onDestroy.
                    tempFile = new File(getCacheDir(), fileName);
                    tempFile.deleteOnExit();

                    // The content length is kept as the denominator for progress in the copy loop.
                    imageSize = request.contentLength();
                    request.receive(tempFile);
                }

                return tempFile;
            } catch(Exception e) {
                Basecamp.logException("Failed to download image", e);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setProgressBarIndeterminateVisibility(false);
                    }
                });
                return null;
            }
        }

        @Override
        protected void onPostExecute(File tempFile) {
            setProgressBarIndeterminateVisibility(false);
            progressBar.setVisibility(View.GONE);
            displayImage();
            addShareMenu();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            progressBar.setProgress(progress[0]);
        }

        protected HttpRequest getFileHttpRequest(CharSequence url) throws HttpRequest.HttpRequestException {
            return new HttpRequest(url, HttpRequest.METHOD_GET) {
                @Override
                protected HttpRequest copy(final InputStream input, final OutputStream output) throws IOException {
                    final HttpRequest request = this;
                    // CloseOperation closes the input stream after run, following the request's
                    // ignoreCloseExceptions setting.
                    return new CloseOperation<HttpRequest>(input, ignoreCloseExceptions()) {
                        @Override
                        public HttpRequest run() throws IOException {
                            final byte[] buffer = new byte[bufferSize()];
                            int size = 0;
                            int read;
                            while ((read = input.read(buffer)) != -1) {
                                size += read;
                                publishProgress((int) ((long) size * 100 / imageSize));
                                output.write(buffer, 0, read);
                            }
                            return request;
                        }
                    }.call();
                }
            };
        }

        @SuppressWarnings("deprecation")
        protected HttpRequest getFileRequest(final String url) {
            HttpRequest request = getFileHttpRequest(url);
            request.header("User-Agent", Basecamp.getUserAgent());
            // The request carries the cookies CookieManager holds for this URL, the same store the
            // web views use, together with the app's user agent.
            request.header("Cookie", CookieManager.getInstance().getCookie(url));
            return request;
        }
    }
}
