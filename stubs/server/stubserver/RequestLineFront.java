package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * The front of the stand-in server on its public port. The IAP code sends pipe commands raw in
 * URL queries ("cmd|a|b"), which real servers take but the JDK's HttpServer refuses (400) as an
 * invalid URI. The front escapes such characters in each request line, asks for the connection to
 * close after the answer, and relays the bytes to the HttpServer on its inner port.
 */
class RequestLineFront
  {
    static void start(int port, int innerPort) throws IOException
      {
        ServerSocket front = new ServerSocket(port, 50, InetAddress.getByName("localhost"));
        Thread accept = new Thread(() ->
          {
            while (true)
                try
                  {
                    Socket client = front.accept();
                    Thread relay = new Thread(() -> relay(client, innerPort));
                    relay.setDaemon(true);
                    relay.start();
                  }
                catch (IOException e)
                  {
                    return;
                  }
          });
        accept.setDaemon(true);
        accept.start();
      }

    static void relay(Socket client, int innerPort)
      {
        try (client; Socket inner = new Socket("localhost", innerPort))
          {
            InputStream in = client.getInputStream();
            OutputStream toInner = inner.getOutputStream();
            StringBuilder head = new StringBuilder();
            String line;
            boolean first = true;
            while ((line = readLine(in)) != null && !line.isEmpty())
              {
                if (first)
                    line = line.replace("|", "%7C").replace("^", "%5E").replace("`", "%60").replace("{", "%7B").replace("}", "%7D");
                if (!line.regionMatches(true, 0, "Connection:", 0, 11))
                    head.append(line).append("\r\n");
                first = false;
              }
            head.append("Connection: close\r\n\r\n");
            toInner.write(head.toString().getBytes("ISO-8859-1"));
            toInner.flush();
            Thread up = new Thread(() -> copy(in, toInner));
            up.setDaemon(true);
            up.start();
            copy(inner.getInputStream(), client.getOutputStream());
          }
        catch (IOException e)
          {
          }
      }

    static String readLine(InputStream in) throws IOException
      {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1 && b != '\n'; )
            if (b != '\r')
                line.write(b);
        return line.toString("ISO-8859-1");
      }

    static void copy(InputStream in, OutputStream out)
      {
        try
          {
            in.transferTo(out);
          }
        catch (IOException e)
          {
          }
      }
  }
