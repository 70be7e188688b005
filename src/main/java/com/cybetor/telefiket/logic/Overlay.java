/*
 * Kinds of overlay a caller can request on a profile picture.
 */
package com.cybetor.telefiket.logic;

public enum Overlay {
    Online,
    Flag,
    Plus
}
