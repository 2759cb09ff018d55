/*
 * Sends XML-RPC calls to the forum address held by the module and carries the server's session
 * cookie from one call to the next. Each call builds a fresh client config from module.url. The
 * client's transport factory makes a CookieTransport for every request. That transport adds the
 * stored cookies to the outgoing connection and files the reply's headers back into the one
 * CookieManager that all calls share. clearSession() empties that store, so later calls go out
 * without a session. bytes() and text() convert strings to and from the byte arrays the library
 * sends and receives as base64.
 */
package app.api;

import java.io.IOException;
import java.io.InputStream;
import java.net.CookieManager;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.apache.xmlrpc.client.XmlRpcSunHttpTransport;

import app.forum.model.ForumModule;

/**
 * The forum client: XML-RPC calls to the module's forum address. The session cookie the server
 * sets on login is kept and sent with every later call.
 */
public class ForumApi {

    /** A page of data, or the server's message when the call failed. */
    public static class ForumPageResult<T> {
        public boolean success;
        public T data;
        public String message;
    }

    private final ForumModule module;
    private final XmlRpcClient client = new XmlRpcClient();
    /**
     * Shared by every CookieTransport instance, so a cookie stored from one reply is offered on
     * every later request to a matching address; only clearSession() empties it.
     */
    private final CookieManager cookies = new CookieManager();

    public ForumApi(ForumModule module) {
        this.module = module;
        // A new transport is made for each request, and each one reaches the same cookies store
        // through the enclosing instance.
        client.setTransportFactory(() -> new CookieTransport(client));
    }

    /** Calls a method of the forum; every method answers with a struct. */
    @SuppressWarnings("unchecked")
    public Map<String, Object> call(String method, Object... params) throws Exception {
        XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
        // module.url is read on every call, so a changed address takes effect on the next call; a
        // malformed one throws MalformedURLException here.
        config.setServerURL(new URL(module.url));
        // Timeouts are in milliseconds: 15 s to connect and 30 s to wait for the reply.
        config.setConnectionTimeout(15000);
        config.setReplyTimeout(30000);
        // The library returns a struct as a Map; any other reply type makes this cast fail with
        // ClassCastException.
        return (Map<String, Object>) client.execute(config, method, params);
    }

    /** Forgets the session. */
    public void clearSession() {
        cookies.getCookieStore().removeAll();
    }

    /** A text as it travels: base64. */
    public static byte[] bytes(String text) {
        // A null text becomes an empty array rather than null, so it goes out as an empty value.
        return text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
    }

    /** A received base64 text (or plain string) as a String. */
    public static String text(Object value) {
        // A byte[] arrives for base64 values and is decoded as UTF-8; any other non-null value
        // becomes its toString(), and null stays null.
        if (value instanceof byte[])
            return new String((byte[]) value, StandardCharsets.UTF_8);
        return value == null ? null : value.toString();
    }

    private class CookieTransport extends XmlRpcSunHttpTransport {
        CookieTransport(XmlRpcClient client) {
            super(client);
        }

        @Override
        protected URLConnection newURLConnection(URL url) throws IOException {
            URLConnection connection = super.newURLConnection(url);
            try {
                // Asks the cookie manager which stored cookies match this address and adds each
                // returned header value; the empty map stands for no existing request headers.
                for (Map.Entry<String, List<String>> header : cookies.get(url.toURI(), Map.of()).entrySet())
                    for (String value : header.getValue())
                        connection.addRequestProperty(header.getKey(), value);
            } catch (Exception ex) {
                // A URISyntaxException from toURI() or a cookie-handling failure is rethrown as
                // IOException, the only checked type this override may throw.
                throw new IOException(ex);
            }
            return connection;
        }

        @Override
        protected InputStream getInputStream() throws XmlRpcException {
            // Getting the stream first makes the connection send the request and read the reply,
            // so the reply's headers, Set-Cookie among them, are available below.
            InputStream in = super.getInputStream();
            try {
                URLConnection connection = getURLConnection();
                // All reply headers go to the cookie manager, which picks out the cookies and
                // keeps them under the connection's address.
                cookies.put(URI.create(connection.getURL().toString()), connection.getHeaderFields());
            } catch (IOException ex) {
                throw new XmlRpcException("Cannot keep the session", ex);
            }
            return in;
        }
    }
}
