/*
 * Immutable value holder for a display's id, flags, rotation and name, whose equality, hash and
 * text form all come from those four fields.
 */
package app.display;

import kotlin.jvm.internal.Intrinsics;

public final class DisplayInfo {
    public final int displayId;
    public final int flags;
    public final int rotation;
    public final String name;

    public DisplayInfo(int displayId, int flags, int rotation, String name) {
        this.displayId = displayId;
        this.flags = flags;
        this.rotation = rotation;
        this.name = name;
    }

    /**
     * Two instances are equal only when all four fields match, and Intrinsics.areEqual treats two
     * null names as equal, in line with hashCode's 0 for a null name.
     */
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof DisplayInfo)) return false;
        DisplayInfo that = (DisplayInfo) other;
        if (this.displayId != that.displayId) return false;
        if (this.flags != that.flags) return false;
        if (this.rotation != that.rotation) return false;
        if (!Intrinsics.areEqual(this.name, that.name)) return false;
        return true;
    }

    public int hashCode() {
        // Combines the fields in declaration order with multiplier 31, e.g. id 1, flags 0,
        // rotation 0 gives 29791 plus the name's hash (0 for a null name).
        return (((this.displayId * 31 + this.flags) * 31 + this.rotation) * 31 + (this.name == null ? 0 : this.name.hashCode()));
    }

    public String toString() {
        // A null name prints as the text null.
        return "DisplayInfo(displayId=" + this.displayId + ", flags=" + this.flags + ", rotation=" + this.rotation + ", name=" + this.name + ")";
    }
}
