/*
 * Empty holder class with a private constructor, so it cannot be instantiated.
 */
package org.welvenia.welvenia;

public final class WelveniaClientMobRenderers {
    private WelveniaClientMobRenderers() {}
}
