/*
 * Base of the app's screens, driving the shared setup from onCreate. Subclasses supply their
 * layout through setContentView() and answer the isToolbarEnabled and isParentReachable hooks.
 * getParentClass resolves the first name of getParentClassNamesArray() to an activity, and Up
 * navigation goes there only when isParentReachable is true.
 */
package com.mivorio.dev455392.app968899;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

/**
 * Base of the app's screens. onCreate calls the setContentView() hook and sets the action bar
 * up; Up is shown when the parent screen named by getParentClassNamesArray() is reachable.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Answers whether an activity has a parent screen to go Up to: the first class that its
     * getParentClassNamesArray() names, when that is another screen of the app.
     */
    public static class ParentChecker {
        public boolean check(MivorioActivity activity, String style) {
            return getParentClass(activity) != null;
        }
    }

    /**
     * Only the first name is used; an empty array, an unknown name or a name of a non-Activity
     * class gives null.
     */
    static Class<?> getParentClass(MivorioActivity activity) {
        String[] names = activity.getParentClassNamesArray();
        if (names == null || names.length == 0) return null;
        Class<?> parent = IntentUtils.findActivityClass(activity, names[0]);
        // A screen that names itself as parent gets null, so Up never reopens the same screen.
        return parent == activity.getClass() ? null : parent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called before the action bar is read, so the subclass's layout is set when the bar is
        // configured.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) actionBar.show();
            else actionBar.hide();
            // The Up arrow follows the same hook that onOptionsItemSelected checks, so the arrow
            // and its handling agree.
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isParentReachable() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        // Read from resources on every call; subclasses override this to name their own parent.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /** Called when an ad is loaded after the screen was created. */
    public void onDelayedAdLoad() {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Intent up = new Intent(this, getParentClass(this));
            // CLEAR_TOP with SINGLE_TOP brings an existing parent instance to the front instead of
            // stacking a new copy, and finish() closes this screen.
            up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(up);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
