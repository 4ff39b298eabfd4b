/*
 * Declares a public class with no declared members.
 */
package JalteNix;

public class EmptyPlaceholder
{
}
