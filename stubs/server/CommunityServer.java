/*
 * Replacement for the Wauwwee community servers, which can't be had. One small
 * HTTP server: the MIDlet's JVM reaches it as its HTTP proxy, so every request
 * arrives with its full URL and is answered by its path, whatever host it names.
 * The state (members, photos, messages, favourites, friends, chat rooms, ...)
 * lives in memory, is seeded at start and changes by what the MIDlet sends.
 * Images are drawn with the JDK.
 *
 * Usage: java server.CommunityServer [--port N] [--client-version V] [--installer-url U]
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

public final class CommunityServer {

    /** A member with the widget that holds the member's photos and messages. */
    public static final class Member {
        public final int id, widgetId;
        public final String serial;
        public String nick, email, password, gender = "?", phone = "", mood = "0", country = "1";
        public boolean smsNotify = true, emailNotify = true, online;
        public final List<Photo> photos = new ArrayList<Photo>();
        public final Set<Integer> favorites = new LinkedHashSet<Integer>(), friends = new LinkedHashSet<Integer>(),
                blocked = new LinkedHashSet<Integer>();
        public final Map<Integer, Integer> avatar = new HashMap<Integer, Integer>();
        public int hairColor = 0x604020, faceColor = 0xf0c8a0, eyeColor = 0x3060a0, viewers, unread;
        public long lastUpload;

        Member(int id, String serial, int widgetId, String nick, String email, String password) {
            this.id = id;
            this.serial = serial;
            this.widgetId = widgetId;
            this.nick = nick;
            this.email = email;
            this.password = password;
        }

        public String encryptedSerial() {
            return "enc" + serial.substring(3);
        }
    }

    /** A photo: the bytes as uploaded, the rotation asked for, the caption. */
    public static final class Photo {
        public byte[] original;
        public int rotation;
        public String caption;

        Photo(byte[] original, String caption) {
            this.original = original;
            this.caption = caption;
        }
    }

    /** A message left on a widget, or a line said in a chat room. */
    public static final class Message {
        public final int widgetId;
        public final Member sender;
        public final String text;
        public final boolean priv;
        public final Date date = new Date();

        Message(int widgetId, Member sender, String text, boolean priv) {
            this.widgetId = widgetId;
            this.sender = sender;
            this.text = text;
            this.priv = priv;
        }
    }

    public static final class ChatRoom {
        public final String id, name, icon;
        public final List<Message> lines = new ArrayList<Message>();

        ChatRoom(String id, String name, String icon) {
            this.id = id;
            this.name = name;
            this.icon = icon;
        }
    }

    public final List<Member> members = new ArrayList<Member>();
    public final List<Message> messages = new ArrayList<Message>();
    public final List<ChatRoom> rooms = new ArrayList<ChatRoom>();
    /** Pending friend requests: request id to {from member id, to member id}. */
    public final Map<Integer, int[]> requests = new HashMap<Integer, int[]>();
    /** What was sent that leaves the community: e-mail shares, invitations, reports, error mails. */
    public final List<String> shares = new ArrayList<String>(), invitations = new ArrayList<String>(),
            reports = new ArrayList<String>(), errorMails = new ArrayList<String>();
    /** Every URL asked for, as a server's access log keeps them. */
    public final List<String> urls = new ArrayList<String>();
    public String clientVersion = "1.0.0", installerUrl = "http://www.photoapp.example/download/wauwwee.jad";

    private final Map<String, String> countryCodes = new HashMap<String, String>();
    private int nextId = 100, nextRequest = 1;
    private HttpServer http;

    public CommunityServer() {
        String[] lines = new String(read(getClass().getResourceAsStream("/countries.txt")), StandardCharsets.UTF_8).split("\n");
        for (String line : lines) {
            String[] f = line.split(" ");
            if (f.length > 2) {
                countryCodes.put(f[0], f[1]);
                countryCodes.put(f[1], f[0]);
            }
        }
        seed();
    }

    public static void main(String[] args) throws IOException {
        int port = 8088;
        CommunityServer server = new CommunityServer();
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--port")) {
                port = Integer.parseInt(args[i + 1]);
            } else if (args[i].equals("--client-version")) {
                server.clientVersion = args[i + 1];
            } else if (args[i].equals("--installer-url")) {
                server.installerUrl = args[i + 1];
            }
        }
        server.start(port);
        System.out.println("Community server listening on 127.0.0.1:" + port);
    }

    public void start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Throwable t) {
                t.printStackTrace();
                send(exchange, 500, "text/plain", ("error: " + t).getBytes(StandardCharsets.UTF_8));
            }
        });
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    // ---------------------------------------------------------------- seed

    private void seed() {
        Member anna = addMember("Anna", "anna@picstream.test", "secret1", "F", "hu", "1");
        Member bela = addMember("Bela", "bela@picstream.test", "secret2", "M", "hu", "6");
        Member clara = addMember("Clara", "clara@picstream.test", "secret3", "F", "de", "3");
        Member dave = addMember("Dave", "dave@picstream.test", "secret4", "M", "gb", "8");
        Member support = new Member(99, "ser200000000034262", 132401, "Wauwee", "support@photoapp.example", "support!");
        support.country = countryCodes.get("hu");
        members.add(support);
        anna.phone = "+36201234567";
        bela.phone = "+36207654321";
        String[][] captions = { { "Sunset at the lake", "My cat", "Budapest by night" }, { "Mountain bike", "Goulash" },
                { "Berlin wall", "Coffee time", "Rainy day" }, { "London eye", "Tea" } };
        Member[] owners = { anna, bela, clara, dave };
        for (int m = 0; m < owners.length; m++) {
            for (int p = captions[m].length - 1; p >= 0; p--) {
                addPhoto(owners[m], drawPhoto(owners[m].nick, captions[m][p], m * 3 + p), captions[m][p]);
            }
            owners[m].lastUpload = m;
            owners[m].viewers = 10 * (4 - m);
        }
        dave.online = true;
        makeFriends(anna, bela);
        requests.put(nextRequest++, new int[] { clara.id, anna.id });
        anna.favorites.add(dave.widgetId);
        messages.add(new Message(anna.widgetId, bela, "Nice photos!", false));
        messages.add(new Message(anna.widgetId, clara, "Hello from Berlin", false));
        messages.add(new Message(bela.widgetId, anna, "See you tomorrow", false));
        messages.add(new Message(support.widgetId, support, "Welcome to the support board. Ask anything here!", false));
        anna.unread = 2;
        ChatRoom lobby = new ChatRoom("1", "Lobby", "room1.png");
        lobby.lines.add(new Message(0, bela, "Hi everybody", false));
        lobby.lines.add(new Message(0, dave, "Hello Bela", false));
        ChatRoom photos = new ChatRoom("2", "Photo talk", "room2.png");
        photos.lines.add(new Message(0, clara, "Which camera do you use?", false));
        rooms.add(lobby);
        rooms.add(photos);
    }

    private Member addMember(String nick, String email, String password, String gender, String iso2, String mood) {
        int id = ++nextId;
        Member m = new Member(id, "ser2000000000" + id, 1000 + id, nick, email, password);
        m.gender = gender;
        m.country = countryCodes.containsKey(iso2) ? countryCodes.get(iso2) : "1";
        m.mood = mood;
        members.add(m);
        return m;
    }

    private void addPhoto(Member m, byte[] jpeg, String caption) {
        m.photos.add(0, new Photo(jpeg, caption));
        m.lastUpload = System.currentTimeMillis();
    }

    private static void makeFriends(Member a, Member b) {
        a.friends.add(b.id);
        b.friends.add(a.id);
    }

    // ---------------------------------------------------------------- lookup

    private Member find(java.util.function.Predicate<Member> test) {
        for (Member m : members) {
            if (test.test(m)) {
                return m;
            }
        }
        return null;
    }

    public Member bySerial(String serial) {
        return find(m -> m.serial.equals(serial));
    }

    public Member byId(String id) {
        return find(m -> String.valueOf(m.id).equals(id));
    }

    public Member byNick(String nick) {
        return find(m -> m.nick.equalsIgnoreCase(nick));
    }

    public Member byEmail(String email) {
        return find(m -> m.email.equalsIgnoreCase(email));
    }

    private Member byWidget(String widgetId) {
        return find(m -> String.valueOf(m.widgetId).equals(widgetId));
    }

    private Member byEncrypted(String phone) {
        return find(m -> m.encryptedSerial().equals(phone));
    }

    private String iso2(Member m) {
        String iso = countryCodes.get(m.country);
        return iso == null ? "hu" : iso;
    }

    // ---------------------------------------------------------------- dispatch

    private synchronized void handle(HttpExchange ex) throws IOException {
        URI uri = ex.getRequestURI();
        urls.add(uri.toString());
        String path = uri.getPath();
        Map<String, String> q = parseQuery(uri.getRawQuery());
        byte[] body = read(ex.getRequestBody());
        String contentType = ex.getRequestHeaders().getFirst("Content-Type");
        if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
            q.putAll(parseQuery(new String(body, StandardCharsets.ISO_8859_1)));
        }
        String name = path.substring(path.lastIndexOf('/') + 1);
        String svc = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n";
        String ns = " xmlns=\"http://www.portal.example/\"";

        if (path.startsWith("/en/")) {
            switch (name) {
                case "IsUniqueNickName":
                    xml(ex, svc + "<boolean" + ns + ">" + (byNick(q.get("strNickname")) == null) + "</boolean>");
                    return;
                case "IsUniqueEmail":
                    xml(ex, svc + "<boolean" + ns + ">" + (byEmail(q.get("strEmail")) == null) + "</boolean>");
                    return;
                case "RegisterJava": {
                    Member m = addMember(q.get("strNickname"), q.get("strEmail"), q.get("strPassword"), "?", "hu", "0");
                    xml(ex, svc + "<string" + ns + ">" + m.id + "</string>");
                    return;
                }
                case "UserLogin":
                    xml(ex, svc + login(q.get("strEmail"), q.get("strPassword")));
                    return;
                case "SetOnline":
                    online(q.get("strSerial"));
                    text(ex, "ok");
                    return;
                case "GetFavoritesOfUserByPage": {
                    Member m = bySerial(q.get("strSerial"));
                    List<Member> list = new ArrayList<Member>();
                    for (Integer w : m.favorites) {
                        list.add(byWidget(String.valueOf(w)));
                    }
                    xml(ex, svc + widgets(list, page(q.get("strPageNumber"), null), null));
                    return;
                }
                case "AddToFavorites":
                case "RemoveFromFavorites": {
                    Member m = bySerial(q.get("strSerial"));
                    Integer w = Integer.valueOf(q.get("strWidgetID"));
                    boolean done = name.startsWith("Add") ? m.favorites.add(w) : m.favorites.remove(w);
                    xml(ex, svc + "<boolean" + ns + ">" + done + "</boolean>");
                    return;
                }
                case "GetWidgetsByNicknamePage":
                case "GetWidgetsByPhotoCaptionPage": {
                    String needle = (name.contains("Nickname") ? q.get("strNickname") : q.get("strPhotoCaption")).toLowerCase();
                    List<Member> list = new ArrayList<Member>();
                    for (Member m : members) {
                        String hay = m.nick;
                        if (!name.contains("Nickname")) {
                            hay = "";
                            for (Photo p : m.photos) {
                                hay += p.caption + "\n";
                            }
                        }
                        if (hay.toLowerCase().contains(needle)) {
                            list.add(m);
                        }
                    }
                    xml(ex, svc + widgets(list, page(q.get("strPageNumber"), q.get("strCount")), null));
                    return;
                }
                default:
                    if (name.startsWith("GetMost")) {
                        xml(ex, svc + widgets(ranked(name, q.get("strPCountryIso2Code")),
                                page(q.get("strPageNumber"), q.get("strCount")), null));
                        return;
                    }
                    friends(ex, name, q, svc, ns);
                    return;
            }
        }
        if (path.startsWith("/upload/")) {
            String file = name.substring("widget.".length(), name.length() - ".jpg".length());
            int index = 1;
            if (file.lastIndexOf('_') > 0) {
                index = Integer.parseInt(file.substring(file.lastIndexOf('_') + 1));
                file = file.substring(0, file.lastIndexOf('_'));
            }
            Member m = bySerial(file);
            if (m == null || index < 1 || index > m.photos.size()) {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 200, "image/jpeg", rendered(m.photos.get(index - 1)));
            }
            return;
        }
        if (path.startsWith("/site/img/countries/")) {
            send(ex, 200, "image/png", flag(name.substring(0, name.indexOf('.'))));
            return;
        }
        if (path.startsWith("/w/v140/images/")) {
            if (name.endsWith(".gif")) {
                send(ex, 200, "image/gif", image(plain(120, 90, 0x888888, "no photo"), "gif"));
            } else {
                send(ex, 200, "image/png", image(plain(16, 16, name.hashCode() & 0xffffff, null), "png"));
            }
            return;
        }
        if (name.equals("ChatRoom.asp")) {
            chat(ex, q);
            return;
        }
        mobile(ex, name, q, body, contentType);
    }

    // ---------------------------------------------------------------- account

    private String login(String email, String password) {
        Member m = byEmail(email == null ? "" : email);
        if (m == null) {
            return "<Denied>There is no member with this e-mail address. Please check it or sign up.</Denied>";
        }
        if (!m.password.equals(password)) {
            return "<Denied>The password is wrong. Please try again.</Denied>";
        }
        m.online = true;
        return "<RegisteredUsers><RegisteredUser>" + tag("Serial", m.serial) + tag("ID", "" + m.id)
                + tag("EncryptedSerial", m.encryptedSerial()) + tag("Nickname", m.nick) + tag("Gender", m.gender)
                + "<Widget>" + tag("ID", "" + m.widgetId) + tag("Description", m.photos.isEmpty() ? "" : m.photos.get(0).caption)
                + tag("NewMessages", "" + m.unread) + "</Widget>" + tag("MoodID", m.mood) + tag("CountryID", m.country)
                + tag("NotificationEmail", "" + m.emailNotify) + tag("NotificationSms", "" + m.smsNotify)
                + "<Client>" + tag("Version", clientVersion) + tag("InstallerURL", installerUrl) + "</Client>"
                + "</RegisteredUser></RegisteredUsers>";
    }

    private void online(String serial) {
        Member m = bySerial(serial);
        if (m != null) {
            m.online = true;
        }
    }

    private String profile(Map<String, String> q) {
        Member m = bySerial(q.get("login"));
        Member other = byNick(q.get("nickname"));
        if (other != null && other != m) {
            return "<html><body><font color='red'>The nickname " + q.get("nickname") + " is already taken.</font></body></html>";
        }
        other = byEmail(q.get("email"));
        if (other != null && other != m) {
            return "<html><body><font color='red'>The e-mail address is already registered.</font></body></html>";
        }
        m.nick = q.get("nickname");
        m.country = q.get("countryid");
        m.phone = q.get("mobile");
        m.email = q.get("email");
        m.password = q.get("password");
        m.smsNotify = q.containsKey("sendsms");
        m.emailNotify = q.containsKey("sendemail");
        m.mood = q.get("mood");
        return "<html><body>Your profile has been saved.</body></html>";
    }

    // ---------------------------------------------------------------- lists

    private List<Member> ranked(String name, String iso2) {
        List<Member> list = new ArrayList<Member>();
        for (Member m : members) {
            if (!m.photos.isEmpty() && (iso2 == null || iso2.equalsIgnoreCase(iso2(m)))) {
                list.add(m);
            }
        }
        Comparator<Member> order;
        if (name.startsWith("GetMostRecent")) {
            order = (a, b) -> Long.compare(b.lastUpload, a.lastUpload);
        } else if (name.startsWith("GetMostActive")) {
            order = (a, b) -> Integer.compare(activity(b), activity(a));
        } else {
            order = (a, b) -> Integer.compare(b.viewers, a.viewers);
        }
        Collections.sort(list, order);
        return list;
    }

    private int activity(Member m) {
        int n = m.photos.size();
        for (Message msg : messages) {
            if (msg.sender == m) {
                n++;
            }
        }
        return n;
    }

    private int received(Member m) {
        int n = 0;
        for (Message msg : messages) {
            if (msg.widgetId == m.widgetId) {
                n++;
            }
        }
        return n;
    }

    /** Page p holds the entries from 10 p on, up to count (the MIDlet asks 10 (p + 1)). */
    private static int[] page(String pageNumber, String count) {
        int p = pageNumber == null ? 0 : Integer.parseInt(pageNumber);
        int end = count == null ? 10 * (p + 1) : Integer.parseInt(count);
        return new int[] { 10 * p, Math.max(end, 10 * p) };
    }

    private String widgets(List<Member> list, int[] range, Map<Member, Integer> requestIds) {
        StringBuilder sb = new StringBuilder("<Widgets>");
        for (int i = range[0]; i < Math.min(range[1], list.size()); i++) {
            Member m = list.get(i);
            sb.append("<Widget>").append(tag("id", "" + m.widgetId)).append(tag("userid", "" + m.id))
                    .append(tag("owner", m.nick)).append(tag("caption", m.photos.isEmpty() ? "" : m.photos.get(0).caption))
                    .append(tag("uploads", "" + m.photos.size())).append(tag("messages", "" + received(m)))
                    .append(tag("viewers", "" + m.viewers)).append(tag("points", "" + (m.viewers + 5 * activity(m))))
                    .append(tag("rankid", "" + Math.min(4, m.viewers / 10))).append(tag("moodid", m.mood))
                    .append(tag("isonline", "" + m.online))
                    .append(tag("bannerlocation", "http://www.portal.example/site/img/countries/" + iso2(m) + ".png"))
                    .append(tag("preview", "http://www.mobile.example/w/v140/widget.asp?command=preview&login=" + m.serial))
                    .append(tag("photo", "http://www.mobile.example/w/v140/myphotowidget.asp?login=" + m.serial + "&source=8"));
            if (requestIds != null) {
                sb.append(tag("requestid", "" + requestIds.get(m)));
            }
            sb.append("</Widget>");
        }
        return sb.append("</Widgets>").toString();
    }

    // ---------------------------------------------------------------- friends

    private void friends(HttpExchange ex, String name, Map<String, String> q, String svc, String ns) throws IOException {
        Member me = byId(q.get("SenderID"));
        Member friend = byId(q.get("FriendID"));
        String answer;
        switch (name) {
            case "GetFriendsByPage": {
                List<Member> list = new ArrayList<Member>();
                for (Integer id : me.friends) {
                    list.add(byId("" + id));
                }
                answer = widgets(list, page(q.get("strPageNumber"), null), null);
                break;
            }
            case "IsFriend":
                answer = "<boolean" + ns + ">" + me.friends.contains(friend.id) + "</boolean>";
                break;
            case "AddNewFriendRequest": {
                boolean sent = friend != me && !me.friends.contains(friend.id);
                for (int[] r : requests.values()) {
                    sent &= !(r[0] == me.id && r[1] == friend.id);
                }
                if (sent) {
                    requests.put(nextRequest++, new int[] { me.id, friend.id });
                }
                answer = "<boolean" + ns + ">" + sent + "</boolean>";
                break;
            }
            case "RemoveFriend":
                me.friends.remove(friend.id);
                friend.friends.remove(me.id);
                answer = "<boolean" + ns + ">true</boolean>";
                break;
            case "GetNumberOfPendingFriendRequests":
                answer = "<response>" + tag("result", "" + pending(me).size()) + "</response>";
                break;
            case "getPendingFriendRequestByPage": {
                Map<Member, Integer> ids = pending(me);
                answer = widgets(new ArrayList<Member>(ids.keySet()), page(q.get("strPage"), null), ids);
                break;
            }
            case "AcceptFriendRequest":
            case "DenyFriendRequest": {
                int[] r = requests.remove(Integer.valueOf(q.get("RequestID")));
                if (r != null && name.startsWith("Accept")) {
                    makeFriends(byId("" + r[0]), byId("" + r[1]));
                }
                answer = "<boolean" + ns + ">" + (r != null) + "</boolean>";
                break;
            }
            case "AddAFriend":
                invitations.add(q.get("Recipient"));
                answer = "<boolean" + ns + ">true</boolean>";
                break;
            case "IsContactFriendOrIsRegistered": {
                String who = q.get("strRecipient");
                Member found = find(m -> m.email.equalsIgnoreCase(who) || m.phone.length() > 0 && digits(m.phone).equals(digits(who)));
                answer = "<result><response>" + tag("user", found == null ? "" : found.serial) + "</response></result>";
                break;
            }
            case "GetUserBySerial": {
                Member m = bySerial(q.get("Serial"));
                answer = widgets(m == null ? new ArrayList<Member>() : Arrays.asList(m), new int[] { 0, 1 }, null);
                break;
            }
            default:
                send(ex, 404, "text/plain", "unknown service".getBytes(StandardCharsets.UTF_8));
                return;
        }
        xml(ex, svc + answer);
    }

    private Map<Member, Integer> pending(Member me) {
        Map<Member, Integer> ids = new java.util.LinkedHashMap<Member, Integer>();
        for (Map.Entry<Integer, int[]> e : requests.entrySet()) {
            if (e.getValue()[1] == me.id) {
                ids.put(byId("" + e.getValue()[0]), e.getKey());
            }
        }
        return ids;
    }

    private static String digits(String s) {
        return s == null ? "" : s.replaceAll("[^0-9]", "");
    }

    // ---------------------------------------------------------------- widgets, photos, messages

    private void mobile(HttpExchange ex, String name, Map<String, String> q, byte[] body, String contentType) throws IOException {
        switch (name) {
            case "JavaViewMessages180.asp":
                xml(ex, viewMessages(q));
                return;
            case "JavaSendMessage180.asp": {
                Member owner = byWidget(q.get("widgetid"));
                Member sender = byId(q.get("viewerid"));
                boolean ok = owner != null && sender != null && !owner.blocked.contains(sender.id);
                if (ok) {
                    messages.add(new Message(owner.widgetId, sender, q.get("body"), "true".equals(q.get("priv"))));
                    if (sender != owner) {
                        owner.unread++;
                    }
                }
                text(ex, "" + ok);
                return;
            }
            case "widget.asp":
                widget(ex, q);
                return;
            case "uploadfile.asp": {
                Map<String, byte[]> parts = multipart(body, contentType);
                Member m = bySerial(new String(parts.get("phone"), StandardCharsets.UTF_8));
                if (m == null) {
                    send(ex, 403, "text/plain", "unknown member".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                addPhoto(m, parts.get("abc"), new String(parts.get("title"), StandardCharsets.UTF_8));
                text(ex, "ok");
                return;
            }
            case "myphotowidget.asp": {
                Member m = byEncrypted(q.get("phone"));
                Photo p = m.photos.get(0);
                if (q.containsKey("title")) {
                    p.caption = q.get("title");
                } else {
                    p.rotation = Integer.parseInt(q.get("rotate"));
                }
                text(ex, "ok");
                return;
            }
            case "ManagePhotos.asp": {
                Member m = bySerial(q.get("login"));
                int index = Integer.parseInt(q.get("index")) - 1;
                if (index >= 0 && index < m.photos.size()) {
                    Photo p = m.photos.remove(index);
                    if (q.containsKey("profileid")) {
                        m.photos.add(0, p);
                    }
                }
                text(ex, "ok");
                return;
            }
            case "myaccount.asp": {
                Member m = bySerial(q.get("login"));
                if (q.containsKey("blockid")) {
                    m.blocked.add(Integer.valueOf(q.get("blockid")));
                } else {
                    m.blocked.remove(Integer.valueOf(q.get("unblockid")));
                }
                text(ex, "ok");
                return;
            }
            case "Profile.asp":
                send(ex, 200, "text/html", profile(q).getBytes(StandardCharsets.UTF_8));
                return;
            case "JavaChatRooms200.asp": {
                StringBuilder sb = new StringBuilder("<rooms>");
                for (ChatRoom r : rooms) {
                    sb.append("<room>").append(tag("icon", r.icon)).append(tag("name", r.name)).append(tag("id", r.id))
                            .append(tag("count", "" + r.lines.size())).append("</room>");
                }
                xml(ex, sb.append("</rooms>").toString());
                return;
            }
            case "ReportAbuse.asp":
                reports.add(q.get("widgetid") + ": " + q.get("reason") + " (" + q.get("Login") + ")");
                text(ex, "ok");
                return;
            case "mywidget.asp":
            case "mywauwwee.asp": {
                Member m = byWidget(q.get("widgetid"));
                if (m != null) {
                    m.viewers++;
                }
                text(ex, "ok");
                return;
            }
            case "sendwidgetmessage.asp":
                shares.add(q.get("erecipients") + ": " + q.get("sender") + " shares widget " + q.get("widgetid"));
                text(ex, "sent");
                return;
            case "sendmessage.asp":
                errorMails.add(q.get("subject") + "\n" + q.get("body"));
                text(ex, "sent");
                return;
            default:
                send(ex, 200, "text/html", "<html><body>Wauwwee</body></html>".getBytes(StandardCharsets.UTF_8));
        }
    }

    private String viewMessages(Map<String, String> q) {
        Member owner = byWidget(q.get("widgetid"));
        Member viewer = byId(q.get("viewerid"));
        List<Message> list = new ArrayList<Message>();
        for (Message m : messages) {
            boolean visible = !m.priv || viewer != null && (viewer == owner || viewer == m.sender);
            if (String.valueOf(m.widgetId).equals(q.get("widgetid")) && visible
                    && (owner == null || !owner.blocked.contains(m.sender.id))) {
                list.add(0, m);
            }
        }
        if (owner != null && viewer == owner) {
            owner.unread = 0;
        }
        int from = Integer.parseInt(q.get("from")), to = Math.min(Integer.parseInt(q.get("to")), list.size());
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        StringBuilder sb = new StringBuilder("<Messages debug=\"" + list.size() + "\">");
        for (int i = from; i < to; i++) {
            Message m = list.get(i);
            Member s = m.sender;
            sb.append("<Message>").append(tag("text", m.text)).append(tag("date", format.format(m.date)))
                    .append(tag("sender", s.nick)).append(tag("serial", s.serial)).append(tag("widgetid", "" + s.widgetId))
                    .append(tag("userid", "" + s.id)).append(tag("moodid", s.mood)).append(tag("points", "" + s.viewers))
                    .append(tag("country", iso2(s))).append(tag("private", m.priv ? "True" : "False"))
                    .append(tag("online", s.online ? "True" : "False")).append("</Message>");
        }
        return sb.append("</Messages>").toString();
    }

    private void widget(HttpExchange ex, Map<String, String> q) throws IOException {
        Member m = bySerial(q.get("login"));
        String command = q.get("command");
        if ("title".equals(command)) {
            int index = Integer.parseInt(q.get("index"));
            text(ex, m == null || index > m.photos.size() ? "" : m.photos.get(index - 1).caption);
        } else if ("preview".equals(command)) {
            BufferedImage img = m.photos.isEmpty() ? plain(40, 40, 0x888888, null)
                    : scaled(ImageIO.read(new ByteArrayInputStream(rendered(m.photos.get(0)))), 40, 40);
            send(ex, 200, "image/png", image(img, "png"));
        } else if (q.containsKey("part")) {
            int part = Integer.parseInt(q.get("part"));
            m.gender = "female".equals(q.get("gender")) ? "F" : "M";
            m.avatar.put(part / 100, part % 100);
            if (q.containsKey("color")) {
                int color = Integer.parseInt(q.get("color"), 16);
                if (part / 100 == 1) {
                    m.faceColor = color;
                } else if (part / 100 == 2) {
                    m.eyeColor = color;
                } else {
                    m.hairColor = color;
                }
            }
            text(ex, "ok");
        } else if (m == null) {
            send(ex, 404, "text/plain", "no such member".getBytes(StandardCharsets.UTF_8));
        } else {
            String[] size = (q.get("data") == null ? "50x50" : q.get("data")).split("x");
            send(ex, 200, "image/png", image(avatar(m, Integer.parseInt(size[0]), Integer.parseInt(size[1])), "png"));
        }
    }

    private void chat(HttpExchange ex, Map<String, String> q) throws IOException {
        ChatRoom room = null;
        for (ChatRoom r : rooms) {
            if (r.id.equals(q.get("roomid"))) {
                room = r;
            }
        }
        if (q.containsKey("body")) {
            room.lines.add(new Message(0, bySerial(q.get("Login")), q.get("body"), false));
            text(ex, "ok");
            return;
        }
        StringBuilder sb = new StringBuilder("<html><body><b>" + room.name + "</b><hr size='1' />\n");
        for (int i = room.lines.size() - 1; i >= Math.max(0, room.lines.size() - 20); i--) {
            Message m = room.lines.get(i);
            sb.append("<a href='profile.asp?login=").append(m.sender.serial).append("&amp;r=").append(room.id)
                    .append("'><img src='avatar.png' alt='").append(m.sender.nick).append("' /></a>&nbsp;")
                    .append(m.text.replace("<", "&lt;")).append("<br />\n");
        }
        send(ex, 200, "text/html", sb.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8));
    }

    // ---------------------------------------------------------------- images

    private static BufferedImage plain(int w, int h, int rgb, String text) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, w, h);
        if (text != null) {
            g.setColor(Color.WHITE);
            g.drawString(text, 4, h / 2 + 5);
        }
        g.dispose();
        return img;
    }

    private static byte[] drawPhoto(String owner, String caption, int seed) {
        BufferedImage img = plain(160, 120, Color.HSBtoRGB(seed / 12f, 0.5f, 0.8f), null);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(Color.HSBtoRGB(seed / 12f + 0.5f, 0.6f, 0.6f)));
        g.fillOval(30 + seed * 7 % 60, 20, 60, 60);
        g.setColor(Color.WHITE);
        g.drawString(caption, 6, 100);
        g.drawString(owner, 6, 114);
        g.dispose();
        return image(img, "jpg");
    }

    private static BufferedImage scaled(BufferedImage src, int w, int h) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.drawImage(src, 0, 0, w, h, null);
        g.dispose();
        return img;
    }

    /** The photo as uploaded, turned by its rotation (positive turns left). */
    public static byte[] rendered(Photo p) throws IOException {
        int turns = ((p.rotation / 90) % 4 + 4) % 4;
        if (turns == 0) {
            return p.original;
        }
        BufferedImage src = ImageIO.read(new ByteArrayInputStream(p.original));
        boolean swap = turns % 2 == 1;
        BufferedImage img = new BufferedImage(swap ? src.getHeight() : src.getWidth(), swap ? src.getWidth() : src.getHeight(),
                BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        AffineTransform t = new AffineTransform();
        t.translate(img.getWidth() / 2.0, img.getHeight() / 2.0);
        t.rotate(-turns * Math.PI / 2);
        t.translate(-src.getWidth() / 2.0, -src.getHeight() / 2.0);
        g.drawImage(src, t, null);
        g.dispose();
        return image(img, "jpg");
    }

    private static byte[] flag(String iso2) {
        BufferedImage img = plain(16, 11, 0xffffff, null);
        Graphics2D g = img.createGraphics();
        for (int i = 0; i < 3; i++) {
            g.setColor(new Color(Color.HSBtoRGB((iso2.hashCode() >> (4 * i) & 15) / 16f, 0.7f, 0.9f)));
            g.fillRect(0, i * 4, 16, 4);
        }
        g.dispose();
        return image(img, "png");
    }

    /** Draws the member's avatar from the stored parts and colours. */
    public BufferedImage avatar(Member m, int w, int h) {
        BufferedImage img = plain(w, h, "F".equals(m.gender) ? 0xf4d0e0 : 0xd0e0f4, null);
        Graphics2D g = img.createGraphics();
        g.scale(w / 100.0, h / 100.0);
        int face = part(m, 1), eye = part(m, 2), hair = part(m, 3), mouth = part(m, 4), nose = part(m, 5);
        g.setColor(new Color(m.hairColor));
        if (hair != 5) {
            g.fillRect(18, hair == 2 ? 14 : 10, 64, hair == 2 ? 70 : 30);
        }
        g.setColor(new Color(m.faceColor));
        g.fillOval(25 - 3 * face, 18 + face, 50 + 6 * face, 66 - 2 * face);
        g.setColor(new Color(m.eyeColor));
        g.fillOval(36 - eye, 42, 6 + 2 * eye, 4 + 2 * (eye % 3));
        g.fillOval(58 - eye, 42, 6 + 2 * eye, 4 + 2 * (eye % 3));
        g.setColor(Color.DARK_GRAY);
        g.setStroke(new BasicStroke(2));
        g.drawLine(50, 48, 50 - nose, 56 + nose);
        g.drawArc(38, 58 + mouth, 24, 6 + 2 * mouth, 180, 180);
        g.dispose();
        return img;
    }

    private static int part(Member m, int kind) {
        Integer p = m.avatar.get(kind);
        return p == null ? 1 : p;
    }

    private static byte[] image(BufferedImage img, String format) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, format, out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- HTTP helpers

    private static String tag(String name, String value) {
        return "<" + name + ">" + (value == null ? "" : value.replace("&", "&amp;").replace("<", "(")) + "</" + name + ">";
    }

    static Map<String, String> parseQuery(String raw) throws IOException {
        Map<String, String> q = new HashMap<String, String>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return q;
    }

    /** The parts of a multipart/form-data body, by name. */
    static Map<String, byte[]> multipart(byte[] body, String contentType) {
        byte[] boundary = ("--" + contentType.substring(contentType.indexOf("boundary=") + 9)).getBytes(StandardCharsets.ISO_8859_1);
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String sep = new String(boundary, StandardCharsets.ISO_8859_1);
        Map<String, byte[]> parts = new HashMap<String, byte[]>();
        for (String part : text.split(java.util.regex.Pattern.quote(sep))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            int nameAt = part.indexOf("name=\"");
            if (headerEnd < 0 || nameAt < 0 || nameAt > headerEnd) {
                continue;
            }
            String name = part.substring(nameAt + 6, part.indexOf('"', nameAt + 6));
            String value = part.substring(headerEnd + 4);
            if (value.endsWith("\r\n")) {
                value = value.substring(0, value.length() - 2);
            }
            parts.put(name, value.getBytes(StandardCharsets.ISO_8859_1));
        }
        return parts;
    }

    private static byte[] read(InputStream in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        try {
            for (int n; (n = in.read(buf)) > 0;) {
                out.write(buf, 0, n);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private static void xml(HttpExchange ex, String xml) throws IOException {
        send(ex, 200, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
    }

    private static void text(HttpExchange ex, String text) throws IOException {
        send(ex, 200, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }
}
