/*
 * Static helpers that each start a one-shot animation on the View passed in, keeping no state
 * between calls and building fresh animation objects every time. Most build an AnimationSet that
 * pairs a vertical TranslateAnimation with an AlphaAnimation under one duration, so the view
 * slides and fades together, and each "Vanish" variant runs its partner's offsets and alpha in
 * reverse. Those legacy view animations only change how the view is drawn, while Tremble, living
 * and fuwafuwa drive the view's real translationX or translationY through ObjectAnimator and
 * AnimatorSet.
 */
package net.f425.android.partner.ui;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;

import java.util.ArrayList;
import java.util.List;

public class Animation {

    /**
     * Fades from fully transparent to opaque over 3000 ms; fillAfter with fillEnabled keeps the
     * last frame at alpha 1 instead of snapping back when the animation ends.
     */
    public static void alphaAnimationTest(View v){
        AlphaAnimation a = new AlphaAnimation(0, 1);
        a.setDuration(3000);
        a.setFillEnabled(true);
        a.setFillAfter(true);

        v.startAnimation(a);
    }

    public static void transAnimationTest(View v){
        // TranslateAnimation takes fromX, toX, fromY, toY as pixel offsets from the view's drawn
        // position, so the view starts 500 px to the right and slides left into place over 500 ms.
        TranslateAnimation a = new TranslateAnimation(500, 0, 0, 0);
        a.setDuration(500);
        a.setFillEnabled(true);
        a.setFillAfter(true);

        v.startAnimation(a);
    }

    public  static  void AnimationMine(View v){
        // Passing true makes the children share the set's interpolator, and setDuration on the set
        // is applied to both children, so the 200 px rise from below and the fade from 0 to 1 both
        // take 1500 ms.
        AnimationSet as = new AnimationSet(true);
        TranslateAnimation ta = new TranslateAnimation(0,0, 200, 0);
        as.addAnimation(ta);
        AlphaAnimation aa = new AlphaAnimation(0, 1);
        as.addAnimation(aa);
        as.setDuration(1500);
        ta.setFillEnabled(true);
        ta.setFillAfter(true);

        v.startAnimation(as);
    }

    public  static  void AnimationSAYA(View v){
        AnimationSet as = new AnimationSet(true);
        // Same pairing as AnimationMine, but the view starts only 50 px below its place.
        TranslateAnimation ta = new TranslateAnimation(0,0, 50, 0);
        as.addAnimation(ta);
        AlphaAnimation aa = new AlphaAnimation(0, 1);
        as.addAnimation(aa);
        as.setDuration(1500);
        ta.setFillEnabled(true);
        ta.setFillAfter(true);

        v.startAnimation(as);
    }

    public  static  void AnimationDialogue(View v){
        AnimationSet as = new AnimationSet(true);
        // A negative fromY starts the view 200 px above its place, and it fades in only to 0.8
        // alpha, over 1000 ms.
        TranslateAnimation ta = new TranslateAnimation(0,0, -200, 0);
        as.addAnimation(ta);
        AlphaAnimation aa = new AlphaAnimation(0, 0.8f);
        as.addAnimation(aa);
        as.setDuration(1000);
        ta.setFillEnabled(true);
        ta.setFillAfter(true);

        v.startAnimation(as);
    }

    public  static  void AnimationDialogueVanish(View v){
        AnimationSet as = new AnimationSet(true);
        // Reverse of AnimationDialogue: moves from its place to 200 px above while alpha falls
        // from 0.8 to 0.
        TranslateAnimation ta = new TranslateAnimation(0,0, 0, -200);
        as.addAnimation(ta);
        AlphaAnimation aa = new AlphaAnimation(0.8f, 0);
        as.addAnimation(aa);
        as.setDuration(1000);
        ta.setFillEnabled(true);
        ta.setFillAfter(true);

        v.startAnimation(as);
    }

    public  static  void AnimationNews(View v){
        AnimationSet as = new AnimationSet(true);
        // Drops in from 700 px above while fading from 0 to 1 over 1000 ms.
        TranslateAnimation ta = new TranslateAnimation(0,0, -700, 0);
        as.addAnimation(ta);
        AlphaAnimation aa = new AlphaAnimation(0, 1);
        as.addAnimation(aa);
        as.setDuration(1000);
        ta.setFillEnabled(true);
        ta.setFillAfter(true);

        v.startAnimation(as);
    }

    public  static  void AnimationNewsVanish(View v){
        AnimationSet as = new AnimationSet(true);
        // Reverse of AnimationNews: rises 700 px out of place while fading from 1 to 0.
        TranslateAnimation ta = new TranslateAnimation(0,0, 0, -700);
        as.addAnimation(ta);
        AlphaAnimation aa = new AlphaAnimation(1, 0);
        as.addAnimation(aa);
        as.setDuration(1000);
        ta.setFillEnabled(true);
        ta.setFillAfter(true);

        v.startAnimation(as);
    }

    public  static  void AnimationNewsButton(View v){
        AnimationSet as = new AnimationSet(true);
        // Rises from 100 px below while fading in, over a slower 2000 ms.
        TranslateAnimation ta = new TranslateAnimation(0,0, 100, 0);
        as.addAnimation(ta);
        AlphaAnimation aa = new AlphaAnimation(0, 1);
        as.addAnimation(aa);
        as.setDuration(2000);
        ta.setFillEnabled(true);
        ta.setFillAfter(true);

        v.startAnimation(as);
    }

    public  static  void AnimationNewsButtonVanish(View v){
        AnimationSet as = new AnimationSet(true);
        // Reverse of AnimationNewsButton: sinks 100 px while fading out over 2000 ms.
        TranslateAnimation ta = new TranslateAnimation(0,0, 0, 100);
        as.addAnimation(ta);
        AlphaAnimation aa = new AlphaAnimation(1, 0);
        as.addAnimation(aa);
        as.setDuration(2000);
        ta.setFillEnabled(true);
        ta.setFillAfter(true);

        v.startAnimation(as);
    }

    public  static  void AnimationSendItems(View v){
        AnimationSet as = new AnimationSet(true);
        TranslateAnimation ta = new TranslateAnimation(0,0, 100, 0);
        as.addAnimation(ta);
        // Rises from 100 px below but fades in only to half alpha, 0.5, over 1000 ms.
        AlphaAnimation aa = new AlphaAnimation(0, 0.5f);
        as.addAnimation(aa);
        as.setDuration(1000);
        ta.setFillEnabled(true);
        ta.setFillAfter(true);

        v.startAnimation(as);
    }

    public  static  void AnimationSendItemsVanish(View v){
        AnimationSet as = new AnimationSet(true);
        TranslateAnimation ta = new TranslateAnimation(0,0, 0, 100);
        as.addAnimation(ta);
        // Reverse of AnimationSendItems: sinks 100 px while alpha goes from 0.5 to 0.
        AlphaAnimation aa = new AlphaAnimation(0.5f, 0);
        as.addAnimation(aa);
        as.setDuration(1000);
        ta.setFillEnabled(true);
        ta.setFillAfter(true);

        v.startAnimation(as);
    }

    public static void transAnimationImage(View v){
        // Moves down 100 px over 3000 ms; fillAfter keeps the view drawn 100 px lower after the
        // end, while its layout position stays where it was.
        TranslateAnimation a = new TranslateAnimation(0, 0, 0, 100);
        a.setDuration(3000);
        a.setFillEnabled(true);
        a.setFillAfter(true);

        v.startAnimation(a);
    }

    public static void transAnimationImage2(View v){
        // Opposite path to transAnimationImage, from 100 px below back to the view's own place
        // over 3000 ms.
        TranslateAnimation a = new TranslateAnimation(0, 0, 100, 0);
        a.setDuration(3000);
        a.setFillEnabled(true);
        a.setFillAfter(true);

        v.startAnimation(a);
    }

    /**
     * Rises 30 px over 2000 ms, then drops back over 100 ms once the rise has ended.
     */
    public static void Jump(final View img){
        img.getX();
        img.getY();
        TranslateAnimation translateUP = new TranslateAnimation(0,0,0,-30);
        // Declared final so the anonymous listener below can start it; it sets no fill, so once
        // the drop ends the view is drawn at its own place.
        final TranslateAnimation translateDOWN = new TranslateAnimation(0,0,-30,0);
        translateUP.setDuration(2000);
        translateDOWN.setDuration(100);
        // The listener chains the two moves, so the drop starts only after the 2000 ms rise has
        // ended and the whole jump takes 2100 ms.
        translateUP.setAnimationListener(new android.view.animation.Animation.AnimationListener() {
            public void onAnimationStart(android.view.animation.Animation a) {}
            public void onAnimationRepeat(android.view.animation.Animation a) {}
            public void onAnimationEnd(android.view.animation.Animation a) {
                img.startAnimation(translateDOWN);
            }
        });
        img.startAnimation(translateUP);
    }

    public static void Tremble(View img) throws  InterruptedException{
        List<Animator> animatorList = new ArrayList<Animator>();
        img.getX();
        img.getY();
        // Animating the "translationX" property moves the view itself, offset from its layout
        // position, rather than only its drawing.
        ObjectAnimator translateLEFT = ObjectAnimator.ofFloat(img,"translationX", 0, -20);
        ObjectAnimator translateLEFTBACK = ObjectAnimator.ofFloat(img,"translationX", -20, 0);
        ObjectAnimator translateRIGHT = ObjectAnimator.ofFloat(img,"translationX", 0, +20);
        ObjectAnimator translateRIGHTBACK = ObjectAnimator.ofFloat(img,"translationX", +20, 0);
        translateLEFT.setDuration(50);
        translateLEFTBACK.setDuration(50);
        translateRIGHT.setDuration(50);
        translateRIGHTBACK.setDuration(50);
        animatorList.add(translateLEFT);
        animatorList.add(translateLEFTBACK);
        animatorList.add(translateRIGHT);
        animatorList.add(translateRIGHTBACK);
        AnimatorSet animatorSet = new AnimatorSet();
        // Each animator starts when the previous one ends, giving one shake of 0 to -20, back to
        // 0, to +20, back to 0, in 4 × 50 = 200 ms, ending at translationX 0.
        animatorSet.playSequentially(animatorList);
        animatorSet.start();
    }

    public static void living(View img) throws  InterruptedException{
        List<Animator> animatorList = new ArrayList<Animator>();
        img.getX();
        img.getY();
        // Builds the same four 50 ms steps as Tremble, so it gives the same single 200 ms
        // left-right shake.
        ObjectAnimator translateLEFT = ObjectAnimator.ofFloat(img,"translationX", 0, -20);
        ObjectAnimator translateLEFTBACK = ObjectAnimator.ofFloat(img,"translationX", -20, 0);
        ObjectAnimator translateRIGHT = ObjectAnimator.ofFloat(img,"translationX", 0, +20);
        ObjectAnimator translateRIGHTBACK = ObjectAnimator.ofFloat(img,"translationX", +20, 0);
        translateLEFT.setDuration(50);
        translateLEFTBACK.setDuration(50);
        translateRIGHT.setDuration(50);
        translateRIGHTBACK.setDuration(50);
        animatorList.add(translateLEFT);
        animatorList.add(translateLEFTBACK);
        animatorList.add(translateRIGHT);
        animatorList.add(translateRIGHTBACK);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playSequentially(animatorList);
        animatorSet.start();
    }

    public static void fuwafuwa(View img) throws  InterruptedException{
        List<Animator> animatorList = new ArrayList<Animator>();
        img.getX();
        img.getY();
        // Moves the view up 10 px over 1500 ms and then back down over 1500 ms.
        ObjectAnimator translateUP = ObjectAnimator.ofFloat(img,"translationY", 0, -10);
        ObjectAnimator translateDOWN = ObjectAnimator.ofFloat(img,"translationY", -10, 0);
        translateUP.setDuration(1500);
        translateDOWN.setDuration(1500);
        animatorList.add(translateUP);
        animatorList.add(translateDOWN);
        AnimatorSet animatorSet = new AnimatorSet();
        // Playing the two moves in sequence gives one gentle 3000 ms bob that ends at translationY
        // 0; it is not set to repeat, so callers must call again for another bob.
        animatorSet.playSequentially(animatorList);
        animatorSet.start();
    }
}
