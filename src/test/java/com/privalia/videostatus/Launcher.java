package com.privalia.videostatus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as the launcher would, under Robolectric as its host, with the category given as
 * -Did=... -Dname=..., and prints the toolbar title and the rows' names. Not run by `mvn test`.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() throws Exception {
        TestHost.ensureServer();
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        intent.putExtra("id", System.getProperty("id", "1")).putExtra("name", System.getProperty("name", "Love"));
        Activity activity = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();

        RecyclerView list = activity.findViewById(R.id.vidlist);
        TestHost.waitFor(() -> list.getAdapter() != null);
        System.out.println(((TextView) activity.findViewById(R.id.title)).getText());
        for (android.view.View row : TestHost.rows(list)) {
            System.out.println("  " + ((TextView) row.findViewById(R.id.txt_name)).getText());
        }
    }
}
