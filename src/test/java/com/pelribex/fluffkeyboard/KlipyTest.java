/*
 * Tests KlipyClient against the KlipyServer stub, covering trending results, search results and a
 * failing endpoint. It then uses a raw socket server that cuts off every other response to check
 * RichContent.download and ThumbLoader. A cut-off download must report an error and be fetched
 * whole the next time, and an ImageView that is rebound to null must stay empty when its earlier
 * load finishes.
 */
package com.pelribex.fluffkeyboard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.ImageView;

import com.pelribex.fluffkeyboard.stubs.KlipyServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class KlipyTest {
    private KlipyServer server;

    /**
     * Port 0 lets the system pick a free port.
     */
    @Before public void start() throws Exception { server = new KlipyServer(0); }
    @After public void stop() { server.stop(); }

    @SuppressWarnings("unchecked")
    private Object[] load(String type, String query) throws Exception {
        BlockingQueue<Object[]> q = Device.queue();
        new KlipyClient(Device.app()).load(type, query, (results, e) -> q.add(new Object[] {results, e}));
        return Device.take(q);
    }

    private static List<String> titles(Object results) {
        List<String> out = new ArrayList<>();
        for (KlipyClient.Result r : (List<KlipyClient.Result>) results) out.add(r.title);
        return out;
    }

    @Test public void trendingSearchAndFailure() throws Exception {
        Device.prefs("klipyEndpoint", "http://localhost:" + server.port());
        // An empty query gives the trending list, which holds four items in the stub's order.
        Object[] trending = load("gif", "");
        assertEquals(List.of("Happy dance", "Cat wave", "Thumbs up", "Sleepy dog"), titles(trending[0]));
        KlipyClient.Result first = ((List<KlipyClient.Result>) trending[0]).get(0);
        assertEquals("image/gif", first.mime);
        assertTrue(first.preview.endsWith(".jpg"));

        // A sticker search for "cat" returns only the sticker "Cat heart", not the gif "Cat wave".
        assertEquals(List.of("Cat heart"), titles(load("sticker", "cat")[0]));

        // The /gone base path makes the request fail.
        Device.prefs("klipyEndpoint", "http://localhost:" + server.port() + "/gone");
        Object[] failed = load("gif", "");
        // On failure the results are an empty list, not null, and the error is set.
        assertEquals(List.of(), titles(failed[0]));
        assertNotNull(failed[1]);
    }

    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) public void brokenOffDownloadsAreFetchedAgain() throws Exception {
        byte[] gif;
        // Takes real GIF bytes from the stub, so the flaky server serves a valid image.
        try (InputStream in = new URL("http://localhost:" + server.port() + "/media/g2.gif").openStream()) { gif = in.readAllBytes(); }
        AtomicInteger served = new AtomicInteger();
        // served counts requests from 0, and only odd-numbered requests get the whole body.
        try (ServerSocket flaky = breakingEveryOther(gif, served)) {
            String url = "http://localhost:" + flaky.getLocalPort() + "/media/cat.gif";
            BlockingQueue<Object[]> q = Device.queue();
            RichContent.download(Device.app(), url, "image/gif", "cat", (f, e) -> q.add(new Object[] {f, e}));
            // Request 0 is cut off halfway, so the download reports an error.
            assertNotNull(Device.take(q)[1]);
            // Request 1 is whole, and the saved file matches the served bytes exactly, so nothing
            // was kept from the cut-off attempt.
            RichContent.download(Device.app(), url, "image/gif", "cat", (f, e) -> q.add(new Object[] {f, e}));
            assertArrayEquals(gif, Files.readAllBytes(((File) Device.take(q)[0]).toPath()));

            String thumb = url + "?thumb";
            ImageView first = new ImageView(Device.app()), rebound = new ImageView(Device.app()), other = new ImageView(Device.app());
            // Request 2 is cut off, so this first thumbnail load fails.
            ThumbLoader.load(Device.app(), first, thumb);
            // Waits until request 2 has reached the server, then settles so the failed load
            // finishes before the next load starts.
            Ime.await(() -> served.get() == 3);
            Ime.settle();
            // Request 3 is whole, so the retried thumbnail load fills the view.
            ThumbLoader.load(Device.app(), first, thumb);
            Ime.await(() -> first.getDrawable() != null);
            // A view rebound to nothing stays empty when its earlier load finishes.
            ThumbLoader.load(Device.app(), rebound, thumb);
            ThumbLoader.load(Device.app(), rebound, null);
            ThumbLoader.load(Device.app(), other, thumb);
            Ime.await(() -> other.getDrawable() != null);
            Ime.settle();
            assertNull(rebound.getDrawable());
        }
    }

    /** Serves these bytes to any request; every other answer breaks off halfway. */
    private static ServerSocket breakingEveryOther(byte[] body, AtomicInteger served) throws Exception {
        // Listens on loopback only, with a backlog of 50.
        ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            // Handles one connection at a time, and try-with-resources closes each socket; closing
            // the server socket makes accept throw, and the loop then exits.
            while (!socket.isClosed()) try (Socket s = socket.accept()) {
                BufferedReader request = new BufferedReader(new InputStreamReader(s.getInputStream()));
                // Reads and discards the request headers, up to the blank line that ends them.
                while (!request.readLine().isEmpty()) { }
                // getAndIncrement returns 0 first, so the first response is cut off and the second
                // is whole.
                boolean whole = served.getAndIncrement() % 2 == 1;
                OutputStream out = s.getOutputStream();
                // The whole body is announced as one chunk, so a response cut off halfway ends
                // mid-chunk without the closing zero chunk, which the client sees as an incomplete
                // body.
                out.write(("HTTP/1.1 200 OK\r\nContent-Type: image/gif\r\nTransfer-Encoding: chunked\r\nConnection: close\r\n\r\n"
                        + Integer.toHexString(body.length) + "\r\n").getBytes(StandardCharsets.US_ASCII));
                out.write(body, 0, whole ? body.length : body.length / 2);
                if (whole) out.write("\r\n0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            } catch (Exception ignored) { }
        });
        // A daemon thread, so it cannot keep the JVM running after the tests.
        t.setDaemon(true);
        t.start();
        return socket;
    }
}
