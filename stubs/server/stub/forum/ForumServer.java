/*
 * Stand-in for a forum's XML-RPC plugin server, for the tests and the README's start command
 * (java stub.forum.ForumServer [port, default 8081] [data file, default stubs/data/forum/forum.json]).
 * It holds the forums, topics, users, subscriptions, read state and conversations of a JSON data
 * file in memory and does each call's work. Texts travel as base64, dates as dateTime.iso8601;
 * login sets a session cookie.
 */
package stub.forum;

import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcHandler;
import org.apache.xmlrpc.common.ServerStreamConnection;
import org.apache.xmlrpc.common.XmlRpcHttpRequestConfigImpl;
import org.apache.xmlrpc.server.XmlRpcNoSuchHandlerException;
import org.apache.xmlrpc.server.XmlRpcStreamServer;

import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

/** The stand-in forum server; see the top of this file. */
public class ForumServer {
    static class Data {
        boolean guestSearch, readTracking;
        List<User> users = new ArrayList<>();
        List<Forum> forums = new ArrayList<>();
        List<Topic> topics = new ArrayList<>();
        List<Conversation> conversations = new ArrayList<>();
    }

    static class User {
        String id, name, password, avatar;
        List<String> subscribedTopics = new ArrayList<>(), subscribedForums = new ArrayList<>(), read = new ArrayList<>();
    }

    static class Forum {
        String id, parent = "-1", name, url;
        boolean category;
    }

    static class Topic {
        String id, forum, title, text = "", author;
        boolean sticky, announcement, closed;
        int views;
        Date created, updated;
        List<String> repliers = new ArrayList<>();
    }

    static class Conversation {
        String id, subject, text, starter;
        List<String> participants = new ArrayList<>();
        Date date;
    }

    interface Call {
        Object run(Object[] p) throws XmlRpcException;
    }

    private final Data data;
    /**
     * Sessions live only in this map, so logins are lost when the process stops, and no call ever
     * ends or expires a session.
     */
    private final Map<String, User> sessions = new HashMap<>();
    private final Map<String, XmlRpcHandler> methods = new HashMap<>();
    private final XmlRpcStreamServer rpc = new XmlRpcStreamServer() {};
    private HttpServer http;
    private User user;
    private String newSession;

    public ForumServer(Reader json) {
        // new_topic, new_conversation and the subscribe calls change only these in-memory objects.
        // Nothing is written back to the JSON file, so a restart begins again from the file's
        // content.
        data = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create().fromJson(json, Data.class);
        rpc.setHandlerMapping(name -> {
            XmlRpcHandler handler = methods.get(name);
            if (handler == null) throw new XmlRpcNoSuchHandlerException("No such method: " + name);
            return handler;
        });
        on("login", p -> login(text(p[0]), text(p[1])));
        on("get_config", p -> map("guest_search", data.guestSearch, "read_tracking", data.readTracking));
        on("get_forum", p -> map("forums", forumTree("-1")));
        on("get_topic", p -> topics(t -> t.forum.equals(p[0]) && mode(t).equals(p[3]), p[1], p[2]));
        on("get_latest_topic", p -> topics(t -> true, p[0], p[1]));
        on("get_unread_topic", p -> signedIn() ? topics(t -> !user.read.contains(t.id), p[0], p[1]) : refused());
        on("get_subscribed_topic", p -> signedIn() ? topics(t -> user.subscribedTopics.contains(t.id), p[0], p[1]) : refused());
        on("get_subscribed_forum", p -> signedIn() ? map("result", true, "forums", subscribedForums()) : refused());
        on("get_participated_topic", p -> {
            User u = who(p[0], p[4]);
            return u == null ? noUser() : topics(t -> t.author.equals(u.id) || t.repliers.contains(u.id), p[1], p[2]);
        });
        on("get_user_topic", p -> {
            User u = who(p[0], p[1]);
            return u == null ? noUser() : topics(t -> t.author.equals(u.id), 0, Integer.MAX_VALUE - 1);
        });
        on("get_user_reply_post", p -> {
            User u = who(p[0], p[1]);
            return u == null ? noUser() : topics(t -> t.repliers.contains(u.id), 0, Integer.MAX_VALUE - 1);
        });
        on("search_topic", p -> {
            String q = text(p[0]).toLowerCase();
            if (!signedIn() && !data.guestSearch) return refused();
            return topics(t -> t.title.toLowerCase().contains(q) || t.text.toLowerCase().contains(q), p[1], p[2]);
        });
        on("subscribe_topic", p -> subscribe((String) p[0], true));
        on("unsubscribe_topic", p -> subscribe((String) p[0], false));
        on("get_conversations", p -> signedIn() ? conversations((Integer) p[0], (Integer) p[1]) : refused());
        on("new_topic", p -> newTopic((String) p[0], text(p[1]), text(p[2])));
        on("new_conversation", p -> newConversation((Object[]) p[0], text(p[1]), text(p[2])));
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8081;
        String file = args.length > 1 ? args[1] : "stubs/data/forum/forum.json";
        try (Reader reader = new FileReader(file, StandardCharsets.UTF_8)) {
            new ForumServer(reader).start(port);
        }
        System.out.println("Forum server: http://127.0.0.1:" + port + "/mobiquo/mobiquo.php");
    }

    /** Starts serving on the port (0: a free one) and returns the port. */
    public int start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::serve);
        http.start();
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private synchronized void serve(HttpExchange exchange) throws IOException {
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        user = cookie == null ? null : sessions.get(cookie.replaceAll(".*sid=([^;]*).*", "$1"));
        newSession = null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = exchange.getRequestBody();
        XmlRpcHttpRequestConfigImpl config = new XmlRpcHttpRequestConfigImpl();
        config.setEncoding("UTF-8");
        try {
            rpc.execute(config, new ServerStreamConnection() {
                public InputStream newInputStream() { return in; }
                public OutputStream newOutputStream() { return out; }
                public void close() {}
            });
        } catch (XmlRpcException ex) {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
            return;
        }
        if (newSession != null)
            exchange.getResponseHeaders().add("Set-Cookie", "sid=" + newSession + "; Path=/");
        exchange.getResponseHeaders().set("Content-Type", "text/xml");
        exchange.sendResponseHeaders(200, out.size());
        exchange.getResponseBody().write(out.toByteArray());
        exchange.close();
    }

    private void on(String name, Call call) {
        methods.put(name, request -> {
            Object[] params = new Object[request.getParameterCount()];
            for (int i = 0; i < params.length; i++) params[i] = request.getParameter(i);
            return call.run(params);
        });
    }

    private Object login(String name, String password) {
        User u = findUser(name, null);
        if (u == null || !u.password.equals(password))
            return map("result", false, "result_text", bytes("Wrong user name or password"));
        newSession = UUID.randomUUID().toString();
        sessions.put(newSession, u);
        return map("result", true, "user_id", u.id, "username", bytes(u.name));
    }

    private Object[] forumTree(String parent) {
        List<Object> forums = new ArrayList<>();
        for (Forum f : data.forums) {
            if (!f.parent.equals(parent)) continue;
            boolean unread = signedIn() && data.topics.stream().anyMatch(t -> t.forum.equals(f.id) && !user.read.contains(t.id));
            Object[] children = forumTree(f.id);
            forums.add(map("forum_id", f.id, "parent_id", f.parent, "forum_name", bytes(f.name), "sub_only", f.category,
                    "url", f.url, "new_post", unread, "child", children.length > 0 ? children : null));
        }
        return forums.toArray();
    }

    private Object[] subscribedForums() {
        List<Object> forums = new ArrayList<>();
        for (Forum f : data.forums)
            if (user.subscribedForums.contains(f.id))
                forums.add(map("forum_id", f.id, "forum_name", bytes(f.name), "new_post", false));
        return forums.toArray();
    }

    private static String mode(Topic t) {
        return t.announcement ? "ANN" : t.sticky ? "TOP" : "";
    }

    /** The matching topics, newest reply first, items start to last. */
    private Object topics(Predicate<Topic> filter, Object start, Object last) {
        List<Object> page = new ArrayList<>();
        List<Topic> all = data.topics.stream().filter(filter).sorted(Comparator.comparing((Topic t) -> t.updated).reversed()).toList();
        for (int i = (Integer) start; i <= (Integer) last && i < all.size(); i++) {
            Topic t = all.get(i);
            User author = findUser(null, t.author);
            page.add(map("forum_id", t.forum, "topic_id", t.id, "topic_title", bytes(t.title),
                    "topic_author_id", t.author, "topic_author_name", bytes(author.name), "icon_url", author.avatar,
                    "short_content", bytes(t.text.length() > 100 ? t.text.substring(0, 100) : t.text),
                    "post_time", t.created, "last_reply_time", t.updated, "reply_number", t.repliers.size(),
                    "view_number", t.views, "is_closed", t.closed,
                    "new_post", signedIn() && !user.read.contains(t.id),
                    "is_subscribed", signedIn() && user.subscribedTopics.contains(t.id)));
        }
        return map("result", true, "total_topic_num", all.size(), "topics", page.toArray());
    }

    private Object subscribe(String topicId, boolean on) {
        if (!signedIn()) return refused();
        if (data.topics.stream().noneMatch(t -> t.id.equals(topicId)))
            return map("result", false, "result_text", bytes("No such topic"));
        user.subscribedTopics.remove(topicId);
        if (on) user.subscribedTopics.add(topicId);
        return map("result", true);
    }

    private Object conversations(int start, int last) {
        List<Conversation> mine = data.conversations.stream().filter(c -> c.participants.contains(user.id))
                .sorted(Comparator.comparing((Conversation c) -> c.date).reversed()).toList();
        List<Object> list = new ArrayList<>();
        for (int i = start; i <= last && i < mine.size(); i++) {
            Conversation c = mine.get(i);
            Map<String, Object> participants = new HashMap<>();
            for (String id : c.participants) {
                User u = findUser(null, id);
                participants.put(id, map("username", bytes(u.name), "icon_url", u.avatar));
            }
            list.add(map("conv_id", c.id, "conv_subject", bytes(c.subject), "starter_id", c.starter,
                    "last_conv_time", c.date, "participants", participants));
        }
        return map("result", true, "conversation_count", mine.size(), "list", list.toArray());
    }

    private Object newTopic(String forumId, String subject, String text) {
        if (!signedIn()) return refused();
        Forum forum = data.forums.stream().filter(f -> f.id.equals(forumId)).findFirst().orElse(null);
        if (forum == null || forum.category || forum.url != null)
            return map("result", false, "result_text", bytes("Topics cannot be posted here"));
        if (subject.isEmpty())
            return map("result", false, "result_text", bytes("The subject is empty"));
        Topic t = new Topic();
        t.id = "t" + (data.topics.size() + 1);
        t.forum = forumId;
        t.title = subject;
        t.text = text;
        t.author = user.id;
        t.created = t.updated = new Date();
        data.topics.add(t);
        user.read.add(t.id);
        return map("result", true, "topic_id", t.id);
    }

    private Object newConversation(Object[] names, String subject, String text) {
        if (!signedIn()) return refused();
        Conversation c = new Conversation();
        c.participants.add(user.id);
        for (Object name : names) {
            User u = findUser(text(name), null);
            if (u == null) return noUser();
            c.participants.add(u.id);
        }
        c.id = "c" + (data.conversations.size() + 1);
        c.subject = subject;
        c.text = text;
        c.starter = user.id;
        c.date = new Date();
        data.conversations.add(c);
        return map("result", true, "conv_id", c.id);
    }

    private boolean signedIn() {
        return user != null;
    }

    /** The user named or numbered, or the signed-in one when neither is given. */
    private User who(Object name, Object id) {
        if (text(name).isEmpty() && ((String) id).isEmpty()) return user;
        return findUser(text(name), (String) id);
    }

    private User findUser(String name, String id) {
        for (User u : data.users)
            if (id != null && !id.isEmpty() ? u.id.equals(id) : u.name.equalsIgnoreCase(name))
                return u;
        return null;
    }

    private static Object refused() {
        return map("result", false, "result_text", bytes("Please sign in"));
    }

    private static Object noUser() {
        return map("result", false, "result_text", bytes("No such user"));
    }

    /** A struct; null values are left out (XML-RPC has no null). */
    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2)
            if (keysAndValues[i + 1] != null)
                map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static String text(Object value) {
        return value instanceof byte[] ? new String((byte[]) value, StandardCharsets.UTF_8) : (String) value;
    }
}
