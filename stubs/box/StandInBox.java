/*
 * Stand-in for the TV box, used to run the phone app's remote-control jobs on this machine.
 * Listens on loopback only: answers discovery datagrams sent to 127.0.0.255:31338 (replying from
 * 127.0.0.1) and takes remote-control links on 127.0.0.1:31337, where it pairs the phone with the
 * given code, takes its logon, keeps the link alive and prints every event the phone sends.
 *
 * Run: java stubs/box/StandInBox.java --code 1234 [--name NAME] [--id ID] [--frame] [--no-internet] [--end-after SECONDS]
 */

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import javax.imageio.ImageIO;

public class StandInBox {

    private static final String[] POINT_ACTIONS = {"press", "release", "move"};

    /** Phone ids paired in this run; they get the registered logon request (113) next time. */
    private static final Set<String> paired = ConcurrentHashMap.newKeySet();

    private static String code;
    private static boolean frame;
    private static boolean noInternet;
    private static int endAfter;

    public static void main(String[] args) throws IOException {
        String name = "Stand-in box";
        String id = null;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--name": name = args[++i]; break;
                case "--id": id = args[++i]; break;
                case "--code": code = args[++i]; break;
                case "--frame": frame = true; break;
                case "--no-internet": noInternet = true; break;
                case "--end-after": endAfter = Integer.parseInt(args[++i]); break;
                default: fail("unknown option " + args[i]);
            }
        }
        if (code == null) {
            fail("usage: java StandInBox.java --code CODE [--name NAME] [--id ID] [--frame]"
                    + " [--no-internet] [--end-after SECONDS]");
        }
        if (id == null) {
            id = "box-" + Integer.toHexString(name.hashCode());
        }
        byte[] idBytes = id.getBytes(StandardCharsets.UTF_8);
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        reply.write(idBytes.length);
        reply.write(idBytes, 0, idBytes.length);
        reply.write(nameBytes.length);
        reply.write(nameBytes, 0, nameBytes.length);
        if (reply.size() > 128) {
            fail("id and name must fit in 126 bytes together");
        }

        // A socket on 127.0.0.1 does not get datagrams sent to 127.0.0.255; one on 127.0.0.255 does.
        // The answer goes out from 127.0.0.1, so the phone connects there.
        DatagramSocket discovery = new DatagramSocket(new InetSocketAddress("127.0.0.255", 31338));
        DatagramSocket answers = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0));
        ServerSocket server = new ServerSocket(31337, 5, InetAddress.getByName("127.0.0.1"));
        log("box \"" + name + "\" (id " + id + "): discovery on 127.0.0.255:31338, links on 127.0.0.1:31337");

        String boxName = name;
        new Thread(() -> {
            byte[] buf = new byte[128];
            try {
                while (true) {
                    DatagramPacket in = new DatagramPacket(buf, buf.length);
                    discovery.receive(in);
                    answers.send(new DatagramPacket(reply.toByteArray(), reply.size(), in.getSocketAddress()));
                    log("discovery from " + in.getSocketAddress() + ", answered \"" + boxName + "\"");
                }
            } catch (IOException e) {
                log("discovery stopped: " + e);
            }
        }).start();

        for (int n = 1; ; n++) {
            Socket sock = server.accept();
            String tag = "link " + n + ": ";
            new Thread(() -> serve(sock, tag)).start();
        }
    }

    private static void serve(Socket sock, String tag) {
        ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
        try (sock) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(sock.getInputStream()));
            DataOutputStream out = new DataOutputStream(sock.getOutputStream());
            log(tag + "phone connected from " + sock.getRemoteSocketAddress());
            String phone = in.readUTF();
            log(tag + "phone id " + phone);
            if (paired.contains(phone)) {
                log(tag + "phone paired before, asking for registered logon (113)");
                send(out, 113);
            } else {
                log(tag + "asking for pairing (100)");
                send(out, 100);
                String given = in.readUTF();
                if (given.equals("0000")) {
                    log(tag + "pairing cancelled (0000), dropping the link");
                    return;
                }
                if (!given.equals(code)) {
                    // The phone does not retry on this link; a new attempt opens a new one.
                    log(tag + "wrong pairing code " + given + ", pairing failed (105)");
                    send(out, 105);
                    readEvents(in, out, sock, tag);
                    return;
                }
                paired.add(phone);
                log(tag + "pairing code accepted");
                if (noInternet) {
                    log(tag + "no internet (203)");
                    send(out, 203);
                }
                log(tag + "asking for logon info (102)");
                send(out, 102);
                if (noInternet) {
                    // Told there is no internet, the phone sends no logon and comes back on a new link.
                    readEvents(in, out, sock, tag);
                    return;
                }
            }
            String logon = in.readUTF();
            if (logon.equals("RC_NEW_FB_USER")) {
                log(tag + "logon RC_NEW_FB_USER id=" + in.readUTF() + " first=" + in.readUTF()
                        + " last=" + in.readUTF() + " token=" + in.readUTF());
            } else {
                log(tag + "logon " + logon);
            }
            log(tag + "connected (104)");
            send(out, 104);
            timer.scheduleAtFixedRate(() -> {
                try {
                    send(out, 201);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }, 1, 1, TimeUnit.SECONDS);
            if (endAfter > 0) {
                timer.schedule(() -> {
                    log(tag + "ending the link (200)");
                    try {
                        synchronized (out) {
                            send(out, 200);
                            sock.shutdownOutput();
                        }
                    } catch (IOException e) {
                        log(tag + "could not end the link: " + e);
                    }
                    timer.shutdown();
                }, endAfter, TimeUnit.SECONDS);
            }
            if (frame) {
                log(tag + "starting frame buffer (107)");
                send(out, 107);
            }
            readEvents(in, out, sock, tag);
        } catch (IOException e) {
            log(tag + "link error: " + e);
        } finally {
            timer.shutdownNow();
            log(tag + "closed");
        }
    }

    private static void readEvents(DataInputStream in, DataOutputStream out, Socket sock, String tag)
            throws IOException {
        while (true) {
            int b = in.read();
            switch (b) {
                case -1:
                    log(tag + "phone closed the link");
                    return;
                case 0: {
                    int key = in.readUnsignedByte();
                    int action = in.readUnsignedByte();
                    int meta = in.readUnsignedByte();
                    log(tag + "key " + key + (action == 0 ? " down" : action == 1 ? " up" : " action " + action)
                            + " meta " + meta);
                    break;
                }
                case 1:
                case 2: {
                    int action = in.readUnsignedByte();
                    float x = in.readFloat();
                    float y = in.readFloat();
                    log(tag + (b == 1 ? "pointer " : "point ")
                            + (action < POINT_ACTIONS.length ? POINT_ACTIONS[action] : "action " + action)
                            + " x=" + x + " y=" + y);
                    if (b == 1 && action == 2) {
                        send(out, 106);
                    }
                    break;
                }
                case 120: {
                    int ch = in.readInt();
                    log(tag + "char '" + (char) ch + "' (" + ch + ")");
                    break;
                }
                case 129:
                    log(tag + "digit " + in.readUnsignedByte());
                    break;
                case 107: {
                    int port = in.readInt();
                    log(tag + "frame buffer port " + port);
                    pushFrame(sock.getInetAddress(), port, tag);
                    break;
                }
                case 108:
                    log(tag + "frame buffer stopped (108)");
                    break;
                case 109: case 110: case 111: case 112:
                case 121: case 122: case 123: case 124: case 125:
                case 131: case 132:
                    log(tag + "action " + b);
                    break;
                case 201:
                    log(tag + "echo 201");
                    break;
                case 202:
                    log(tag + "disconnect (202)");
                    return;
                default:
                    log(tag + "unknown byte " + b);
            }
        }
    }

    private static void pushFrame(InetAddress phone, int port, String tag) throws IOException {
        BufferedImage image = new BufferedImage(64, 36, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0x2060c0));
        g.fillRect(0, 0, 64, 36);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        try (Socket s = new Socket(phone, port)) {
            DataOutputStream d = new DataOutputStream(s.getOutputStream());
            d.writeLong(png.size());
            png.writeTo(d);
            d.flush();
        }
        log(tag + "pushed a " + png.size() + "-byte PNG frame to port " + port);
    }

    private static void send(DataOutputStream out, int b) throws IOException {
        synchronized (out) {
            out.write(b);
            out.flush();
        }
    }

    private static void fail(String message) {
        System.err.println(message);
        System.exit(2);
    }

    private static void log(String line) {
        System.out.println(line);
        System.out.flush();
    }
}
