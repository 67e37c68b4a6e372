package com.jc.wm.appdynamics.agent.tools;

import com.appdynamics.agent.api.ExitCall;

import java.util.HashMap;

/**
 * Stashes exit call objects, keyed by thread and label
 *
 */
public class ExitCallStasher {
	/**
	 * One shared instance. Every method synchronizes on it, so all threads share a single lock.
	 */
	public static ExitCallStasher defaultStasher = new ExitCallStasher();
	private HashMap<String,ExitCall> stash = new HashMap<String,ExitCall>();
	
	/**
	 * Stash an exit call
	 */
	public synchronized void stash(ExitCall exitCall, String label)  {
		// prefix with thread ID so the same label is kept apart per thread
		stash.put(Long.toString(Thread.currentThread().getId()) + label, exitCall);
	}
	
	/**
	 * Look at a stashed exit call, leaving it stashed for the one that started it
	 */
	public synchronized ExitCall peek(String label) {
		// The key is the thread ID followed by the label. For example, thread 42 with label "abc"
		// gives "42abc".
		return stash.get(Long.toString(Thread.currentThread().getId()) + label);
	}
	
	/**
	 * Fetch and remove a stashed exit call
	 */
	public synchronized ExitCall fetch(String label) {
		return stash.remove(Long.toString(Thread.currentThread().getId()) + label);
	}
	
}
