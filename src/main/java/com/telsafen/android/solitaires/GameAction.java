package com.telsafen.android.solitaires;

/**
 * A step of the game that can run animated (run) or at once (fastRun).
 */
public interface GameAction extends Runnable {
	/**
	 * Jumps straight to the step's end state, with no animation.
	 */
	public void fastRun();
}
