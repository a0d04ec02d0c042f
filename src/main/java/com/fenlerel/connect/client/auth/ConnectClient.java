package com.fenlerel.connect.client.auth;

import com.fenlerel.android.AppContext;
import com.fenlerel.connect.common.io.ApiErrorCode;
import com.fenlerel.connect.common.io.ApiException;
import com.fenlerel.connect.common.io.CommandClient;
import com.fenlerel.connect.common.util.ApiHeaders;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

/**
 * The client of the cloud server's commands. {@link #getService} gives an api interface (a @Path
 * one such as Connect) whose calls are not sent at once: each call becomes the request that
 * {@link #getRequest} hands out, to be executed or enqueued. Requests are sent as a form POST to
 * the server's "/api" with the headers of {@link ApiHeaders}; the answer is CommandServer's JSON.
 */
public class ConnectClient implements CommandClient.RemoteClient {

    private final String serverUrl;
    private final Hashtable<String, String> headers = new Hashtable<>();
    private ConnectRequest<?> request;

    /** A client of the server at serverUrl for the account (null before sign-in) and its token. */
    public ConnectClient(String serverUrl, String accountId, String token) {
        this.serverUrl = serverUrl;
        headers.put(ApiHeaders.APPLICATION_ID, AppContext.get().getPackageName());
        headers.put(ApiHeaders.LANG, Locale.getDefault().toString());
        if (accountId != null)
            headers.put(ApiHeaders.ACCOUNT_ID, accountId);
        if (token != null)
            headers.put(ApiHeaders.ACCESS_TOKEN, token);
    }

    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> api) {
        return (T) Proxy.newProxyInstance(api.getClassLoader(), new Class<?>[]{api}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class)
                return method.invoke(this, args);
            request = new ConnectRequest<>(this, method, args);
            return defaultValue(method.getReturnType());
        });
    }

    /** The request of the last call made through a service of this client. */
    @SuppressWarnings("unchecked")
    public <T> ConnectRequest<T> getRequest() {
        return (ConnectRequest<T>) request;
    }

    Hashtable<String, String> getHeaders() {
        return headers;
    }

    private static Object defaultValue(Class<?> type) {
        if (type == boolean.class)
            return false;
        if (type == long.class)
            return 0L;
        if (type == int.class)
            return 0;
        return null;
    }

    /** Sends the command; a failure to reach the server is a clientError, a bad reply a serverError. */
    @Override
    public String execute(CommandClient.Request entity, Hashtable<String, String> headers) {
        try {
            StringBuilder form = new StringBuilder();
            for (Map.Entry<String, String> e : entity.getParameters().entrySet()) {
                if (e.getKey() == null)
                    continue;
                form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(e.getKey(), "UTF-8"))
                        .append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl + "/api").openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(60000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
            for (Map.Entry<String, String> h : headers.entrySet())
                connection.setRequestProperty(h.getKey(), h.getValue());
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.toString().getBytes("UTF-8"));
            }
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK)
                throw new ApiException(ApiErrorCode.serverError, "HTTP " + status);
            return CommandClient.read(connection.getInputStream());
        } catch (IOException e) {
            throw new ApiException(ApiErrorCode.clientError, e);
        }
    }
}
