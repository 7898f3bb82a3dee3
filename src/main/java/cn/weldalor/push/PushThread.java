/*
 * Keeps one long-lived push connection alive on a background thread. It resolves an install id
 * from the field, then disk, then HTTP, and picks a route. It then opens a plain or TLS socket,
 * sends a SYN packet and reads length-prefixed Packet frames until the socket fails or the thread
 * is paused. Each decoded packet goes to dispatch, which records the SYN acknowledgement and
 * client id, drops the route or closes the socket, resets the backoff on traffic, and
 * acknowledges, de-duplicates and broadcasts business messages. activate, pause and quit steer the
 * loop through the shared state flag and by closing the socket, while a main-looper timer and
 * checkHeartbeat drive heartbeats and close connections whose reply is overdue.
 */
package cn.weldalor.push;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import cn.weldalor.push.a.PushManager;
import cn.weldalor.push.service.PushLogger;
import cn.weldalor.push.service.PushUtils;

import app.proto.PacketProto.Packet;

import com.obvalia.log.LogManager;
import com.obvalia.log.ReportCallback;
import com.obvalia.network.BackgroundTask;
import com.obvalia.network.DomainManager;
import com.obvalia.network.NetworkClient;
import com.obvalia.network.SecureHostnameVerifier;
import com.obvalia.utils.AppContext;
import com.obvalia.utils.PathManager;
import com.obvalia.utils.Route;
import com.obvalia.utils.permission.PermissionManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;

import org.apache.commons.io.output.ByteArrayOutputStream;
import org.json.JSONObject;

public class PushThread extends Thread {
    /**
     * Milliseconds checkHeartbeat waits after an unanswered heartbeat before closing the socket.
     */
    final static long kHeartbeatRespTimeout = 60 * 1000;
    /**
     * Static report sink, reassigned by every constructor call; connect successes and failures go
     * to it only when it is non-null.
     */
    private static ReportCallback stats;

    // 1: active, 2: not active
    final AtomicInteger state = new AtomicInteger(2);
    /**
     * Set by quit; run checks it only at the top of each loop pass, so a thread sleeping in
     * backoff exits only after the sleep ends.
     */
    private boolean stopped;

    /**
     * Replaced on every connection attempt; pause, dispatch, send and checkHeartbeat close
     * whichever socket is current, which makes a blocked read in readData fail and returns control
     * to run.
     */
    public Socket socket;
    InputStream input;
    OutputStream output;
    Context context;
    /**
     * Single zero byte appended after every outgoing frame, matching the trailing zero readData
     * requires on incoming frames.
     */
    static final byte[] EMPTY = {0};

    /**
     * Null means run must look up a route before connecting; cleared on connect failure, on
     * REROUTE, and when a connection ends without a SYNACK.
     */
    Route route = null;
    String clientId;
    /**
     * elapsedRealtime of the last heartbeat sent and of the last packet received; checkHeartbeat
     * treats a send newer than the receive as an unanswered heartbeat.
     */
    private long sendRealtime;
    private long recvRealtime;

    private String installId;
    /**
     * Set by a SYNACK; run reads it after each connection to decide whether to keep the route,
     * then resets it, and checkHeartbeat sends heartbeats only while it is true.
     */
    public boolean synAcked;
    /**
     * Backoff exponent for run; reset to zero by activate and by HEART or business packets.
     */
    private int retryCount;
    private Handler handler;
    /**
     * Holds one empty marker file per handled business message id, used to skip repeated
     * deliveries.
     */
    File msgDir;

    public PushThread(Context context) {
        this.context = context;

        // The data directory string is concatenated directly, so it is expected to end with a
        // separator.
        msgDir = new File(PathManager.getInstance().getDataDir() + "msg_id");
        if (!msgDir.exists()) {
            msgDir.mkdir();
        }

        stats = LogManager.getType11Logger();
    }

    /**
     * Produces the MD5 hex check value stored beside the install id; it is a hash, not a
     * reversible encryption.
     */
    private String encrypt(String src) {
        return PushUtils.md5Hex(src + "");
    }

    /**
     * Returns the installId field when non-empty; otherwise tries the inner and SD copies on disk,
     * then asks the server and saves a non-empty server answer. Returns null or empty when every
     * source fails, which makes run skip the pass.
     */
    private String getInstallId() {
        String installId;
        if (!TextUtils.isEmpty(this.installId)) {
            return this.installId;
        } else {
            installId = loadInstallId(context);
            if (TextUtils.isEmpty(installId)) {
                installId = fetchInstallIdFromServer();
                if (!TextUtils.isEmpty(installId)) {
                    saveInstallId(installId);
                    PushLogger.enqueueLog("MessageThread get install id " + installId + " from create");
                }
            }
        }
        return installId;
    }

    /**
     * Posts to the install URL suffixed with the package name and reads the "installid" key; any
     * failure, including a non-JSON body, is printed and yields the empty string.
     */
    private String fetchInstallIdFromServer() {
        NetworkClient client = NetworkClient.getInstance(AppContext.getContext());
        String installId = "";
        try {
            NetworkClient.HttpResult ret = client.postJsonSync(PushManager.installUrl + "/" + AppContext.getContext().getPackageName(), null);
            JSONObject body = new JSONObject(ret.responseBody);
            installId = body.optString("installid");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return installId;
    }

    /**
     * Writes the same JSON, key "0" holding the check hash and "1" the id, to the persistent
     * directory and, with storage permission, to the SD directory too. Any failure is rethrown
     * unchecked through sneakyThrow.
     */
    private void saveInstallId(String installId) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("0", encrypt(installId));
            obj.put("1", installId);
            PushUtils.writeJsonFile(obj, new File(PathManager.getInstance().getPersistentDir() + PushManager.appId + ".install_id_new"));
            if (PermissionManager.getInstance().hasStoragePermission(context)) {
                PushUtils.writeJsonFile(obj, new File(PathManager.getInstance().getPersistentSdDir() + PushManager.appId + ".install_id_new"));
            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * The inner copy wins; the SD copy is read only when the inner one is missing or fails its
     * hash check and storage permission is granted. Returns null when neither gives a valid id.
     */
    private String loadInstallId(Context context) {
        String installId;
        File innerFile = new File(PathManager.getInstance().getPersistentDir() + PushManager.appId + ".install_id_new");
        installId = readInstallIdFile(innerFile);
        if (!TextUtils.isEmpty(installId)) {
            PushLogger.enqueueLog("MessageThread get install id " + installId + " from inner disk");
        } else {
            if (PermissionManager.getInstance().hasStoragePermission(context)) {
                File sdcardFile = new File(PathManager.getInstance().getPersistentSdDir() + PushManager.appId + ".install_id_new");
                installId = readInstallIdFile(sdcardFile);
                if (!TextUtils.isEmpty(installId)) {
                    PushLogger.enqueueLog("MessageThread get install id " + installId + " from sdcard");
                    return installId;
                }
            }
            installId = null;
        }

        return installId;
    }

    private boolean isInstallIdValid(String encryptedInstallId, String installId) {
        if (TextUtils.isEmpty(encryptedInstallId) || TextUtils.isEmpty(installId) || !encryptedInstallId.equals(encrypt(installId))) {
            PushLogger.enqueueLog("MessageThread get invalid install id " + installId + " from disk");
            return false;
        }
        return true;
    }

    /**
     * Returns null when the file cannot be parsed, either field is empty, or the stored hash does
     * not match the stored id.
     */
    private String readInstallIdFile(File file) {
        JSONObject savedInstallId = PushUtils.readJsonFile(file);
        if (savedInstallId != null) {
            String encryptedInstallId = savedInstallId.optString("0");
            String installId = savedInstallId.optString("1");
            if (isInstallIdValid(encryptedInstallId, installId)) {
                return installId;
            }
        }

        return null;
    }

    /**
     * The route's connect-mode flag chooses TLS; either way the socket comes back unconnected, and
     * run connects it with a timeout.
     */
    private Socket createSocket() throws IOException, KeyManagementException, NoSuchAlgorithmException {
        PushLogger.enqueueLog("useTLS: " + route.hasConnectMode());
        return route.hasConnectMode() ? createTlsSocket() : new Socket();
    }

    private Socket createTlsSocket() throws IOException, KeyManagementException, NoSuchAlgorithmException {
        // Use the platform's default trust managers to validate certificate chains
        SSLContext sc = SSLContext.getInstance("TLS");
        sc.init(null, null, null);
        // Create an unconnected socket from the context's factory
        return sc.getSocketFactory().createSocket();
    }

    /**
     * Each pass backs off if retrying, skips if paused, stops the old heartbeat timer, resolves
     * route and install id, connects, sends SYN, starts heartbeats, then blocks in readData until
     * the connection ends. Afterwards it drops the route if no SYNACK came and broadcasts the
     * broken action. Errors inside a pass are logged and never end the loop; only stopped does.
     */
    @Override
    public void run() {
        for (; !stopped; ) {
            if (retryCount > 0) {
                // Doubles per retry and caps at two minutes: retryCount 1 sleeps 2000 ms, 3 sleeps
                // 8000 ms, and 7 would give 128000 ms but is cut to 120000.
                long sleepTime = Math.min(120 * 1000, (long) (Math.pow(2, retryCount) * 1000));

                PushLogger.info("MessageThread sleep begin:%s", sleepTime);
                try {
                    // activate interrupts this sleep so a resumed client reconnects at once
                    // instead of waiting out the backoff.
                    sleep(sleepTime);
                } catch (InterruptedException e) {
                    PushLogger.enqueueLog("MessageThread sleep interrupted");
                }
            }

            // Incremented before the active check, so passes made while paused keep raising the
            // delay up to the cap; only received traffic or activate resets it.
            retryCount++;

            if (!isActive()) {
                PushLogger.enqueueLog("MessageThread do not need push, continue");
                continue;
            }

            // Removes any timer left by the previous connection so two heartbeat chains never run
            // at once.
            stopHeartbeat();

            try {
                if (route == null) {
                    String installId = getInstallId();
                    if (TextUtils.isEmpty(installId)) {
                        continue;
                    }

                    PushLogger.enqueueLog("MessageThread begin get route");
                    // The query URL is built whenever a route is missing but used only when
                    // DomainManager still has no endpoint after waiting.
                    String url = PushManager.appKey + "?";
                    url += "installid=" + installId;
                    url += "&tls=true";
                    url += "&bare=true";
                    url += "&app=" + PushManager.appId;
                    url += "&key=" + System.currentTimeMillis();

                    PushLogger.enqueueLog("route url: " + url);
                    // Waits up to about ten seconds for DomainManager to publish an endpoint
                    // before falling back to the HTTP route request.
                    waitForRoute(0);
                    route = DomainManager.getCurrentEndpoint();
                    if (route == null) {
                        try {
                            route = new Route(PushUtils.httpRequest(context, url));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // A failed request leaves route null, and the pass ends to be retried
                        // after backoff.
                        if (route == null) {
                            continue;
                        }
                    }
                }

                PushLogger.info("MessageThread route:%s", route);
                if (socket != null && socket.isConnected()) {
                    PushLogger.enqueueLog("MessageThread origin mSocket connected,force close");
                    PushUtils.closeSocket(socket);
                }

                socket = createSocket();
                // The read timeout is twice the route's heartbeat interval, so with a 30000 ms
                // interval a read blocks at most 60000 ms before readData throws.
                socket.setSoTimeout((int) route.heartbeatInterval * 2);

                try {
                    // Gives up connecting after 20 seconds.
                    socket.connect(new InetSocketAddress(route.hostIp, route.hostPort), 20 * 1000);
                    // A TLS route's certificate must name the host, as the app's HTTPS connections check it.
                    if (socket instanceof SSLSocket && !SecureHostnameVerifier.createVerifier().verify(route.hostIp, ((SSLSocket) socket).getSession())) {
                        throw new SSLPeerUnverifiedException("push host not verified: " + route.hostIp);
                    }
                    String hostAddress = socket.getInetAddress().getHostAddress();

                    if (hostAddress == null) {
                        hostAddress = "";
                    }

                    if (stats != null) {
                        stats.onSend(route.connectMode, route.hostIp, hostAddress);
                    }

                } catch (Exception e) {
                    // Any connect or verification failure is reported to DomainManager with this
                    // route, and the route is then cleared so the next pass looks one up again.
                    DomainManager.promoteEndpoint(route);

                    String hostAddress = "";
                    try {
                        // The failed socket may have no remote address, so this lookup is guarded
                        // separately and an empty address is reported instead.
                        hostAddress = socket.getInetAddress().getHostAddress();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }

                    if (stats != null) {
                        stats.onSendFailed(route.connectMode, route.hostIp, hostAddress);
                    }

                    PushLogger.info("MessageThread.run e=%s", e.toString());
                    route = null;
                    continue;
                }


                input = socket.getInputStream();
                output = socket.getOutputStream();

                // Needed here even when the route was kept from the last pass, since the route
                // branch then skipped the install id lookup.
                String installId = getInstallId();
                if (TextUtils.isEmpty(installId)) {
                    continue;
                }

                // The SYN carries install id, app id, version and request body; the SYNACK,
                // handled in dispatch, sets synAcked and the client id.
                send(Packet.newBuilder()
                        .setType(Packet.Type.SYN)
                        .setExtdata(PushUtils.httpRequestBody(context))
                        .setInstallid(installId)
                        .setAppid(PushManager.appId)
                        .setClientver(PushManager.appVersion)
                        .setClienttype("android")
                        .build());

                // The timer fires at half the heartbeat interval, e.g. every 15000 ms for a 30000
                // ms interval; each tick only sends a local broadcast, and sending HEART packets
                // is left to checkHeartbeat.
                startHeartbeat((long) (route.heartbeatInterval * 0.5));
                readData();
            } catch (Exception e) {
                PushLogger.enqueueLog("MessageThread send begin. Exception at PushHandler(START) ");
                PushLogger.logThrowable(e);
            }

            // A connection that ended without SYNACK is treated as a bad route, so the next pass
            // looks up a new one; an acknowledged route is reused.
            if (!synAcked) {
                route = null;
            }
            synAcked = false;

            try {

                // Tells listeners the connection is gone; a RuntimeException here is only printed
                // so the loop keeps running.
                LocalBroadcastManager.getInstance(PushManager.application).sendBroadcast(new Intent(PushManager.getBrokenAction()).putExtra("aid", PushManager.nextUniqueTime()));
                PushLogger.enqueueLog("MessageThread end read data");
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Polls every 200 ms; recursion stops once an endpoint appears or after the call with
     * retryCount 51, so at most 52 sleeps, about 10.4 seconds. An interrupt ends the wait early.
     */
    private void waitForRoute(int retryCount) {
        if (DomainManager.getCurrentEndpoint() == null) {
            try {
                sleep(200);
                if (DomainManager.getCurrentEndpoint() == null && retryCount <= 50) {
                    waitForRoute(retryCount + 1);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs on the main looper; each tick clears every pending callback on the handler before
     * posting itself again, so at most one tick stays queued.
     */
    private void startHeartbeat(final long interval) {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.e("MessageThread.heartbeat", "heartbeat running");

                handler.removeCallbacksAndMessages(null);

                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("cn.xc_common.push.heartbeat"));
                handler.postDelayed(this, interval);
            }
        }, interval);
    }

    /**
     * The handler is created lazily, so before the first connection there is nothing to stop.
     */
    private void stopHeartbeat() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Reads to end of stream in 1024-byte chunks; an IOException is printed and the bytes read so
     * far are returned.
     */
    public static byte[] readStream(InputStream inputStream) {
        byte[] buffer = new byte[1024];
        ByteArrayOutputStream out = new ByteArrayOutputStream(1024);
        try {
            for (; ; ) {
                int rc = inputStream.read(buffer);
                if (rc == -1)
                    break;
                out.write(buffer, 0, rc);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return out.toByteArray();
    }

    /**
     * Accumulates socket bytes and peels off complete frames of varint length, body and a zero
     * byte, dispatching each. Returns when the stream ends, a frame lacks its zero byte, or the
     * thread is paused; a read timeout or closed socket throws instead, which run catches.
     */
    void readData() throws IOException {
        byte[] data = new byte[0];
        byte[] buffer = new byte[1024];

        // isActive is checked only between reads, which is why pause also closes the socket to
        // break a blocked read.
        for (; isActive(); ) {
            PushLogger.info("MessageThread.readData.socket=%s,localServer:%s:%d,remoteServer=%s", socket, socket.getLocalAddress(), socket.getLocalPort(), socket.getRemoteSocketAddress());

            PushLogger.info("MessageThread.readData.socket Local Address:%s", PushUtils.getFirstIpv4Address());

            int count = input.read(buffer);

            PushLogger.info("MessageThread.readData read:%s", count);
            if (count < 0) {
                PushLogger.enqueueLog("MessageThread.readData very break,count < 0");
                break;
            }

            // Appends only the count bytes actually read, so a frame split across reads is
            // completed by later reads.
            data = PushUtils.byteMerger(data, buffer, count);
            PushLogger.info("ClientPush.readData Util.byteMerger,data.length=%d,data=%s,buffer.length=%d", data.length, data.toString(), buffer.length);
            while (data.length > 0) {
                // first is the body length and second the number of prefix bytes; a negative
                // length means the prefix cannot be decoded yet, so the loop waits for more data.
                Pair<Long, Integer> varInt = PushUtils.decodeVarint(data);
                if (varInt.first < 0) {
                    PushLogger.enqueueLog("MessageThread.readData break,varInt.first");
                    break;
                }

                // length prefix + body + trailing zero byte
                int totalLength = 1 + varInt.first.intValue() + varInt.second;
                // For a 5-byte body with a one-byte prefix, totalLength is 7 and the frame spans
                // data[0] to data[6], with data[6] required to be zero.
                if (data.length < totalLength) {
                    PushLogger.info("MessageThread.readData break,data.length=%d,totalLength=%d", data.length, totalLength);
                    break;
                }

                // A missing zero terminator means the stream is out of step; the socket is closed
                // and readData returns without trying to resync.
                if (data[totalLength - 1] != 0) {
                    PushLogger.info("MessageThread.readData very break,data[%d - 1]=%d,data=%s", totalLength, data[totalLength - 1], data.toString());
                    PushUtils.closeSocket(socket);
                    return;
                }

                // The body is sliced from just after the prefix, indices 1 to 6 exclusive in the
                // example above.
                Packet talk = Packet.parseFrom(Arrays.copyOfRange(data, varInt.second, (int) (varInt.second + varInt.first.longValue())));
                PushLogger.info("MessageThread.readData talk=%s", talk);

                if (talk != null) {
                    // Any parsed packet counts as a reply for checkHeartbeat, not only HEART
                    // packets.
                    recvRealtime = SystemClock.elapsedRealtime();
                    try {
                        // A dispatch failure is only logged so one bad message does not drop the
                        // connection.
                        dispatch(talk);
                    } catch (Throwable throwable) {
                        PushLogger.info("MessageThread.readData throwable=%s", throwable.toString());
                        throwable.printStackTrace();
                    }
                }

                // Keeps the leftover bytes, possibly the start of the next frame, for the next
                // inner pass or read.
                data = Arrays.copyOfRange(data, totalLength, data.length);
                PushLogger.info("MessageThread.readData Arrays.copyOfRange end,totalLength=%d,data.length=%d,data=%s", totalLength, data.length, data);
            }
        }
        PushUtils.closeSocket(socket);
    }

    /**
     * Runs on the reader thread for each decoded packet; packet types not listed are ignored.
     */
    void dispatch(Packet talk) throws IOException {
        LocalBroadcastManager boardCastManager = LocalBroadcastManager.getInstance(PushManager.application);
        switch (talk.getType()) {
            case SYNACK:
                synAcked = true;

                clientId = talk.getClientid();
                PushLogger.enqueueLog("MessageThread clientId:" + clientId);

                Log.i("push", "clientID: " + clientId);
                boardCastManager.sendBroadcast(new Intent(PushManager.getClientIdAction()).putExtra("aid", PushManager.nextUniqueTime()).putExtra("client_id", clientId));

                break;

            case ERR:
                PushLogger.info("MessageThread send begin. GOT ERROR,talk=%s", talk.toString());
                // Closing the socket makes the next read in readData fail; run keeps the route if
                // this connection had been acknowledged.
                PushUtils.closeSocket(socket);
                break;

            case REROUTE:
                // Clearing the route before closing makes run fetch a fresh one on the next pass
                // whatever synAcked says.
                route = null;
                PushLogger.enqueueLog("MessageThread send begin. GOT RE_ROUTE");
                PushUtils.closeSocket(socket);
                break;

            case HEART:
                // Server traffic proves the link works, so the next reconnect starts without
                // backoff.
                retryCount = 0;
                broadcastHeartbeat();
                break;

            case BUSSINESS:
                retryCount = 0;
                long msgId = talk.getMsgid();

                // The ACK goes out before the duplicate check, so a redelivered message is still
                // acknowledged even though it is not broadcast again.
                send(Packet.newBuilder().setType(Packet.Type.ACK).setMsgid(msgId).setDatatype(talk.getDatatype()).build());

                byte[] data;
                // check duplicate
                File f = new File(msgDir, Long.toString(msgId));
                // A marker file named by the message id shows this id was already delivered.
                if (!f.exists()) {
                    data = talk.getBussdata().toByteArray();
                    // Ziptype 1 means gzip; any other value passes the bytes through unchanged.
                    switch (talk.getZiptype()) {
                        case 1:
                            GZIPInputStream gzipIn = new GZIPInputStream(new ByteArrayInputStream(data));

                            data = readStream(gzipIn);
                            break;
                        default:
                            break;
                    }

                    boardCastManager.sendBroadcast(new Intent(PushManager.getPushAction()).
                            putExtra("aid", PushManager.nextUniqueTime()).
                            putExtra("data", data).
                            putExtra("dt", talk.getDatatype()).
                            putExtra("msg_id", talk.getMsgid()));
                    // The marker is created after the broadcast and a failure to create it is
                    // ignored, so a later redelivery of that id would be broadcast again.
                    try {
                        f.createNewFile();
                    } catch (IOException e) {
                    }

                    // Hands msgDir and a limit of 50 to PushUtils.trimDirectory after each new
                    // marker.
                    PushUtils.trimDirectory(msgDir, 50);
                }

                break;

            default:
                break;
        }
    }

    /**
     * 广播heartbeat
     */
    private void broadcastHeartbeat() {
        LocalBroadcastManager.getInstance(PushManager.application).sendBroadcast(new Intent(PushManager.getHeartbeatAction()).putExtra("aid", PushManager.nextUniqueTime()));
    }

    /**
     * Closes the socket when a heartbeat has gone unanswered for over 60 seconds; otherwise, once
     * acknowledged, sends one when forced or when 0.6 of the interval has passed, e.g. 18000 ms
     * for a 30000 ms interval. Setting sendRealtime before sending makes later calls see the
     * heartbeat as pending until a packet arrives.
     */
    public void checkHeartbeat(boolean forceRun) {
        long currRealtime = SystemClock.elapsedRealtime();
        PushLogger.enqueueLog("MessageThread.checkHeartbeat, sendRealtime: " + sendRealtime + ", recvRealtime: " + recvRealtime + ", curRealtime: " + currRealtime);
        if (sendRealtime > recvRealtime) {
            long time = currRealtime - sendRealtime;
            if (time > kHeartbeatRespTimeout) {
                PushLogger.info("MessageThread.checkHeartbeat, time=%d, kHeartbeatRespTimeout=%d", time, kHeartbeatRespTimeout);
                PushUtils.closeSocket(socket);
                return;
            }
        }

        if (synAcked) {
            if (forceRun || sendRealtime + route.heartbeatInterval * 0.6 <= currRealtime) {
                PushLogger.enqueueLog("MessageThread.checkHeartbeat, send heartbeat");
                sendRealtime = currRealtime;
                sendHeartbeat();
            }
        }
    }

    /**
     * Android throws NetworkOnMainThreadException for socket writes on the main thread, so a call
     * from the main looper moves the send to the BackgroundTask executor.
     */
    private void sendHeartbeat() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            BackgroundTask.getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    send(Packet.newBuilder().setType(Packet.Type.HEART).build());
                }
            });
        } else {
            send(Packet.newBuilder().setType(Packet.Type.HEART).build());
        }
    }

    /**
     * Frames the packet as varint body length, body, then one zero byte, so a 5-byte body becomes
     * 7 bytes. On an IOException the socket is closed and false returned; synchronized keeps
     * frames written from different threads from interleaving.
     */
    public synchronized boolean send(Packet talk) {
        boolean ok = true;
        PushLogger.info("MessageThread talk=%s", talk);
        try {
            byte[] data = talk.toByteArray();
            byte[] all = PushUtils.byteMerger(PushUtils.byteMerger(PushUtils.encodeVarint(data.length), data), EMPTY);
            output.write(all);
            output.flush();

            PushLogger.info("MessageThread.write,dataLength=%d,all=%s,allString=%s", data.length, Arrays.toString(all), new String(all, "UTF-8"));
        } catch (IOException e) {
            e.printStackTrace();
            PushUtils.closeSocket(socket);
            ok = false;
        }
        return ok;
    }

    /**
     * Resets the backoff, marks the thread active and interrupts it so a backoff sleep or
     * waitForRoute ends early.
     */
    public void activate() {
        retryCount = 0;
        state.set(1);
        interrupt();
    }

    /**
     * Marks inactive and closes the socket; run then keeps looping with growing sleeps and makes
     * no connection until activate.
     */
    public void pause() {
        state.set(2);
        PushUtils.closeSocket(socket);
    }

    /**
     * Sets stopped before pause so that when the closed socket ends readData, the loop sees
     * stopped and exits.
     */
    public void quit() {
        stopped = true;
        pause();
    }

    public boolean isActive() {
        return state.get() == 1;
    }

    // rethrows any throwable, checked or not, without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked at runtime, so the original throwable propagates unchanged;
        // callers write throw sneakyThrow(t) only to satisfy the compiler.
        throw (T) thrown;
    }
}
