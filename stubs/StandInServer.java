// Stand-in for the real login and game server: the README's run command and the tests
// start it instead of a real back end.  Plain Java 17, no dependencies:
//     java stubs/StandInServer.java [port] [seats]        (defaults: 18080, 2)
// One port on 127.0.0.1 speaks both HTTP (one POST per message) and a socket line protocol.
// Accounts, sessions and the single table live in memory only.  On standard input,
// "down SECONDS" drops every connection and refuses new ones for that long (state is kept).

import java.io.*;
import java.net.*;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInServer {
    static final Charset L1 = StandardCharsets.ISO_8859_1;
    static final int ROWS = 8, COLS = 9, ITEM_PAIRS = 3, PAIRS = 21;
    static final Random RND = new SecureRandom();
    static final Object LOCK = new Object();  // guards every field below marked "state"

    static final class Account {
        final String uid, name, pwd;
        int img, points;
        Account(String uid, String name, String pwd, int img) {
            this.uid = uid; this.name = name; this.pwd = pwd; this.img = img;
        }
    }

    static final class Session {
        final String sid;
        final Account acc;
        final Deque<String> queue = new ArrayDeque<>();  // messages not yet delivered
        LineConn live;                                    // socket to push to, if any
        Session(String sid, Account acc) { this.sid = sid; this.acc = acc; }
    }

    /** A line-protocol connection; messages written to it are pushed at once. */
    static final class LineConn {
        final OutputStream out;
        Session session;
        LineConn(OutputStream out) { this.out = out; }
        boolean write(String msg) {
            try {
                out.write((escape(msg) + "\n").getBytes(L1));
                out.flush();
                return true;
            } catch (IOException e) {
                return false;
            }
        }
    }

    // ---- state
    static final Map<String, Account> accountsByUid = new HashMap<>(), accountsByName = new HashMap<>();
    static final Map<String, Session> sessions = new HashMap<>();
    static int nextUid = 10001;
    static Session[] seat;       // the one table
    static boolean[] ready;
    static boolean running;      // a round is being played
    static int[][][] board;      // each seat's own copy of the board
    static int[][] layout;       // 1 where a tile was dealt
    static int[] score;          // percent cleared, per seat

    // ---- networking
    static int port;
    static volatile ServerSocket listener;
    static final Set<Socket> openSockets = ConcurrentHashMap.newKeySet();

    public static void main(String[] args) throws Exception {
        port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        int seats = Math.max(1, args.length > 1 ? Integer.parseInt(args[1]) : 2);
        seat = new Session[seats];
        ready = new boolean[seats];
        board = new int[seats][][];
        score = new int[seats];
        startListening();
        say("listening on 127.0.0.1:" + port);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, L1));
        try {
            for (String line; (line = in.readLine()) != null; ) control(line.trim());
        } catch (IOException ignored) {
            // stdin gone: keep serving
        }
        new CountDownLatch(1).await();  // EOF on stdin does not stop the server; killing it does
    }

    static void say(String line) {
        System.out.println(line);
        System.out.flush();
    }

    static void startListening() throws IOException {
        ServerSocket ss = new ServerSocket();
        ss.setReuseAddress(true);
        ss.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 50);
        port = ss.getLocalPort();  // keeps the real port when started with 0
        listener = ss;
        new Thread(() -> acceptLoop(ss), "accept").start();
    }

    static void acceptLoop(ServerSocket ss) {
        while (!ss.isClosed()) {
            try {
                Socket c = ss.accept();
                openSockets.add(c);
                if (ss.isClosed()) close(c);  // raced with "down"
                else new Thread(() -> serve(c), "conn").start();
            } catch (IOException e) {
                // closed by "down", or a failed accept: the loop condition decides
            }
        }
    }

    static void close(Socket c) {
        try { c.close(); } catch (IOException ignored) { }
        openSockets.remove(c);
    }

    /** Commands read from standard input. */
    static void control(String line) throws InterruptedException {
        String[] w = line.split("\\s+");
        if (w[0].equals("down")) {
            double secs = 1;
            try { if (w.length > 1) secs = Double.parseDouble(w[1]); } catch (NumberFormatException ignored) { }
            try { listener.close(); } catch (IOException ignored) { }
            for (Socket c : openSockets) close(c);
            say("down");
            Thread.sleep((long) (secs * 1000));
            while (true) {
                try { startListening(); break; } catch (IOException e) { Thread.sleep(200); }
            }
            say("up");
        } else if (!line.isEmpty()) {
            System.err.println("unknown command: " + line + "  (known: down SECONDS)");
        }
    }

    // ---------------------------------------------------------------- connections

    static void serve(Socket c) {
        try (c) {
            BufferedInputStream in = new BufferedInputStream(c.getInputStream());
            OutputStream out = c.getOutputStream();
            if (looksLikeHttp(in)) serveHttp(in, out);
            else serveLines(in, out);
        } catch (IOException ignored) {
            // peer went away or "down" closed the socket
        } finally {
            openSockets.remove(c);
        }
    }

    /** Peeks at the first bytes: an HTTP request line starts with "POST ". */
    static boolean looksLikeHttp(BufferedInputStream in) throws IOException {
        in.mark(8);
        try {
            return Arrays.equals(in.readNBytes(5), "POST ".getBytes(L1));
        } finally {
            in.reset();
        }
    }

    /** Reads one '\n'-terminated Latin-1 line without the line end; null at end of stream. */
    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) >= 0 && b != '\n') buf.write(b);
        if (b < 0 && buf.size() == 0) return null;
        String s = buf.toString(L1);
        return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
    }

    static void serveLines(InputStream in, OutputStream out) throws IOException {
        LineConn conn = new LineConn(out);
        try {
            for (String line; (line = readLine(in)) != null; ) {
                if (!line.isEmpty()) handle(line, conn);
            }
        } finally {
            synchronized (LOCK) {
                if (conn.session != null && conn.session.live == conn) conn.session.live = null;
            }
        }
    }

    static void serveHttp(InputStream in, OutputStream out) throws IOException {
        String requestLine = readLine(in);  // method and path (plain or absolute URL) do not matter
        if (requestLine == null) return;
        Map<String, String> headers = new HashMap<>();  // X-Online-Host and the like are accepted and ignored
        for (String l; (l = readLine(in)) != null && !l.isEmpty(); ) {
            int i = l.indexOf(':');
            if (i > 0) headers.put(l.substring(0, i).trim().toLowerCase(Locale.ROOT), l.substring(i + 1).trim());
        }
        // a message comes as the body (with its Content-Length) or, with no body, in "autodata"
        byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
        String msg = new String(body, L1).replaceAll("[\r\n]+$", "");
        if (msg.isEmpty()) msg = headers.getOrDefault("autodata", "");
        List<String> replies = msg.isEmpty() ? List.of() : handle(msg, null);

        StringBuilder text = new StringBuilder("<p>");
        for (int i = 0; i < replies.size(); i++) text.append(i > 0 ? "\n" : "").append(escape(replies.get(i)));
        byte[] bytes = text.append("</p>").toString().getBytes(L1);
        out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nContent-Length: " + bytes.length
                + "\r\nConnection: close\r\n\r\n").getBytes(L1));
        out.write(bytes);
        out.flush();
    }

    // ---------------------------------------------------------------- encoding

    static final Pattern NCR = Pattern.compile("&#(\\d{1,7});");

    /** Client to server: only "&#N;" is decoded. */
    static String decode(String s) {
        Matcher m = NCR.matcher(s);
        StringBuilder b = new StringBuilder();
        while (m.find()) {
            int cp = Integer.parseInt(m.group(1));
            String ch = Character.isValidCodePoint(cp) ? new String(Character.toChars(cp)) : m.group();
            m.appendReplacement(b, Matcher.quoteReplacement(ch));
        }
        return m.appendTail(b).toString();
    }

    /** Server to client: &amp; &lt; &gt; and &#N; for every char above 255 (UTF-16 units). */
    static String escape(String s) {
        StringBuilder b = new StringBuilder(s.length() + 16);
        for (char ch : s.toCharArray()) {
            if (ch == '&') b.append("&amp;");
            else if (ch == '<') b.append("&lt;");
            else if (ch == '>') b.append("&gt;");
            else if (ch > 255) b.append("&#").append((int) ch).append(';');
            else b.append(ch);
        }
        return b.toString();
    }

    /** Reads a parameter the way the client does: after "&key=", up to the next '&' or the end. */
    static String param(String msg, String key) {
        String k = "&" + key + "=";
        int i = msg.indexOf(k);
        if (i < 0) return null;
        int from = i + k.length(), end = msg.indexOf('&', from);
        return msg.substring(from, end < 0 ? msg.length() : end);
    }

    static String param(String msg, String key, String dflt) {
        String v = param(msg, key);
        return v == null || v.isEmpty() ? dflt : v;
    }

    static int toInt(String s, int dflt) {
        try { return s == null ? dflt : Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return dflt; }
    }

    static int typeOf(String msg) {
        int i = msg.indexOf('&');
        return toInt(i < 0 ? msg : msg.substring(0, i), -1);
    }

    // ---------------------------------------------------------------- dispatch

    /**
     * Handles one client message.  With a line connection the replies are pushed on it and the
     * result is empty; for HTTP (conn == null) the replies are returned.
     */
    static List<String> handle(String raw, LineConn conn) {
        String msg = decode(raw);
        int type = typeOf(msg);
        String sid = param(msg, "sid");
        synchronized (LOCK) {
            if (sid == null) {
                List<String> out = new ArrayList<>();
                Session fresh = login(type, msg, out);
                if (conn == null) return out;
                for (String m : out) conn.write(m);
                if (fresh != null) bind(fresh, conn);  // the login socket carries the new session
                return List.of();
            }
            Session s = sessions.get(sid);
            if (s == null) return List.of();
            if (conn != null) bind(s, conn);
            game(type, msg, s);
            if (conn != null) return List.of();
            List<String> out = new ArrayList<>(s.queue);
            s.queue.clear();
            return out;
        }
    }

    static void bind(Session s, LineConn conn) {
        if (conn.session != null && conn.session != s && conn.session.live == conn) conn.session.live = null;
        conn.session = s;
        s.live = conn;
        while (!s.queue.isEmpty() && s.live != null) {
            if (s.live.write(s.queue.peek())) s.queue.poll();
            else s.live = null;
        }
    }

    /** Delivers a message to a session: pushed if it has a live socket, else queued. */
    static void send(Session s, String msg) {
        if (s.live != null && s.queue.isEmpty() && s.live.write(msg)) return;
        s.live = null;
        s.queue.add(msg);
    }

    static void toSeats(String msg, int except) {
        for (int k = 0; k < seat.length; k++) if (seat[k] != null && k != except) send(seat[k], msg);
    }

    // ---------------------------------------------------------------- login part

    static Session login(int type, String msg, List<String> out) {
        switch (type) {
            case 0 -> out.add("0");
            case 1 -> {
                String name = param(msg, "uname", "");
                if (name.isEmpty()) out.add("1&err=用户名不能为空");
                else if (accountsByName.containsKey(name)) out.add("1&err=用户名已被使用");
                else {
                    Account a = new Account(String.valueOf(nextUid++), name, param(msg, "pwd", ""), avatar(msg, 0));
                    accountsByUid.put(a.uid, a);
                    accountsByName.put(a.name, a);
                    out.add("1&uid=" + a.uid);
                }
            }
            case 2 -> {
                String who = param(msg, "uid", "");
                Account a = accountsByUid.containsKey(who) ? accountsByUid.get(who) : accountsByName.get(who);
                if (a == null) {
                    out.add("2&err=用户不存在");
                } else if (!a.pwd.equals(param(msg, "pwd", ""))) {
                    out.add("2&err=密码错误");
                } else {
                    a.img = avatar(msg, a.img);
                    Session s = new Session(newSid(), a);
                    sessions.put(s.sid, s);
                    out.add("2&sid=" + s.sid + "&uid=" + a.uid + "&name=" + a.name);
                    if ("1".equals(param(msg, "isAutoStart"))) sit(s);
                    return s;
                }
            }
            default -> { }
        }
        return null;
    }

    static int avatar(String msg, int dflt) {
        int i = toInt(param(msg, "imgidx"), dflt);
        return i >= 0 && i <= 3 ? i : dflt;
    }

    static String newSid() {
        String abc = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder b = new StringBuilder();
        do {
            b.setLength(0);
            for (int i = 0; i < 16; i++) b.append(abc.charAt(RND.nextInt(abc.length())));
        } while (sessions.containsKey(b.toString()));
        return b.toString();
    }

    // ---------------------------------------------------------------- table

    static int seatOf(Session s) {
        for (int k = 0; k < seat.length; k++) if (seat[k] == s) return k;
        return -1;
    }

    /** Seats the player (keeping an existing seat of the same account), marks it ready. */
    static int sit(Session s) {
        int k = -1;
        for (int i = 0; i < seat.length && k < 0; i++) if (seat[i] != null && seat[i].acc == s.acc) k = i;
        boolean moved = k >= 0 && seat[k] != s;
        if (moved) sessions.remove(seat[k].sid);  // the seat moves to the new session
        for (int i = 0; i < seat.length && k < 0; i++) if (seat[i] == null) k = i;
        if (k < 0) return -1;  // table full
        seat[k] = s;
        ready[k] = true;
        if (!moved) seatingChanged();  // a moved seat's client gets the table (and 25) by its hello
        maybeDeal();
        return k;
    }

    static void seatingChanged() {
        for (int i = 0; i < seat.length; i++) if (seat[i] != null) send(seat[i], seating(i));
    }

    static String seating(int me) {
        StringJoiner uids = new StringJoiner(";"), names = new StringJoiner(";"),
                imgs = new StringJoiner(";"), points = new StringJoiner(";");
        for (Session s : seat) {
            uids.add(s == null ? "-" : s.acc.uid);
            names.add(s == null ? "-" : s.acc.name);
            imgs.add(s == null ? "-1" : String.valueOf(s.acc.img));
            points.add(s == null ? "0" : String.valueOf(s.acc.points));
        }
        return "21&tableNo=1&myTurn=" + me + "&count=" + seat.length + "&uids=" + uids
                + "&names=" + names + "&imgs=" + imgs + "&points=" + points;
    }

    static void maybeDeal() {
        if (running) return;
        for (int k = 0; k < seat.length; k++) if (seat[k] == null || !ready[k]) return;
        List<Integer> tiles = new ArrayList<>();
        for (int i = 0; i < PAIRS; i++) {
            int v = i < ITEM_PAIRS ? RND.nextInt(5) : 5 + RND.nextInt(16);
            tiles.add(v);
            tiles.add(v);
        }
        Collections.shuffle(tiles, RND);
        int[][] map = new int[ROWS][COLS];
        layout = new int[ROWS][COLS];
        for (int[] row : map) Arrays.fill(row, -1);
        Iterator<Integer> it = tiles.iterator();
        for (int r = 1; r <= 6; r++) {
            for (int c = 1; c <= 7; c++) {
                map[r][c] = it.next();
                layout[r][c] = 1;
            }
        }
        for (int k = 0; k < seat.length; k++) {
            board[k] = new int[ROWS][];
            for (int r = 0; r < ROWS; r++) board[k][r] = map[r].clone();
            score[k] = 0;
        }
        running = true;
        toSeats("24&map=" + grid(map), -1);
    }

    static String grid(int[][] g) {
        StringJoiner rows = new StringJoiner(",");
        for (int[] row : g) {
            StringJoiner cells = new StringJoiner(";");
            for (int v : row) cells.add(String.valueOf(v));
            rows.add(cells.toString());
        }
        return rows.toString();
    }

    // ---------------------------------------------------------------- game part

    static void game(int type, String msg, Session s) {
        int me = seatOf(s);
        switch (type) {
            case 0 -> {
                if ("1".equals(param(msg, "hello"))) {
                    send(s, seating(me));
                    if (running && me >= 0) send(s, resume(me));
                }
            }
            case 22 -> {
                if (me < 0) sit(s);  // not seated yet: take a free seat
                else {
                    ready[me] = true;
                    maybeDeal();
                }
            }
            case 6 -> chat(msg, s, me);
            case 202 -> toSeats("202&posID=" + param(msg, "posID", String.valueOf(me))
                    + "&value=" + param(msg, "value", "0"), me);
            case 203 -> progress(msg, me);
            case 23 -> {
                sessions.remove(s.sid);
                if (me >= 0) {
                    seat[me] = null;
                    ready[me] = false;
                    running = false;  // a round in play ends without a result
                    seatingChanged();
                }
            }
            default -> { }
        }
    }

    static void chat(String msg, Session s, int me) {
        String out = "6&posID=" + me + "&uid=" + s.acc.uid + "&name=" + s.acc.name
                + "&text=" + param(msg, "text", "");
        String to = param(msg, "touid", "");
        if (to.isEmpty()) {
            toSeats(out, me);
        } else {
            for (Session t : sessions.values()) if (t.acc.uid.equals(to)) send(t, out + "&private=1");
        }
    }

    static String resume(int me) {
        StringJoiner scores = new StringJoiner(";");
        for (int v : score) scores.add(String.valueOf(v));
        return "25&map=" + grid(board[me]) + "&mapArr=" + grid(layout) + "&score=" + scores
                + "&CurClientState=1&myTurn=" + me;
    }

    static void progress(String msg, int me) {
        String pos = param(msg, "posID", String.valueOf(me));
        int k = me >= 0 ? me : toInt(pos, -1);
        if (k < 0 || k >= seat.length) k = -1;
        int sc = toInt(param(msg, "score"), 0);
        String base = "203&posID=" + pos + "&score=" + sc + "&LianJi=" + param(msg, "LianJi", "0");
        if (k >= 0) {
            score[k] = sc;
            String cells = param(msg, "m", "");
            if (board[k] != null && !cells.isEmpty()) {
                for (String cell : cells.split(";")) {
                    String[] rc = cell.split(",");
                    int r = rc.length == 2 ? toInt(rc[0], -1) : -1, c = rc.length == 2 ? toInt(rc[1], -1) : -1;
                    if (r >= 0 && r < ROWS && c >= 0 && c < COLS) board[k][r][c] = -1;
                }
            }
        }
        if (sc < 100) {
            toSeats(base + "&result=0", -1);
        } else if (running && k >= 0 && seat[k] != null) {
            StringJoiner pts = new StringJoiner(";");
            for (int j = 0; j < seat.length; j++) {
                Account a = seat[j] == null ? null : seat[j].acc;
                if (a != null) a.points = j == k ? a.points + 10 : Math.max(0, a.points - 5);
                pts.add(a == null ? "0" : String.valueOf(a.points));
            }
            for (int j = 0; j < seat.length; j++) {
                if (seat[j] != null) send(seat[j], base + "&result=" + (j == k ? 1 : 2) + "&points=" + pts);
            }
            running = false;
            Arrays.fill(ready, false);
        }
        // score >= 100 with no round running (e.g. a late finisher): nothing to report
    }
}
