/*
 * Runs one app screen under Robolectric and prints a text outline of its view tree. The screen
 * comes from the "activity" system property or, if that is unset, from the single launcher
 * activity in the manifest. Extras come from "extras" as comma-separated key=value pairs. If the
 * first screen finishes while starting another, that second screen is built instead. After queued
 * work has run, the decor view is laid out at 1080x1920 and dumped to stdout and to
 * target/screen.txt.
 */
package flipboard.tools;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import flipboard.testing.AppTestBase;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app for a person, without a device:
 *   mvn -q test -Dtest=ShowScreen [-Dactivity=flipboard.activities.SectionActivity -Dextras=sid=topic/gardening]
 * The stand-in server runs with stubs/server/sample-content.json and the app's hosts point at it. The manifest's
 * launcher (or -Dactivity, with -Dextras key=value,key=value) starts; when it hands on to another screen at once,
 * that one starts too. Prints what the screen shows. Not matched by surefire's default includes.
 */
public class ShowScreen extends AppTestBase {
    @Override
    protected String contentFile() {
        return "stubs/server/sample-content.json";
    }

    @Test
    public void show() throws Exception {
        String name = System.getProperty("activity");
        if (name == null || name.isEmpty()) {
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0);
            // The run fails unless exactly one launcher activity matches, so the choice of screen
            // never depends on manifest order.
            assertEquals("launcher activities in the manifest", 1, found.size());
            name = found.get(0).activityInfo.name;
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Class.forName(name));
        String extras = System.getProperty("extras", "");
        // Each pair is split at its first '=', so "sid=topic/gardening" gives key sid and value
        // topic/gardening, and a value may itself contain '='. Pairs with no '=' or with nothing
        // before it (eq <= 0) are skipped. This also covers the default "", because "".split(",")
        // yields one empty element.
        for (String pair : extras.split(",")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                intent.putExtra(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        Activity activity = start(intent);
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Only one hop is followed. The next intent must name an explicit component, because start
        // resolves the class from it.
        if (activity.isFinishing() && next != null && next.getComponent() != null) {
            activity = start(next);
        }
        // The half-second sleep between two always-true awaits gives work on other threads time to
        // post its results before the tree is read.
        await(() -> true);
        Thread.sleep(500);
        await(() -> true);
        View root = activity.getWindow().getDecorView();
        // An exact measure and layout pass at 1080x1920 fixes the bounds that dump prints, so the
        // output does not depend on the display size Robolectric emulates.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        StringBuilder out = new StringBuilder("=== " + activity.getClass().getName() + " (title: " + activity.getTitle() + ")\n");
        dump(root, "", out);
        System.out.print(out);
        Files.createDirectories(Paths.get("target"));
        Files.write(Paths.get("target/screen.txt"), out.toString().getBytes(StandardCharsets.UTF_8));
    }

    @SuppressWarnings("unchecked")
    private static Activity start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Appends one line per visible view: the simple class name, an optional #entry name, [left,top
     * widthxheight] and, for a TextView with text, the text in quotes. It then recurses into the
     * children with two more spaces of indent. An invisible or gone view is skipped together with
     * its whole subtree.
     */
    private static void dump(View v, String indent, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) return;
        String id = "";
        if (v.getId() != View.NO_ID) {
            // An id that is not a resource, such as one generated at runtime, makes
            // getResourceEntryName throw Resources.NotFoundException; the view is then printed
            // without an id.
            try { id = " #" + v.getResources().getResourceEntryName(v.getId()); } catch (RuntimeException ignored) { }
        }
        out.append(indent).append(v.getClass().getSimpleName()).append(id)
           .append(" [").append(v.getLeft()).append(',').append(v.getTop()).append(' ')
           .append(v.getWidth()).append('x').append(v.getHeight()).append(']');
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.append(" \"").append(((TextView) v).getText()).append('"');
        }
        out.append('\n');
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), indent + "  ", out);
        }
    }
}
