/*
 * Declares no fields or methods, so an instance carries no data.
 */
package in.net.telneren.domain;

public class LockStatusDomain {
}
