/*
 * Builds property animators for rotating, sliding, scaling and fading a View. exitAnimation and
 * enterAnimation combine five single-property animators into one AnimatorSet that plays them
 * together. Every builder except animateRotation only returns its animator, so the caller must
 * start it. Positions are read from the view when the animator is built, not when it starts.
 */
package com.melbera.camera.util;

import android.animation.ObjectAnimator;
import android.view.View;

public class ViewAnimations {

	/**
	 * Mutable and read each time an animator is built, so a change affects only animators made
	 * afterwards.
	 */
	public static int duration = 1000;

	/**
	 * Unlike the other builders, this one uses a fixed 200 ms and starts at once.
	 */
	public static void animateRotation(View view, float from, float to) {
		ObjectAnimator anim = ObjectAnimator.ofFloat(view, "rotation", from,
				to);
		anim.setDuration(200);
		anim.start();
	}

	/**
	 * The set plays a slide up and left, a shrink to zero scale and a fade to zero alpha, all over
	 * the same duration.
	 */
	public static android.animation.AnimatorSet exitAnimation(View view) {
		android.animation.AnimatorSet set = new android.animation.AnimatorSet();
		set.playTogether(slideOutHorizontal(view), slideOutVertical(view),
				shrinkHorizontal(view), shrinkVertical(view), fadeOut(view));
		return set;
	}

	public static android.animation.AnimatorSet enterAnimation(View view) {
		android.animation.AnimatorSet set = new android.animation.AnimatorSet();
		set.playTogether(slideInHorizontal(view), slideInVertical(view),
				growHorizontal(view), growVertical(view), fadeIn(view));
		return set;
	}

	public static ObjectAnimator fadeOut(View view) {
		ObjectAnimator anim = ObjectAnimator.ofFloat(view, "alpha", 1.0f, 0.0f);
		anim.setDuration(duration);
		return anim;
	}

	public static ObjectAnimator fadeIn(View view) {
		ObjectAnimator anim = ObjectAnimator.ofFloat(view, "alpha", 0.0f, 1.0f);
		anim.setDuration(duration);
		return anim;
	}

	public static ObjectAnimator slideOutHorizontal(View view) {
		ObjectAnimator anim = null;
		// The view moves from its current x to -180 pixels, i.e. past the left edge for narrow
		// views.
		anim = ObjectAnimator.ofFloat(view, "x", view.getX(), -180.0f);
		anim.setDuration(duration);
		return anim;
	}

	public static ObjectAnimator slideInHorizontal(View view) {
		ObjectAnimator anim = null;
		anim = ObjectAnimator.ofFloat(view, "x", view.getX(), 0);
		anim.setDuration(duration);
		return anim;

	}

	public static ObjectAnimator slideOutVertical(View view) {
		ObjectAnimator anim = null;

		// Uses half the height, so a 300 px-tall view ends at y = -150, half above the top.
		int height = view.getHeight() / 2;

		// Integer division drops the odd pixel, e.g. a height of 301 still gives -150.
		anim = ObjectAnimator.ofFloat(view, "y", view.getY(), 0 - height);
		anim.setDuration(duration);
		return anim;
	}

	/**
	 * Slides back to y = 0 from wherever the view is at build time, not from the exit position.
	 */
	public static ObjectAnimator slideInVertical(View view) {
		ObjectAnimator anim = ObjectAnimator
				.ofFloat(view, "y", view.getY(), 0);
		anim.setDuration(duration);
		return anim;

	}

	public static ObjectAnimator shrinkHorizontal(View view) {
		ObjectAnimator anim = ObjectAnimator
				.ofFloat(view, "scaleX", 1.0f, 0.0f);
		anim.setDuration(duration);
		return anim;
	}

	public static ObjectAnimator growHorizontal(View view) {
		ObjectAnimator anim = ObjectAnimator
				.ofFloat(view, "scaleX", 0.0f, 1.0f);
		anim.setDuration(duration);
		return anim;
	}

	public static ObjectAnimator shrinkVertical(View view) {
		ObjectAnimator anim = ObjectAnimator
				.ofFloat(view, "scaleY", 1.0f, 0.0f);
		anim.setDuration(duration);
		return anim;
	}

	public static ObjectAnimator growVertical(View view) {
		ObjectAnimator anim = ObjectAnimator
				.ofFloat(view, "scaleY", 0.0f, 1.0f);
		anim.setDuration(duration);
		return anim;
	}

}
