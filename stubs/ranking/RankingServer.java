// Plain stand-in for the game's online ranking server: keeps accounts, scores and
// messages in memory. Start it with `java stubs/ranking/RankingServer.java [port]`
// (default port 8765).
package ranking;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class RankingServer {

    static final class Account {
        String nickname;
        String code;
        String password;
        int number;
        int messagesSent;
    }

    static final class Score {
        Account account;
        int score;
        long order;
    }

    private static Map<String, Account> accounts;
    private static Map<String, List<Score>> scores;
    private static Map<String, Integer> events;
    private static List<String> messages;
    private static long scoreOrder;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        HttpServer server = start(port);
        System.out.println("ranking stand-in listening on http://localhost:" + server.getAddress().getPort() + "/");
    }

    public static HttpServer start(int port) throws IOException {
        synchronized (RankingServer.class) {
            accounts = new HashMap<String, Account>();
            scores = new HashMap<String, List<Score>>();
            events = new HashMap<String, Integer>();
            messages = new ArrayList<String>();
            scoreOrder = 0;
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = readAll(exchange.getRequestBody());
                ByteArrayOutputStream reply = new ByteArrayOutputStream();
                synchronized (RankingServer.class) {
                    try {
                        answer(new DataInputStream(new ByteArrayInputStream(body)), new DataOutputStream(reply));
                    } catch (IOException e) {
                        reply.reset();
                        reply.write(1);
                    }
                }
                byte[] out = reply.toByteArray();
                exchange.sendResponseHeaders(200, out.length);
                OutputStream os = exchange.getResponseBody();
                os.write(out);
                os.close();
            }
        });
        server.start();
        return server;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[1024];
        int n;
        while ((n = in.read(chunk)) > 0) {
            buf.write(chunk, 0, n);
        }
        in.close();
        return buf.toByteArray();
    }

    private static Account find(String code) {
        return accounts.get(code.toUpperCase(Locale.ENGLISH));
    }

    private static void answer(DataInputStream in, DataOutputStream out) throws IOException {
        int type = in.readByte();
        String userCode = in.readUTF();
        String password = in.readUTF();
        if (type == 3) {
            if (userCode.length() == 0) {
                out.writeByte(1);
                return;
            }
            Account account = find(userCode);
            if (account == null) {
                account = new Account();
                account.nickname = userCode;
                account.code = userCode.toUpperCase(Locale.ENGLISH);
                account.password = password;
                account.number = accounts.size() + 1;
                accounts.put(account.code, account);
            } else if (!account.password.equals(password)) {
                out.writeByte(13);
                return;
            }
            out.writeByte(4);
            out.writeUTF(account.code);
        } else if (type == 2) {
            String code = new String(readAll(in), "ISO-8859-1");
            out.writeByte(find(code) != null ? 0 : 5);
        } else if (type == 1) {
            in.readLong();
            String key = in.readInt() + "," + in.readInt();
            in.readInt();
            Integer count = events.get(key);
            events.put(key, count == null ? 1 : count + 1);
            out.writeByte(0);
        } else if (type == 4) {
            in.readByte();
            in.readByte();
            in.readByte();
            Account account = find(userCode);
            int count = 0;
            if (account != null) {
                count = Math.min(10, messages.size() - account.messagesSent);
            }
            out.writeByte(0);
            out.writeByte(count);
            for (int i = 0; i < count; i++) {
                byte[] text = messages.get(account.messagesSent + i).getBytes("ISO-8859-1");
                out.writeShort(text.length);
                out.write(text);
            }
            if (account != null) {
                account.messagesSent += count;
            }
        } else if (type == 0) {
            ranking(in, out);
        } else {
            out.writeByte(1);
        }
    }

    private static void ranking(DataInputStream in, DataOutputStream out) throws IOException {
        int action = in.readByte();
        if (action < 1 || action > 4) {
            out.writeByte(1);
            return;
        }
        if (action == 4) {
            in.readInt();
        }
        String userCode = in.readUTF();
        String password = in.readUTF();
        if (action != 3) {
            in.readByte();
        }
        String gameId = in.readUTF();
        in.readUTF();
        int score = action != 3 ? in.readInt() : 0;
        Account account = find(userCode);
        if (account == null) {
            out.writeByte(2);
            return;
        }
        if (!account.password.equals(password)) {
            out.writeByte(13);
            return;
        }
        if (action == 3) {
            out.writeByte(0);
            out.writeByte(0);
            out.writeInt(-1);
            out.writeInt(-1);
            out.writeInt(-1);
            return;
        }
        if (action == 4) {
            out.writeByte(0);
            out.writeByte(0);
            return;
        }
        List<Score> list = scores.get(gameId);
        if (list == null) {
            list = new ArrayList<Score>();
            scores.put(gameId, list);
        }
        if (action == 1 && score > 0) {
            record(list, account, score);
        }
        Collections.sort(list, new Comparator<Score>() {
            public int compare(Score x, Score y) {
                return x.score != y.score ? (x.score > y.score ? -1 : 1) : Long.compare(x.order, y.order);
            }
        });
        List<Integer> rows = new ArrayList<Integer>();
        int ownRow = 0;
        for (int i = 0; i < list.size(); i++) {
            boolean own = list.get(i).account == account;
            if (i < 5 || (own && ownRow == 0)) {
                rows.add(i);
                if (own) {
                    ownRow = rows.size();
                }
            }
        }
        out.writeByte(0);
        out.writeByte(rows.size());
        if (rows.isEmpty()) {
            return;
        }
        out.writeInt(ownRow);
        for (int i = 0; i < rows.size(); i++) {
            int rank = rows.get(i);
            Score entry = list.get(rank);
            out.writeInt(rank + 1);
            out.writeUTF(entry.account.nickname);
            out.write(String.valueOf(1000 + entry.account.number % 1000).substring(1).getBytes("ISO-8859-1"));
            out.writeInt(entry.score);
        }
    }

    private static void record(List<Score> list, Account account, int score) {
        int best = 0;
        Score mine = null;
        for (int i = 0; i < list.size(); i++) {
            Score entry = list.get(i);
            best = Math.max(best, entry.score);
            if (entry.account == account) {
                mine = entry;
            }
        }
        if (mine == null) {
            mine = new Score();
            mine.account = account;
            list.add(mine);
        } else if (mine.score >= score) {
            return;
        }
        mine.score = score;
        mine.order = scoreOrder++;
        if (score > best) {
            messages.add(account.nickname + " leads the ranking^with " + score + " points");
        }
    }
}
