package data;

import android.content.Context;
import android.os.AsyncTask;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import remote.AppConfig;
import remote.RemoteFetcher;

/**
 * Tells the catalog server, in the background, that the app named by the argument is installed.
 */
public class AppRegisterTask extends AsyncTask<String, Void, Void> {

    /** The caller hands its context; registering needs nothing from it. */
    public AppRegisterTask(Context context) {
    }

    @Override
    protected Void doInBackground(String... appNames) {
        try {
            RemoteFetcher.fetch("register_2/" + AppConfig.appKey + "?app_name=" + URLEncoder.encode(appNames[0], "UTF-8"),
                    new RemoteFetcher.ResponseCallback() {
                        @Override
                        public void onResponse(int code, String body) {
                            System.out.println("Register-" + code + " " + body);
                        }
                    });
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }
}
