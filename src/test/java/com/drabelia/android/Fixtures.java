package com.drabelia.android;

import com.drabelia.android.db.JobWriter;
import com.drabelia.android.model.Job;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/** Shared test fixtures: the stub server's data file, jobs stored through JobWriter, the stub server itself. */
public final class Fixtures {
    public static final File DATA = new File("stubs/dispatch-data.json");
    public static final String EMAIL = "alice@example.com";
    public static final String PASSWORD = "alice-pass";

    private static Process server;
    private static int port;

    private Fixtures() {
    }

    public static JsonObject data() {
        try (Reader reader = new FileReader(DATA)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The data file's jobs of the first user, parsed with the app's own Gson as a jobs.json reply is. */
    public static List<Job> jobs() {
        List<Job> jobs = new ArrayList<>();
        for (com.google.gson.JsonElement job : data().getAsJsonArray("jobs")) {
            com.google.gson.JsonElement user = job.getAsJsonObject().get("user_id");
            if (!user.isJsonNull() && user.getAsLong() == 1) {
                jobs.add(GsonInstance.getInstance().fromJson(job, Job.class));
            }
        }
        return jobs;
    }

    /** Stores the first user's jobs as the sync does, and a token, as after a login. */
    public static List<Job> storeJobs() {
        List<Job> jobs = jobs();
        for (Job job : jobs) {
            JobWriter.updateOrSaveJob(job, App.get());
        }
        App.prefs().setAccessToken("alice-token");
        return jobs;
    }

    /** The stub dispatch server, in its own process on a free loopback port; "localhost:port". */
    public static synchronized String server() throws IOException {
        if (server == null) {
            ProcessBuilder builder = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                    "-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
                    "com.drabelia.stubserver.DispatchServer", "0", DATA.getPath());
            builder.redirectErrorStream(true);
            server = builder.start();
            BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
            for (String line = out.readLine(); line != null; line = out.readLine()) {
                if (line.startsWith("listening on ")) {
                    port = Integer.parseInt(line.substring("listening on ".length()).trim());
                    break;
                }
            }
            Thread drain = new Thread(() -> {
                try {
                    while (out.readLine() != null) {
                        // the server's request log
                    }
                } catch (IOException ignored) {
                }
            });
            drain.setDaemon(true);
            drain.start();
            final Process started = server;
            Runtime.getRuntime().addShutdownHook(new Thread(started::destroy));
        }
        return "localhost:" + port;
    }
}
