/*
 * Stand-in for a network receipt or kitchen printer (raw TCP, as on port 9100): it listens on
 * 127.0.0.1 at the port given on the command line and appends every byte it receives to the
 * file given there. It answers nothing, like a printer that only prints.
 *
 * Usage: java -cp CLASSES standin.PrinterStandIn PORT FILE
 */
package standin;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public final class PrinterStandIn {
    public static void main(String[] args) throws Exception {
        try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 16, InetAddress.getByName("127.0.0.1"))) {
            System.out.println("Printer stand-in listening on 127.0.0.1:" + args[0] + ", writing to " + args[1]);
            while (true) {
                try (Socket socket = server.accept(); InputStream in = socket.getInputStream();
                     OutputStream out = new FileOutputStream(args[1], true)) {
                    long bytes = in.transferTo(out);
                    System.out.println("Printer stand-in received " + bytes + " bytes");
                }
            }
        }
    }
}
