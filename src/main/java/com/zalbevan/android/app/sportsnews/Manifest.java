/*
 * Holds the C2D_MESSAGE permission name as a constant for code references.
 */
package com.zalbevan.android.app.sportsnews;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="com.zalbevan.android.app.nfl.jetsnews.permission.C2D_MESSAGE";
  }
}
