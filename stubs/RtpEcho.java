/*
 * Stand-in for the RTP echo service that EchoTestActivity tests against: every UDP packet is
 * sent back to its sender, unchanged.
 *
 *   java stubs/RtpEcho.java ADDRESS [PORT]      (PORT defaults to 9000)
 *
 * The app binds <its Wi-Fi address>:9000 itself, so on one machine run this on another loopback
 * address, e.g. java stubs/RtpEcho.java 127.0.0.2
 */
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

public class RtpEcho {
    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: java stubs/RtpEcho.java ADDRESS [PORT]");
            System.exit(2);
        }
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 9000;
        try (DatagramSocket socket = new DatagramSocket(new InetSocketAddress(args[0], port))) {
            System.out.println("Echoing UDP on " + socket.getLocalSocketAddress());
            DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
            long echoed = 0;
            while (true) {
                socket.receive(packet);
                socket.send(packet);
                if (++echoed % 500 == 1) {
                    System.out.println("Echoed " + echoed + " packets, last from " + packet.getSocketAddress());
                }
            }
        }
    }
}
