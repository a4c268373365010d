/*
 * Robolectric tests that launch the Principal activity and drive it through its WebView shadow.
 * They pull out the WebViewClient, the WebChromeClient, the download listener and the JavaScript
 * interface registered as "NodusAndroid", call those callbacks directly, and then check the
 * intents, dialogs, toasts, permission requests and MediaStore inserts that follow. ServidorNodus
 * holds the body that the startup version check reads, so every test clears it before launching.
 * Tests that need that check's background thread to finish use lanzarYEsperar instead of lanzar.
 */
package org.tormeren.noduserp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PrincipalTest {

    @Before
    public void sinVersionPublicada() {
        // The published body lives in a static field, so it is cleared before every test;
        // otherwise a version published by an earlier test would still be served at the next
        // launch.
        ServidorNodus.publicarCuerpo(null); // el stand-in responde 404 mientras no se publique nada
    }

    /** Lo que corre el README: arranca contra el stand-in, que publica una versión nueva. */
    @Test
    public void arrancaCargandoInicio() throws Exception {
        // This must be published before launching, because the activity reads it on startup. The
        // test expects a dialog that shows these notes and whose positive button opens this URL.
        ServidorNodus.publicar(2, "Trae facturas en lote.", "https://portal.example/descargar/nodus-2.apk");
        // lanzarYEsperar is used here so the background check has posted its dialog before
        // getLatestAlertDialog is read.
        ActivityController<Principal> control = lanzarYEsperar();
        Principal app = control.get();
        ShadowWebView web = shadowOf(app.web);
        // versionName is read from the package manager, so the user-agent check follows whatever
        // version the build declares.
        String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        AlertDialog aviso = ShadowAlertDialog.getLatestAlertDialog();
        // These lines only print for someone reading the run; the assertions below decide pass or
        // fail.
        System.out.println("Principal cargó: " + web.getLastLoadedUrl());
        System.out.println("User agent: " + app.web.getSettings().getUserAgentString());
        System.out.println("Aviso de versión nueva: " + (aviso == null ? "no" : "sí, \"" + shadowOf(aviso).getMessage() + "\""));

        assertEquals(Principal.INICIO, web.getLastLoadedUrl());
        // The expected agent is the WebView default with the app suffix appended at the end.
        assertTrue(app.web.getSettings().getUserAgentString().endsWith(" NodusERPApp/" + version + " (apk)"));
        assertTrue(app.web.getSettings().getJavaScriptEnabled());
        assertEquals("Trae facturas en lote.", shadowOf(aviso).getMessage());
        aviso.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The click's work is posted to the main looper, so it has to be run before the started
        // activity is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://portal.example/descargar/nodus-2.apk", shadowOf(app).getNextStartedActivity().getDataString());

        Bundle estado = new Bundle();
        control.saveInstanceState(estado);
        ActivityController<Principal> otra = Robolectric.buildActivity(Principal.class).setup(estado);
        // A launch from a saved bundle must not call loadUrl. A null last URL shows the activity
        // restores its state instead of reloading INICIO.
        assertNull(shadowOf(otra.get().web).getLastLoadedUrl());
    }

    @Test
    public void enlacesExternosSalenDelWebView() {
        Principal app = lanzar();
        WebViewClient cliente = shadowOf(app.web).getWebViewClient();
        ShadowActivity sombra = shadowOf(app);
        for (String url : new String[]{"https://wa.me/5215512345678", "https://maps.google.com/?q=Centro",
                "https://play.google.com/store/apps/details?id=com.example", "mailto:ventas@portal.example"}) {
            // Returning true means the app handled the link. Each one must also start exactly one
            // activity whose data is that URL.
            assertTrue(url, cliente.shouldOverrideUrlLoading(app.web, url));
            assertEquals(url, sombra.getNextStartedActivity().getDataString());
        }
        // An intent: URI is expected to be parsed into its own scheme, package and a browsable
        // category, not passed on as raw text.
        assertTrue(cliente.shouldOverrideUrlLoading(app.web, "intent://scan/#Intent;scheme=zxing;package=com.example.lector;end"));
        Intent fuera = sombra.getNextStartedActivity();
        assertEquals("zxing://scan/", fuera.getDataString());
        assertEquals("com.example.lector", fuera.getPackage());
        assertTrue(fuera.hasCategory(Intent.CATEGORY_BROWSABLE));

        // The portal and the in-page schemes stay inside the WebView, so they return false. The
        // null check below confirms that none of them started anything.
        for (String url : new String[]{Principal.INICIO, "about:blank", "data:text/html,hola", "blob:https://portal.example/1"}) {
            assertFalse(url, cliente.shouldOverrideUrlLoading(app.web, url));
        }
        assertNull(sombra.getNextStartedActivity());

        // With checkActivities(true), startActivity throws when nothing can resolve the intent.
        // The link must still report handled and show a toast instead of crashing.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(cliente.shouldOverrideUrlLoading(app.web, "https://wa.me/5215512345678"));
        assertEquals("No hay una app en este teléfono para abrir ese enlace.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sinConexionMuestraPantallaYReintenta() {
        Principal app = lanzar();
        // A host-lookup failure on the start page should replace the content with the offline
        // page, loaded through loadDataWithBaseURL.
        shadowOf(app.web).getWebViewClient().onReceivedError(app.web, WebViewClient.ERROR_HOST_LOOKUP, "sin red", Principal.INICIO);
        assertTrue(shadowOf(app.web).getLastLoadDataWithBaseURL().data.contains("<h1>Sin conexión</h1>"));
        // Another page is loaded first, which proves reintentar goes back to INICIO and not to the
        // last URL.
        app.web.loadUrl(Principal.BASE + "/ventas");
        puente(app).reintentar();
        assertEquals(Principal.INICIO, shadowOf(app.web).getLastLoadedUrl());
    }

    @Test
    public void subidaDeArchivos() {
        Principal app = lanzar();
        WebChromeClient chrome = shadowOf(app.web).getWebChromeClient();
        List<Uri[]> recibidos = new ArrayList<>();
        // The collector keeps every delivery, nulls included, so the order of the answers can be
        // checked.
        ValueCallback<Uri[]> respuesta = recibidos::add;

        assertTrue(chrome.onShowFileChooser(app.web, respuesta, new Parametros()));
        ShadowActivity.IntentForResult pedido = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(Principal.PIDE_ARCHIVO, pedido.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, pedido.intent.getAction());
        Uri foto = Uri.parse("content://fotos/1");
        // SombraSelectorArchivos.parseResult turns a RESULT_OK intent with data into a one-element
        // array.
        app.onActivityResult(Principal.PIDE_ARCHIVO, Activity.RESULT_OK, new Intent().setData(foto));
        assertArrayEquals(new Uri[]{foto}, recibidos.get(0));

        chrome.onShowFileChooser(app.web, respuesta, new Parametros());
        // A cancel makes parseResult return null, and that null is delivered to the pending
        // callback.
        app.onActivityResult(Principal.PIDE_ARCHIVO, Activity.RESULT_CANCELED, null);
        chrome.onShowFileChooser(app.web, respuesta, new Parametros());
        // The test expects the second chooser to answer the still-pending callback with null
        // before taking its place. The list then holds three entries: the photo, the cancel and
        // the replaced one. This last callback stays pending.
        chrome.onShowFileChooser(app.web, respuesta, new Parametros());
        assertEquals(3, recibidos.size());
        assertNull(recibidos.get(1)); // cancelado
        assertNull(recibidos.get(2)); // el segundo selector contesta al pendiente
    }

    @Test
    public void camaraYMicrofonoSoloParaElPortal() {
        Principal app = lanzar();
        WebChromeClient chrome = shadowOf(app.web).getWebChromeClient();
        String[] video = {PermissionRequest.RESOURCE_VIDEO_CAPTURE};
        String[] audio = {PermissionRequest.RESOURCE_AUDIO_CAPTURE};
        String[] microfono = {Manifest.permission.RECORD_AUDIO};

        // Camera is already granted, so the page request should be granted at once, with no
        // runtime request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Peticion camara = new Peticion("https://portal.example", video);
        chrome.onPermissionRequest(camara);
        assertArrayEquals(video, camara.concedidos);

        // A subdomain of the portal is accepted. Microphone is not yet granted, so the grant is
        // held back until onRequestPermissionsResult arrives.
        Peticion concedida = new Peticion("https://app.portal.example", audio);
        chrome.onPermissionRequest(concedida);
        assertNull(concedida.concedidos);
        ShadowActivity.PermissionsRequest pedido = shadowOf(app).getLastRequestedPermission();
        assertEquals(Principal.PIDE_PERMISO, pedido.requestCode);
        // Only RECORD_AUDIO is asked for, under the PIDE_PERMISO code.
        assertArrayEquals(microfono, pedido.requestedPermissions);
        app.onRequestPermissionsResult(Principal.PIDE_PERMISO, microfono, new int[]{PackageManager.PERMISSION_GRANTED});
        assertArrayEquals(audio, concedida.concedidos);

        Peticion negada = new Peticion("https://portal.example", audio);
        chrome.onPermissionRequest(negada);
        app.onRequestPermissionsResult(Principal.PIDE_PERMISO, microfono, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(negada.negada);

        // A foreign origin is denied even though camera permission is already held.
        Peticion ajena = new Peticion("https://otro.example", video);
        chrome.onPermissionRequest(ajena);
        assertTrue(ajena.negada);

        // The value starts as true, so the assertion fails unless the callback is really invoked
        // with false.
        boolean[] ubicacion = {true};
        chrome.onGeolocationPermissionsShowPrompt("https://portal.example", (origen, permitir, recordar) -> ubicacion[0] = permitir);
        assertFalse(ubicacion[0]);
    }

    @Test
    public void descargas() {
        Principal app = lanzar();
        DownloadListener descargas = shadowOf(app.web).getDownloadListener();
        // The session cookie for BASE has to be copied into the DownloadManager request so the
        // server sees the same session.
        CookieManager.getInstance().setCookie(Principal.BASE, "sesion=abc123");
        descargas.onDownloadStart(Principal.BASE + "/reportes/ventas.pdf", "UA", "attachment; filename=\"ventas.pdf\"", "application/pdf", 2048);
        DownloadManager.Request pedido = shadowOf((DownloadManager) app.getSystemService(Activity.DOWNLOAD_SERVICE)).getRequest(0);
        assertTrue(shadowOf(pedido).getRequestHeaders().contains(new Pair<>("Cookie", "sesion=abc123")));
        // The title comes from the filename in the content-disposition header.
        assertEquals("ventas.pdf", shadowOf(pedido).getTitle());
        assertEquals("Descargando ventas.pdf…", ShadowToast.getTextOfLatestToast());

        // DownloadManager cannot fetch blob: or data: URLs. The page is expected to fetch them in
        // JavaScript and pass the result and the filename to NodusAndroid.guardar.
        // JSONObject.quote builds the same string literal the app is expected to embed.
        for (String url : new String[]{"blob:https://portal.example/4f1c", "data:text/csv,a%2Cb"}) {
            descargas.onDownloadStart(url, "UA", "attachment; filename=\"lista.csv\"", "text/csv", 3);
            String js = shadowOf(app.web).getLastEvaluatedJavascript();
            assertTrue(js, js.startsWith("fetch(" + JSONObject.quote(url) + ")") && js.contains("NodusAndroid.guardar(f.result,\"lista.csv\""));
        }
    }

    @Test
    public void guardaArchivosGeneradosEnDescargas() {
        Principal app = lanzar();
        ShadowContentResolver resolver = shadowOf(app.getContentResolver());
        List<ByteArrayOutputStream> escritos = new ArrayList<>();
        for (int i = 1; i <= 3; i++) {
            escritos.add(new ByteArrayOutputStream());
            // Each content URI is tied to its own buffer, and inserts are numbered from 1. The
            // i-th successful save therefore writes into escritos.get(i - 1).
            resolver.registerOutputStream(Uri.parse("content://media/external/downloads/" + i), escritos.get(i - 1));
        }
        resolver.setNextDatabaseIdForInserts(1);
        Principal.Puente puente = puente(app);

        puente.guardar("data:text/plain;base64,aG9sYSBtdW5kbw==", "notas.txt", "text/plain");
        assertEquals("Guardado en Descargas/NodusERP: notas.txt", ShadowToast.getTextOfLatestToast());
        // The data is URL-decoded, and the ':' and '?' in the name are expected to become '_'.
        puente.guardar("data:text/csv,a%2Cb%0A1%2C2", "ventas:marzo?.csv", "text/csv");
        // A blank name falls back to "archivo", and an empty type falls back to
        // application/octet-stream.
        puente.guardar("data:,x", " ", "");
        // A data URL with no comma has no payload, so no insert is expected.
        puente.guardar("data:text/plain;base64", "sin-coma.txt", "text/plain");
        app.web.loadUrl("https://otro.example/pagina"); // un sitio ajeno no escribe en Descargas
        puente.guardar("data:,x", "ajeno.txt", "");

        String[][] esperados = {{"notas.txt", "text/plain", "hola mundo"}, {"ventas_marzo_.csv", "text/csv", "a,b\n1,2"},
                {"archivo", "application/octet-stream", "x"}};
        // Only three inserts are expected, because the no-comma call and the foreign-page call
        // must write nothing.
        assertEquals(3, resolver.getInsertStatements().size());
        for (int i = 0; i < 3; i++) {
            ContentValues valores = resolver.getInsertStatements().get(i).getContentValues();
            assertEquals(esperados[i][0], valores.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
            assertEquals(esperados[i][1], valores.getAsString(MediaStore.MediaColumns.MIME_TYPE));
            assertEquals("Download/NodusERP", valores.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
            assertEquals(esperados[i][2], escritos.get(i).toString());
        }
    }

    @Test
    public void guardaEnAndroid9TrasPedirPermiso() throws Exception {
        Principal app = lanzar();
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced to 28 to take the path that writes directly to public storage. It is
        // restored in finally because the field is static and shared by later tests in the same
        // JVM.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            String[] almacenamiento = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
            // Without storage permission, the first save should only request
            // WRITE_EXTERNAL_STORAGE under PIDE_ALMACENAMIENTO.
            puente(app).guardar("data:text/plain;base64,aG9sYQ==", "notas.txt", "text/plain");
            ShadowActivity.PermissionsRequest pedido = shadowOf(app).getLastRequestedPermission();
            assertEquals(Principal.PIDE_ALMACENAMIENTO, pedido.requestCode);
            assertArrayEquals(almacenamiento, pedido.requestedPermissions);

            // The permission is granted in the shadow before the callback, so the permission check
            // on the second save passes. The file then lands in Downloads/NodusERP.
            shadowOf(app).grantPermissions(almacenamiento);
            app.onRequestPermissionsResult(Principal.PIDE_ALMACENAMIENTO, almacenamiento, new int[]{PackageManager.PERMISSION_GRANTED});
            puente(app).guardar("data:text/plain;base64,aG9sYQ==", "notas.txt", "text/plain");
            File guardado = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "NodusERP/notas.txt");
            assertEquals("hola", new String(Files.readAllBytes(guardado.toPath()), "UTF-8"));
            assertEquals("Guardado en Descargas/NodusERP: notas.txt", ShadowToast.getTextOfLatestToast());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void imprimeConElPrintManager() {
        Principal app = lanzar();
        puente(app).imprimir();
        app.web.loadUrl("https://otro.example/pagina");
        // The second call comes from a foreign page and must not print. The @Resetter on
        // SombraImpresion empties the list between tests, so exactly one job is expected.
        puente(app).imprimir();
        assertEquals(List.of("NodusERP"), SombraImpresion.trabajos);
    }

    @Test
    public void avisoDeVersionNueva() throws Exception {
        // Three responses must show no dialog: one that is not newer, a 404 from null, and a body
        // that is not JSON.
        for (String respuesta : new String[]{"{\"version_code\":1}", null, "<html><body>Error 500</body></html>"}) {
            ServidorNodus.publicarCuerpo(respuesta);
            lanzarYEsperar();
            assertNull(respuesta, ShadowAlertDialog.getLatestAlertDialog());
        }
        // When only the version is published, the default message and BASE + "/descargar/android"
        // are expected. The started activity is read from the application's shadow.
        ServidorNodus.publicar(2, null, null);
        lanzarYEsperar();
        AlertDialog aviso = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Descárgala e instálala encima de la que tienes. No se pierde ningún dato.", shadowOf(aviso).getMessage());
        aviso.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Principal.BASE + "/descargar/android",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
    }

    @Test
    public void atrasRecorreElHistorialAntesDeCerrar() {
        Principal app = lanzar();
        // With two history entries, the first back press can go back. After one goBack only one
        // entry is reachable, so the second press finishes the activity.
        shadowOf(app.web).pushEntryToHistory(Principal.INICIO);
        shadowOf(app.web).pushEntryToHistory(Principal.BASE + "/ventas");
        app.onBackPressed();
        assertEquals(1, shadowOf(app.web).getGoBackInvocations());
        assertFalse(app.isFinishing());
        app.onBackPressed();
        assertTrue(app.isFinishing());
    }

    static Principal lanzar() {
        // setup() runs create, start and resume but does not wait for threads that the activity
        // starts.
        return Robolectric.buildActivity(Principal.class).setup().get();
    }

    static Principal.Puente puente(Principal app) {
        // The page's "NodusAndroid" object is a Principal.Puente, so calling its methods here acts
        // like the page's JavaScript calling them.
        return (Principal.Puente) shadowOf(app.web).getJavascriptInterface("NodusAndroid");
    }

    /** Lanza Principal y espera, con tope de 5 s, a su hilo de actualización, corriendo el hilo principal. */
    static ActivityController<Principal> lanzarYEsperar() throws InterruptedException {
        // A snapshot of the threads taken before launch. Afterwards, any new thread whose name
        // starts with "Thread-" counts as the update check still running.
        Set<Thread> antes = Thread.getAllStackTraces().keySet();
        ActivityController<Principal> control = Robolectric.buildActivity(Principal.class).setup();
        boolean corriendo = true;
        // Each round runs the main looper, so results the thread has posted are handled, then
        // waits 10 ms and scans the threads again. 500 rounds of 10 ms make the cap.
        for (int i = 0; i < 500 && corriendo; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
            corriendo = false;
            for (Thread hilo : Thread.getAllStackTraces().keySet()) {
                corriendo |= !antes.contains(hilo) && hilo.getName().startsWith("Thread-");
            }
        }
        // One last pass runs anything the thread posted just before it ended, such as the dialog.
        shadowOf(Looper.getMainLooper()).idle();
        return control;
    }

    /** Lo que el WebView entrega a onShowFileChooser. */
    static class Parametros extends WebChromeClient.FileChooserParams {
        @Override public int getMode() { return MODE_OPEN; }
        @Override public String[] getAcceptTypes() { return new String[]{"*/*"}; }
        @Override public boolean isCaptureEnabled() { return false; }
        @Override public CharSequence getTitle() { return null; }
        @Override public String getFilenameHint() { return null; }
        /**
         * The other getters return plain open-one-of-any-type values. createIntent gives a plain
         * GET_CONTENT intent for any type.
         */
        @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
    }

    /** Lo que el WebView entrega a onPermissionRequest. */
    static class Peticion extends PermissionRequest {
        final Uri origen;
        final String[] recursos;
        String[] concedidos;
        boolean negada;
        /**
         * concedidos stays null until grant is called, and negada stays false until deny is
         * called. Tests use these to tell a granted, denied or still-pending request apart.
         */
        Peticion(String origen, String[] recursos) { this.origen = Uri.parse(origen); this.recursos = recursos; }
        @Override public Uri getOrigin() { return origen; }
        @Override public String[] getResources() { return recursos; }
        @Override public void grant(String[] recursos) { concedidos = recursos; }
        @Override public void deny() { negada = true; }
    }
}
