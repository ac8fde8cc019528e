package com.lorvetro.signarstandaloneintegrable;

import com.lorvetro.signarstandaloneintegrable.configs.AppConfig;
import com.lorvetro.signarstandaloneintegrable.controllers.UIController;
import com.lorvetro.signarstandaloneintegrable.tasks.DocumentLoadingTask;
import com.lorvetro.signarstandaloneintegrable.tasks.KeyStoreLoadingTask;
import com.lorvetro.signarstandaloneintegrable.tasks.LicenseLoadingTask;
import com.lorvetro.signarstandaloneintegrable.utils.AlertUtils;
import com.lorvetro.signarstandaloneintegrable.utils.LogUtils;
import com.lorvetro.signarstandaloneintegrable.utils.ThreadUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.http.HttpClient;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Base64;
import java.util.List;
import java.util.Properties;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.stage.Stage;

import org.apache.commons.codec.digest.DigestUtils;

import static com.lorvetro.signarstandaloneintegrable.AppConstants.*;

/**
 * Clase principal de la aplicación. La aplicación se comunica con
 * APIs remotas para iniciar y seguir el proceso de firma. La aplicación se inicia
 * indicando como único argumento la licencia codificada en Base64, opcionalmente
 * precedida por {@code signarint:}.
 *
 *@see UIController
 *@see LicenseLoadingTask
 *@see KeyStoreLoadingTask
 *@see DocumentLoadingTask
 */
public class App extends Application
{
    private final UIController uiController = UIController.getInstance();
    private final HttpClient http = HttpClient.newBuilder().build();
    private AppConfig appConfig;

    /**
     * El método principal o main de la aplicación.
     *
     *@param args el único argumento para la aplicación
     */
    public static void main (String[] args)
    {
        launch(args);
    }

    /**
     * Sobreescribe el método start() de la clase Application.
     * Creamos los directorios y archivos necesarios, creamos y mostramos
     * la interfaz gráfica y ejecutamos el proceso principal para determinar
     * la configuración de la aplicación.
     *
     *@param stage la ventana primaria o stage principal de la aplicación
     *
     *@see #createDirectoriesAndFiles()
     */
    @Override
    public void start (Stage stage)
    {
        try
        {
            createDirectoriesAndFiles();
            uiController.createAndShowUI(stage);
            executeLicenseLoadingTask();
        }
        catch (Exception e)
        {
            AlertUtils.showAndWaitUnexpectedErrorAlert(e, "iniciar la aplicación");
        }
    }

    /**
     * Crea los directorios y archivos necesarios. El archivo de propiedades
     * del dispositivo solo se escribe si aún no existía.
     */
    private void createDirectoriesAndFiles ()
    {
        List<String> directories = List.of(LORVETRO_DIR, LORVETRO_LICENSE_DIR, LORVETRO_DOWNLOAD_DIR, LORVETRO_SIGNED_DIR, LORVETRO_LOG_DIR);

        for (String directory : directories)
        {
            try
            {
                // Directories are created one level at a time, so LORVETRO_DIR must stay first in the
                // list; a child created before its parent would fail with an error other than
                // FileAlreadyExistsException.
                Files.createDirectory(Path.of(directory));
            }
            catch (IOException e)
            {
                // An existing directory is the normal case on every launch after the first, so
                // only other I/O errors are shown to the user.
                if (!(e instanceof FileAlreadyExistsException))
                    AlertUtils.showAndWaitUnexpectedErrorAlert(e, "crear los directorios y archivos de la aplicación");
            }
        }

        try
        {
            // createFile is atomic and fails if the file exists, which is what limits the device
            // properties to being written once.
            Files.createFile(Path.of(LORVETRO_DEVICE_PROPS_FILE));
        }
        catch (IOException e)
        {
            // Returning here keeps the existing device id; rewriting the file would produce a new
            // id on every launch.
            if (e instanceof FileAlreadyExistsException)
                return;

            // After this alert the method goes on and still tries to write the file, so a second
            // alert can follow.
            AlertUtils.showAndWaitUnexpectedErrorAlert(e, "crear los directorios y archivos de la aplicación");
        }

        try (FileOutputStream os = new FileOutputStream(LORVETRO_DEVICE_PROPS_FILE))
        {
            Properties props = new Properties();
            String osName = System.getProperty("os.name");
            String osArch = System.getProperty("os.arch");

            props.setProperty("os", osName);
            props.setProperty("arch", osArch);
            // The id is a SHA-256 hex digest (64 characters) of the current epoch milliseconds, OS
            // name and architecture, for example "1700000000000,Linux,amd64", so two devices with
            // the same OS differ only by the creation time.
            props.setProperty("id", DigestUtils.sha256Hex(String.format("%d,%s,%s", Instant.now().toEpochMilli(), osName, osArch)));

            props.store(os, null);
        }
        catch (IOException e)
        {
            AlertUtils.showAndWaitUnexpectedErrorAlert(e, "crear los directorios y archivos de la aplicación");
        }
    }

    /**
     * Ejecuta el proceso para obtener la configuración general de la aplicación.
     * El método se ejecuta al iniciar la aplicación.
     */
    private void executeLicenseLoadingTask ()
    {
        List<String> arguments = getParameters().getRaw();

        // Any count other than exactly one argument closes the application without showing a
        // message.
        if (arguments.size() != 1)
        {
            Platform.exit();
            return;
        }

        LogUtils.info("Loading license");

        // Quotes, the first "signarint:" prefix and one trailing slash are removed before
        // decoding, so "'signarint:QUJD/'" becomes "QUJD". A character that is not Base64 makes
        // decode throw IllegalArgumentException, which start() reports as an alert.
        String argument = arguments.get(0).replaceAll("'", "")
                .replaceAll("\"", "")
                .replaceFirst("signarint:", "")
                .replaceAll("/$", "");

        // The decoded bytes are turned into text with the platform default charset.
        LicenseLoadingTask task = new LicenseLoadingTask(new String(Base64.getDecoder().decode(argument)));

        // The tasks are chained through their success handlers, so the key store loads only after
        // the license and the documents only after the key store. A failure stops the chain after
        // its alert.
        task.setOnSucceeded(event ->
        {
            LogUtils.info("License loaded");

            // appConfig is assigned here, and later steps read it, so they must run only after
            // this handler.
            appConfig = task.getValue();

            uiController.setTemplateId(appConfig.getTemplateId());
            uiController.setSignatureConfig(appConfig.getSignatureConfig());
            uiController.setDocumentDestinationConfig(appConfig.getDocumentDestinationConfig());
            uiController.fillComboKeyStoreSources(appConfig.getKeyStoreConfig().getSources());

            executeKeyStoreLoadingTask();
        });

        task.setOnFailed(event -> AlertUtils.showAndWaitUnexpectedErrorAlert(task.getException(), "procesar la licencia"));

        // Each new task is bound to the same progress controls, replacing the previous task's
        // binding.
        uiController.bindProgressProperties(task);

        ThreadUtils.createAndStartThread(task);
    }

    /**
     * Ejecuta el proceso para configurar u obtener el almacén de claves.
     *
     *@see #executeDocumentLoadingTask()
     */
    private void executeKeyStoreLoadingTask ()
    {
        LogUtils.info("Loading key store");

        KeyStoreLoadingTask task = new KeyStoreLoadingTask(http, appConfig.getKeyStoreConfig());

        task.setOnSucceeded(event ->
        {
            LogUtils.info("Key store loaded");

            uiController.setKeyStoreDownloadPath(task.getDownloadPath());
            uiController.enablePassword();

            executeDocumentLoadingTask();
        });

        task.setOnFailed(event -> AlertUtils.showAndWaitUnexpectedErrorAlert(task.getException(), "configurar/obtener el almacén de claves"));

        uiController.bindProgressProperties(task);

        ThreadUtils.createAndStartThread(task);
    }

    /**
     * Ejecuta el proceso para cargar o descargar los documentos según la
     * configuración asociada a la aplicación. Al finalizar, se habilita
     * la firma de los documentos.
     */
    private void executeDocumentLoadingTask ()
    {
        LogUtils.info("Loading documents");

        DocumentLoadingTask task = new DocumentLoadingTask(http, appConfig.getDocumentOriginConfig());

        task.setOnSucceeded(event ->
        {
            LogUtils.info("Documents loaded");
            uiController.enableSigning();
        });

        task.setOnFailed(event -> AlertUtils.showAndWaitUnexpectedErrorAlert(task.getException(), "obtener los documentos"));

        uiController.bindProgressProperties(task);
        // The documents table follows the task's property, so rows can show up while the task is
        // still running.
        uiController.bindTableDocuments(task.documentsProperty());

        ThreadUtils.createAndStartThread(task);
    }
}
