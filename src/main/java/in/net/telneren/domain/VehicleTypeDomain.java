/*
 * A read-only vehicle type with id, name and note, each with a getter and no setter.
 */
package in.net.telneren.domain;

/**
 * Vehicle type ids 3 and 4 are the electric ones.
 */
public class VehicleTypeDomain {
    private long id;
    private String name;
    private String note;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getNote() {
        return note;
    }
}
