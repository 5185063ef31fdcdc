/*
 * Enumerates the three kinds of recorded interaction: click, redraw and swipe.
 */
package pro.userx;

public enum EventType {

    CLICK, REDRAW, SWIPE
}
