/*
 * Holds one scale sample: net and tare weights, a status flag and an error code, all mutable.
 * Equality, hash and text form use exactly these four fields, so two readings with the same values
 * compare equal and hash alike.
 */
package com.brivilio.brivilio.weight;

public  final class WeightReading {

    public WeightReading() {
        // Mask 15 sets all four bits, so every field takes its default: 0, 0, false, 0.
        this(0,0,false,0,15,null);
    }

    public WeightReading(int netWeight, int tareWeight, boolean state, int errorCode) {
        this.netWeight = netWeight;
        this.tareWeight = tareWeight;
        this.status = state;
        this.errorCode = errorCode;
    }

    public  int  netWeight;
    public  int tareWeight;
    public  boolean status;
    public   int errorCode;

    public final int getNetWeight() {
        return netWeight;
    }

    public final int getTareWeight() {
        return tareWeight;
    }

    public final boolean isStatus() {
        return status;
    }

    public final int getErrorCode() {
        return errorCode;
    }

    public final void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public final void setNetWeight(int netWeight) {
        this.netWeight = netWeight;
    }

    public final void setStatus(boolean status) {
        this.status = status;
    }

    public final void setTareWeight(int tareWeight) {
        this.tareWeight = tareWeight;
    }



    //Kotlin 默认参数构造方法，mask 中置位的参数使用默认值
    public WeightReading(int netWeight, int tareWeight, boolean status, int errorCode, int mask, kotlin.jvm.internal.DefaultConstructorMarker marker) {
        // Bit 1 defaults net, 2 tare, 4 status and 8 errorCode; e.g. mask 8 keeps net, tare and
        // status and zeroes errorCode.
        this((mask & 1) != 0 ? 0 : netWeight,
                (mask & 2) != 0 ? 0 : tareWeight,
                (mask & 4) != 0 ? false : status,
                (mask & 8) != 0 ? 0 : errorCode);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof WeightReading)) return false;

        WeightReading that = (WeightReading) o;

        if (netWeight != that.netWeight) return false;
        if (tareWeight != that.tareWeight) return false;
        if (status != that.status) return false;
        return errorCode == that.errorCode;
    }

    @Override
    public int hashCode() {
        // Combines fields with multiplier 31; e.g. net 1, tare 2, status true, error 0 gives 33,
        // then 1024, then 31744.
        int result = netWeight;
        result = 31 * result + tareWeight;
        result = 31 * result + (status ? 1 : 0);
        result = 31 * result + errorCode;
        return result;
    }

    @Override
    public String toString() {
        return "WeightReading(netWeight=" + netWeight + ", tareWeight=" + tareWeight + ", status=" + status + ", errorCode=" + errorCode + ")";
    }
}
