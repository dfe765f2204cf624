/*
 * Runs a blocking TCP server that maps target names to IJNInterface handlers, one request per
 * connection. start accepts sockets forever and gives each its own thread running Task, which
 * reads UTF-8 lines until one ends in "eof", parses them as a JNInvokeMessage with fastjson, picks
 * the handler by target name and writes back the JNReturnMessage JSON followed by "eof" and a
 * newline. Handlers are registered through addInterface before start is called, since the same
 * registry map is passed to every Task.
 */
package net.privitia.jninterface;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

public class JNServer {


    /**
     * Demo entry point: registers two targets on the default port 9900 and blocks in start.
     */
    public static void main(String... args) throws IOException {
        JNServer server = new JNServer();
        server.addInterface("test", invokeMessage -> {
            System.out.println(invokeMessage.toJson());
            return new JNReturnMessage(true, "hello .net");
        });
        server.addInterface("home/index", new IJNInterface() {
            @Override
            public JNReturnMessage invoke(JNInvokeMessage invokeMessage) {
                System.out.println(invokeMessage.toJson());
                return new JNReturnMessage(true, new int[]{1, 2, 3, 4, 5});
            }
        });
        server.start();
    }

    private ServerSocket serverSocket;
    /**
     * Handed by reference to each Task, so connection threads read it while it is shared.
     */
    private Map<String, IJNInterface> interfaces = new HashMap<>();

    public void addInterface(String key, IJNInterface jnInterface) {
        interfaces.put(key, jnInterface);
    }

    /**
     * Port 9900, backlog 50; a null address binds to all local addresses.
     */
    public JNServer() throws IOException {
        this(9900, 50, null);
    }

    public JNServer(int port) throws IOException {
        this(port, 50, null);
    }

    public JNServer(int port, int maxConnections) throws IOException {
        this(port, maxConnections, null);
    }

    public JNServer(int port, int maxConnections, InetAddress address) throws IOException {
        serverSocket = new ServerSocket(port, maxConnections, address);
    }

    /**
     * Never returns normally; after stop closes the socket, accept throws and the exception leaves
     * this method.
     */
    public void start() throws IOException {
        while (true) {
            Socket socket = serverSocket.accept();
            new Thread(new Task(socket, interfaces)).start();
        }
    }

    public void stop() throws IOException {
        serverSocket.close();
    }


    static class Task implements Runnable {

        private Socket socket;
        private Map<String, IJNInterface> map;

        public Task(Socket socket, Map<String, IJNInterface> map) {
            this.socket = socket;
            this.map = map;
        }

        @Override
        public void run() {
            // Try-with-resources closes the socket even when parsing or the handler throws.
            try (Socket client = socket) {
                handleSocket();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private void handleSocket() throws IOException {
            BufferedReader br = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String temp;
            // read lines until one ends with the "eof" marker
            while ((temp = br.readLine()) != null) {
                // Lines are joined without separators; e.g. "{\"targetName\":\"test\"}eof" loses
                // its last 3 characters before parsing. If the stream ends first, everything read
                // is parsed.
                if (temp.endsWith("eof")) {
                    sb.append(temp.substring(0, temp.length() - 3));
                    break;
                }
                sb.append(temp);
            }

            JNInvokeMessage invokeMessage = JSON.parseObject(sb.toString(), JNInvokeMessage.class, Feature.DisableSpecialKeyDetect);

            // An unknown or absent target name yields a failure reply instead of an exception.
            IJNInterface jInterface = map.get(invokeMessage.getTargetName());
            JNReturnMessage returnMessage = null;
            if (jInterface == null) {
                returnMessage = new JNReturnMessage("not found target:\"" + invokeMessage.getTargetName() + "\"");
            } else {
                returnMessage = jInterface.invoke(invokeMessage);
            }

            Writer writer = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
            writer.write(returnMessage.toJson());
            // Replies use the same framing as requests, so the peer reads until "eof".
            writer.write("eof\n");
            writer.flush();
            writer.close();
            br.close();
            socket.close();
        }

    }

}
