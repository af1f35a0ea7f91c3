package com.google.android.gms.b;

import static org.junit.Assert.*;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;

@RunWith(RobolectricTestRunner.class)
public class StringRequestTest {

    private List<Object> deliver(byte[] body, String contentType) {
        final List<Object> got = new ArrayList<Object>();
        StringRequest request = new StringRequest(0, "http://example.com/", new Response.Listener<String>() {
            public void onResponse(String response) { got.add(response); }
        }, null);
        // As Volley's dispatcher does: parse the network response, then deliver its result.
        request.deliverResponse(request.parseNetworkResponse(
                new NetworkResponse(body, Collections.singletonMap("Content-Type", contentType))).result);
        return got;
    }

    /** The body is decoded with the header's charset and handed to the listener. */
    @Test
    public void decodesWithHeaderCharset() throws Exception {
        String text = "Grüße €";
        // Java's "UTF-16" encoder writes a byte-order mark and two bytes per character, so only a
        // UTF-16 decode gives the text back; the match shows the header's charset was used.
        assertEquals(Collections.singletonList(text), deliver(text.getBytes("UTF-16"), "text/plain; charset=UTF-16"));
    }

    /** An unsupported charset falls back to the default charset instead of failing. */
    @Test
    public void unknownCharsetFallsBack() {
        // Encoded with the default charset, so decoding with that charset gives the same text
        // back.
        byte[] body = "Grüße".getBytes(Charset.defaultCharset());
        assertEquals(Collections.singletonList("Grüße"), deliver(body, "text/plain; charset=no-such-set"));
    }
}
