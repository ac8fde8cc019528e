/*
 * Builds and shows modal JavaFX alerts that share one title, style, owner window and per-type icon
 * through createAlert. Each public method blocks in showAndWait. Those given a Throwable first
 * write its stack trace to the error file, and the unexpected-error and finalization alerts then
 * end the application with Platform.exit.
 */
package com.lorvetro.signarstandaloneintegrable.utils;

import com.lorvetro.signarstandaloneintegrable.AppConstants;

import java.io.PrintWriter;
import java.util.Optional;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonType;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Region;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Clase utilitaria para mostrar {@link Alert alerts} preconfigurados.
 */
public final class AlertUtils {

	private static final String UNEXPECTED_ERROR_MESSAGE = "Se ha producido un error inesperado%s. Si el problema persiste, "
			+ "p\u00f3ngase en contacto con un referente inform\u00e1tico.";

	public static Optional<ButtonType> showAndWaitConfirmationAlert(String header, String content) {
		return createAlert(AlertType.CONFIRMATION, header, content).showAndWait();
	}

	public static void showAndWaitErrorAlert(String header, String content) {
		createAlert(AlertType.ERROR, header, content).showAndWait();
	}

	public static void showAndWaitErrorAlert(Throwable throwable, String header, String content) {
		recordStackTrace(throwable);
		createAlert(AlertType.ERROR, header, content).showAndWait();
	}

	public static void showAndWaitUnexpectedErrorAlert(Throwable throwable, String extra) {
		recordStackTrace(throwable);
		// With extra "guardar" the text reads "...inesperado al guardar. Si...", while with null
		// the sentence ends right after "inesperado".
		var content = String.format(UNEXPECTED_ERROR_MESSAGE, extra != null ? String.format(" al %s", extra) : "");
		createAlert(AlertType.ERROR, "Error inesperado", content).showAndWait();
		// Reached only once the user closes the alert, since showAndWait blocks until then.
		Platform.exit();
	}

	public static void showAndWaitFinalizationAlert() {
		createAlert(AlertType.INFORMATION, "Proceso de firma finalizado", "Los documentos han sido firmados correctamente.").showAndWait();
		Platform.exit();
	}

	private AlertUtils() {
		// Private constructor.
	}

	private static Alert createAlert(AlertType alertType, String headerText, String contentText) {
		var alert = new Alert(alertType);
		// The owner is the first showing window, or none if no window is showing.
		alert.initOwner(
				Stage.getWindows()
					.stream()
					.filter(Window::isShowing)
					.findFirst()
					.orElse(null));
		alert.setTitle(AppConstants.TITLE);
		alert.setGraphic(getGraphic(alertType));
		alert.setHeaderText(headerText);
		alert.setContentText(contentText);
		var dialogPane = alert.getDialogPane();
		// Lets the pane grow to its preferred height so long content text is not cut off.
		dialogPane.setMinHeight(Region.USE_PREF_SIZE);
		dialogPane.setStyle(AppConstants.COLOR_STYLE);
		return alert;
	}

	/**
	 * Alert types not listed, such as NONE, get null and show no icon; the others load from the
	 * classpath root and are scaled to 48 by 48.
	 */
	private static ImageView getGraphic(AlertType alertType) {
		String icon = null;
		switch (alertType) {
			case CONFIRMATION:
				icon = "help.png";
				break;
			case ERROR:
				icon = "error.png";
				break;
			case INFORMATION:
				icon = "check.png";
				break;
			case WARNING:
				icon = "warning.png";
				break;
			default:
				break;
		}
		if (icon == null)
			return null;
		var graphic = new ImageView(AlertUtils.class.getClassLoader().getResource(icon).toString());
		graphic.setFitHeight(48d);
		graphic.setFitWidth(48d);
		return graphic;
	}

	private static void recordStackTrace(Throwable throwable) {
		// Each trace replaces the file's earlier contents. A failure while writing it is printed
		// to standard error, and the alert is still shown.
		try (var pw = new PrintWriter(AppConstants.LORVETRO_ERROR_FILE)) {
			throwable.printStackTrace(pw);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
