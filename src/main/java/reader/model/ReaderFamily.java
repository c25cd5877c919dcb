/*
 * Lists reader families, each with a fixed lowercase text value returned by getValue; for example,
 * PINPLUS gives pin+.
 */
package reader.model;

public enum ReaderFamily {
    CHIPSIG("chipsig"),
    PINPLUS("pin+"),
    AIR("air"),
    PAX_STONE_READER("pax-stone");

    public String value;

    ReaderFamily(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
