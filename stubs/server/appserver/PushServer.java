// Stand-in for the push server the push connection (cn.weldalor.push.PushThread) dials. Plain JDK
// code written from that client; it is not the real server. It speaks the client's protocol: over
// TLS on loopback, frames of a varint length, a Packet (app.proto) and a trailing zero byte.
package appserver;

import app.proto.PacketProto;
import app.proto.PacketProto.Packet;

import com.google.protobuf.ByteString;
import com.google.protobuf.Descriptors;
import com.google.protobuf.DynamicMessage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * Answers a SYN that carries an install id with a SYNACK holding the client id (the same id for the
 * same install), a HEART with a HEART, and records the ACKs of the business messages it delivers
 * with {@link #deliver}. Anything else, or a frame without its trailing zero, ends the connection.
 */
public final class PushServer {
    private final ServerSocket server;
    private final SSLContext tls;
    private final Map<String, Socket> clients = new ConcurrentHashMap<>();
    private final AtomicLong nextMsgId = new AtomicLong(System.currentTimeMillis() * 1000);
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "pushserver");
        t.setDaemon(true);
        return t;
    });
    /** Every packet received, as "TYPE" (for a SYN "SYN installid appid clientver clienttype"). */
    public final List<String> received = new CopyOnWriteArrayList<>();
    /** The msgids of the ACKs received. */
    public final List<Long> acks = new CopyOnWriteArrayList<>();

    PushServer(SSLContext tls) throws IOException {
        this.tls = tls;
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        pool.execute(this::acceptLoop);
    }

    public int port() {
        return server.getLocalPort();
    }

    /** The client ids with a connection open now. */
    public Set<String> clientIds() {
        return clients.keySet();
    }

    /** Sends a business message to the client's open connection; returns its msgid. */
    public long deliver(String clientId, int datatype, byte[] data) throws IOException {
        long msgId = nextMsgId.incrementAndGet();
        Socket socket = clients.get(clientId);
        if (socket == null) throw new IOException("client " + clientId + " is not connected");
        write(socket.getOutputStream(), Packet.newBuilder().setType(Packet.Type.BUSSINESS).setMsgid(msgId).setDatatype(datatype)
                .setZiptype(0).setBussdata(ByteString.copyFrom(data)).build().toByteArray());
        return msgId;
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                pool.execute(() -> serve(s));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket plain) {
        String clientId = null;
        SSLSocket socket = null;
        try {
            socket = (SSLSocket) tls.getSocketFactory().createSocket(plain, null, plain.getPort(), true);
            socket.setUseClientMode(false);
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            byte[] body;
            while ((body = readFrame(in)) != null) {
                Packet packet = Packet.parseFrom(body);
                switch (packet.getType()) {
                    case SYN:
                        String installId = packet.getInstallidBytes().toStringUtf8();
                        received.add("SYN " + installId + " " + packet.getAppidBytes().toStringUtf8() + " "
                                + packet.getClientverBytes().toStringUtf8() + " " + packet.getClienttypeBytes().toStringUtf8());
                        if (installId.isEmpty()) {
                            write(out, Packet.newBuilder().setType(Packet.Type.ERR).build().toByteArray());
                            return;
                        }
                        clientId = "c" + AppServer.md5(installId).substring(0, 16);
                        clients.put(clientId, socket);
                        write(out, synAck(clientId));
                        break;
                    case HEART:
                        received.add("HEART");
                        write(out, Packet.newBuilder().setType(Packet.Type.HEART).build().toByteArray());
                        break;
                    case ACK:
                        received.add("ACK");
                        acks.add(packet.getMsgid());
                        break;
                    default:
                        received.add(packet.getType().name());
                        return;
                }
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            if (clientId != null) clients.remove(clientId, socket);
            try {
                plain.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** The generated builder has no clientid setter, so the SYNACK is built from the descriptor. */
    private static byte[] synAck(String clientId) {
        Descriptors.Descriptor type = PacketProto.getDescriptor().getMessageTypes().get(0);
        return DynamicMessage.newBuilder(type)
                .setField(type.findFieldByName("type"), type.getEnumTypes().get(0).findValueByName("SYNACK"))
                .setField(type.findFieldByName("clientid"), clientId)
                .build().toByteArray();
    }

    /** One frame's Packet bytes, or null at the end of the stream or on a frame without its trailing zero. */
    private static byte[] readFrame(InputStream in) throws IOException {
        int length = 0;
        for (int shift = 0; ; shift += 7) {
            int b = in.read();
            if (b < 0) return null;
            length |= (b & 0x7f) << shift;
            if ((b & 0x80) == 0) break;
        }
        byte[] body = in.readNBytes(length);
        int trailer = in.read();
        return body.length == length && trailer == 0 ? body : null;
    }

    private static synchronized void write(OutputStream out, byte[] body) throws IOException {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        int n = body.length;
        while ((n & ~0x7f) != 0) {
            frame.write((n & 0x7f) | 0x80);
            n >>>= 7;
        }
        frame.write(n);
        frame.write(body);
        frame.write(0);
        out.write(frame.toByteArray());
        out.flush();
    }
}
