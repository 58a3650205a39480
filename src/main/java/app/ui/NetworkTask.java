package app.ui;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import z.playw.template.Mid;

/**
 * One request to the game's server over http: it posts the type, the account header and the
 * request, and reads back a status byte and the rest as the response.
 */
public final class NetworkTask implements Runnable {

    /**
     * Empty until refreshHeader has run once.
     */
    private static byte[] header = new byte[0];

    public final int type;
    public final ByteArrayOutputStream request;
    public ByteArrayInputStream response;
    public HttpConnection connection;
    /** The server's status; -1 while none came, as after a failed connection. */
    public int status = -1;

    public NetworkTask(int type, ByteArrayOutputStream request) {
        this.type = type;
        this.request = request;
    }

    /** Takes the account (user code and password) as it stands now into the header. */
    public static void refreshHeader() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(baos);
            // writeUTF gives a two-byte length and then the characters, so the server can split
            // user code from password.
            out.write(Mid.encodeString(Mid.userCode));
            out.write(Mid.encodeString(Mid.password));
            header = baos.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void writeHeader(DataOutputStream out) throws IOException {
        out.write(header);
    }

    public void run() {
        try {
            connection = (HttpConnection) Connector.open(Mid.serverUrl);
            connection.setRequestMethod(HttpConnection.POST);
            DataOutputStream out = connection.openDataOutputStream();
            // Body order: one type byte, the account header, then the request bytes.
            out.writeByte(type);
            // Read again on every send, so a login changed since the last request is used.
            refreshHeader();
            writeHeader(out);
            out.write(request.toByteArray());
            out.close();
            InputStream in = connection.openInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // Reads to the end of the stream, because the length of the answer is not known in
            // advance.
            for (int b = in.read(); b != -1; b = in.read()) {
                body.write(b);
            }
            in.close();
            byte[] data = body.toByteArray();
            // The response skips the first byte, which is the status.
            response = new ByteArrayInputStream(data, 1, data.length - 1);
            // A signed byte, so the status ranges from -128 to 127. An empty body makes data[0]
            // throw, and the catch turns that into -1.
            status = data[0];
        } catch (Exception e) {
            status = -1;
        }
    }

    /** Sends a play event without waiting; nothing reads the answer. */
    public static void trackEvent(long time, int kind, int mode, int value) {
        // The request is 20 bytes: a long and three ints.
        final NetworkTask task = new NetworkTask(1, new ByteArrayOutputStream());
        DataOutputStream out = new DataOutputStream(task.request);
        try {
            out.writeLong(time);
            out.writeInt(kind);
            out.writeInt(mode);
            out.writeInt(value);
        } catch (IOException e) {
            return;
        }
        // A separate thread, so the caller never blocks on the network.
        new Thread(new Runnable() {
            public void run() {
                task.run();
                try {
                    // Null when Connector.open itself failed.
                    if (task.connection != null) {
                        task.connection.close();
                    }
                } catch (IOException e) {
                    // the event is sent; nothing waits for it
                }
            }
        }).start();
    }
}
