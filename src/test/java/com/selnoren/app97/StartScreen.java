/*
 * Launches under Robolectric the screen class named by the screen system property, defaulting to
 * Audio266304, and prints its title and a dump of its visible views. start resolves the class in
 * this package and launches it visible through ScreenHost. It then measures and lays out the decor
 * view at 480 by 1600 pixels so the views have sizes and lists bind rows, and hands the tree to
 * print. print walks the tree depth first and skips hidden subtrees, while text flattens one list
 * row into its visible texts.
 */
package com.selnoren.app97;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start command's runner: Robolectric is the host; it launches the screen named by -Dscreen and prints what it shows. */
@RunWith(RobolectricTestRunner.class)
public class StartScreen {

    @Test
    public void start() throws Exception {
        String name = System.getProperty("screen", "Audio266304");
        Class<? extends Activity> screen;
        try {
            // asSubclass throws ClassCastException for a class that is not an Activity; only a
            // class that does not exist is reported, and the run then ends quietly.
            screen = Class.forName("com.selnoren.app97." + name).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            System.out.println(name + " is not a screen; the screens are Audio266304, Audio266305, Audio266987 and Audio267018.");
            return;
        }
        Activity activity = new ScreenHost().launch(screen).visible().get();
        View root = activity.getWindow().getDecorView();
        // EXACTLY fixes the root at 480 by 1600 whatever the content wants; a RecyclerView that
        // has never been measured and laid out has no children to print.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 1600);
        // An AppCompat screen with a support action bar shows that bar's title; every other screen
        // falls back to the activity title.
        CharSequence title = activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null
                ? ((AppCompatActivity) activity).getSupportActionBar().getTitle() : activity.getTitle();
        System.out.println("Screen: " + name);
        System.out.println("Title: " + title);
        print(root, activity);
    }

    private static void print(View view, Activity activity) {
        // INVISIBLE and GONE both stop the walk here, so no child of a hidden group is printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // The adapter count can exceed the printed rows, because only rows laid out within the
        // 1600-pixel height are children; a list's subtree is not walked further.
        if (view instanceof RecyclerView) {
            RecyclerView list = (RecyclerView) view;
            System.out.println("List: " + list.getAdapter().getItemCount() + " rows");
            for (int i = 0; i < list.getChildCount(); i++) {
                System.out.println("  Row " + i + ": " + text(list.getChildAt(i)).trim());
            }
            return;
        }
        // Only leaf views with an id are printed, while groups are entered but never printed
        // themselves.
        if (view.getId() != View.NO_ID && !(view instanceof ViewGroup)) {
            // An id of zero or below prints as "?" instead of a resource entry name.
            String id = view.getId() > 0 ? activity.getResources().getResourceEntryName(view.getId()) : "?";
            String shown = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
            System.out.println("Visible: " + id + " (" + view.getClass().getSimpleName() + ")" + shown);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), activity);
            }
        }
    }

    /**
     * A row holding TextViews "Band" and "Song" gives "Band | Song | ", which print trims to "Band
     * | Song |". Non-text leaves add nothing, and hidden children of a group are skipped, though
     * the row view itself is not checked.
     */
    private static String text(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + " | ";
        }
        StringBuilder b = new StringBuilder();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (group.getChildAt(i).getVisibility() == View.VISIBLE) {
                    b.append(text(group.getChildAt(i)));
                }
            }
        }
        return b.toString();
    }
}
