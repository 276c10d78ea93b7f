/*
 * Fetches a URL over HTTP and returns the whole response body as one string, or an empty string if
 * connecting or reading fails.
 */
package in.net.telneren.utils;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

class DownloadUrl {
    public String readUrl(String myUrl) throws IOException {
        String data = "";
        InputStream inputStream = null;
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(myUrl);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.connect();
            inputStream = urlConnection.getInputStream();
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuffer sb  = new StringBuffer();
            String line = "";
            // readLine drops line terminators, so lines are joined with nothing between them: a
            // body of "a\nb" becomes "ab".
            while((line = bufferedReader.readLine()) != null){
                sb.append(line);
            }
            data = sb.toString();
            Log.d("downloadUrl",data);
            bufferedReader.close();
        }
        catch (MalformedURLException e){
            e.printStackTrace();
        }
        catch (IOException e){
            e.printStackTrace();
        }
        finally {
            // Exceptions from the request are caught above, but closing the stream here can still
            // throw the declared IOException.
            if(inputStream != null){
                inputStream.close();
            }
            if(urlConnection != null){
                urlConnection.disconnect();
            }
        }
        Log.d("data downlaod",data);
        return data;
    }
}
