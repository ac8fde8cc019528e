package com.lorvetro.signarstandaloneintegrable.views;

import com.lorvetro.signarstandaloneintegrable.AppConstants;
import com.lorvetro.signarstandaloneintegrable.models.KeyStoreEntry;

import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * {@link Dialog Modal dialog} para la selección de un {@link KeyStoreEntry certificado}.
 */
public class KeyStoreEntrySelectionDialog extends Dialog<KeyStoreEntry> {

	/**
	 * Taken when each dialog is created, so the near-expiry check compares against that time,
	 * not the time the user selects an entry.
	 */
	private final long millisCurrent = System.currentTimeMillis();
	/**
	 * 30 days x 86,400,000 ms = 2,592,000,000 ms.
	 */
	private static final long MILLIS_30_DAYS = 2592000000l;

	public KeyStoreEntrySelectionDialog(List<KeyStoreEntry> keyStoreEntries) {
		// Setup de la lista de KeyStoreEntry.
		var list = new ListView<KeyStoreEntry>(FXCollections.observableArrayList(keyStoreEntries));
		// CellFactory que genera las celdas para mostrar la información de los certificados.
		list.setCellFactory(lv -> {
			// Rows show a 1-based number and the entry text, wrapped to the width of the list.
			return new ListCell<KeyStoreEntry>() {
				@Override
				protected void updateItem(KeyStoreEntry item, boolean empty) {
					super.updateItem(item, empty);
					if (empty || item == null) {
						setText(null);
						setGraphic(null);
					} else {
						setPrefWidth(lv.getWidth());
						setPadding(new Insets(7.5d, 5d, 7.5d, 5d));
						setWrapText(true);
						setText(String.format("#%d | %s", getIndex() + 1, item.toString()));
					}
				}
			};
		});
		// Label con información acerca de la validez del certificado.
		var labelInfo = new Label();
		// Listener que actualiza el estado del certificado elegido y le indica al usuario si el mismo es válido o no.
		list.getSelectionModel().selectedItemProperty().addListener((obs, oldEntry, newEntry) -> {
			// Se limpia el contenido y estilo del Label.
			labelInfo.setText(null);
			labelInfo.setStyle(null);
			// A cleared selection passes null and leaves the label empty.
			if (newEntry == null)
				return;
			// Se chequea que el certificado elegido sea válido.
			try {
				newEntry.checkValidity();
			} catch (CertificateExpiredException | CertificateNotYetValidException e) {
				labelInfo.setStyle("-fx-text-fill: #CC0000;");
				labelInfo.setText(
						e instanceof CertificateExpiredException ?
								"El certificado seleccionado est\u00e1 vencido" :
								"El certificado seleccionado a\u00fan no es v\u00e1lido");
				// Returns early so an expired or not-yet-valid entry does not also get the
				// near-expiry warning.
				return;
			}
			// Se chequea si el certificado vence en menos de 30 días.
			if (millisCurrent > newEntry.getNotAfterMillis() - MILLIS_30_DAYS) {
				labelInfo.setStyle("-fx-text-fill: #FF8800;");
				labelInfo.setText("El certificado seleccionado est\u00e1 por vencer");
			}
		});
		// Se selecciona por defecto el primer certificado.
		list.getSelectionModel().select(0);
		// VBox que contiene el Label, la lista de certificados y el Label que da información del certificado elegido.
		var prompt = new VBox(new Label("Seleccione el certificado a utilizar:"), list, labelInfo);
		prompt.setSpacing(5d);
		// Se establece el contenido del Dialog y su styling.
		var dialogPane = getDialogPane();
		dialogPane.setContent(prompt);
		dialogPane.setStyle(AppConstants.COLOR_STYLE);
		dialogPane.getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
		// Event filter en caso de que el usuario intente seleccionar un certificado no válido.
		var okButton = dialogPane.lookupButton(ButtonType.OK);
		// Consuming the action keeps the dialog open, so OK can never return an invalid
		// certificate, whose label already explains why, nor an empty selection.
		okButton.addEventFilter(ActionEvent.ACTION, event -> {
			try {
				var selected = list.getSelectionModel().getSelectedItem();
				if (selected == null)
					event.consume();
				else
					selected.checkValidity();
			} catch (CertificateExpiredException | CertificateNotYetValidException e) {
				event.consume();
			}
		});
		// ResultConverter que se encarga de devolver el KeyStoreEntry seleccionado.
		setResultConverter(bt -> {
			// Cancel or closing the dialog yields null, so showAndWait returns an empty Optional.
			return bt == ButtonType.OK ? list.getSelectionModel().getSelectedItem() : null;
		});
		// Dialog setup.
		initOwner(
				Stage.getWindows()
					.stream()
					.filter(Window::isShowing)
					.findFirst()
					.orElse(null));
		setTitle(AppConstants.TITLE);
		setHeight(350d);
		setWidth(400d);
	}

}
