/*
 * An area's name plus a flag that marks it private, both read-only.
 */
package in.net.telneren.domain;

public class AreaDomain {
    private String areaName;
    private boolean privateArea;

    public String getAreaName() {
        return areaName;
    }

    public boolean getPrivateArea() {
        return privateArea;
    }
}
