/*
 * Runs a JNServer on a free loopback port with an "echo" interface and talks to it over raw
 * sockets, sending JSON requests ended by "eof\n" and comparing the full reply text. Each test
 * gets a fresh server: the @Before method starts it on its own thread and the @After method stops
 * it. The echo handler records what it received in a shared reference, so tests can check the
 * parameters the server side actually saw. The helper call retries its connection because the
 * server starts listening asynchronously.
 */
package net.privitia.jninterface;

import com.alibaba.fastjson.JSON;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.*;

public class JNServerTest {

    private JNServer server;
    private Thread serverThread;
    private int port;
    /**
     * Written on the server's thread and read on the test thread, hence the atomic reference.
     */
    private final AtomicReference<JNInvokeMessage> received = new AtomicReference<>();

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the OS pick a free port. The socket is closed at once so JNServer can bind
        // that same number.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        server = new JNServer(port, 50, InetAddress.getLoopbackAddress());
        server.addInterface("echo", invokeMessage -> {
            received.set(invokeMessage);
            return new JNReturnMessage(true, invokeMessage.getParam("word"));
        });
        // start() blocks while serving, so it runs on its own thread.
        serverThread = new Thread(() -> {
            try {
                server.start();
            } catch (Exception e) {
                // stop() closes the socket that start() waits on
            }
        });
        serverThread.start();
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    @Test
    public void registeredTargetGetsItsParametersAndAnswers() throws Exception {
        // The fields are split across lines. Only the trailing "eof" marker ends the request.
        String reply = call(port, "{\"targetName\":\"echo\",\n\"parameters\":{\"word\":\"héllo geofence\",\n\"n\":2}}\neof\n");

        assertEquals("{\"ok\":true,\"value\":\"héllo geofence\"}eof\n", reply);
        // The expected value is boxed as Integer 2, so this passes only if the JSON number comes
        // back as an equal Integer.
        assertEquals(2, received.get().getParam("n"));

        server.stop();
        serverThread.join(5000);
        // Shows that stop() releases the blocked start() within five seconds.
        assertFalse(serverThread.isAlive());
    }

    @Test
    public void unknownTargetIsNotFoundAndBadRequestIsClosed() throws Exception {
        String reply = call(port, "{\"targetName\":\"nope\",\"parameters\":{}}eof\n");

        assertEquals("{\"error\":\"not found target:\\\"nope\\\"\",\"ok\":false}eof\n", reply);
        // A bare "eof" with no JSON gets no answer at all, only a closed connection.
        assertEquals("", call(port, "eof\n"));
    }

    @Test
    public void programAnswersItsTargetsOnPort9900() throws Exception {
        Thread program = new Thread(() -> {
            try {
                JNServer.main();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // main() keeps serving, so a daemon thread keeps it from holding the JVM open.
        program.setDaemon(true);
        program.start();

        assertEquals("{\"ok\":true,\"value\":\"hello .net\"}eof\n",
                call(9900, "{\"targetName\":\"test\",\"parameters\":{\"a\":1}}eof\n"));
        assertEquals("{\"ok\":true,\"value\":[1,2,3,4,5]}eof\n",
                call(9900, "{\"targetName\":\"home/index\"}eof\n"));
    }

    @Test
    public void messagesRoundTripThroughJson() {
        JNInvokeMessage message = new JNInvokeMessage("home/index").setParam("name", "名字").setParam("n", 3);

        // Serializes to UTF-8 bytes and parses back with fastjson, including the non-ASCII name.
        JNInvokeMessage parsed = JSON.parseObject(new String(message.toBytes(), StandardCharsets.UTF_8), JNInvokeMessage.class);
        assertEquals("home/index", parsed.getTargetName());
        assertEquals(message.getParameters(), parsed.getParameters());

        assertNull(new JNInvokeMessage("home/index").getParam("name"));
        assertEquals("{\"error\":\"err\",\"ok\":false}", new JNReturnMessage("err").toJson());
    }

    /** Sends one request and reads the reply until the server closes the socket. */
    private static String call(int port, String request) throws Exception {
        // tries runs from 0 to 50, so there are 51 attempts with 100 ms sleeps between them: about
        // five seconds in total.
        for (int tries = 0; ; tries++) {
            try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
                socket.setSoTimeout(5000);
                socket.getOutputStream().write(request.getBytes(StandardCharsets.UTF_8));
                InputStream in = socket.getInputStream();
                ByteArrayOutputStream reply = new ByteArrayOutputStream();
                // Bytes are collected until the server closes the socket (-1) and decoded only at
                // the end, so a multibyte character such as é is never split.
                for (int b; (b = in.read()) != -1; ) {
                    reply.write(b);
                }
                return new String(reply.toByteArray(), StandardCharsets.UTF_8);
            } catch (ConnectException e) {
                if (tries == 50) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }
}
