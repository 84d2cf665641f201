package com.pelribex.fluffkeyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.pelribex.fluffkeyboard.stubs.KlipyServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;

@RunWith(RobolectricTestRunner.class)
public class KlipyTest {
    private KlipyServer server;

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
        Object[] trending = load("gif", "");
        assertEquals(List.of("Happy dance", "Cat wave", "Thumbs up", "Sleepy dog"), titles(trending[0]));
        KlipyClient.Result first = ((List<KlipyClient.Result>) trending[0]).get(0);
        assertEquals("image/gif", first.mime);
        assertTrue(first.preview.endsWith(".jpg"));

        assertEquals(List.of("Cat heart"), titles(load("sticker", "cat")[0]));

        Device.prefs("klipyEndpoint", "http://localhost:" + server.port() + "/gone");
        Object[] failed = load("gif", "");
        assertEquals(List.of(), titles(failed[0]));
        assertNotNull(failed[1]);
    }
}
