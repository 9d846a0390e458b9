package com.tellalix.chipdnamobile;

import static org.junit.Assert.assertTrue;

import com.tellalix.standin.TmsServer;

import java.io.File;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.ConscryptMode(org.robolectric.annotation.ConscryptMode.Mode.OFF)
public class TmsManagerTest {
    @Test
    public void scratch() throws Exception {
        File settings = File.createTempFile("tms", ".properties");
        Files.writeString(settings.toPath(), "TerminalId=T1\nConfigUtc=20260101000000\nConfig.ServerUrl=http://localhost:1/\n");
        try (TmsServer server = new TmsServer(settings, TmsServer.DEV_PORT)) {
            for (String type : new String[]{"status", "config"}) {
                HttpsURLConnection con = (HttpsURLConnection) new URL("https://dev.terminal-config.example:22443").openConnection();
                con.setDoOutput(true);
                con.setRequestMethod("POST");
                try (OutputStream out = con.getOutputStream()) {
                    out.write(("<CardEaseTms><Request type=\"" + type + "\"><Terminal><TerminalId>T1</TerminalId></Terminal></Request></CardEaseTms>").getBytes(StandardCharsets.UTF_8));
                }
                System.out.println("HTTP " + con.getResponseCode());
                String xml = new String(new InflaterInputStream(con.getInputStream(), new Inflater(true)).readAllBytes(), StandardCharsets.UTF_8);
                System.out.println(xml);
                System.out.println(java.security.Security.getProviders()[0]);
                assertTrue(xml.contains("Property"));
            }
        }
    }
}
