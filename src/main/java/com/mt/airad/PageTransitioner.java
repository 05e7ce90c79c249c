/*
 * Animates the switch between ad pages held as children of a BannerAdView. Each public entry point
 * first has playTransition build a randomly chosen pair of in and out AnimationSets into shared
 * fields. showWebView then runs the in-animation on the incoming web view, and hideView runs the
 * out-animation on the outgoing one. The banner is told before and after each show and dismiss
 * through sendAdMessage. Which child is shown or hidden depends only on whether the banner has
 * three or four children.
 */
package com.mt.airad;

import android.app.Activity;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;

import java.util.Random;

/**
 * Animation and Transition Engine responsible of switching between different
 * advertisement HTML pages in the Ad View.
 * */

class PageTransitioner {

    /**
     * Built by playTransition and read by showWebView and hideView, so a transition must be
     * generated before either of them is called; each new transition replaces both sets.
     */
    private AnimationSet inAnimation;
    private AnimationSet outAnimation;

    private BannerAdView banner;
    private Activity activity;

    /**
     * Length in milliseconds of every move and flip; the alpha parts of the fade transitions last
     * 400 ms instead.
     */
    protected final long duration = 1000;
    public static final int ANIM_SLIDE_UP = 11;
    protected static final int ANIM_SLIDE_FROM_LEFT = 12;
    protected static final int ANIM_SLIDE_FROM_RIGHT = 13;
    protected static final int ANIM_SLIDE_DOWN = 14;
    protected static final int ANIM_SLIDE_IN_DOWN = 15;
    protected static final int ANIM_FADE_LEFT = 16;
    protected static final int ANIM_FADE_RIGHT = 17;
    protected static final int ANIM_FADE_UP = 18;
    protected static final int ANIM_FLIP = 20;
    protected static final int ANIM_FLIP_ALT = 21;

    // Available animation types; one of them is picked at random.
    private int[] transitions = { ANIM_SLIDE_FROM_LEFT, ANIM_SLIDE_FROM_RIGHT, ANIM_SLIDE_UP };
    /**
     * Pool used for banners with four children: one flip and three fade variants. The slide pool
     * above serves the three-child case.
     */
    private int[] fadeTransitions = { ANIM_FLIP, ANIM_FADE_LEFT, ANIM_FADE_RIGHT, ANIM_FADE_UP };

    /**
     * Picks one of the four fade or flip transitions with equal chance and builds it.
     */
    private void playRandomTransition() {
        int index = new Random().nextInt(fadeTransitions.length);
        playTransition(fadeTransitions[index]);
    }

    /**
     * nextInt(3) yields 0 to 2, so each of the three slides is equally likely.
     */
    private void playRandomSlideTransition() {
        int index = new Random().nextInt(transitions.length);
        playTransition(transitions[index]);
    }

    protected PageTransitioner(Activity activity) {
        this.activity = activity;
    }

    // Animated transition.
    // Play custom animation and switch the current page.
    protected void switchToPage(Activity a, BannerAdView banner) {

        // Stored so that showWebView and hideView can send their messages through the banner.
        this.banner = banner;

        // Only a banner with exactly three children is handled here: child 1 is hidden and no view
        // is shown.
        if (banner.getChildCount() == 3 ) {  // animated transition with random effects
            playRandomSlideTransition();
            hideView(banner.getChildAt(1));
        }
    }

    // Shows the new web view with a random transition and hides the previous page, if any.
    // When hardTransition is set, the shown web view is reloaded once its animation ends.
    protected void switchToPageWithReload(Activity a, BannerAdView banner, boolean hardTransition) {

        this.banner = banner;

        // With three children, child 1 is shown. With four children, child 2 is shown and child 1
        // is hidden. Any other count does nothing.
        if (banner.getChildCount() == 3 ) {  // animated transition with random effects
            playRandomSlideTransition();
            showWebView((WebView) banner.getChildAt(1), hardTransition);
        }
        if (banner.getChildCount() == 4 ) {  // animated transition with random effects
            playRandomTransition();
            showWebView((WebView) banner.getChildAt(2), hardTransition);
            hideView(banner.getChildAt(1));
        }
    }

    // Generates the animation object based on a selection
    private void playTransition(int transitionType) {

        // TranslateAnimation takes fromX, toX, fromY and toY, each relative to the view's own
        // size, so 1.0 means one full width or height.
        switch (transitionType) {
        case ANIM_SLIDE_UP:

            inAnimation = new AnimationSet(true);
            outAnimation = new AnimationSet(true);
    
            // The new page rises from one height below, while the old one leaves upward by one
            // height.
            Animation inSlideUp = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f);
    
            Animation outSlideUp = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, -1.0f);
            outSlideUp.setInterpolator(new AccelerateInterpolator(4f));
            inSlideUp.setInterpolator(new AccelerateDecelerateInterpolator());
            outSlideUp.setDuration(duration);
            inSlideUp.setDuration(duration);
    
            inAnimation.addAnimation(inSlideUp);
            outAnimation.addAnimation(outSlideUp);
    
        
            break;

        case ANIM_SLIDE_FROM_LEFT:

            inAnimation = new AnimationSet(true);
            outAnimation = new AnimationSet(true);
    
            // The new page enters from one width to the left, while the old page moves one width
            // to the right.
            Animation inSlideFromLeft = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -1.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f);
    
            Animation outSlideFromLeft = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f);
            outSlideFromLeft.setInterpolator(new AccelerateInterpolator(4f));
            inSlideFromLeft.setInterpolator(new AccelerateDecelerateInterpolator());
            outSlideFromLeft.setDuration(duration);
            inSlideFromLeft.setDuration(duration);
    
            inAnimation.addAnimation(inSlideFromLeft);
            outAnimation.addAnimation(outSlideFromLeft);

        
            break;

        case ANIM_SLIDE_FROM_RIGHT:

            inAnimation = new AnimationSet(true);
            outAnimation = new AnimationSet(true);
    
            // The new page enters from the right, while the old page leaves to the left.
            Animation inSlideFromRight = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f);
            inSlideFromRight.setInterpolator(new AccelerateInterpolator(4f));
    
            Animation outSlideFromRight = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f);
            outSlideFromRight.setInterpolator(new AccelerateInterpolator(4f));
            outSlideFromRight.setDuration(duration);
            inSlideFromRight.setDuration(duration);
    
            inAnimation.addAnimation(inSlideFromRight);
            outAnimation.addAnimation(outSlideFromRight);

        
            break;


        case ANIM_FADE_LEFT:

            outAnimation = new AnimationSet(true);
            // The old page slides left and dims from full to 0.8 opacity over the first 400 ms.
            // The new one slides in from the right and fades in from transparent over the same 400
            // ms.
            Animation moveLeft = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
                    -1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
            moveLeft.setDuration(duration);
            outAnimation.addAnimation(moveLeft);
            Animation fadeOutRight = new AlphaAnimation(1.0f, 0.8f);
            fadeOutRight.setDuration(400);
            outAnimation.addAnimation(fadeOutRight);


            inAnimation = new AnimationSet(true);
            Animation moveInRight = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f);
            moveInRight.setDuration(duration);
            inAnimation.addAnimation(moveInRight);
            Animation fadeInRight = new AlphaAnimation(0.0f, 1.0f);
            fadeInRight.setDuration(400);
            inAnimation.addAnimation(fadeInRight);

            break;


        case ANIM_FADE_RIGHT:

            inAnimation = new AnimationSet(true);
            // The new page slides in from the left while the old one slides out to the right; both
            // alpha parts stay at full opacity.
            Animation moveInLeft = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -1.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f);
            moveInLeft.setDuration(duration);
            inAnimation.addAnimation(moveInLeft);
            Animation fadeInLeft = new AlphaAnimation(1.0f, 1.0f);
            fadeInLeft.setDuration(400);
            inAnimation.addAnimation(fadeInLeft);


            outAnimation = new AnimationSet(true);
            Animation moveOutRight = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f);
            moveOutRight.setDuration(duration);
            outAnimation.addAnimation(moveOutRight);
            Animation fadeOutLeft = new AlphaAnimation(1.0f, 1.0f);
            fadeOutLeft.setDuration(400);
            outAnimation.addAnimation(fadeOutLeft);

            break;


        case ANIM_FADE_UP:

            inAnimation = new AnimationSet(true);
            // The new page rises from below while the old page moves up and out, both at full
            // opacity.
            Animation moveUp = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f);
            moveUp.setDuration(duration);
            inAnimation.addAnimation(moveUp);
            Animation fadeUp = new AlphaAnimation(1.0f, 1.0f);
            fadeUp.setDuration(400);
            inAnimation.addAnimation(fadeUp);


            outAnimation = new AnimationSet(true);
            Animation moveDown = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, -1.0f);
            moveDown.setDuration(duration);
            outAnimation.addAnimation(moveDown);
            Animation fadeDown = new AlphaAnimation(1.0f, 1.0f);
            fadeDown.setDuration(400);
            outAnimation.addAnimation(fadeDown);

            break;



        case ANIM_FLIP:

            inAnimation = new AnimationSet(true);
            outAnimation = new AnimationSet(true);
    
            // custom rotation around the y axis
            Animation inFlip = new FlipAnimation(activity, "y", 90.0f, 0.0f);
            inFlip.setFillAfter(true);
    
            // The old page turns from 0 to -90 degrees while the new one turns from 90 to 0, and
            // fill-after keeps each at its end angle once the animation stops.
            Animation outFlip = new FlipAnimation(activity, "y", 0.0f, -90.0f);
            outFlip.setFillAfter(true);
    
            outFlip.setDuration(duration);
            inFlip.setDuration(duration);
            
            inAnimation.addAnimation(inFlip);
            outAnimation.addAnimation(outFlip);

            break;

        default:

            // Any unknown type gets empty sets, so the view switches without motion.
            inAnimation = new AnimationSet(true);
            outAnimation = new AnimationSet(true);

            break;
        }
   }

    /**
     * Makes the given web view visible with the in-animation.
     * */

    private void showWebView(final WebView webView, final boolean hardTransition) {
        // A view that is already visible is left alone, so no show messages are sent for it.
        if (webView.getVisibility() == View.VISIBLE)
            return;

        webView.setVisibility(View.VISIBLE);
        webView.setFocusable(false);
        // BANNER_WILL_SHOW is sent at once, and BANNER_DID_SHOW only when the in-animation ends.
        banner.sendAdMessage(AdState.BANNER_WILL_SHOW);
        inAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                banner.sendAdMessage(AdState.BANNER_DID_SHOW);
                // A hard transition reloads the page only after it has finished appearing.
                if ( hardTransition ) {
                    webView.reload();
                }
            }
        });
        
        webView.startAnimation(inAnimation);
    }

    /**
     * Hides the given view with the out-animation; when removeIt is given,
     * the view is removed from its parent once the animation ends.
     * */
    private void hideView(final View view, final boolean ... removeIt) {

        // Views that are not visible are skipped, so hiding the same view twice sends no second
        // set of dismiss messages.
        if (view.getVisibility() != View.VISIBLE)
            return;

        // BANNER_WILL_DISMISS is sent only when the view's window has focus, whereas
        // BANNER_DID_DISMISS is always sent when the out-animation ends.
        if (view.hasWindowFocus()) {
            banner.sendAdMessage(AdState.BANNER_WILL_DISMISS);
        }
        view.startAnimation(outAnimation);
        outAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // removeIt acts as a varargs flag: passing any value, even false, removes the
                // view, because only the array length is checked.
                if ( removeIt.length != 0 ) {
                    BannerAdView parent = (BannerAdView)view.getParent();
                    if (parent != null) {
                        parent.removeView(view);
                    }
                }
                banner.sendAdMessage(AdState.BANNER_DID_DISMISS);
            }
        });

        // The view is hidden right after its animation starts; a parent keeps drawing a child
        // while that child has an animation, so the slide-out is still seen.
        view.setVisibility(View.INVISIBLE);
    }
}
