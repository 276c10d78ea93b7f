/*
 * Receives the launcher layout choice, and setDefaultLayout does nothing unless overridden.
 */
package in.net.telneren.utils;

public interface CityScreenLayoutListener {
    default void setDefaultLayout(){};
    void setLauncherCityLayout(int layoutId);
}
