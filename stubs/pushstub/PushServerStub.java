/*
 * STAND-IN, not the real server. The push platform's server (gate, channel server and file
 * storage) is a host that cannot be had here, so this small program plays it for the library's
 * tests and for trying the test program. It listens on this machine only and keeps everything in
 * memory: the registrations it issued, device groups, the messages it accepted with their target
 * devices, retries, stored files and the replies to the upstream messages it delivered.
 *
 *   gate + storage (HTTP): POST /gate       register (cId 301) / unregister (cId 302)
 *                          POST /storage/   store the body, answer its file id
 *                          GET  /storage/ID the stored bytes, 404 for an unknown id
 *                          POST /upstream   {"sender":..., "msg":...}: deliver cId 512 on a channel
 *   channels (TCP):        "&#|"-framed JSON, the forms of the library's protocol package
 *
 * No device ever connects to it, so every target of an accepted message is in state 1 (sent) from
 * the time it was (re)sent, and "ems", the state an app would report, stays 0. Devices have no
 * type here, so the device type filter of the tracking requests selects nothing away.
 *
 * Start: PushServerStub <gatePort> <channelPort>
 */
package pushstub;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class PushServerStub {

    public static final int RC_OK = 1;
    public static final int RC_BAD_REQUEST = 400;
    public static final int RC_NOT_FOUND = 404;
    public static final int STATE_SENT = 1;
    public static final int KEEP_ALIVE_MINUTES = 1;

    private static final String DELIM = "&#|";
    private static final TypeReference<Map<String, Object>> MAP = new TypeReference<Map<String, Object>>() {};

    /**
     * A message the stand-in accepted: its kind (the request's cId) and the devices it went to.
     */
    public static class SentMsg {
        public final int mCmdId;
        public final List<String> mTargets;
        public final Object mData;
        public volatile long mSendTime = System.currentTimeMillis();
        public volatile int mRetries;

        SentMsg(int cmdId, List<String> targets, Object data) {
            mCmdId = cmdId;
            mTargets = targets;
            mData = data;
        }
    }

    class Channel {
        final Socket mSocket;

        Channel(Socket socket) {
            mSocket = socket;
        }

        synchronized void send(Map<String, Object> frame) throws IOException {
            OutputStream out = mSocket.getOutputStream();
            out.write((mMapper.writeValueAsString(frame) + DELIM).getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
    }

    public final Map<String, String> mRegistrations = new ConcurrentHashMap<>();
    public final Map<String, Set<String>> mGroups = new ConcurrentHashMap<>();
    public final Set<String> mDevices = ConcurrentHashMap.newKeySet();
    public final Map<String, SentMsg> mMessages = new ConcurrentHashMap<>();
    public final Map<String, byte[]> mFiles = new ConcurrentHashMap<>();
    public final List<String> mRefusedRetries = new CopyOnWriteArrayList<>();
    public final List<Map<String, Object>> mUpstreamReplies = new CopyOnWriteArrayList<>();
    public final Set<Channel> mChannels = ConcurrentHashMap.newKeySet();
    public final AtomicInteger mKeepAlives = new AtomicInteger();

    private final ObjectMapper mMapper = new ObjectMapper();
    private final AtomicInteger mSeq = new AtomicInteger();
    private final HttpServer mHttpServer;
    private final ServerSocket mChannelServer;

    public PushServerStub(int gatePort, int channelPort) throws IOException {
        InetAddress host = InetAddress.getLoopbackAddress();
        mHttpServer = HttpServer.create(new InetSocketAddress(host, gatePort), 0);
        mHttpServer.createContext("/gate", this::onGate);
        mHttpServer.createContext("/storage/", this::onStorage);
        mHttpServer.createContext("/upstream", this::onUpstream);
        mHttpServer.setExecutor(Executors.newCachedThreadPool());
        mChannelServer = new ServerSocket(channelPort, 1000, host);
    }

    public static void main(String[] args) throws IOException {
        PushServerStub stub = new PushServerStub(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
        stub.start();
        System.out.println("push server stand-in: gate port " + stub.getGatePort() + ", channel " + stub.getChannelUrl());
    }

    public void start() {
        mHttpServer.start();
        daemon(() -> {
            while (!mChannelServer.isClosed()) {
                try {
                    Socket socket = mChannelServer.accept();
                    daemon(() -> serveChannel(new Channel(socket)));
                } catch (IOException e) {
                    return;
                }
            }
        });
    }

    public int getGatePort() {
        return mHttpServer.getAddress().getPort();
    }

    public String getChannelUrl() {
        return mChannelServer.getInetAddress().getHostAddress() + ":" + mChannelServer.getLocalPort();
    }

    /**
     * Closes every channel from the server's side, as a server that restarts would.
     */
    public void dropChannels() throws IOException {
        for (Channel ch : mChannels) {
            mChannels.remove(ch);
            ch.mSocket.close();
        }
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "PushServerStub");
        t.setDaemon(true);
        t.start();
    }

    private void serveChannel(Channel ch) {
        try (Reader in = new InputStreamReader(ch.mSocket.getInputStream(), StandardCharsets.UTF_8)) {
            StringBuilder buf = new StringBuilder();
            char[] chars = new char[8192];
            int n;
            while ((n = in.read(chars)) != -1) {
                buf.append(chars, 0, n);
                int idx;
                while ((idx = buf.indexOf(DELIM)) >= 0) {
                    String frame = buf.substring(0, idx);
                    buf.delete(0, idx + DELIM.length());
                    if (!frame.isBlank()) {
                        onFrame(ch, mMapper.readValue(frame, MAP));
                    }
                }
            }
        } catch (IOException e) {
            // the library closed the channel
        } finally {
            mChannels.remove(ch);
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> params(Map<String, Object> frame) {
        Object pm = frame.get("pm");
        return (pm == null) ? new LinkedHashMap<>() : (Map<String, Object>) pm;
    }

    private static int intParam(Map<String, Object> pm, String key) {
        Object n = pm.get(key);
        return (n == null) ? 0 : ((Number) n).intValue();
    }

    private static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    private static Map<String, Object> result(int rc, Object... keyValues) {
        Map<String, Object> result = map(keyValues);
        result.put("rc", rc);
        return result;
    }

    /**
     * A synchronous response: the result code moves up beside cId, and cId, st and rIdx are the
     * request's own.
     */
    private static Map<String, Object> response(Map<String, Object> req, Map<String, Object> result) {
        Map<String, Object> res = new LinkedHashMap<>();
        res.put("cId", req.get("cId"));
        res.put("rc", result.remove("rc"));
        res.put("st", req.get("st"));
        if (req.containsKey("rIdx")) {
            res.put("rIdx", req.get("rIdx"));
        }
        res.put("syncT", System.currentTimeMillis());
        res.put("pm", result);
        return res;
    }

    /**
     * An asynchronous result or event: no "rc" beside cId, the result code stays in "pm".
     */
    private static Map<String, Object> event(Object cId, Object reqIdx, Map<String, Object> params) {
        return map("cId", cId, "st", System.currentTimeMillis(), "rIdx", reqIdx, "pm", params);
    }

    private boolean isRegistered(Map<String, Object> pm) {
        Object regId = pm.get("sRId");
        return regId != null && pm.get("sId") != null && pm.get("sId").equals(mRegistrations.get(regId));
    }

    private void onFrame(Channel ch, Map<String, Object> frame) throws IOException {
        int cId = ((Number) frame.get("cId")).intValue();
        Map<String, Object> pm = params(frame);

        if (frame.containsKey("rc")) {
            if (cId == 512) {
                mUpstreamReplies.add(frame);
            }
            return;
        }
        if (cId == 2) {
            mKeepAlives.incrementAndGet();
            ch.send(response(frame, result(RC_OK)));
            return;
        }

        Map<String, Object> result;
        if (!isRegistered(pm)) {
            result = result(RC_NOT_FOUND);
        } else if (cId == 403) {
            mChannels.add(ch);
            result = result(RC_OK, "ka", KEEP_ALIVE_MINUTES);
        } else if (cId == 556) {
            result = retry((String) pm.get("mId"));
        } else if (cId >= 11801 && cId <= 11804) {
            result = group(cId, pm);
        } else if (cId >= 11331 && cId <= 11337) {
            result = track(cId, pm);
        } else {
            result = send(cId, pm);
        }

        ch.send(cId > 10000 ? event(cId, frame.get("rIdx"), result) : response(frame, result));
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> send(int cId, Map<String, Object> pm) {
        List<String> targets;
        if (cId == 502 || cId == 552) {
            targets = (List<String>) pm.get("dRIds");
        } else if (cId == 503 || cId == 553) {
            targets = new ArrayList<>(mDevices);
        } else if (cId == 561 || cId == 554) {
            Set<String> group = mGroups.get(String.valueOf(pm.get("gId")));
            if (group == null) {
                return result(RC_NOT_FOUND);
            }
            synchronized (group) {
                targets = new ArrayList<>(group);
            }
        } else {
            return result(RC_BAD_REQUEST);
        }

        if (targets == null || targets.isEmpty()) {
            return result(RC_BAD_REQUEST);
        }
        mDevices.addAll(targets);
        String msgId = "msg-" + mSeq.incrementAndGet();
        mMessages.put(msgId, new SentMsg(cId, targets, pm.get("data")));
        return result(RC_OK, "mId", msgId);
    }

    /**
     * Re-sends a custom push (cId 552-554) to its targets; any other id is recorded as refused.
     */
    private Map<String, Object> retry(String msgId) {
        SentMsg msg = (msgId == null) ? null : mMessages.get(msgId);
        if (msg == null || msg.mCmdId < 552 || msg.mCmdId > 554) {
            mRefusedRetries.add(String.valueOf(msgId));
            return result(RC_NOT_FOUND, "mId", msgId);
        }
        msg.mRetries++;
        msg.mSendTime = System.currentTimeMillis();
        return result(RC_OK, "mId", msgId);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> group(int cId, Map<String, Object> pm) {
        List<String> devices = (List<String>) pm.getOrDefault("dl", new ArrayList<String>());
        String grpId = (String) pm.get("gId");

        if (cId == 11801) {
            grpId = "grp-" + mSeq.incrementAndGet();
            mGroups.put(grpId, Collections.synchronizedSet(new LinkedHashSet<>(devices)));
            mDevices.addAll(devices);
            return result(RC_OK, "gId", grpId);
        }

        Set<String> group = (grpId == null) ? null : (cId == 11804) ? mGroups.remove(grpId) : mGroups.get(grpId);
        if (group == null) {
            return result(RC_NOT_FOUND, "gId", grpId);
        }
        if (cId == 11802) {
            group.addAll(devices);
            mDevices.addAll(devices);
        } else if (cId == 11803) {
            group.removeAll(devices);
        }
        return result(RC_OK, "gId", grpId);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> track(int cId, Map<String, Object> pm) {
        int state = intParam(pm, "ms");

        if (cId == 11331 || cId == 11336 || cId == 11337) {
            List<Map<String, Object>> msgs = new ArrayList<>();
            for (String msgId : (List<String>) pm.getOrDefault("mIds", new ArrayList<String>())) {
                SentMsg msg = mMessages.get(msgId);
                if (msg == null) {
                    continue;
                }
                if (cId == 11331) {
                    msgs.add(map("mId", msgId, "tc", msg.mTargets.size(),
                            "sc", devices(msg, STATE_SENT, false).size(), "rtc", msg.mRetries));
                } else {
                    msgs.add(map("mId", msgId, "dl", devices(msg, state, cId == 11337)));
                }
            }
            return result(RC_OK, "ml", msgs);
        }

        String msgId = (String) pm.get("mId");
        SentMsg msg = (msgId == null) ? null : mMessages.get(msgId);
        if (msg == null) {
            return result(RC_NOT_FOUND, "mId", msgId);
        }
        List<Object> devices = devices(msg, state, cId == 11333);
        int start = Math.min(intParam(pm, "si"), devices.size());
        int end = Math.min(start + Math.max(intParam(pm, "fs"), 0), devices.size());
        return result(RC_OK, "mId", msgId, "si", start, "tds", devices.size(), "fds", end - start,
                "dl", new ArrayList<>(devices.subList(start, end)));
    }

    /**
     * The targets of a message in the given state (0 for any): their ids, or their detail.
     */
    private static List<Object> devices(SentMsg msg, int state, boolean detail) {
        List<Object> devices = new ArrayList<>();
        if (state != 0 && state != STATE_SENT) {
            return devices;
        }
        for (String device : msg.mTargets) {
            devices.add(detail ? map("dRId", device, "ms", STATE_SENT, "ems", 0, "dt", msg.mSendTime) : device);
        }
        return devices;
    }

    private void onGate(HttpExchange ex) throws IOException {
        Map<String, Object> req = mMapper.readValue(ex.getRequestBody(), MAP);
        Map<String, Object> pm = params(req);
        int cId = ((Number) req.get("cId")).intValue();
        Map<String, Object> result;

        if (cId == 301) {
            String serviceId = (String) pm.get("sId");
            if (serviceId == null || serviceId.isEmpty()) {
                result = result(RC_BAD_REQUEST);
            } else {
                String regId = "srv-" + mSeq.incrementAndGet();
                mRegistrations.put(regId, serviceId);
                result = result(RC_OK, "sRId", regId, "rn", pm.get("rn"), "cu", getChannelUrl());
            }
        } else if (cId == 302 && isRegistered(pm)) {
            mRegistrations.remove(pm.get("sRId"));
            result = result(RC_OK);
        } else {
            result = result(RC_NOT_FOUND);
        }
        reply(ex, 200, mMapper.writeValueAsBytes(response(req, result)));
    }

    private void onStorage(HttpExchange ex) throws IOException {
        if ("POST".equals(ex.getRequestMethod())) {
            String fileId = "file-" + mSeq.incrementAndGet();
            mFiles.put(fileId, ex.getRequestBody().readAllBytes());
            reply(ex, 200, fileId.getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] data = mFiles.get(ex.getRequestURI().getPath().substring("/storage/".length()));
        if (data == null) {
            reply(ex, 404, "unknown file id".getBytes(StandardCharsets.UTF_8));
        } else {
            reply(ex, 200, data);
        }
    }

    private void onUpstream(HttpExchange ex) throws IOException {
        Map<String, Object> body = mMapper.readValue(ex.getRequestBody(), MAP);
        Map<String, Object> pm = map("dRId", body.get("sender"), "sT", System.currentTimeMillis(), "msg", body.get("msg"));

        for (Channel ch : mChannels) {
            ch.send(event(512, mSeq.incrementAndGet(), pm));
            reply(ex, 200, "delivered".getBytes(StandardCharsets.UTF_8));
            return;
        }
        reply(ex, 404, "no channel set up".getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
