// Stand-in for the back touch pad device: sends the UDP datagrams "<action>,<x>,<y>" that touches on the pad would.
package pad;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

public final class PadSender {
    /** Sends one touch to 127.0.0.1:port; action is a MotionEvent action (0 down, 1 up, 2 move), x and y fractions of the pad. */
    public static void send(int port, int action, float x, float y) throws IOException {
        byte[] data = (action + "," + x + "," + y).getBytes(StandardCharsets.UTF_8);
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(data, data.length, InetAddress.getByName("127.0.0.1"), port));
        }
    }

    /** Usage: PadSender PORT ACTION X Y [ACTION X Y ...], e.g. PadSender 7007 0 0.5 0.5 1 0.5 0.5 for a tap. */
    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        for (int i = 1; i + 2 < args.length; i += 3) {
            send(port, Integer.parseInt(args[i]), Float.parseFloat(args[i + 1]), Float.parseFloat(args[i + 2]));
        }
    }
}
