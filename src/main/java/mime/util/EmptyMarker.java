/*
 * Package-private class with no members or behavior.
 */
package mime.util;

class EmptyMarker {

}
