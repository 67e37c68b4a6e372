package com.appdynamics.agent.sdk.impl;

import com.appdynamics.instrumentation.sdk.logging.ISDKLogger;

/**
 * Stand-in for the AppDynamics Java agent's logger factory (part of the agent, which no registry serves):
 * its loggers print every line, with the logger's name, on standard output.
 */
public class LoggerFactory {
	private static final LoggerFactory INSTANCE = new LoggerFactory();

	public static LoggerFactory getInstance() {
		return INSTANCE;
	}

	public ISDKLogger getNewLogger(final String name) {
		return new NoOpLogger() {
			private void print(String level, String message) {
				System.out.println(level + " [" + name + "] " + message);
			}
			@Override public void debug(String message) { print("DEBUG", message); }
			@Override public void info(String message) { print("INFO", message); }
			@Override public void warn(String message) { print("WARN", message); }
			@Override public void error(String message) { print("ERROR", message); }
			@Override public void error(String message, Throwable t) { print("ERROR", message + " " + t); }
		};
	}
}
