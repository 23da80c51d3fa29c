/*
 * Exposes methods that JavaScript in a BinuWebView page can call. One resizes the web view to a
 * height given in dp. Another saves base64 data from a data URL to the public Downloads folder and
 * reports the outcome in a toast.
 */
package app.web;

import android.content.Context;
import android.os.Environment;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import app.log.DebugLog;
import nu.bi.coreapp.BinuWebView;
import nu.bi.coreapp.R;

public class JsBridge {
    // JavaScript interface of a BinuWebView
    public BinuWebView webView;
    public Context context;
    public JsBridge(BinuWebView webView, Context context) {
        this.webView = webView;
        this.context = context;
    }

    @JavascriptInterface
    public void resize(final float height) {
        // JavascriptInterface methods run on a background thread, and layout params must be
        // changed on the UI thread, so the change is posted to the web view.
        webView.post(new Runnable() {
            @Override
            public void run() {
                DebugLog.newBuilder("resize: ").append(height).toString();
                // The height is converted from dp to pixels and rounded by adding 0.5 before
                // truncation: 100 at density 2.0 gives 200.5, which becomes 200, and 100.3 at
                // density 1.5 gives 150.95, which becomes 150; the width always fills the parent.
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,(int) (height * context.getResources().getDisplayMetrics().density+0.5f)
                );
                webView.setLayoutParams(params);
            }
        });
    }

    @JavascriptInterface
    public void saveBlobData(String base64data,String fileName) {

        File download = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // keep only the last path segment so the file stays in the download folder
        File file = new File(download, new File(fileName).getName());
        // Opening with append false replaces any existing file of the same name instead of adding
        // to it.
        try (FileOutputStream outputStream = new FileOutputStream(file,false)) {

            // Everything up to and including the base64, marker is dropped, so
            // data:application/pdf;base64,QUJD keeps QUJD. Without the marker, indexOf gives -1
            // and the first six characters are dropped.
            int pos = base64data.indexOf("base64,");
            System.out.println("base64data: "+base64data);
            String base64 = base64data.substring(pos+7);
            byte[] data = Base64.decode(base64,Base64.DEFAULT);
            outputStream.write(data);
            Toast.makeText(context.getApplicationContext(),context.getString(R.string.download_done,fileName),Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            e.printStackTrace();
            // A write failure deletes the partly written file, so no truncated download is left
            // behind.
            file.delete();
            Toast.makeText(context.getApplicationContext(),context.getString(R.string.download_failed,fileName),Toast.LENGTH_SHORT).show();
        }
    }

    @JavascriptInterface
    public void showAd() {
    }
}
