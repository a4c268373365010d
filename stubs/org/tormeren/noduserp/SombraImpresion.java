// Stand-in, para Robolectric, del servicio de impresión del aparato (Robolectric no trae
// uno: su PrintManager no tiene servicio y no imprime). Anota cada trabajo que le llega.
// Se carga desde robolectric.properties.
package org.tormeren.noduserp;

import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(PrintManager.class)
public class SombraImpresion {

    static final List<String> trabajos = new ArrayList<>();

    @Implementation
    protected PrintJob print(String nombre, PrintDocumentAdapter adaptador, PrintAttributes atributos) {
        trabajos.add(nombre);
        return null;
    }

    @Resetter
    public static void reiniciar() { trabajos.clear(); }
}
