/*
 * Exposes the Yandex Metrica library's content provider under this app's package, adding no
 * members.
 */
package info.memoryleaks.app.ymetrica;

public class MetricaContentProvider extends com.yandex.metrica.MetricaContentProvider {
}
