/*
 * Wraps the server's web app in a full-screen WebView and connects it to native Android features.
 * onCreate sets up the view with two clients. The page client injects PUENTE_JS on every page and
 * swaps load errors for the local SIN_INTERNET page. The chrome client sends file picks and camera
 * or microphone requests to native flows. Pending web callbacks wait in the archivos and
 * permisoWeb fields until onActivityResult or onRequestPermissionsResult answers them. Downloads
 * go to DownloadManager, or for blob: and data: URLs back through page script into Puente.guardar
 * and guardarArchivo. A background thread compares the server's version code with the installed
 * one and offers an update dialog.
 */
package org.tormeren.noduserp;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Scanner;

import org.json.JSONObject;

/** Carcasa nativa de NodusERP: muestra la app web del servidor dentro de un WebView. */
public class Principal extends Activity {

    /**
     * Used for the start page, the update endpoint and the fallback update link. delPortal has its
     * own literal host, so changing this value does not change which host the bridge and the
     * permission grants accept.
     */
    static final String BASE = "https://portal.example";
    /**
     * Loaded on a fresh start and again by the offline page's retry button.
     */
    static final String INICIO = BASE + "/app?origen=android";

    /**
     * Request codes that route results: PIDE_ARCHIVO goes to onActivityResult, and the two below
     * go to onRequestPermissionsResult.
     */
    static final int PIDE_ARCHIVO = 1;
    static final int PIDE_PERMISO = 2;
    static final int PIDE_ALMACENAMIENTO = 3;

    /**
     * Created in onCreate; every later callback and lifecycle method assumes it is already set.
     */
    WebView web;
    /**
     * The single pending file-chooser callback. It is non-null only while a chooser started by
     * onShowFileChooser is open.
     */
    ValueCallback<Uri[]> archivos;
    /**
     * The single web permission request waiting for the system permission dialog. It is cleared
     * once answered.
     */
    PermissionRequest permisoWeb;

    @Override
    protected void onCreate(Bundle guardado) {
        super.onCreate(guardado);

        web = new WebView(this);
        setContentView(web);   // NodusERP llenando la pantalla

        WebSettings ajustes = web.getSettings();
        // JavaScript is required both by the web app and by the injected PUENTE_JS bridge script.
        ajustes.setJavaScriptEnabled(true);
        ajustes.setDomStorageEnabled(true);
        ajustes.setDatabaseEnabled(true);
        ajustes.setMediaPlaybackRequiresUserGesture(false);
        ajustes.setAllowFileAccess(false);
        ajustes.setAllowContentAccess(false);
        ajustes.setSupportMultipleWindows(false);
        ajustes.setJavaScriptCanOpenWindowsAutomatically(true);
        // Appends the app name and version so the server can recognise the client. If the package
        // lookup fails, the version part reads "?".
        ajustes.setUserAgentString(ajustes.getUserAgentString() + " NodusERPApp/" + versionNombre() + " (apk)");

        // Cookies keep the server session. flush in onPageFinished and onPause writes them to
        // disk.
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, true);

        // Pages see this object as window.NodusAndroid. PUENTE_JS, SIN_INTERNET and the script
        // built in descargar all call it by that name, so a rename must reach all of them.
        web.addJavascriptInterface(new Puente(), "NodusAndroid");

        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView v, String url) {
                // Returning true stops the WebView from loading the URL, which is what abrirFuera
                // does for links it hands to other apps.
                return abrirFuera(url); // enlaces de apps externas salen del WebView
            }
            @Override
            public void onPageStarted(WebView v, String url, Bitmap icono) {
                // Injected at both start and finish because the early run may land before the new
                // document exists. The __nodusApk flag the script sets makes any repeat run return
                // at once.
                v.evaluateJavascript(PUENTE_JS, null);
            }
            @Override
            public void onPageFinished(WebView v, String url) {
                v.evaluateJavascript(PUENTE_JS, null);
                // Persists the session cookies after each page so a process kill does not log the
                // user out.
                CookieManager.getInstance().flush();
            }
            @Override
            public void onReceivedError(WebView v, int codigo, String desc, String url) {
                // Sin conexión (o servidor caído): sustituimos el error del navegador
                // por una pantalla propia de "Sin conexión".
                v.loadDataWithBaseURL(null, SIN_INTERNET, "text/html", "utf-8", null);
            }
        });

        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb, FileChooserParams params) {
                // WebView expects an answer on every callback it hands out, so a chooser still
                // pending is answered with null before the new one replaces it.
                if (archivos != null) archivos.onReceiveValue(null);
                archivos = cb;
                try {
                    // The picked files come back in onActivityResult under PIDE_ARCHIVO.
                    startActivityForResult(Intent.createChooser(params.createIntent(), "Elegir archivo"), PIDE_ARCHIVO);
                    return true;
                } catch (ActivityNotFoundException e) {
                    // Returning false tells WebView no chooser was shown, so the callback is
                    // dropped rather than left pending.
                    archivos = null;
                    aviso("No hay una app para elegir archivos.");
                    return false;
                }
            }
            @Override
            public void onPermissionRequest(final PermissionRequest peticion) {
                // Cámara/micrófono: se piden al sistema con el cuadro de permiso nativo.
                runOnUiThread(new Runnable() {
                    // Runs on the UI thread because pedirPermisosWeb may open the system
                    // permission dialog and replaces the shared permisoWeb field.
                    @Override public void run() { pedirPermisosWeb(peticion); }
                });
            }
            @Override
            public void onGeolocationPermissionsShowPrompt(String origen, GeolocationPermissions.Callback cb) {
                // Arguments are origin, allow=false and retain=false. The refusal is not
                // remembered, so each prompt arrives here again and is refused again.
                cb.invoke(origen, false, false); // la geolocalización se rechaza siempre
            }
        });

        web.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String ua, String disposicion, String mime, long bytes) {
                // The disposition header and MIME type are passed on so a file name can be guessed
                // from them.
                descargar(url, ua, disposicion, mime);
            }
        });

        // After a recreation such as rotation, the saved history and page are restored instead of
        // the start page. The update check below still runs on every onCreate.
        if (guardado != null) web.restoreState(guardado);
        else web.loadUrl(INICIO);

        buscarActualizacion();
    }

    /** Enlaces de redes sociales, mapas, tienda y esquemas no web salen a su app.
     *  Devuelve true si el WebView no debe cargar la URL. */
    boolean abrirFuera(String url) {
        // A URL with no scheme gets "" here, which matches none of the cases below and so is
        // handed to another app.
        Uri u = Uri.parse(url);
        String esquema = u.getScheme() == null ? "" : u.getScheme().toLowerCase();
        // These schemes carry content that lives inside the WebView itself, so they always load in
        // place.
        if (esquema.equals("about") || esquema.equals("data") || esquema.equals("blob") || esquema.equals("javascript")) {
            return false; // recursos internos del WebView
        }
        if (esquema.equals("http") || esquema.equals("https")) {
            String host = u.getHost() == null ? "" : u.getHost().toLowerCase();
            boolean social = host.equals("wa.me") || host.endsWith("whatsapp.com")
                    || host.endsWith("facebook.com") || host.endsWith("instagram.com")
                    || host.endsWith("youtube.com") || host.equals("youtu.be")
                    || host.equals("play.google.com")
                    || host.equals("maps.google.com") || host.equals("maps.app.goo.gl")
                    || (host.endsWith("google.com") && u.getPath() != null && u.getPath().startsWith("/maps"));
            if (!social) {
                // Any http or https host outside the list loads inside the WebView, not only the
                // portal.
                return false; // el sitio propio (y cualquier http web normal) se queda en el WebView
            }
        }
        // Todo lo demás es ajeno a la app: se le entrega a quien sepa abrirlo.
        try {
            Intent irFuera;
            if (esquema.equals("intent")) {
                irFuera = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                // With the BROWSABLE category forced and the component and selector cleared, the
                // page cannot name a specific target. Only activities that accept browsable links
                // can resolve it.
                irFuera.addCategory(Intent.CATEGORY_BROWSABLE);
                irFuera.setComponent(null);
                irFuera.setSelector(null);
            } else {
                // Any other scheme, such as tel:, and any listed web host are opened with a plain
                // VIEW intent.
                irFuera = new Intent(Intent.ACTION_VIEW, u);
            }
            startActivity(irFuera);
        } catch (Exception e) {
            // Parse errors and a missing handler both land here. The method still returns true, so
            // the WebView never loads the link itself.
            aviso("No hay una app en este teléfono para abrir ese enlace.");
        }
        return true;
    }

    /** La web pide cámara/micrófono: se conceden SOLO al host real de NodusERP,
     *  pidiendo el permiso nativo de Android si hace falta. */
    void pedirPermisosWeb(PermissionRequest peticion) {
        // A request from an origin outside the portal host is refused without asking the user.
        if (!delPortal(peticion.getOrigin())) {
            peticion.deny();
            return;
        }
        ArrayList<String> faltan = new ArrayList<String>();
        // Only video and audio capture map to OS permissions here; the grant below passes the
        // request's full resource list.
        for (String recurso : peticion.getResources()) {
            if (recurso.equals(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
                    && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                faltan.add(Manifest.permission.CAMERA);
            }
            if (recurso.equals(PermissionRequest.RESOURCE_AUDIO_CAPTURE)
                    && checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                faltan.add(Manifest.permission.RECORD_AUDIO);
            }
        }
        // If every needed OS permission is already held, the page is answered at once with no
        // dialog.
        if (faltan.isEmpty()) {
            peticion.grant(peticion.getResources());
            return;
        }
        // Only one request can wait, so an older one is refused before it is replaced. This way
        // its page still gets an answer.
        if (permisoWeb != null) permisoWeb.deny();
        permisoWeb = peticion;
        // The outcome arrives in onRequestPermissionsResult under PIDE_PERMISO.
        requestPermissions(faltan.toArray(new String[0]), PIDE_PERMISO);
    }

    /** El host real de NodusERP o uno de sus subdominios. */
    static boolean delPortal(Uri origen) {
        // A null origin or a host-less URI becomes "", which matches neither test.
        String host = (origen != null && origen.getHost() != null) ? origen.getHost() : "";
        // The leading dot in the suffix check keeps out hosts that merely end with the same
        // characters without a dot before them.
        return host.equals("portal.example") || host.endsWith(".portal.example");
    }

    @Override
    public void onRequestPermissionsResult(int codigo, String[] permisos, int[] otorgados) {
        if (codigo == PIDE_PERMISO && permisoWeb != null) {
            boolean todos = otorgados.length > 0;
            for (int x : otorgados) todos = todos && x == PackageManager.PERMISSION_GRANTED;
            if (todos) permisoWeb.grant(permisoWeb.getResources());
            else permisoWeb.deny();
            // Cleared so a later result cannot answer a request that has already been granted or
            // denied.
            permisoWeb = null;
        } else if (codigo == PIDE_ALMACENAMIENTO && otorgados.length > 0
                && otorgados[0] == PackageManager.PERMISSION_GRANTED) {
            // The storage grant does not resume the save. guardarArchivo kept no bytes, so the
            // user must start the download again.
            aviso("Listo. Vuelve a tocar descargar.");
        }
    }

    @Override
    protected void onActivityResult(int codigo, int resultado, Intent datos) {
        if (codigo == PIDE_ARCHIVO) {
            if (archivos != null) {
                // parseResult yields null when the picker was cancelled, which still gives the
                // page its required answer.
                archivos.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultado, datos));
            }
            archivos = null;
        } else {
            super.onActivityResult(codigo, resultado, datos);
        }
    }

    /** Descarga al gestor de descargas; blob:/data: se guardan a través del puente. */
    void descargar(String url, String ua, String disposicion, String mime) {
        // blob: and data: URLs exist only inside the page, so the page fetches the data itself and
        // passes it to Puente.guardar as a base64 data URL.
        if (url.startsWith("blob:") || url.startsWith("data:")) {
            // Archivos generados en la misma página (blob:) el DownloadManager no los alcanza.
            String nombre = URLUtil.guessFileName(url, disposicion, mime);
            // JSONObject.quote turns the URL and the name into quoted, escaped JavaScript string
            // literals, so they can be spliced into the script.
            web.evaluateJavascript(
                "fetch(" + JSONObject.quote(url) + ").then(function(r){return r.blob();})"
                + ".then(function(b){var f=new FileReader();"
                + "f.onload=function(){NodusAndroid.guardar(f.result," + JSONObject.quote(nombre) + ",b.type||'');};"
                + "f.readAsDataURL(b);});", null);
            return;
        }
        try {
            // The name is guessed from the URL, the disposition header and the MIME type.
            String nombre = URLUtil.guessFileName(url, disposicion, mime);
            DownloadManager.Request pedido = new DownloadManager.Request(Uri.parse(url));
            // DownloadManager fetches outside the WebView, so the page's cookies and user agent
            // are copied to keep the same server session.
            String cookies = CookieManager.getInstance().getCookie(url);
            if (cookies != null) pedido.addRequestHeader("Cookie", cookies);
            pedido.addRequestHeader("User-Agent", ua);
            pedido.setMimeType(mime);
            pedido.setTitle(nombre);
            pedido.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // Server downloads land in the root of the public Downloads folder, not in the
            // NodusERP subfolder that guardarArchivo uses.
            pedido.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, nombre);
            ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(pedido);
            aviso("Descargando " + nombre + "…");
        } catch (Exception e) {
            // DownloadManager.Request accepts only http and https. That failure and any other hand
            // the URL to an external app instead.
            abrirEnNavegador(url);
        }
    }

    /** Guarda el archivo que genera la web (vía blob:/data:)
     *  en la carpeta pública Descargas/NodusERP. */
    void guardarArchivo(byte[] contenido, String nombreFuente, String mime) {
        // A null or blank name falls back to "archivo".
        String nombre = (nombreFuente == null || nombreFuente.trim().isEmpty()) ? "archivo" : nombreFuente;
        // Replaces characters that are not allowed in file names. For example, "a/b:c.pdf" becomes
        // "a_b_c.pdf".
        nombre = nombre.replaceAll("[\\\\/:*?\"<>|]", "_");
        String tipo = (mime == null || mime.isEmpty()) ? "application/octet-stream" : mime;
        try {
            // API 29 is where MediaStore.Downloads and RELATIVE_PATH become available; older
            // systems write through the file system.
            if (Build.VERSION.SDK_INT < 29) {
                // Android 9 o anterior: escribir directo con el permiso de almacenamiento,
                // pidiéndolo si aún no se tiene.
                if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    // The bytes are dropped here and nothing is saved. The permission result only
                    // asks the user to try again.
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            PIDE_ALMACENAMIENTO);
                    return;
                }
                File carpeta = new File(Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DOWNLOADS), "NodusERP");
                if (!carpeta.exists() && !carpeta.mkdirs()) throw new IllegalStateException("sin carpeta");
                File destino = new File(carpeta, nombre);
                // FileOutputStream truncates an existing file of the same name, so a repeat save
                // overwrites it.
                FileOutputStream salida = new FileOutputStream(destino);
                try { salida.write(contenido); } finally { salida.close(); }
                ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).addCompletedDownload(
                        nombre, "NodusERP", true, tipo, destino.getAbsolutePath(), destino.length(), true);
                aviso("Guardado en Descargas/NodusERP: " + nombre);
                return;
            }
            // Android 10 en adelante: escribir en la colección pública y abrir con un toque.
            ContentValues valores = new ContentValues();
            valores.put(MediaStore.MediaColumns.DISPLAY_NAME, nombre);
            valores.put(MediaStore.MediaColumns.MIME_TYPE, tipo);
            valores.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/NodusERP");
            Uri destino = getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, valores);
            // A null insert result is turned into an exception so the catch below reports it.
            if (destino == null) throw new IllegalStateException("sin destino");
            OutputStream salida = getContentResolver().openOutputStream(destino);
            try { salida.write(contenido); } finally { salida.close(); }
            aviso("Guardado en Descargas/NodusERP: " + nombre);
            try {
                // El visor necesita permiso explícito para leer el archivo por su uri content://.
                startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(destino, tipo)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION));
            } catch (ActivityNotFoundException noHayApp) {
                // Sin visor para ese tipo en el aparato: el archivo ya quedó guardado.
            }
        } catch (Exception e) {
            // Any failure in either branch ends in this single toast.
            aviso("No se pudo guardar el archivo.");
        }
    }

    /** Guardar e imprimir por el puente solo se aceptan de páginas del propio NodusERP,
     *  no de un sitio ajeno al que se llegó por un enlace dentro del WebView. */
    boolean paginaPropia() {
        // Reads the URL shown at the moment of the call, so it must run on the UI thread. Before
        // anything has loaded it is null, which counts as not the portal.
        String url = web.getUrl();
        return url != null && delPortal(Uri.parse(url));
    }

    /** Puente que NodusERP expone a su página como window.NodusAndroid. */
    class Puente {
        @JavascriptInterface
        public void guardar(String dataUrl, String nombre, String mime) {
            // dataUrl llega como "data:mime;base64,XXXX" (lo arma el puente JS de la página).
            final byte[] contenido;
            // Input with no comma, or null input, is ignored without any message.
            int coma = dataUrl == null ? -1 : dataUrl.indexOf(',');
            if (coma < 0) return;
            // Only the header before the comma decides the decoding. For example,
            // "data:text/plain,a%20b" has no ;base64 and decodes to the bytes of "a b".
            if (dataUrl.substring(0, coma).contains(";base64")) {
                contenido = Base64.decode(dataUrl.substring(coma + 1), Base64.DEFAULT);
            } else {
                contenido = Uri.decode(dataUrl.substring(coma + 1)).getBytes();
            }
            // JavascriptInterface methods run on a WebView background thread, so the page check
            // and the save are posted to the UI thread. Decoding happens first, on the bridge
            // thread.
            runOnUiThread(new Runnable() {
                @Override public void run() { if (paginaPropia()) guardarArchivo(contenido, nombre, mime); }
            });
        }
        @JavascriptInterface
        public void imprimir() {
            runOnUiThread(new Runnable() {
                @Override public void run() {
                    if (!paginaPropia()) return;
                    PrintManager pm = (PrintManager) getSystemService(PRINT_SERVICE);
                    // Prints the whole current WebView content. Calls to window.print in the page
                    // arrive here because PUENTE_JS replaces it.
                    pm.print("NodusERP", web.createPrintDocumentAdapter("NodusERP"), null);
                }
            });
        }
        @JavascriptInterface
        public void aviso(final String texto) {
            runOnUiThread(new Runnable() {
                // Principal.this is needed because this bridge method has the same name as the
                // activity method.
                @Override public void run() { Principal.this.aviso(texto); }
            });
        }
        @JavascriptInterface
        public void reintentar() {
            runOnUiThread(new Runnable() {
                // Reloads the start page, not the URL that failed.
                @Override public void run() { web.loadUrl(INICIO); }
            });
        }
        @JavascriptInterface
        public String version() { return versionNombre(); }
    }

    // JS inyectado a CADA página (y dominio externo): hace posibles window.print,
    // descargas blob:/data: y clicks en links download= para el puente Android,
    // que solo guarda e imprime en páginas del portal.
    static final String PUENTE_JS =
        "(function(){if(window.__nodusApk)return;window.__nodusApk=1;"
      + "window.print=function(){NodusAndroid.imprimir();};"
      + "function bajar(a){var h=a.href||'';if(!a.download||!(h.indexOf('blob:')===0||h.indexOf('data:')===0))return false;"
      + "fetch(h).then(function(r){return r.blob();}).then(function(b){var f=new FileReader();"
      + "f.onload=function(){NodusAndroid.guardar(f.result,a.download,b.type||'');};f.readAsDataURL(b);})"
      + ".catch(function(){NodusAndroid.aviso('No se pudo descargar el archivo.');});return true;}"
      + "var clic=HTMLAnchorElement.prototype.click;"
      + "HTMLAnchorElement.prototype.click=function(){if(!bajar(this))clic.call(this);};"
      + "document.addEventListener('click',function(e){var a=e.target&&e.target.closest&&e.target.closest('a[download]');"
      + "if(a&&bajar(a)){e.preventDefault();e.stopPropagation();}},true);"
      + "})();";

    // Pantalla nativa mínima para el corte de internet, con botón "Reintentar".
    static final String SIN_INTERNET =
        "<!doctype html><html lang='es'><head><meta charset='utf-8'>"
      + "<meta name='viewport' content='width=device-width,initial-scale=1'>"
      + "<style>body{margin:0;font-family:sans-serif;background:#F5F5F7;color:#1d2733;"
      + "display:flex;align-items:center;justify-content:center;min-height:100vh;text-align:center}"
      + "main{padding:24px;max-width:340px}h1{font-size:22px;margin:0 0 8px}"
      + "p{color:#55606b;line-height:1.5;margin:0 0 20px}"
      + "button{background:#24678F;color:#fff;border:0;border-radius:12px;font-size:16px;"
      + "padding:14px 28px}</style></head><body><main>"
      + "<h1>Sin conexión</h1>"
      + "<p>NodusERP necesita internet para trabajar con los datos de tu empresa. "
      + "Revisa tu conexión y vuelve a intentar.</p>"
      + "<button onclick='NodusAndroid.reintentar()'>Reintentar</button>"
      + "</main></body></html>";

    /** Revisa, sin bloquear nada, si hay versión nueva en el servidor. */
    void buscarActualizacion() {
        // The thread is not tied to the activity's lifecycle, which is why the dialog code checks
        // isFinishing.
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    // With 8-second connect and read timeouts, a stalled server leaves this thread
                    // waiting for at most about 16 seconds.
                    HttpURLConnection c = (HttpURLConnection) new URL(BASE + "/api/app/android").openConnection();
                    c.setConnectTimeout(8000);
                    c.setReadTimeout(8000);
                    InputStream in = c.getInputStream();
                    // The \A delimiter makes next() return the whole stream as one token. An empty
                    // body becomes "{}".
                    Scanner lector = new Scanner(in, "UTF-8").useDelimiter("\\A");
                    String cuerpo = lector.hasNext() ? lector.next() : "{}";
                    in.close();
                    final JSONObject v = new JSONObject(cuerpo);
                    // A missing version_code becomes 0, which does not exceed a positive installed
                    // code. For example, a server value of 12 against an installed 11 shows the
                    // dialog.
                    if (v.optInt("version_code", 0) > versionCodigo()) {
                        runOnUiThread(new Runnable() {
                            @Override public void run() {
                                // The activity may have finished while the request ran, and a
                                // dialog cannot be shown on it.
                                if (isFinishing()) return;
                                new AlertDialog.Builder(Principal.this)
                                        .setTitle("Hay una versión nueva de NodusERP")
                                        .setMessage(v.optString("notas", "Descárgala e instálala encima de la que tienes. No se pierde ningún dato."))
                                        .setPositiveButton("Actualizar", new DialogInterface.OnClickListener() {
                                            @Override public void onClick(DialogInterface d, int which) {
                                                // Uses the server's "url" value if present,
                                                // otherwise the fixed download page, and opens it
                                                // outside the app.
                                                abrirEnNavegador(v.optString("url", BASE + "/descargar/android"));
                                            }
                                        })
                                        .setNegativeButton("Después", null)
                                        .show();
                            }
                        });
                    }
                } catch (Exception e) {
                    // Sin red o respuesta inválida: simplemente no se avisa.
                }
            }
        }).start();
    }

    void abrirEnNavegador(String url) {
        try {
            // Used for update links and failed downloads. Any failure, including a malformed URL,
            // becomes a toast.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            aviso("No se pudo abrir el enlace.");
        }
    }

    /**
     * Must run on the UI thread, which is why the bridge posts its calls here first.
     */
    void aviso(String texto) { Toast.makeText(this, texto, Toast.LENGTH_LONG).show(); }

    String versionNombre() {
        // The "?" fallback ends up in the user agent string.
        try { return getPackageManager().getPackageInfo(getPackageName(), 0).versionName; }
        catch (Exception e) { return "?"; }
    }

    int versionCodigo() {
        // Returns 0 on failure, so the update check sees any positive server code as newer.
        try { return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode; }
        catch (Exception e) { return 0; }
    }

    /** Botón Atrás: recorre el historial de la web antes de cerrar la app. */
    @Override
    public void onBackPressed() {
        // Walks back through the web history first, and closes the activity only when there is
        // none left.
        if (web != null && web.canGoBack()) web.goBack();
        else super.onBackPressed();
    }

    @Override
    protected void onSaveInstanceState(Bundle guardado) {
        super.onSaveInstanceState(guardado);
        // Saves the history that onCreate restores instead of reloading INICIO.
        web.saveState(guardado);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resumes the view's processing, which onPause stopped.
        web.onResume();
    }

    @Override
    protected void onPause() {
        web.onPause();
        // Persists cookies before the app goes to the background, where the process may be killed.
        CookieManager.getInstance().flush();
        super.onPause();
    }
}
