package com.ixrivex.space;

import static org.junit.Assert.assertEquals;

import com.ixrivex.space.activity.SetupActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void heartbeat() throws Exception {
        Robolectric.buildActivity(SetupActivity.class).setup();
        int port;
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        com.ixrivex.space.service.SM.playSM.getHttpServer1().start(port, HttpPlayHandler.class, null);
        Thread.sleep(1500);
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/heartbeat").openConnection();
        c.setReadTimeout(5000);
        InputStream in = c.getInputStream();
        String body = new String(in.readAllBytes());
        System.out.println("BODY " + c.getResponseCode() + " " + body);
        assertEquals(200, c.getResponseCode());
    }
}
