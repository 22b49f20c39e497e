package com.drabelia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.drabelia.android.ui.LoginActivity;
import com.drabelia.android.ui.MainActivity;
import com.drabelia.android.ui.PermissionsActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The app's start (README), not a test of the suite: `mvn -B -Pstart test` runs only this class. It starts the stub
 * dispatch server, launches the manifest's launcher activity (LoginActivity) with the server's `server` and `ssl`
 * extras, logs in as the data file's first user, grants what the permissions screen asks for as the system dialog
 * would, lets the login sync run, shows the job list, saves the screen to target/screenshots/start.png and prints the
 * texts shown on it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp")
public class Start {

    @Test
    public void start() throws Exception {
        String server = Fixtures.server();
        System.out.println("Dispatch server stand-in on " + server + " with " + Fixtures.DATA);
        // as on a phone: its storage mounted, and the address search asking the stand-in's geocoder
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        App.prefs().setGeocoderUrl("http://" + server + "/nominatim/");

        Intent launch = Fixtures.launcherIntent().putExtra("server", server).putExtra("ssl", false);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        ((TextView) login.findViewById(R.id.login_email)).setText(Fixtures.EMAIL);
        ((TextView) login.findViewById(R.id.login_password)).setText(Fixtures.PASSWORD);
        login.findViewById(R.id.login_button).performClick();
        Fixtures.await("login", login::isFinishing);
        System.out.println("Logged in as " + Fixtures.EMAIL);

        Intent asked = shadowOf(login).getNextStartedActivity();
        assertEquals(PermissionsActivity.class.getName(), asked.getComponent().getClassName());
        PermissionsActivity permissions = Robolectric.buildActivity(PermissionsActivity.class, asked).setup().get();
        permissions.findViewById(R.id.permissions_next_button).performClick();
        Fixtures.grantRequested(permissions);
        System.out.println("Permissions screen: granted " + String.join(", ",
                shadowOf(permissions).getLastRequestedPermission().requestedPermissions));

        Intent next = shadowOf(permissions).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        Fixtures.runSync("USER_SYNC_REQUEST");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        Fixtures.await("job list", () -> !Fixtures.shownTexts(main.findViewById(R.id.job_list_recyclerview)).isEmpty());

        File png = save(main, new File("target/screenshots/start.png"));
        System.out.println("Screen of " + main.getClass().getSimpleName() + " saved to " + png.getPath() + "; its texts:");
        for (String text : Fixtures.shownTexts(main.getWindow().getDecorView())) {
            System.out.println("  " + text.replace("\n", " | "));
        }
    }

    private static File save(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        assertTrue(root.getWidth() > 0 && root.getHeight() > 0);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
        return file;
    }
}
