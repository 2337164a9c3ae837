package com.zenrania.android.gpstrackingapp.service.auth;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Posts the user's credentials to the tracking server's login and hands back its JSON answer.
 */
public class LoginService {
    /**
     * The tracking server's address (the server_url setting), set by TraccarApplication at start.
     */
    public static String serverUrl;

    /**
     * Returns the response body as text. Any failure throws, and the caller decides what it means.
     */
    public static String login(String username, String password) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl + "/api/v1/login").openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            String body = "username=" + URLEncoder.encode(username, "UTF-8")
                    + "&password=" + URLEncoder.encode(password, "UTF-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes("UTF-8"));
            }
            StringBuilder buffer = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    buffer.append(line);
                }
            }
            return buffer.toString();
        } finally {
            connection.disconnect();
        }
    }
}
