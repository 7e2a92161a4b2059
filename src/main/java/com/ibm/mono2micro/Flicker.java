package com.ibm.mono2micro;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.net.InetAddress;
import java.nio.file.Files;
import java.time.Duration;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Records the use cases that a person runs against the traced application, with their start and
 * end times in epoch milliseconds, so that they can be matched with the application's trace logs.
 * Arguments: -no_ntp (local clock) or -ntp DOMAIN (local clock corrected by the offset that the
 * NTP server reports), -a FILE (the JSON file to write, appended to when it exists; default
 * context_START.json in the working folder) and -debug.
 */
public class Flicker {

    @SuppressWarnings("unchecked")
    public static void main(String[] args) throws IOException, ParseException {
        String ntpDomain = null;
        String fileName = null;
        boolean debug = false;
        for (int i = 0; i < args.length; i++) {
            if ("-ntp".equals(args[i])) {
                ntpDomain = args[++i];
            } else if ("-a".equals(args[i])) {
                fileName = args[++i];
            } else if ("-debug".equals(args[i])) {
                debug = true;
            }
        }

        long offset = ntpDomain == null ? 0 : getNtpOffset(ntpDomain);
        if (debug) {
            System.out.println("Clock offset: " + offset + " ms");
        }
        File file = new File(fileName != null ? fileName : "context_" + (System.currentTimeMillis() + offset) + ".json");

        JSONArray useCases = new JSONArray();
        if (file.exists()) {
            try (Reader reader = Files.newBufferedReader(file.toPath())) {
                useCases = (JSONArray) new JSONParser().parse(reader);
            } catch (ClassCastException e) {
                throw new ParseException(ParseException.ERROR_UNEXPECTED_TOKEN, e);
            }
        }

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        while (true) {
            System.out.print("Enter the label of the next use case, or exit to stop: ");
            String line = in.readLine();
            if (line == null || "exit".equals(line.trim())) {
                break;
            }
            String label = line.trim();
            if (label.isEmpty()) {
                System.out.println("The label cannot be empty.");
                continue;
            }
            JSONObject useCase = new JSONObject();
            useCase.put("label", label);
            useCase.put("start", System.currentTimeMillis() + offset);
            System.out.print("Run the use case " + label + ", then press Enter to end it.");
            in.readLine();
            useCase.put("end", System.currentTimeMillis() + offset);
            System.out.println();
            useCases.add(useCase);
            if (debug) {
                System.out.println("Recorded " + useCase);
            }
            try (Writer writer = Files.newBufferedWriter(file.toPath())) {
                useCases.writeJSONString(writer);
            }
        }
        System.out.println("The use cases are in " + file.getAbsolutePath());
    }

    /**
     * The offset of the local clock from the NTP server's, in milliseconds, measured once.
     */
    private static long getNtpOffset(String domain) throws IOException {
        NTPUDPClient client = new NTPUDPClient();
        client.setDefaultTimeout(Duration.ofSeconds(10));
        try {
            client.open();
            TimeInfo info = client.getTime(InetAddress.getByName(domain));
            info.computeDetails();
            if (info.getOffset() == null) {
                throw new IOException("The NTP server " + domain + " gave no time offset");
            }
            return info.getOffset();
        } finally {
            client.close();
        }
    }
}
