package com.google.android.gms.b;

import static org.junit.Assert.*;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class StringRequestTest {

    private List<Object> deliver(byte[] body, String contentType) {
        final List<Object> got = new ArrayList<Object>();
        y request = new y(0, "http://example.com/", new oc.b<String>() {
            public void a(String response) { got.add(response); }
        }, new oc.a() {
            public void a(Exception error) { got.add(error); }
        });
        request.b(new jy(body, Collections.singletonMap("Content-Type", contentType)));
        return got;
    }

    /** Job 20: the body is decoded with the header's charset and handed to the listener. */
    @Test
    public void decodesWithHeaderCharset() throws Exception {
        String text = "Grüße €";
        assertEquals(Collections.singletonList(text), deliver(text.getBytes("UTF-16"), "text/plain; charset=UTF-16"));
    }

    /** Job 20 rule: an unsupported charset falls back to the default charset instead of failing. */
    @Test
    public void unknownCharsetFallsBack() {
        byte[] body = "Grüße".getBytes(Charset.defaultCharset());
        assertEquals(Collections.singletonList("Grüße"), deliver(body, "text/plain; charset=no-such-set"));
    }
}
