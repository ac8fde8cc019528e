package com.lorvetro.signarstandaloneintegrable;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

import static com.lorvetro.signarstandaloneintegrable.AppConstants.*;

/**
 * Test helper: starts the JavaFX toolkit once (tasks publish their progress through it) and makes
 * the folders that App makes at start, which LogUtils needs before its first line.
 */
public final class FxToolkit {

	private static boolean started;

	/**
	 * Every test class calls this, and Platform.startup throws if it is called a second time. The
	 * flag and the lock make later calls do nothing.
	 */
	public static synchronized void start() throws Exception {
		if (started)
			return;
		for (String directory : List.of(LORVETRO_LICENSE_DIR, LORVETRO_DOWNLOAD_DIR, LORVETRO_SIGNED_DIR, LORVETRO_LOG_DIR))
			Files.createDirectories(Path.of(directory));
		Platform.startup(() -> {});
		// Keeps the toolkit alive after the last window closes, so later tests can still post work
		// to it.
		Platform.setImplicitExit(false);
		started = true;
	}

	/**
	 * Runs the call on the FX thread and waits for it, so whatever the tasks posted before has run.
	 */
	public static <T> T onFx(Callable<T> callable) throws Exception {
		var future = new CompletableFuture<T>();
		Platform.runLater(() -> {
			try {
				future.complete(callable.call());
			} catch (Throwable t) {
				future.completeExceptionally(t);
			}
		});
		// Failures thrown by the callable come back wrapped in an ExecutionException. A blocked FX
		// thread ends in a TimeoutException after 30 seconds.
		return future.get(30, TimeUnit.SECONDS);
	}

	private FxToolkit() {
		// Private constructor.
	}

}
