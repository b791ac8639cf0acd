/*
 * Empty final class in the app package; it declares no fields or methods.
 */
package com.torvenor.movie;

public final /* synthetic */ class MainActivity$$ExternalSyntheticApiModelOutline0 {
}
