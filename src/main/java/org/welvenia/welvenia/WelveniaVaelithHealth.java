/*
 * Converts Vaelith health between encounter and internal values, scaling by health over the
 * configured boss maximum, capped at 1.
 */
package org.welvenia.welvenia;

final class WelveniaVaelithHealth {
    private static float scale(float health) {
        return Math.min(1.0F, health / (float) WelveniaBalance.boss("vaelith").health());
    }
    static float toInternal(float encounterHealth, float internalHealth) {
        return encounterHealth * scale(internalHealth);
    }
    static float toEncounter(float internalHealth, float entityHealth) {
        return internalHealth / scale(entityHealth);
    }
    private WelveniaVaelithHealth() {}
}
