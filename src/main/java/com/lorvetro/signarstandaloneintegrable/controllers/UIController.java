package com.lorvetro.signarstandaloneintegrable.controllers;

import com.lorvetro.signarstandaloneintegrable.AppConstants;
import com.lorvetro.signarstandaloneintegrable.configs.DocumentDestinationConfig;
import com.lorvetro.signarstandaloneintegrable.configs.KeyStoreSource;
import com.lorvetro.signarstandaloneintegrable.configs.SignatureConfig;
import com.lorvetro.signarstandaloneintegrable.exceptions.TokenNotFoundException;
import com.lorvetro.signarstandaloneintegrable.models.Document;
import com.lorvetro.signarstandaloneintegrable.models.KeyStoreEntry;
import com.lorvetro.signarstandaloneintegrable.tasks.DocumentSigningTask;
import com.lorvetro.signarstandaloneintegrable.tasks.DocumentTransferTask;
import com.lorvetro.signarstandaloneintegrable.tasks.FootprintRecordTask;
import com.lorvetro.signarstandaloneintegrable.tasks.KeyStoreAccessTask;
import com.lorvetro.signarstandaloneintegrable.utils.AlertUtils;
import com.lorvetro.signarstandaloneintegrable.utils.LogUtils;
import com.lorvetro.signarstandaloneintegrable.utils.ThreadUtils;
import com.lorvetro.signarstandaloneintegrable.views.KeyStoreEntrySelectionDialog;

import java.io.IOException;
import java.nio.file.Path;
import java.security.KeyStoreException;
import java.security.Provider;
import java.security.ProviderException;
import java.security.UnrecoverableKeyException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.Separator;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.Image;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.util.Callback;
import javafx.util.Pair;

import javax.security.auth.login.FailedLoginException;

/**
 * Controlador principal de la interfaz de usuario de la aplicación.
 */
public class UIController {
    private static UIController instance;

    private final ComboBox<Pair<String, KeyStoreSource>> comboKeyStoreSources = new ComboBox<>();
    private final PasswordField fieldPassword = new PasswordField();
    private final Label labelPasswordError = new Label();
    private final TableView<Document> tableDocuments = new TableView<>();
    private final ProgressBar progressBar = new ProgressBar();
    private final Label labelProgress = new Label();
    private final Button buttonSign = new Button("Firmar");

    private String templateId;
    private SignatureConfig signatureConfig;
    private DocumentDestinationConfig documentDestinationConfig;
    private Path keyStoreDownloadPath;
    private boolean isSigningEnabled = false;

    /**
     * Obtiene la instancia del controlador.
     *
     * @return la instancia del controlador
     */
    public static UIController getInstance() {
        // Double-checked locking. Without volatile on the field, another thread may see a partly
        // built instance; the UI code here runs on the FX thread.
        if (instance == null) {
            synchronized (UIController.class) {
                if (instance == null) {
                    instance = new UIController();
                }
            }
        }
        return instance;
    }

    /**
     * Establece el ID de la plantilla de la cuál se obtiene la huella.
     *
     * @param templateId el ID de la plantilla
     */
    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }

    /**
     * Establece la configuración de la firma.
     *
     * @param signatureConfig la configuración de la firma
     */
    public void setSignatureConfig(SignatureConfig signatureConfig) {
        this.signatureConfig = signatureConfig;
    }

    /**
     * Establece la configuración del destino donde se cargan los documentos firmados.
     *
     * @param documentDestinationConfig la configuración del destino
     */
    public void setDocumentDestinationConfig(DocumentDestinationConfig documentDestinationConfig) {
        this.documentDestinationConfig = documentDestinationConfig;
    }

    /**
     * Establece la ruta de descarga del almacén de certificados.
     *
     * @param path la ruta de descarga
     */
    public void setKeyStoreDownloadPath(Path path) {
        this.keyStoreDownloadPath = path;
    }

    /**
     * Crea y muestra la interfaz de usuario.
     *
     * @param stage la ventana principal donde colocar la interfaz de usuario
     */
    public void createAndShowUI(Stage stage) {
        LogUtils.info("Creating UI");

        // Combo de selección de la fuente del almacén de certificados

        comboKeyStoreSources.setPrefWidth(165);

        // Cells display only the pair's label; the KeyStoreSource value is read back when signing
        // starts.
        Callback<ListView<Pair<String, KeyStoreSource>>, ListCell<Pair<String, KeyStoreSource>>> comboKeyStoreSourcesFactory = lv -> new ListCell<>() {
            @Override
            protected void updateItem(Pair<String, KeyStoreSource> item, boolean empty) {
                super.updateItem(item, empty);
                // An empty cell shows no text, and item may be null in that case, so getKey() is
                // only called for non-empty cells.
                setText(empty ? "" : item.getKey());
            }
        };

        comboKeyStoreSources.setCellFactory(comboKeyStoreSourcesFactory);
        // The button cell uses the same factory so the closed combo shows the label rather than
        // the Pair's toString.
        comboKeyStoreSources.setButtonCell(comboKeyStoreSourcesFactory.call(null));

        // Grilla de contraseña del certificado

        GridPane gridPassword = new GridPane(10, 5);
        gridPassword.add(new Label("Ingrese la contraseña de su certificado:"), 1, 0);
        gridPassword.add(comboKeyStoreSources, 0, 1);
        gridPassword.add(fieldPassword, 1, 1);
        gridPassword.add(labelPasswordError, 2, 1);

        fieldPassword.setDisable(true);
        fieldPassword.prefWidthProperty().bind(gridPassword.widthProperty().multiply(0.4));
        // Any edit clears the previous password error message.
        fieldPassword.textProperty().addListener((obs, s, s2) -> labelPasswordError.setText(null));
        fieldPassword.setOnKeyPressed(event -> this.handleEnterEvent(event));

        labelPasswordError.setStyle("-fx-text-fill: #CC0000;");

        // Tabla de la cola de documentos

        // (Columnas)
        TableColumn<Document, String> columnTitle = new TableColumn<>("Documentos");
        TableColumn<Document, String> columnName  = new TableColumn<>("Nombre");
        TableColumn<Document, String> columnType  = new TableColumn<>("Tipo");
        TableColumn<Document, Double> columnSize = new TableColumn<>("Peso (kb)");

        // (Propiedades)
        columnName.setCellValueFactory(new PropertyValueFactory<>("name"));
        columnType.setCellValueFactory(new PropertyValueFactory<>("type"));
        columnSize.setCellValueFactory(new PropertyValueFactory<>("size"));

        // (Tamaños)
        columnName.prefWidthProperty().bind(tableDocuments.widthProperty().multiply(0.7));
        columnType.prefWidthProperty().bind(tableDocuments.widthProperty().multiply(0.1));
        columnSize.prefWidthProperty().bind(tableDocuments.widthProperty().multiply(0.2));
        columnName.setResizable(false);
        columnType.setResizable(false);
        columnSize.setResizable(false);

        // (Estilos)
        columnName.setStyle("-fx-alignment: center-left; -fx-padding: 0 0 0 15;");
        columnType.setStyle("-fx-alignment: center;");
        columnSize.setStyle("-fx-alignment: center-right; -fx-padding: 0 20 0 0;");

        // (Ensamblado)
        columnTitle.getColumns().add(columnName);
        columnTitle.getColumns().add(columnType);
        columnTitle.getColumns().add(columnSize);
        tableDocuments.getColumns().add(columnTitle);
        // With flex-last-column resizing, the last column absorbs the leftover width beyond the
        // 70/10/20 split above.
        tableDocuments.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
        tableDocuments.setFocusTraversable(false);
        VBox.setVgrow(tableDocuments, Priority.ALWAYS);

        // Barra e información de progreso

        HBox boxProgress = new HBox(progressBar, labelProgress);
        boxProgress.setSpacing(5);

        // Botón de firma y cancelación

        buttonSign.setOnMouseClicked(event -> this.handleSigningEvent());
        buttonSign.setOnKeyPressed(event -> this.handleEnterEvent(event));
        buttonSign.setStyle("-fx-base: -fx-default-button;");
        ButtonBar.setButtonData(buttonSign, ButtonBar.ButtonData.OK_DONE);

        Button buttonCancel = new Button("Cancelar");
        ButtonBar.setButtonData(buttonCancel, ButtonBar.ButtonData.CANCEL_CLOSE);
        buttonCancel.setOnMouseClicked(event -> {
            Optional<ButtonType> result = AlertUtils.showAndWaitConfirmationAlert("Cancelar operación", "¿Está seguro de que desea cancelar la operación y abandonar la aplicación?");
            // Assumes the confirmation alert always returns a value; get() throws on an empty
            // Optional.
            if (result.get() == ButtonType.OK) Platform.exit();
        });

        ButtonBar buttonBar = new ButtonBar();
        buttonBar.getButtons().addAll(buttonSign, buttonCancel);
        HBox.setHgrow(buttonBar, Priority.ALWAYS);

        // Interfaz de usuario completa

        VBox box = new VBox(gridPassword, tableDocuments, new Separator(), new HBox(boxProgress, buttonBar));
        box.setSpacing(10);
        box.setStyle(String.format("%s; -fx-font-size: 14; -fx-padding: 10;", AppConstants.COLOR_STYLE));

        // Se muestra la interfaz de usuario

        stage.setScene(new Scene(box, 710, 460));
        // The icon is loaded from the classpath root; if the resource is missing the stream is
        // null and Image construction fails.
        stage.getIcons().add(new Image(this.getClass().getClassLoader().getResourceAsStream("app.png")));
        stage.setTitle(AppConstants.TITLE);
        stage.show();

        LogUtils.info("UI created");
    }

    /**
     * Agrega las opciones de fuente del almacén de certificados al combo
     * y selecciona por defecto la primera.
     *
     * @param keyStoreSources las opciones de fuente del certificado
     */
    public void fillComboKeyStoreSources(List<KeyStoreSource> keyStoreSources) {
        ArrayList<Pair<String, KeyStoreSource>> pairs = new ArrayList<>();

        for (KeyStoreSource source: keyStoreSources) {
            switch (source) {
                case USB_TOKEN -> pairs.add(new Pair<>("Token USB", KeyStoreSource.USB_TOKEN));
                case REMOTE -> pairs.add(new Pair<>("Remoto", KeyStoreSource.REMOTE));
                case BUILT_IN -> pairs.add(new Pair<>("Incorporado (test)", KeyStoreSource.BUILT_IN));
            }
        }

        comboKeyStoreSources.getItems().addAll(pairs);
        // Selects the first option by default; an empty source list makes pairs.get(0) throw
        // IndexOutOfBoundsException. Sources with no case in the switch are skipped.
        comboKeyStoreSources.setValue(pairs.get(0));
    }

    /**
     * Habilita el ingreso de la contraseña.
     */
    public void enablePassword() {
        fieldPassword.setDisable(false);
        fieldPassword.requestFocus();
    }

    /**
     * Habilita la firma de los documentos.
     */
    public void enableSigning() {
        isSigningEnabled = true;
    }

    /**
     * Vincula a una tarea sus controles asociados al progreso.
     *
     * @param task la tarea
     */
    public void bindProgressProperties(Task<?> task) {
        // Rebinding replaces any earlier binding, so the controls always follow the most recently
        // bound task. The sign button stays disabled while that task runs, which blocks a second
        // signing flow from starting.
        buttonSign.disableProperty().bind(task.runningProperty());
        progressBar.visibleProperty().bind(task.runningProperty());
        progressBar.progressProperty().bind(task.progressProperty());
        labelProgress.visibleProperty().bind(task.runningProperty());
        labelProgress.textProperty().bind(task.messageProperty());
    }

    /**
     * Toma una propiedad que contiene la lista de documentos
     * y la vincula a la colección de elementos de la interfaz.
     *
     * @param documents la propiedad
     */
    public void bindTableDocuments(ReadOnlyObjectProperty<ObservableList<Document>> documents) {
        tableDocuments.itemsProperty().bind(documents);
    }

    /**
     * Crea la instancia del controlador.
     */
    private UIController() {}

    /**
     * Maneja el evento al presionarse la tecla Enter.
     *
     * @param event el evento
     */
    private void handleEnterEvent(KeyEvent event) {
        // Enter counts only while the sign button is enabled, as a click does.
        if (event.getCode() == KeyCode.ENTER && !buttonSign.isDisabled()) this.handleSigningEvent();
    }

    /**
     * Maneja el evento al intentarse firmar los documentos de la cola.
     */
    private void handleSigningEvent() {
        // Enter and click both land here; nothing happens until enableSigning has been called.
        if (!isSigningEnabled) return;

        String pin = fieldPassword.getText();
        // A blank PIN never reaches the key store; the error label is cleared again by the text
        // listener as soon as the field changes.
        if (pin == null || pin.isBlank()) {
            labelPasswordError.setText("Debes ingresar la contraseña");
            fieldPassword.requestFocus();
            return;
        }

        this.executeKeyStoreAccessTask(pin);
    }

    /**
     * Ejecuta una tarea de acceso al almacén de certificados.
     *
     * @param pin el pin del token o la contraseña del certificado
     */
    private void executeKeyStoreAccessTask(String pin) {
        LogUtils.info("Accessing the key store");

        // Reads the selected combo pair, so fillComboKeyStoreSources must have run first; with no
        // selection getValue() is null and this line throws.
        KeyStoreAccessTask task = new KeyStoreAccessTask(comboKeyStoreSources.getValue().getValue(), pin, keyStoreDownloadPath);

        task.setOnSucceeded(event -> {
            LogUtils.info("Key store accessed");
            List<KeyStoreEntry> entries = task.getValue();

            if (entries.isEmpty()) {
                AlertUtils.showAndWaitErrorAlert("No se encontraron certificados", "No se encontraron certificados para firma en su dispositivo.");
                return;
            }

            // Signing starts only if the user confirms an entry; closing the dialog ends the flow
            // here. The provider from the access task is passed on so a token entry can still be
            // used for signing.
            new KeyStoreEntrySelectionDialog(entries).showAndWait().ifPresent(keyStoreEntry -> this.executeDocumentSigningTask(keyStoreEntry, task.getProvider()));
        });

        task.setOnFailed(event -> {
            Throwable exception = task.getException();
            Throwable cause = exception.getCause();

            // Only these two failures mean the token is missing or was unplugged; the removal case
            // is recognised solely by the exact provider message, so any other wording falls
            // through to the generic error alert.
            if (exception instanceof TokenNotFoundException || (exception instanceof ProviderException && exception.getMessage().equals("Token has been removed"))) {
                AlertUtils.showAndWaitErrorAlert(exception, "Token no detectado", "Asegúrese de tener el dispositivo conectado e intente nuevamente." +
                                                                                         " Si el problema persiste, puede que necesite instalar un controlador para su token, póngase en contacto con un referente informático.");
                return;
            }

            boolean tokenPasswordIsWrong = false;

            // A wrong token PIN arrives nested three levels deep: KeyStoreException, then
            // IOException, then FailedLoginException, then a cause whose message is exactly
            // "CKR_PIN_INCORRECT". Each level is null-checked because any link may be absent.
            if (exception instanceof KeyStoreException && cause != null && cause instanceof IOException) {
                Throwable cause2 = cause.getCause();
                if (cause2 != null && cause2 instanceof FailedLoginException) {
                    Throwable cause3 = cause2.getCause();
                    tokenPasswordIsWrong = cause3 != null && cause3.getMessage().equals("CKR_PIN_INCORRECT");
                }
            }

            // A wrong PKCS#12 password shows up differently, as an IOException whose direct cause
            // is an UnrecoverableKeyException.
            boolean p12PasswordIsWrong = exception instanceof IOException && cause != null && cause instanceof UnrecoverableKeyException;

            // On a wrong password only the field is cleared and refocused, so the user can retry
            // with the same source selection without restarting.
            if (tokenPasswordIsWrong || p12PasswordIsWrong) {
                AlertUtils.showAndWaitErrorAlert(exception, "Contraseña incorrecta", "Vuelva a escribir la contraseña e intente nuevamente.");
                fieldPassword.clear();
                fieldPassword.requestFocus();
                return;
            }

            AlertUtils.showAndWaitUnexpectedErrorAlert(task.getException(), "acceder al almacén de claves");
        });

        this.bindProgressProperties(task);
        ThreadUtils.createAndStartThread(task);
    }

    /**
     * Ejecuta una tarea de firma de documentos.
     *
     * @param keyStoreEntry la entrada del almacén
     * @param provider el proveedor necesario para acceder al almacén en caso
     *                 de que sea token
     */
    private void executeDocumentSigningTask(KeyStoreEntry keyStoreEntry, Provider provider) {
        LogUtils.info("Signing documents");

        // The task receives the table's current item list, so the documents signed are whatever is
        // bound to the table at this moment.
        DocumentSigningTask task = new DocumentSigningTask(keyStoreEntry, provider, tableDocuments.getItems(), signatureConfig);

        task.setOnSucceeded(event -> {
            LogUtils.info("Documents signed");
            // The flow is a fixed chain: access, sign, record footprint, transfer. Each step
            // starts only from the previous step's success handler, so a failure anywhere stops
            // every later step.
            this.executeFootprintRecordTask(task.getValue());
        });

        task.setOnFailed(event -> AlertUtils.showAndWaitUnexpectedErrorAlert(task.getException(), "firmar un documento"));

        this.bindProgressProperties(task);
        ThreadUtils.createAndStartThread(task);
    }

    /**
     * Ejecuta una tarea de registro de huella.
     *
     * @param signedDocsNumber la cantidad de documentos firmados
     */
    private void executeFootprintRecordTask(Integer signedDocsNumber) {
        LogUtils.info("Registering footprint");

        // templateId and the signed count go to the footprint record before any document is
        // transferred.
        FootprintRecordTask task = new FootprintRecordTask(templateId, signedDocsNumber);

        task.setOnSucceeded(event -> {
            LogUtils.info("Footprint registered");
            this.executeDocumentTransferTask();
        });

        task.setOnFailed(event -> AlertUtils.showAndWaitUnexpectedErrorAlert(task.getException(), "finalizar la firma de documentos"));

        this.bindProgressProperties(task);
        ThreadUtils.createAndStartThread(task);
    }

    /**
     * Ejecuta la tarea de transferencia de documentos firmados.
     */
    private void executeDocumentTransferTask() {
        LogUtils.info("Transferring documents");

        DocumentTransferTask task = new DocumentTransferTask(tableDocuments.getItems(), documentDestinationConfig);

        task.setOnSucceeded(event -> {
            LogUtils.info("Documents transferred");
            AlertUtils.showAndWaitFinalizationAlert();
        });

        task.setOnFailed(event -> AlertUtils.showAndWaitUnexpectedErrorAlert(task.getException(), "transferir un documento"));

        this.bindProgressProperties(task);
        // From here the table shows the transfer task's document list instead of the previous one,
        // so rows reflect the transfer task's state.
        this.bindTableDocuments(task.documentsProperty());
        ThreadUtils.createAndStartThread(task);
    }

}
