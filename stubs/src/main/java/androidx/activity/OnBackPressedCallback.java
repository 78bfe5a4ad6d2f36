/* Stand-in for androidx.activity.OnBackPressedCallback. */
package androidx.activity;

/**
 * Unlike AndroidX, enabled is fixed at construction; there is no setEnabled.
 */
public abstract class OnBackPressedCallback {
    final boolean enabled;

    public OnBackPressedCallback(boolean enabled) { this.enabled = enabled; }

    public abstract void handleOnBackPressed();
}
