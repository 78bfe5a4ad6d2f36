/*
 * Drives the layout editor through Robolectric and reads its page code and button captions from
 * its saved instance state. The test adds a button through the add dialog, saves, destroys the
 * activity and reopens it. The static helpers open, idle, click and find are shared with the other
 * screen tests. click idles the main looper after each click, so dialogs and posted work settle
 * before the next lookup.
 */
package com.dratebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LayoutEditorActivityTest {
    /** A new till opens on the seeded MAIN page; an added Misc Item button is saved and shown again on reopening. */
    @Test public void newTillEditsAndSavesTheSeededMainPage() {
        ActivityController<LayoutEditorActivity> first = open(LayoutEditorActivity.class);
        // Saved instance state is how the test sees the editor: the page code and the list of
        // button captions are read from its keys.
        Bundle opened = state(first);
        assertEquals("MAIN", opened.getString("layout_editor.page_code"));
        assertTrue(opened.getStringArrayList("layout_editor.buttons").contains("TABLE PLAN"));

        click(first.get().getWindow().getDecorView(), "Add New Button");
        // Item 1 of the add-button chooser leads to the name dialog handled below, so the test
        // depends on that item order.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle();
        AlertDialog name = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        find(name.getWindow().getDecorView(), EditText.class, null).setText("Misc Food");
        name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        click(first.get().getWindow().getDecorView(), "Save This Screen");
        // The activity is torn down fully before reopening, so the caption found afterwards must
        // have come from saved storage and not from the live instance.
        first.pause().stop().destroy();

        List<String> reopened = state(open(LayoutEditorActivity.class))
                .getStringArrayList("layout_editor.buttons");
        assertTrue(reopened.contains("Misc Food"));
        assertTrue(reopened.contains("TABLE PLAN"));
    }

    private static Bundle state(ActivityController<LayoutEditorActivity> controller) {
        Bundle bundle = new Bundle();
        controller.saveInstanceState(bundle);
        return bundle;
    }

    static <T extends android.app.Activity> ActivityController<T> open(Class<T> type, android.content.Intent... intent) {
        // Only the first intent given is used; with none, Robolectric builds a default intent.
        // setup() runs the lifecycle through resume.
        return (intent.length == 0 ? Robolectric.buildActivity(type) : Robolectric.buildActivity(type, intent[0])).setup();
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    static void click(View root, String text) {
        find(root, TextView.class, text).performClick();
        idle();
    }

    /** The first view of the type (with the text, when given) in the tree. */
    static <T extends View> T find(View root, Class<T> type, String text) {
        // Searches depth-first with the root before its children and returns null when nothing
        // matches. A text match casts to TextView, so text must be given only with TextView types.
        if (type.isInstance(root) && (text == null || ((TextView) root).getText().toString().equals(text))) return type.cast(root);
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type, text);
            if (found != null) return found;
        }
        return null;
    }
}
