/*
 * Drives the rating prompt through AppiraterBase.checkAppirater and the
 * RatingRequestDialogFragment's buttons. One test counts uses up to the prompt, accepts and checks
 * the store link and that no later use prompts again. The other test shows the dialog directly,
 * declines and checks the feedback mail chooser and the never-rate flag.
 */
package com.elvalia.ratelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RatingRequestDialogFragmentTest {

    /**
     * Each call counts one use and may add the dialog; idling the main looper lets the fragment
     * commit before the lookup. It returns the dialog's view, or null when no dialog was added.
     */
    private static View checkAndGetDialog(FragmentActivity activity) {
        AppiraterBase.checkAppirater(activity);
        shadowOf(Looper.getMainLooper()).idle();
        RatingRequestDialogFragment dialog = (RatingRequestDialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(AppiraterBase.DIALOG_TAG);
        return dialog == null ? null : dialog.getView();
    }

    @Test
    public void enjoyYesLeadsToTheStorePageAndIsNeverAskedAgain() {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        // USES_UNTIL_PROMPT - 1 calls show nothing, so the next call is the first that prompts.
        for (int i = 1; i < AppiraterBase.USES_UNTIL_PROMPT; i++) {
            assertNull(checkAndGetDialog(activity));
        }
        View view = checkAndGetDialog(activity);
        assertNotNull(view);
        assertEquals("Enjoying Beauty Editor?", ((TextView) view.findViewById(R.id.irr_nudge_text)).getText().toString());

        // Accepting the nudge reveals the rate layout in the same dialog; accepting that starts
        // the store intent.
        view.findViewById(R.id.irr_nudge_accept_btn).performClick();
        assertEquals(View.VISIBLE, view.findViewById(R.id.irr_rate_layout).getVisibility());
        view.findViewById(R.id.irr_rate_accept_btn).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.elvalia.beauty", store.getDataString());

        shadowOf(Looper.getMainLooper()).idle();
        // After accepting, twice the prompt threshold of further uses must still show no dialog.
        for (int i = 0; i < AppiraterBase.USES_UNTIL_PROMPT * 2; i++) {
            assertNull(checkAndGetDialog(activity));
        }
    }

    @Test
    public void enjoyNoLeadsToTheFeedbackMail() {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        // This test shows the dialog directly, without counting uses.
        RatingRequestDialogFragment dialog = new RatingRequestDialogFragment();
        dialog.show(activity.getSupportFragmentManager(), "rate");
        shadowOf(Looper.getMainLooper()).idle();
        View view = dialog.getView();

        // Declining swaps the nudge layout for the feedback layout.
        view.findViewById(R.id.irr_nudge_decline_btn).performClick();
        assertEquals(View.VISIBLE, view.findViewById(R.id.irr_feedback_layout).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.irr_nudge_layout).getVisibility());
        view.findViewById(R.id.irr_feedback_accept_btn).performClick();

        // The feedback mail is wrapped in a chooser, and the SENDTO intent is its EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("feedback@studio.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // Sending feedback also sets the never-rate flag.
        assertEquals(true, AppirateUtils.isNeverRate(activity));
    }
}
