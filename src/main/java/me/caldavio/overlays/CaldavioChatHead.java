/*
 * Declares a package-private class with no fields or methods.
 */
package me.caldavio.overlays;

class CaldavioChatHead {
}
