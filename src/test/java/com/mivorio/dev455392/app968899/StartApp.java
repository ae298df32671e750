/*
 * Starts one screen in Robolectric and prints what it shows, instead of asserting anything. The
 * screen is the manifest's launcher activity or the one named by -Dscreen. The cache service
 * starts before the activity so that its bind succeeds, and services the screen starts are run
 * before printing. The output lists the screen, its title, whether Up is shown, the visible view
 * tree and the menu titles.
 */
package com.mivorio.dev455392.app968899;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Starts the app in its host, Robolectric: the manifest's launcher screen, or the screen named by
 * -Dscreen, and prints what it shows. Run by the README's start command, not by the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        String screen = System.getProperty("screen", "");
        Class<?> screenClass;
        if (screen.isEmpty()) {
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            // The first launcher activity in the package is taken; get(0) throws if the manifest
            // declares none.
            ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
            screenClass = Class.forName(launcher.activityInfo.name);
        } else {
            screenClass = IntentUtils.findActivityClass(RuntimeEnvironment.getApplication(), screen);
        }
        // Must come before the activity is built, so that the screen's bindService finds the cache
        // service.
        Host.newCacheService();
        @SuppressWarnings("unchecked")
        Activity activity = Robolectric.buildActivity((Class<? extends Activity>) screenClass).setup().get();
        // Runs the services the screen started, so their results are in place before the views are
        // printed.
        Host.runStartedServices();
        System.out.println("Screen: " + screenClass.getSimpleName());
        System.out.println("Title: " + activity.getTitle());
        ActionBar bar = ((AppCompatActivity) activity).getSupportActionBar();
        if ((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0) System.out.println("Up: shown");
        // android.R.id.content is the parent of the activity's own layout, so the action bar is
        // left out of the tree.
        print(activity.findViewById(android.R.id.content), "  ");
        Menu menu = shadowOf(activity).getOptionsMenu();
        // The options menu may be null, in which case no Menu lines are printed.
        for (int i = 0; menu != null && i < menu.size(); i++) {
            System.out.println("Menu: " + menu.getItem(i).getTitle());
        }
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static void print(View view, String indent) throws Exception {
        // A view that is not visible is skipped together with its children.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof WebView) {
            String url = shadowOf((WebView) view).getLastLoadedUrl();
            System.out.println(indent + "Page: " + url);
            String prefix = "file:///android_asset/";
            // Only asset pages can be read back; their links are found by a pattern that matches
            // anchors written exactly as <a href="...">text</a>.
            if (url != null && url.startsWith(prefix)) {
                InputStream in = view.getContext().getAssets().open(url.substring(prefix.length()));
                // The "\A" delimiter makes the whole stream one token, so the entire page is read
                // at once.
                String html = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
                Matcher links = Pattern.compile("<a href=\"([^\"]*)\">([^<]*)</a>").matcher(html);
                while (links.find()) System.out.println(indent + "  Link: " + links.group(2) + " -> " + links.group(1));
            }
        } else if (view instanceof RecyclerView) {
            RecyclerView.Adapter adapter = ((RecyclerView) view).getAdapter();
            for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
                // Each position is bound to a new holder outside any layout, so every item is
                // printed and not just the ones on screen.
                RecyclerView.ViewHolder holder = adapter.createViewHolder((ViewGroup) view, adapter.getItemViewType(i));
                adapter.bindViewHolder(holder, i);
                System.out.println(indent + "Item " + (i + 1) + ":");
                print(holder.itemView, indent + "  ");
            }
        } else if (view instanceof TextView) {
            System.out.println(indent + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent + "  ");
        }
    }
}
