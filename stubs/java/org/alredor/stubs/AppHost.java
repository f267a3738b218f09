package org.alredor.stubs;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The start: runs the app on Robolectric as its host (stand-in for an Android device), against
 * the stand-in update server with the content folder that -Dalredor.content names.
 * Run it with: mvn -q test -Dtest=AppHost
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AndroidHost.InstallerSession.class)
public class AppHost {
    @Test
    public void start() throws Exception {
        File content = new File(System.getProperty(UpdateServer.CONTENT_PROPERTY, "stubs/content"));
        System.setProperty(UpdateServer.CONTENT_PROPERTY, content.getAbsolutePath());
        UpdateServer.start();
        AndroidHost host = new AndroidHost(System.out);
        host.servedArchiveIdentity(content);
        host.launch();
        host.runUntil("[screen] ModuleGameActivity", 15_000);
        File files = host.app.getFilesDir();
        String[] runtime = new File(files, "verified-client-runtime").list();
        if (runtime != null) Arrays.sort(runtime);
        System.out.println("[files] verified-client-runtime: "
                + (runtime == null ? "(none)" : String.join(", ", runtime)));
        for (String name : new String[] {"ip.txt", "port.txt"}) {
            File file = new File(files, name);
            System.out.println("[files] " + name + ": " + (file.isFile()
                    ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "(none)"));
        }
        host.closeAll();
    }
}
