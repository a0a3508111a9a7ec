/*
 * Declares an empty public final class with no fields or methods.
 */
package de.eldanex.auroratv;

public final class TvMazeClient$$ExternalSyntheticBackport0 {}
