// Stand-in, para Robolectric, de la parte del WebView del sistema que lee el resultado del
// selector de archivos (sin proveedor de WebView, el parseResult real lanza
// UnsupportedOperationException). Se carga desde robolectric.properties.
package org.tormeren.noduserp;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebChromeClient.FileChooserParams.class)
public class SombraSelectorArchivos {

    @Implementation
    protected static Uri[] parseResult(int resultado, Intent datos) {
        if (resultado != Activity.RESULT_OK || datos == null || datos.getData() == null) return null;
        return new Uri[]{datos.getData()};
    }
}
