/*
 * Keeps child activities inside one ActivityGroup as a stack of views shown by a ViewAnimator.
 * Each push starts the intent through the LocalActivityManager under a generated id, records the
 * id in history and its intent in intentsById, then adds the window's decor view and slides it in.
 * The back key pops the top id, slides back to the previous child, and a PopAnimationListener
 * destroys the popped activity and removes its view once the slide ends. The top of history always
 * maps to the child at index history.size() - 1.
 */
package com.calvorix.realresults;

import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ViewAnimator;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

public class StackActivityGroup extends ActivityGroup {



	/**
	 * Set by PopAnimationListener to the component class name of the activity that was just
	 * popped.
	 */
	String currentClassName;
	public ViewAnimator viewAnimator;
	private LocalActivityManager localActivityManager;

	/**
	 * Counter behind the ids "id0", "id1", and so on; it only grows, so an id is never reused
	 * after its activity is popped.
	 */
	private int idCounter;
	private int animationDuration;

	/**
	 * Ids of the live child activities, oldest first; after a pop it shrinks at once while the
	 * popped view stays in viewAnimator until its out animation ends.
	 */
	public Stack<String> history;
	/**
	 * Keeps each pushed intent so the back transition and the pop listener can look it up by id.
	 */
	public Map<String, Intent> intentsById;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.history = new Stack<String>();
		this.intentsById = new HashMap<String, Intent>();
		this.viewAnimator = new ViewAnimator(this);

		this.setContentView(viewAnimator);
		localActivityManager = getLocalActivityManager();

		// Length of every slide in milliseconds, read by createTransition.
		animationDuration = 260;

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// A single remaining entry is never popped, so the root child stays and the key gets the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && history.size() > 1) {

			try{
				System.gc();
			}
			catch(Exception e){	
			}

			// Popping first makes history.size() - 1 the index of the previous child: with [id0,
			// id1, id2], id2 is removed and child 1 is shown.
			String activityId = history.pop();

			Intent intent = intentsById.get(activityId);

			// Backward slides: the previous view enters from the left and the popped view leaves
			// to the right.
			viewAnimator.setInAnimation(createTransition(intent, false, true));
			Animation outAnimation = createTransition(intent, false, false);
			// Destroying the activity is deferred to the end of the out animation so its view is
			// still there while it slides away.
			outAnimation.setAnimationListener(new PopAnimationListener(activityId));
			viewAnimator.setOutAnimation(outAnimation);
			viewAnimator.setDisplayedChild(history.size() - 1);

			viewAnimator.invalidate();

			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	public void pushActivity(String thisClassName , Intent intent) {

		System.out.println("starting " + intent);
		// Takes the current counter for the id before incrementing, so the first push gets "id0".
		String activityId = "id" + idCounter++;

		history.push(activityId);
		intentsById.put(activityId, intent);
		System.out.println("adding " + intent);
		// The id is the key the LocalActivityManager uses for this child, and destroyActivity uses
		// the same id on pop.
		Window window = localActivityManager.startActivity(activityId, intent);

		View view = window.getDecorView();

		// the first activity is shown without animation
		int animate = history.size();
		viewAnimator.setInAnimation(animate > 1 ? createTransition(intent, true, true) : null);
		viewAnimator.setOutAnimation(animate > 1 ? createTransition(intent, true, false) : null);

		viewAnimator.addView(view);

		viewAnimator.setDisplayedChild(history.size() - 1);
	}

	/**
	 * Overridden so starting an activity on this group pushes it onto the stack as a child view
	 * instead of launching it separately.
	 */
	@Override
	public void startActivity(Intent intent) {

		System.out.println("starting " + intent);
		String activityId = "id" + idCounter++;

		history.push(activityId);
		intentsById.put(activityId, intent);
		System.out.println("adding " + intent);
		Window window = localActivityManager.startActivity(activityId, intent);

		View view = window.getDecorView();

		// the first activity is shown without animation
		int animate = history.size();
		viewAnimator.setInAnimation(animate > 1 ? createTransition(intent, true, true) : null);
		viewAnimator.setOutAnimation(animate > 1 ? createTransition(intent, true, false) : null);

		viewAnimator.addView(view);

		viewAnimator.setDisplayedChild(history.size() - 1);

	}

	/**
	 * The X offsets are fractions of the view's own width and Y stays fixed: forward-in goes 1→0,
	 * forward-out 0→-1, backward-in -1→0, backward-out 0→1.
	 */
	protected Animation createTransition(Intent intent, boolean forward, boolean in) {

		Animation animation;

		int dim = TranslateAnimation.RELATIVE_TO_SELF;
		int abs = TranslateAnimation.ABSOLUTE;

		if (forward) {

			if (in) {
				animation = new TranslateAnimation(dim, 1,dim, 0,abs, 0, abs,0);
			}

			else { // out
				animation = new TranslateAnimation(dim, 0, dim, -1, abs, 0, abs,0);
			}
		}

		else { // backward

			if (in) {
				animation = new TranslateAnimation(dim, -1, dim, 0, abs, 0, abs,0);
			}

			else { // out
				animation = new TranslateAnimation(dim, 0, dim, 1, abs, 0, abs,0);
			}
		}

		animation.setDuration(animationDuration);
		return animation;
	}

	class PopAnimationListener implements Animation.AnimationListener {

		String activityId;

		public PopAnimationListener(String activityId) {
			this.activityId = activityId;
		}

		public void onAnimationEnd(Animation animation) {

			// The class name is read before the intent is removed from the map on the next line.
			StackActivityGroup.this.currentClassName = StackActivityGroup.this.intentsById.get(activityId).getComponent().getClassName();

			StackActivityGroup.this.intentsById.remove(activityId);
			// Passing true finishes the child activity; the returned window's decor view is the
			// one added when it was pushed.
			Window window = StackActivityGroup.this.localActivityManager.destroyActivity(activityId, true);
			StackActivityGroup.this.viewAnimator.removeView(window.getDecorView());
		}

		public void onAnimationRepeat(Animation animation) {
		}

		public void onAnimationStart(Animation animation) {
		}
	}

}
