package com.lorvetro.signarstandaloneintegrable.utils;

import javafx.concurrent.Task;

/**
 * Clase utilitaria para ejecutar {@link Task tareas} en segundo plano.
 */
public final class ThreadUtils {

	/**
	 * The thread is a daemon, so a task still running never keeps the program alive after
	 * Platform.exit().
	 */
	public static void createAndStartThread(Task<?> task) {
		// Task is a Runnable, so this thread runs it directly. Each call makes a new thread, with
		// no pooling.
		var thread = new Thread(task);
		thread.setDaemon(true);
		thread.start();
	}

	private ThreadUtils() {
		// Private constructor.
	}

}
