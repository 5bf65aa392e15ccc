package eu.daltelin.euromedica;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Posts a JSON object to a server and hands the reply body to onPostExecute. An error status
 * still gives its body, so the server's errorCode and errorMsg reach the caller; a failed request
 * gives null.
 */
public abstract class HTTPPost extends AsyncTask<JSONObject, Void, String> {

    private String url;

    public HTTPPost(String url) {

        this.url = url;
    }

    @Override
    protected String doInBackground(JSONObject... json) {

        try {
            // A malformed url throws here and ends in the catch, which returns null.
            HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true);
            urlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");

            OutputStream out = urlConnection.getOutputStream();
            // Only the first argument is sent. A call with no argument throws and also returns
            // null.
            out.write(json[0].toString().getBytes("UTF-8"));
            out.close();

            // getInputStream throws for status 400 and above, so the error body is read from
            // getErrorStream instead.
            InputStream in = (urlConnection.getResponseCode() >= 400) ? urlConnection.getErrorStream() : urlConnection.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line;
            // readLine drops line breaks, so a reply with several lines comes back joined into
            // one.
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            reader.close();
            return (sb.toString());
        } catch (Exception e) {
            e.printStackTrace();
            return (null);
        }
    }
}
