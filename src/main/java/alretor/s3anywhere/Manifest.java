/*
 * Holds the C2D_MESSAGE permission name as a string constant.
 */
package alretor.s3anywhere;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="alretor.s3anywhere.permission.C2D_MESSAGE";
  }
}
