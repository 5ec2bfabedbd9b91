package net.fenmeno.voicenotes;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/** Starts the app in its host, Robolectric, and prints what the screen shows:
 *    mvn -q test -Dtest=Start
 *  Given a PC (-Dpc, -Dkey) and a sound file that stands in for the host's missing microphone
 *  (-Daudio), it also sets the PC up, records a note, and prints it once its transcript is back. */
@RunWith(RobolectricTestRunner.class)
public class Start {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void start() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = main.get();
        String audio = System.getProperty("audio");
        if (audio != null) {
            Views.find(a, "PC settings").performClick();
            Views.find(a, "Address").setText(System.getProperty("pc"));
            Views.find(a, "Key").setText(System.getProperty("key"));
            Views.find(a, "Save and check").performClick();
            TextView status = Views.find(a, "Checking");
            while (status.getText().toString().startsWith("Checking")) {
                idle(100);
            }
            System.out.println(Views.text(a));
            a.onBackPressed();

            Views.find(a, "●  Record").performClick();
            shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
            RecordActivity r = Robolectric.buildActivity(RecordActivity.class,
                    shadowOf(a).getNextStartedActivity()).setup().get();
            ServiceController<RecordService> s = Robolectric.buildService(RecordService.class,
                    shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
            String id = RecordService.current;
            Files.copy(Paths.get(audio), Notes.newAudio(app, id).toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            System.out.println(Views.text(r));
            Views.find(r, "Title").setText("My first note");
            Views.find(r, "■  Stop and save").performClick();
            s.destroy();
            for (int i = 0; i < 3000 && Notes.load(app, id).text.isEmpty(); i++) {
                idle(100);
            }
            main.pause().resume();
            Views.find(a, "My first note").performClick();
        }
        System.out.println(Views.text(a));
    }

    private static void idle(long ms) throws InterruptedException {
        Thread.sleep(ms);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
