/*
 * Stand-in for the Wi-Fi dashcam ("CarDV"), the device the app drives. It is not the camera's
 * firmware: a small working replacement written from what the app sends and reads, serving a
 * DCIM folder on disk over HTTP (port 80) and answering discovery on UDP group 224.0.0.250:7890.
 *
 * Alone:   java stubs/dashcam/DashCamera.java <dcim-folder> [ip]   (an empty folder gets sample files)
 * In tests: new DashCamera(folder).start("127.0.0.1"), then stop().
 */
package dashcam;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public class DashCamera {
    public static final int HTTP_PORT = 80;
    public static final String GROUP_IP = "224.0.0.250";
    public static final int DISCOVERY_PORT = 7890;
    public static final String NAME = "CarDV-stand-in";
    static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy/MM/dd"), TIME = DateTimeFormatter.ofPattern("HH:mm:ss");

    private final File mDcim;
    private HttpServer mServer;
    private MulticastSocket mSocket;
    private Thread mDiscoveryThread;
    private String mIp;
    private final Set<String> mAnsweredTypes = ConcurrentHashMap.newKeySet();

    /** DV, DSC or MSC, as getMode reports it. */
    public volatile String mode = "MSC";
    /** While true getMode answers 409. */
    public volatile boolean busy;
    /** null for a usable card, else "no card", "unformat", "brokenca", "unsupport" or "less2g". */
    public volatile String card;
    /** How many more listings answer "not ready" while the card is indexed. */
    public volatile int notReady;
    /** Battery level 0-5. */
    public volatile int battery = 4;
    public volatile String wifiVersion = "9331-1.0.3";
    public volatile String cameraVersion = "A2S-2.1.7";
    /** Whether upgrade.txt and format.txt succeed. */
    public volatile boolean upgradeOk = true;
    public volatile boolean formatOk = true;
    /** Setting name to its options, the current value last. */
    public final Map<String, List<String>> settings = new LinkedHashMap<String, List<String>>();
    /** Paths ("folder/name") locked while played, and locked for good. */
    public final Set<String> locks = ConcurrentHashMap.newKeySet();
    public final Set<String> longLocks = ConcurrentHashMap.newKeySet();
    /** File downloads go at this many bytes a second, as over a slow link; 0: at full speed. */
    public volatile int rate;
    /** Event streams (GET /event) the app holds open now. */
    public final java.util.concurrent.atomic.AtomicInteger eventStreams = new java.util.concurrent.atomic.AtomicInteger();
    /** Every request line received, for a look at what the app sent. */
    public final List<String> requests = java.util.Collections.synchronizedList(new ArrayList<String>());
    private volatile Duration mClockOffset = Duration.ZERO;
    private volatile String mRecording;
    private volatile long mRecordingStart;

    public DashCamera(File dcim) {
        mDcim = dcim;
        setting("White balance", "Auto", "Sunny", "Cloudy", "Tungsten", "Fluorescent", "Auto");
        setting("Video resolution", "1080P", "720P", "WVGA", "1080P");
        setting("Video quality", "High", "Normal", "Low", "High");
        setting("Split time", "1MIN", "3MIN", "5MIN", "3MIN");
        setting("G-sensor", "Off", "Low", "Middle", "High", "Middle");
        setting("Format card", "No", "Yes", "Optimized", "No");
        setting("Flicker", "50Hz", "60Hz", "50Hz");
        setting("Timestamp", "On", "Off", "On");
        setting("Audio", "On", "Off", "On");
    }

    private void setting(String name, String... optionsThenCurrent) {
        settings.put(name, new ArrayList<String>(Arrays.asList(optionsThenCurrent)));
    }

    public synchronized String current(String name) {
        List<String> values = settings.get(name);
        return values == null ? null : values.get(values.size() - 1);
    }

    public LocalDateTime clock() {
        return LocalDateTime.now().plus(mClockOffset);
    }

    public void start(String ip) throws IOException {
        mIp = ip;
        InetAddress addr = InetAddress.getByName(ip);
        mServer = HttpServer.create(new InetSocketAddress(addr, HTTP_PORT), 16);
        mServer.createContext("/", this::handle);
        mServer.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        mServer.start();
        mSocket = new MulticastSocket(DISCOVERY_PORT);
        mSocket.setInterface(addr);
        mSocket.setSoTimeout(500);
        mSocket.joinGroup(new InetSocketAddress(GROUP_IP, DISCOVERY_PORT), NetworkInterface.getByInetAddress(addr));
        mDiscoveryThread = new Thread(this::answerDiscovery, "dashcam-discovery");
        mDiscoveryThread.start();
    }

    /** Says REMOVE for every service type it announced, then closes both servers. */
    public void stop() {
        for (String type : mAnsweredTypes) {
            announce("REMOVE", type);
        }
        mDiscoveryThread.interrupt();
        try {
            mDiscoveryThread.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        mSocket.close();
        mServer.stop(0);
    }

    private void answerDiscovery() {
        byte[] buf = new byte[256];
        while (!Thread.currentThread().isInterrupted()) {
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            try {
                mSocket.receive(packet);
            } catch (SocketTimeoutException e) {
                continue;
            } catch (IOException e) {
                return;
            }
            String[] fields = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8).trim().split(" ");
            if (fields.length == 2 && fields[0].equals("DISCOVER")) {
                mAnsweredTypes.add(fields[1]);
                announce("SERVICE", fields[1]);
            }
        }
    }

    private void announce(String command, String type) {
        byte[] msg = (command + " " + type + " " + NAME + " " + mIp + " " + HTTP_PORT + " " + mask()).getBytes(StandardCharsets.UTF_8);
        try {
            mSocket.send(new DatagramPacket(msg, msg.length, InetAddress.getByName(GROUP_IP), DISCOVERY_PORT));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** The dotted netmask of the interface that holds the camera's address. */
    private String mask() {
        int prefix = 24;
        try {
            InetAddress addr = InetAddress.getByName(mIp);
            for (java.net.InterfaceAddress ia : NetworkInterface.getByInetAddress(addr).getInterfaceAddresses()) {
                if (addr.equals(ia.getAddress())) {
                    prefix = ia.getNetworkPrefixLength();
                }
            }
        } catch (IOException | NullPointerException e) {
            // keep /24
        }
        int mask = prefix == 0 ? 0 : 0xffffffff << (32 - prefix);
        return (mask >>> 24) + "." + (mask >> 16 & 0xff) + "." + (mask >> 8 & 0xff) + "." + (mask & 0xff);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> query = parse(ex.getRequestURI().getRawQuery());
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        requests.add(ex.getRequestMethod() + " " + ex.getRequestURI() + (body.isEmpty() ? "" : " " + body));
        try {
            if (path.startsWith("/DCIM/")) {
                dcim(ex, path.substring("/DCIM/".length()), query);
                return;
            }
            switch (path) {
            case "/getMode.txt":
                if (busy) {
                    send(ex, 409, "busy");
                } else {
                    text(ex, mode);
                }
                break;
            case "/toDV.txt": mode = "DV"; text(ex, "OK"); break;
            case "/toDSC.txt": mode = "DSC"; text(ex, "OK"); break;
            case "/toMSC.txt": mode = "MSC"; text(ex, "OK"); break;
            case "/quit.txt": text(ex, "OK"); break;
            case "/power.txt": text(ex, String.valueOf(battery)); break;
            case "/wifiversion.txt": text(ex, wifiVersion); break;
            case "/cameraversion.txt": text(ex, cameraVersion); break;
            case "/upgrade.txt": text(ex, upgradeOk ? "ok" : "fail"); break;
            case "/format.txt": text(ex, formatOk && format() ? "ok" : "fail"); break;
            case "/settings.txt": settings(ex, body.isEmpty() ? query : parse(body), !body.isEmpty()); break;
            case "/datetime.txt": datetime(ex, body.isEmpty() ? query : parse(body), !body.isEmpty()); break;
            case "/startDV.txt": startRecording(ex); break;
            case "/stopDV.txt": stopRecording(ex); break;
            case "/statusDV.txt":
                String rec = mRecording;
                text(ex, rec == null ? "" : rec + "," + (System.currentTimeMillis() - mRecordingStart) / 1000);
                break;
            case "/startDSC.txt": capture(ex); break;
            case "/event": events(ex); break;
            default: send(ex, 404, "not found");
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, String.valueOf(e));
        }
    }

    private static Map<String, String> parse(String raw) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.trim().split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                map.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    private synchronized void settings(HttpExchange ex, Map<String, String> changes, boolean post) throws IOException {
        if (changes.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, List<String>> e : settings.entrySet()) {
                sb.append(sb.length() == 0 ? "" : "|").append(e.getKey()).append('=').append(String.join(",", e.getValue()));
            }
            LocalDateTime now = clock();
            sb.append("|Date=").append(now.format(DATE));
            sb.append("|Time=").append(now.format(TIME));
            text(ex, sb.toString());
            return;
        }
        for (Map.Entry<String, String> change : changes.entrySet()) {
            List<String> values = settings.get(change.getKey());
            if (values == null || !values.subList(0, values.size() - 1).contains(change.getValue())) {
                text(ex, "FAIL");
                return;
            }
            if (change.getKey().equals("Format card") && !change.getValue().equals("No")) {
                format();
            } else {
                values.set(values.size() - 1, change.getValue());
            }
        }
        text(ex, post ? "ok" : "OK");
    }

    private void datetime(HttpExchange ex, Map<String, String> change, boolean post) throws IOException {
        LocalDateTime now = clock();
        if (change.isEmpty()) {
            text(ex, "date=" + now.format(DATE) + ",time=" + now.format(TIME));
            return;
        }
        try {
            // the camera takes date and time together; a set without either fails
            LocalDate d = LocalDate.parse(change.get("date").replace("/", ""), DateTimeFormatter.BASIC_ISO_DATE);
            LocalTime t = LocalTime.parse(change.get("time"));
            mClockOffset = Duration.between(LocalDateTime.now(), LocalDateTime.of(d, t));
            text(ex, post ? "ok" : "OK");
        } catch (RuntimeException e) {
            text(ex, "FAIL");
        }
    }

    /** Empties every folder on the card and makes the card usable again. */
    private synchronized boolean format() {
        for (File folder : folders()) {
            for (File f : folder.listFiles()) {
                f.delete();
            }
        }
        locks.clear();
        longLocks.clear();
        card = null;
        return true;
    }

    private File[] folders() {
        File[] dirs = mDcim.listFiles(File::isDirectory);
        if (dirs == null) {
            return new File[0];
        }
        Arrays.sort(dirs);
        return dirs;
    }

    /** The folder new recordings and pictures go to: the last one, made if there is none. */
    private File recordFolder() {
        File[] dirs = folders();
        File dir = dirs.length == 0 ? new File(mDcim, "100CARDV") : dirs[dirs.length - 1];
        dir.mkdirs();
        return dir;
    }

    private void startRecording(HttpExchange ex) throws IOException {
        if (mRecording == null) {
            mRecording = "MOVI_" + clock().format(STAMP) + ".MP4";
            mRecordingStart = System.currentTimeMillis();
        }
        text(ex, mRecording + "," + (System.currentTimeMillis() - mRecordingStart) / 1000);
    }

    private void stopRecording(HttpExchange ex) throws IOException {
        String name = mRecording;
        if (name == null) {
            text(ex, "");
            return;
        }
        long seconds = (System.currentTimeMillis() - mRecordingStart) / 1000;
        Files.write(new File(recordFolder(), name).toPath(), ("recording of " + seconds + " s\n").getBytes(StandardCharsets.UTF_8));
        mRecording = null;
        text(ex, name);
    }

    private void capture(HttpExchange ex) throws IOException {
        String name = "IMG_" + clock().format(STAMP) + ".JPG";
        Files.write(new File(recordFolder(), name).toPath(), jpeg(picture(640, 480, Color.DARK_GRAY)));
        text(ex, name);
    }

    private void dcim(HttpExchange ex, String rest, Map<String, String> query) throws IOException {
        if (card != null) {
            text(ex, card);
            return;
        }
        if (rest.isEmpty()) {
            if (notReady > 0) {
                notReady--;
                text(ex, "not ready");
                return;
            }
            StringBuilder sb = new StringBuilder();
            for (File dir : folders()) {
                sb.append(dir.getName()).append('\n');
            }
            text(ex, sb.toString());
            return;
        }
        String[] parts = rest.split("/");
        File folder = new File(mDcim, parts[0]);
        if (!folder.isDirectory() || parts.length > 2) {
            send(ex, 404, "not found");
        } else if (parts.length == 1) {
            listFolder(ex, folder, query);
        } else {
            file(ex, new File(folder, parts[1]), parts[0] + "/" + parts[1], query);
        }
    }

    private void listFolder(HttpExchange ex, File folder, Map<String, String> query) throws IOException {
        if (notReady > 0) {
            notReady--;
            text(ex, "not ready");
            return;
        }
        boolean images = "1".equals(query.get("image"));
        boolean videos = "1".equals(query.get("video"));
        List<String> names = new ArrayList<String>();
        String[] all = folder.list();
        Arrays.sort(all);
        for (String name : all) {
            String upper = name.toUpperCase();
            boolean isImage = upper.endsWith(".JPG");
            boolean isVideo = upper.endsWith(".MP4");
            if ((!images && !videos) || (images && isImage) || (videos && isVideo)) {
                names.add(name);
            }
        }
        int start = Math.min(intOf(query.get("start")), names.size());
        int limit = intOf(query.get("limit"));
        int end = limit <= 0 ? names.size() : Math.min(names.size(), start + limit);
        StringBuilder sb = new StringBuilder();
        for (String name : names.subList(start, end)) {
            String key = folder.getName() + "/" + name;
            sb.append(name).append(locks.contains(key) || longLocks.contains(key) ? ",lock" : "").append('\n');
        }
        text(ex, sb.toString());
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The event stream: an idle line now and then, until the app hangs up or the camera stops. */
    private void events(HttpExchange ex) {
        eventStreams.incrementAndGet();
        try (OutputStream out = ex.getResponseBody()) {
            ex.sendResponseHeaders(200, 0);
            while (!Thread.currentThread().isInterrupted()) {
                out.write("SCR idle\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                pause(200);
            }
        } catch (IOException e) {
            // the app closed the stream
        } finally {
            eventStreams.decrementAndGet();
        }
    }

    private static int intOf(String s) {
        try {
            return s == null ? 0 : Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private void file(HttpExchange ex, File file, String key, Map<String, String> query) throws IOException {
        if (!file.isFile()) {
            send(ex, 404, "not found");
            return;
        }
        String action = query.get("action");
        if (action == null) {
            byte[] bytes = "1".equals(query.get("thumb")) ? thumbnail(file) : Files.readAllBytes(file.toPath());
            ex.getResponseHeaders().set("Content-Type", file.getName().toUpperCase().endsWith(".JPG") || query.containsKey("thumb") ? "image/jpeg" : "video/mp4");
            ex.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = ex.getResponseBody()) {
                for (int off = 0; off < bytes.length; off += 8192) {
                    out.write(bytes, off, Math.min(8192, bytes.length - off));
                    if (rate > 0) {
                        out.flush();
                        pause(8192 * 1000L / rate);
                    }
                }
            }
            return;
        }
        switch (action) {
        case "lock": locks.add(key); break;
        case "longlock": longLocks.add(key); break;
        case "unlock":
            // a lock taken for playing goes first; a file locked for good stays so until unlocked again
            if (!locks.remove(key)) {
                longLocks.remove(key);
            }
            break;
        case "delete":
            if (locks.contains(key) || longLocks.contains(key)) {
                text(ex, "locked");
                return;
            }
            file.delete();
            break;
        default:
            send(ex, 400, "bad action");
            return;
        }
        text(ex, "OK");
    }

    /** A JPEG at most 160 pixels wide: the picture scaled down, or a plain frame for a video. */
    private static byte[] thumbnail(File file) throws IOException {
        BufferedImage src = file.getName().toUpperCase().endsWith(".JPG") ? ImageIO.read(file) : null;
        if (src == null) {
            return jpeg(picture(160, 90, Color.GRAY));
        }
        int w = Math.min(160, src.getWidth());
        int h = Math.max(1, src.getHeight() * w / src.getWidth());
        BufferedImage thumb = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = thumb.createGraphics();
        g.drawImage(src, 0, 0, w, h, null);
        g.dispose();
        return jpeg(thumb);
    }

    static BufferedImage picture(int w, int h, Color color) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, w, h);
        g.dispose();
        return img;
    }

    static byte[] jpeg(BufferedImage img) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    private static void text(HttpExchange ex, String body) throws IOException {
        send(ex, 200, body);
    }

    private static void send(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = (body.endsWith("\n") || body.isEmpty() ? body : body + "\n").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain");
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** A folder 100CARDV with three recordings and two pictures, for a first run. */
    public static void makeSample(File dcim) throws IOException {
        File folder = new File(dcim, "100CARDV");
        folder.mkdirs();
        for (String name : new String[] {"MOVI_20261215080000.MP4", "MOVI_20261215081000.MP4", "MOVI_20261215082000.MP4"}) {
            byte[] bytes = new byte[4096 + name.hashCode() % 512];
            new java.util.Random(name.hashCode()).nextBytes(bytes);
            Files.write(new File(folder, name).toPath(), bytes);
        }
        Files.write(new File(folder, "IMG_20261215080500.JPG").toPath(), jpeg(picture(640, 480, Color.BLUE)));
        Files.write(new File(folder, "IMG_20261215081500.JPG").toPath(), jpeg(picture(640, 480, Color.ORANGE)));
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: java stubs/dashcam/DashCamera.java <dcim-folder> [ip]");
            System.exit(2);
        }
        File dcim = new File(args[0]);
        String[] existing = dcim.list();
        if (existing == null || existing.length == 0) {
            makeSample(dcim);
        }
        DashCamera camera = new DashCamera(dcim);
        camera.start(args.length > 1 ? args[1] : "127.0.0.1");
        Runtime.getRuntime().addShutdownHook(new Thread(camera::stop));
        System.out.println("CarDV stand-in on http://" + camera.mIp + ":" + HTTP_PORT + "/ serving " + dcim.getAbsolutePath());
        Thread.currentThread().join();
    }
}
