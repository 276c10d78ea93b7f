/*
 * Single-method callback receiving a message string through onSmsCatch.
 */
package in.net.telneren.utils;

public interface OnSmsCatchListener<T> {
   void onSmsCatch(String message);
}
