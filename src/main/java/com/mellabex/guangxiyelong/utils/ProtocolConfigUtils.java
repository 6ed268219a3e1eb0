/*
 * Sends one HTTP POST with a form-encoded body on a background thread and hands the response text
 * to a callback on the main thread. doInBackground returns the body for a 200 reply, or null for
 * any other status or exception. onPostExecute turns that into onSuccess or onFailure. The connect
 * and read timeouts are both 10 seconds.
 */
package com.mellabex.guangxiyelong.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class ProtocolConfigUtils {
    private static final String TAG = "ProtocolConfigUtils";
    /**
     * In milliseconds; it applies to connecting and to each read.
     */
    private static final int timeout = 10000;
    private Context mContext;

    public ProtocolConfigUtils(Context context) {
        this.mContext = context;
    }

    // 发起请求获取服务协议和隐私政策名称
    public void fetchProtocolNames(String urlStr, final String postData, final OnFetchCompletedListener listener) {
        // execute(urlStr) becomes params[0]; postData and listener are reached through the final
        // parameters.
        new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... params) {
                HttpURLConnection connection = null;
                try {
                    URL url = new URL(params[0]);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    connection.setConnectTimeout(timeout);
                    connection.setReadTimeout(timeout);
                    try (DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream())) {
                        // The body is sent as given, so any field values must already be
                        // URL-encoded by the caller.
                        outputStream.write(postData.getBytes(StandardCharsets.UTF_8));
                        outputStream.flush();
                    }

                    // Any status other than 200 skips the read and falls through to return null,
                    // which is reported as "Empty response".
                    int responseCode = connection.getResponseCode();
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        InputStream inputStream = connection.getInputStream();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
                        StringBuilder response = new StringBuilder();
                        String line;
                        // readLine drops line breaks, so a multi-line reply is joined into one
                        // line.
                        while ((line = reader.readLine()) != null) {
                            response.append(line);
                        }
                        reader.close();
                        inputStream.close();
                        return response.toString();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error fetching protocol names: " + e.getMessage());
                } finally {
                    // Releases the socket on every path, also when reading fails or the code is not 200.
                    if (connection != null) connection.disconnect();
                }
                return null;
            }

            @Override
            protected void onPostExecute(String result) {
                // Only null counts as failure; an empty 200 body still goes to onSuccess.
                if (result != null) {
                    // An exception thrown inside the caller's onSuccess is caught here and sent to
                    // onFailure, so errors there take the same path as a failed request.
                    try {
                        if (listener != null) listener.onSuccess(result);
                    } catch (Exception e) {
                        Log.e(TAG, "Error parsing protocol names: " + e.getMessage());
                        if (listener != null) listener.onFailure(e);
                    }
                } else if (listener != null) {
                    listener.onFailure(new Exception("Empty response"));
                }
            }
        }.execute(urlStr);
    }

    // 协议名称获取完成监听器
    public interface OnFetchCompletedListener {
        void onSuccess(String response);
        void onFailure(Exception e);
    }
}
