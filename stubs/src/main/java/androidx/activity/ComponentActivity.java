/*
 * Stand-in for androidx.activity.ComponentActivity (the AndroidX AAR is not served here): an
 * Activity whose Back key goes to the last enabled OnBackPressedCallback.
 */
package androidx.activity;

import android.app.Activity;

public class ComponentActivity extends Activity {
    private final OnBackPressedDispatcher dispatcher = new OnBackPressedDispatcher(this::superBack);

    public OnBackPressedDispatcher getOnBackPressedDispatcher() { return dispatcher; }

    @Override public void onBackPressed() { dispatcher.onBackPressed(); }

    private void superBack() { super.onBackPressed(); }
}
