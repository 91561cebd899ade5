/*
 * Declares an empty final class with no fields, methods or behaviour.
 */
package placeholder;

public final class PlaceholderOne {}
