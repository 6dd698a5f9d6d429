/*
 * Five-star rating dialog whose stars scale in one after another; as each finishes animating it is
 * set visible and made clickable. Clicking star n lights stars 1 to n, dims the rest and, after a
 * short delay, reports n to the optional listener. When the last star finishes, a finger image
 * starts bobbing up and down. The three parallel arrays filled in onCreate are indexed together by
 * star position, so startAnimations and updateStars depend on onCreate having run first.
 */
package com.zalrinex.vpn.main.dialog;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrinex.vpn.free.R;

import obnerel.li.ui.dialog.BaseDialog;

public class RateDialog extends BaseDialog {

    private RateListener listener = null;
    private Context context = null;

    private RelativeLayout starLayout1 = null;
    private RelativeLayout starLayout2 = null;
    private RelativeLayout starLayout3 = null;
    private RelativeLayout starLayout4 = null;
    private RelativeLayout starLayout5 = null;

    private ImageView starImage1 = null;
    private ImageView starImage2 = null;
    private ImageView starImage3 = null;
    private ImageView starImage4 = null;
    private ImageView starImage5 = null;

    private TextView starText1 = null;
    private TextView starText2 = null;
    private TextView starText3 = null;
    private TextView starText4 = null;
    private TextView starText5 = null;

    private ImageView fingerImage = null;

    /**
     * Entry i of each array holds the layout, image and label of star i + 1.
     */
    private RelativeLayout [] starLayouts = null;
    private ImageView [] starImages = null;
    private TextView [] starTexts = null;

    /**
     * Timings in milliseconds: each scale step lasts 300, the shrink step begins 300 in, and a
     * click reports 400 after the tap.
     */
    private final int scaleDuration = 300;
    private final int scaleStartOffset = 300;
    private final int clickDelay = 400;

    public RateDialog(Context context) {
        super(context);
        this.context = context;
    }

    public void setListener(RateListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_rate);

        // Back press can still cancel this dialog; only outside touches are ignored.
        setCanceledOnTouchOutside(false);

        // find star layouts
        starLayout1 = (RelativeLayout) findViewById(R.id.rl_star_1);
        starLayout2 = (RelativeLayout) findViewById(R.id.rl_star_2);
        starLayout3 = (RelativeLayout) findViewById(R.id.rl_star_3);
        starLayout4 = (RelativeLayout) findViewById(R.id.rl_star_4);
        starLayout5 = (RelativeLayout) findViewById(R.id.rl_star_5);

        // find images
        starImage1 = (ImageView) findViewById(R.id.iv_start_1);
        starImage2 = (ImageView) findViewById(R.id.iv_start_2);
        starImage3 = (ImageView) findViewById(R.id.iv_start_3);
        starImage4 = (ImageView) findViewById(R.id.iv_start_4);
        starImage5 = (ImageView) findViewById(R.id.iv_start_5);

        // find texts
        starText1 = (TextView) findViewById(R.id.tv_start_1);
        starText2 = (TextView) findViewById(R.id.tv_start_2);
        starText3 = (TextView) findViewById(R.id.tv_start_3);
        starText4 = (TextView) findViewById(R.id.tv_start_4);
        starText5 = (TextView) findViewById(R.id.tv_start_5);

        // finger
        fingerImage = (ImageView) findViewById(R.id.iv_finger);

        // Built after every findViewById call so each slot holds a looked-up view rather than
        // null.
        starLayouts = new RelativeLayout[]{starLayout1, starLayout2, starLayout3, starLayout4, starLayout5};
        starImages = new ImageView[]{starImage1, starImage2, starImage3, starImage4, starImage5};
        starTexts = new TextView[]{starText1, starText2, starText3, starText4, starText5};

        startAnimations();
    }

    private void startAnimations() {
        for (int i = 0; i < starImages.length; ++i) {

            // Both scales share the set's interpolator. The first grows from 0 to 1.3 over the
            // first 300 ms; the second, starting at 300 ms, multiplies by 0.77, so the star
            // settles near 1.3 × 0.77 ≈ 1.0 of its size.
            AnimationSet set = new AnimationSet(true);
            ScaleAnimation animation = new ScaleAnimation(
                    0f, 1.3f, 0f, 1.3f, // ScaleAnimation
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f
            );
            animation.setDuration(scaleDuration);
            animation.setFillAfter(true);

            ScaleAnimation animation1 = new ScaleAnimation(
                    1.0f, 0.77f, 1.0f, 0.77f, // ScaleAnimation
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f
            );
            animation1.setDuration(scaleDuration);
            animation1.setStartOffset(scaleStartOffset);
            animation1.setFillAfter(true);

            set.addAnimation(animation);
            set.addAnimation(animation1);

            // Staggers the stars by 100 ms each: star 1 starts at 0 and star 5 at 400, so the last
            // set ends about 1000 ms in (400 + 300 + 300).
            set.setStartOffset(i * 100);

            final int index = i;
            set.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // set visible
                    starLayouts[index].setVisibility(View.VISIBLE);
                    // The click listener is attached only when this star's animation ends, so
                    // earlier taps are not handled here.
                    starLayouts[index].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // set star check status
                            updateStars(index);
                            if (null != listener) {
                                // The rating is sent after clickDelay, leaving time for the
                                // updated stars to show; index + 1 turns the 0-based position into
                                // a 1 to 5 count, so the third star sends 3.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onRate(index + 1);
                                    }
                                }, clickDelay);
                            }
                        }
                    });

                    // Only the fifth star starts the finger hint. Its drop distance comes from a
                    // dimension resource, and REVERSE with a repeat count of Integer.MAX_VALUE
                    // makes it move down and back in 300 ms legs indefinitely.
                    if (index == starLayouts.length - 1) {
                        float translate = context.getResources().getDimension(R.dimen.dialog_rate_finger_translate_y);
                        TranslateAnimation fingerAnimation = new TranslateAnimation(0f, 0f, 0f, translate);
                        fingerAnimation.setDuration(300);
                        fingerAnimation.setRepeatMode(Animation.REVERSE);
                        fingerAnimation.setRepeatCount(Integer.MAX_VALUE);
                        fingerImage.setVisibility(View.VISIBLE);
                        fingerImage.startAnimation(fingerAnimation);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            starLayouts[i].startAnimation(set);
        }
    }

    private void updateStars(int index) {
        // Index is 0-based; a negative value returns without changing any star.
        if (index < 0 || index > starImages.length) {
            return;
        }

        for (int i = 0; i < starImages.length; ++i) {
            // Stars up to and including index get the focused image and white1 label color, the
            // rest the normal image and gray1; index 2 lights stars 1 to 3 and dims 4 and 5.
            starImages[i].setImageResource(i <= index ? R.drawable.icon_rate_star_focus : R.drawable.icon_rate_star_normal);
            starTexts[i].setTextColor(context.getResources().getColor(i <= index ? R.color.white1 : R.color.gray1));
        }
    }

    /**
     * Receives the chosen rating from 1 to 5, delivered clickDelay after the tap.
     */
    public interface RateListener {
        void onRate(int star);
    }

}
