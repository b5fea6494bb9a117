/*
 * Declares the app's map-receive permission name as a string constant.
 */
package hk.obvotix.gamway;

public final class Manifest {
  public static final class permission {
    public static final String MAPS_RECEIVE="hk.obvotix.gamway.permission.MAPS_RECEIVE";
  }
}
