/*
 * Stand-in for the nurse-call server that drives the app over TCP, for trying the app on this
 * machine. It is no real server: it serves one client at a time on 127.0.0.1:50070, prints every
 * line the client sends, and sends what it is given.
 *
 *   java stubs/NurseCallServer.java [SCREEN_FILE]
 *
 * - The handshake (CLIENT ANDROID ...) is answered with the lines of SCREEN_FILE, the first screen
 *   (for example C 0, B ..., F); a file whose first line is "ERROR <text>" refuses the client
 *   with that line. Without a file the answer is an empty keep-alive line.
 * - "R", the app's refresh request when its screen is shown, is answered with the lines of
 *   SCREEN_FILE again, as a server redraws the screen on refresh.
 * - Each line typed on standard input is sent to the client.
 * - An empty keep-alive line goes to the client every 20 s (the app drops a server silent for 46 s).
 * - On "AUNE <port>" it opens a UDP socket on its own address, answers "AUFE <that port>" and sends
 *   every RTP packet it receives there back to its sender, until the next AUNE or the client leaves.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;

public class NurseCallServer {
    private static final int PORT = 50070;
    private static final long KEEP_ALIVE_MILLIS = 20000;

    private static volatile PrintWriter client;
    private static DatagramSocket rtpEcho;

    public static void main(String[] args) throws Exception {
        final List<String> screen = args.length > 0
                ? Files.readAllLines(Paths.get(args[0])) : Collections.singletonList("");

        startDaemon(new Runnable() {
            @Override
            public void run() {
                forwardStandardInput();
            }
        });
        startDaemon(new Runnable() {
            @Override
            public void run() {
                sendKeepAlives();
            }
        });

        try (ServerSocket server = new ServerSocket()) {
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress("127.0.0.1", PORT));
            System.out.println("Listening on " + server.getLocalSocketAddress());
            while (true) {
                try (Socket socket = server.accept()) {
                    serve(socket, screen);
                } catch (IOException e) {
                    System.out.println("Client lost: " + e.getMessage());
                }
                client = null;
                closeRtpEcho();
            }
        }
    }

    private static void serve(Socket socket, List<String> screen) throws IOException {
        System.out.println("Client connected from " + socket.getRemoteSocketAddress());
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        PrintWriter out = new PrintWriter(socket.getOutputStream(), true);

        String line = in.readLine();
        System.out.println("< " + line);
        if (line == null) {
            return;
        }
        for (String reply : screen) {
            send(out, reply);
        }
        if (!screen.isEmpty() && screen.get(0).startsWith("ERROR")) {
            System.out.println("Client refused.");
            return;
        }
        client = out;

        while ((line = in.readLine()) != null) {
            System.out.println("< " + line);
            if (line.startsWith("AUNE ")) {
                int port = openRtpEcho(socket.getLocalAddress());
                send(out, "AUFE " + port);
            } else if (line.equals("R")) {
                for (String reply : screen) {
                    send(out, reply);
                }
            }
        }
        System.out.println("Client disconnected.");
    }

    private static void send(PrintWriter out, String line) {
        synchronized (NurseCallServer.class) {
            out.println(line);
        }
        if (!line.isEmpty()) {
            System.out.println("> " + line);
        }
    }

    private static void forwardStandardInput() {
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        try {
            String line;
            while ((line = console.readLine()) != null) {
                PrintWriter out = client;
                if (out == null) {
                    System.out.println("No client connected; not sent: " + line);
                } else {
                    send(out, line);
                }
            }
        } catch (IOException e) {
            System.out.println("Standard input closed: " + e.getMessage());
        }
    }

    private static void sendKeepAlives() {
        while (true) {
            try {
                Thread.sleep(KEEP_ALIVE_MILLIS);
            } catch (InterruptedException e) {
                return;
            }
            PrintWriter out = client;
            if (out != null) {
                send(out, "");
            }
        }
    }

    private static synchronized int openRtpEcho(InetAddress address) throws IOException {
        closeRtpEcho();
        final DatagramSocket socket = new DatagramSocket(new InetSocketAddress(address, 0));
        rtpEcho = socket;
        startDaemon(new Runnable() {
            @Override
            public void run() {
                DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
                long echoed = 0;
                try {
                    while (true) {
                        socket.receive(packet);
                        socket.send(packet);
                        if (echoed++ == 0) {
                            System.out.println("RTP from " + packet.getSocketAddress() + " is echoed back");
                        }
                    }
                } catch (IOException e) {
                    System.out.println("RTP echo closed after " + echoed + " packets.");
                }
            }
        });
        System.out.println("RTP echo on " + socket.getLocalSocketAddress());
        return socket.getLocalPort();
    }

    private static synchronized void closeRtpEcho() {
        if (rtpEcho != null) {
            rtpEcho.close();
            rtpEcho = null;
        }
    }

    private static void startDaemon(Runnable work) {
        Thread thread = new Thread(work);
        thread.setDaemon(true);
        thread.start();
    }
}
