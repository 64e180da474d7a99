/*
 * Supplies the device ID and UUID; IdentifierNotifier implements it.
 */
package com.yandex.metrica;

interface IdentifierSource {
    String getDeviceId();
    String getUuid();
}
