// Stand-in del servidor NodusERP (no se puede tener aquí): atiende dentro de la JVM las
// peticiones a https://portal.example con un URLStreamHandlerFactory; los demás hosts
// siguen por el manejador https normal. Sirve GET /api/app/android con el lanzamiento
// publicado por quien lo llama y 404 para cualquier otra ruta o si no hay nada publicado.
package org.tormeren.noduserp;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public final class ServidorNodus {

    static final String HOST = "portal.example";
    private static URL httpsNormal;
    private static volatile String respuesta; // cuerpo de /api/app/android; null = 404

    /** Publica una versión: cada dato es opcional, como en la respuesta real. */
    public static void publicar(Integer versionCode, String notas, String url) {
        try {
            JSONObject v = new JSONObject();
            if (versionCode != null) v.put("version_code", versionCode);
            if (notas != null) v.put("notas", notas);
            if (url != null) v.put("url", url);
            publicarCuerpo(v.toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Publica un cuerpo tal cual (p. ej. una página de error que no es JSON); null = 404. */
    public static synchronized void publicarCuerpo(String cuerpo) {
        if (httpsNormal == null) {
            try {
                httpsNormal = new URL("https://localhost/"); // guarda el manejador https de la JVM
            } catch (MalformedURLException e) {
                throw new IllegalStateException(e);
            }
            URL.setURLStreamHandlerFactory(protocolo -> protocolo.equals("https") ? new Manejador() : null);
        }
        respuesta = cuerpo;
    }

    static final class Manejador extends URLStreamHandler {
        @Override
        protected URLConnection openConnection(URL u) throws IOException {
            if (!HOST.equalsIgnoreCase(u.getHost())) return new URL(httpsNormal, u.toExternalForm()).openConnection();
            return new Conexion(u);
        }
    }

    static final class Conexion extends HttpURLConnection {
        Conexion(URL u) { super(u); }

        @Override public void connect() { connected = true; }
        @Override public void disconnect() { connected = false; }
        @Override public boolean usingProxy() { return false; }

        @Override
        public InputStream getInputStream() throws IOException {
            connect();
            String c = getRequestMethod().equals("GET") && url.getPath().equals("/api/app/android") ? respuesta : null;
            if (c == null) throw new FileNotFoundException(url.toString()); // como HttpURLConnection ante un 404
            return new ByteArrayInputStream(c.getBytes(StandardCharsets.UTF_8));
        }
    }
}
