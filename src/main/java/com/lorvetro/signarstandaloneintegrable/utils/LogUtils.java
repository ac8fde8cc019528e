package com.lorvetro.signarstandaloneintegrable.utils;

import com.lorvetro.signarstandaloneintegrable.AppConstants;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Clase utilitaria para registrar los eventos producidos durante la aplicación en
 * {@link System#err standard error} y en el archivo de log de la aplicación.
 */
public final class LogUtils {

	/**
	 * If setup fails, getLogger returns the plain logger, which writes to standard error only.
	 */
	private static final Logger logger = getLogger();

	public static void info(String message) {
		logger.info(message);
	}

	private LogUtils() {
		// Private constructor.
	}

	private static Logger getLogger() {
		var logger = Logger.getLogger("SSILogger");
		try {
			var dtf = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss.SSS")
				.withZone(ZoneId.systemDefault());
			// Gives one line per record, for example "[INFO] 05/03/2024 14:02:07.123 - message",
			// in the system time zone.
			var formatter = new Formatter() {
				@Override
				public String format(LogRecord record) {
					return String.format("[%s] %s - %s\n",
							record.getLevel(),
							dtf.format(record.getInstant()),
							record.getMessage());
				}
			};
			var conHandler = new ConsoleHandler();
			conHandler.setLevel(Level.INFO);
			conHandler.setFormatter(formatter);
			// Creating the FileHandler opens the info file; an IOException or a SecurityException
			// here is caught below.
			var fileHandler = new FileHandler(AppConstants.LORVETRO_INFO_FILE);
			fileHandler.setLevel(Level.INFO);
			fileHandler.setFormatter(formatter);
			// Parent handlers are turned off so records are not printed a second time by the root
			// console handler.
			logger.setUseParentHandlers(false);
			logger.addHandler(conHandler);
			logger.addHandler(fileHandler);
			logger.info(String.format("%s / Java %s / JavaFX %s",
					AppConstants.TITLE,
					System.getProperty("java.version"),
					System.getProperty("javafx.version")));
		} catch (Exception e) {
			e.printStackTrace();
		}
		// If setup failed, the log still goes to standard error without its file.
		return logger;
	}

}
