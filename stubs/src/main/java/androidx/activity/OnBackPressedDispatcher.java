/* Stand-in for androidx.activity.OnBackPressedDispatcher: hands Back to the last enabled callback. */
package androidx.activity;

import java.util.ArrayList;
import java.util.List;

public final class OnBackPressedDispatcher {
    private final List<OnBackPressedCallback> callbacks = new ArrayList<>();
    private final Runnable fallback;

    OnBackPressedDispatcher(Runnable fallback) { this.fallback = fallback; }

    /**
     * Unlike AndroidX, the owner is ignored, so callbacks never follow or leave with its
     * lifecycle.
     */
    public void addCallback(Object owner, OnBackPressedCallback callback) { callbacks.add(callback); }

    void onBackPressed() {
        for (int i = callbacks.size() - 1; i >= 0; i--) {
            if (callbacks.get(i).enabled) {
                callbacks.get(i).handleOnBackPressed();
                return;
            }
        }
        fallback.run();
    }
}
