package com.elvalia.beautylib;

import android.content.Context;
import android.media.MediaPlayer;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.Animation;
import android.widget.TextView;
import android.widget.ViewFlipper;
import com.google.android.gms.ads.AdView;
import com.plattysoft.leonids.ParticleSystem;
import com.plattysoft.leonids.modifiers.ScaleModifier;

public class BeautyActivity extends AppCompatActivity {

    Context context = this;
    BEAUTY_MODE beautyMode = BEAUTY_MODE.NONE;
    TextView editLandmark;
    ViewFlipper viewFlipper;
    View beautyToolBar;

    Animation bottomUp, bottomDown;

    BeautyView beautyView;

    // AdMob
    AdView adWhirlLayout;
    View paintOverlay;

    //Beautify Mode Enumaration
    public enum BEAUTY_MODE {
        NONE, AUTO, FILTER, SKIN, ACNE, SLIM, EYEBAG, ENLARGE, BRIGHTEN, APPLY, CANCEL, LIP, BLUSH, BASE, EYECOLOR, LANDMARK, TEETH, NOSE, MOUTH;
    }

    private void showAnim() {
        final MediaPlayer mp = MediaPlayer.create(context,R.raw.anim_sound);
        mp.start();

        // Emits 50 particles once from the beauty view, each living 1000 ms.
        new ParticleSystem(this, 50,R.drawable.beauty_ic_manual_anim , 1000)
                .setSpeedByComponentsRange(-0.1f, 0.1f, -0.1f, 0.02f)
                .setAcceleration(0.000003f, 90)
                .setInitialRotationRange(0, 360)
                .setRotationSpeed(360)
                .setFadeOut(200)
                .addModifier(new ScaleModifier(0f, 1.5f, 0, 1500))
                .oneShot(beautyView, 50);
    }

    @Override
    public void onBackPressed() {

        //Hide the paint overlay first if it is showing
        if (paintOverlay != null && paintOverlay.getVisibility() == View.VISIBLE){
            paintOverlay.setVisibility(View.GONE);
            return;
        }

        // Child 3 is the resting state where the tool panel is hidden and the toolbar shows. From
        // any other panel, back cancels the open tool and returns there. Only from child 3 does it
        // ask to leave.
        if (viewFlipper.getDisplayedChild() != 3) {
            //Cancel the current tool
            if (beautyMode.equals(BEAUTY_MODE.AUTO)) {
                myClickHandler(findViewById(R.id.beauty_action_cancel_auto));
            } else {
                myClickHandler(findViewById(R.id.beauty_action_cancel));
            }
            //When BackPress viewflipper disappear
            setSelectedTab(3);
        } else {
            backButtonAlertBuilder();
        }
    }

    /**
     * Indices 0 to 4 pick a panel. Any other value does nothing, as does a missing flipper.
     */
    void setSelectedTab(int index) {
        if (viewFlipper == null) return;

        // This is read before any change, so it holds the panel that was showing before this call.
        int displayedChid = viewFlipper.getDisplayedChild();

        if (index == 1) {
            viewFlipper.setDisplayedChild(1);
            viewFlipper.setVisibility(View.VISIBLE);
            viewFlipper.startAnimation(bottomUp);
            beautyToolBar.startAnimation(bottomDown);

            if (displayedChid == 1) {
                return;
            }

        }

        if (index == 0) {
            editLandmark.setVisibility(View.VISIBLE);
            viewFlipper.setDisplayedChild(0);
            viewFlipper.setVisibility(View.VISIBLE);
            viewFlipper.startAnimation(bottomUp);
            beautyToolBar.startAnimation(bottomDown);

            if (displayedChid == 0) {
                return;
            }
        }

        if (index == 2) {
            editLandmark.setVisibility(View.INVISIBLE);
            viewFlipper.setDisplayedChild(2);
            viewFlipper.setVisibility(View.VISIBLE);
            viewFlipper.startAnimation(bottomUp);
            beautyToolBar.startAnimation(bottomDown);

        }

        if (index == 4) {
            editLandmark.setVisibility(View.VISIBLE);
            viewFlipper.setDisplayedChild(4);
            viewFlipper.setVisibility(View.VISIBLE);
            viewFlipper.startAnimation(bottomUp);
            beautyToolBar.startAnimation(bottomDown);

        }

        if (index == 3) {

            editLandmark.setVisibility(View.INVISIBLE);

            viewFlipper.setDisplayedChild(3);
            // The slide-down runs only when the panel is showing, so choosing tab 3 again does not
            // replay it on a hidden view.
            if (viewFlipper.getVisibility() == View.VISIBLE) {
                viewFlipper.startAnimation(bottomDown);
                viewFlipper.setVisibility(View.GONE);
            }

            beautyToolBar.startAnimation(bottomUp);
        }


    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The ad view may never have been set up. Its child views are removed before it is
        // destroyed.
        if (adWhirlLayout != null) {
            adWhirlLayout.removeAllViews();
            adWhirlLayout.destroy();
        }
    }


}
