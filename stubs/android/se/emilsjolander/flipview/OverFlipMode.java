/*
 * Stand-in for the FlipView library's (se.emilsjolander.flipview) over-flip mode, which no
 * registry here serves. Only the modes the project names.
 */
package se.emilsjolander.flipview;

public enum OverFlipMode {
    GLOW
}
