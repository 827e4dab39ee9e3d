/*
 * Pairs flight cabin codes and train class codes with display names, and parse turns a code string
 * back into its constant, ignoring case and throwing IllegalArgumentException for any string it
 * doesn't know.
 */
package com.jalrono.mypnrlib.model;

public enum ClassTypeEnum {

    ECONOMY("E", "Economy"),
    BUSINESS("B", "Business"),
    FIRST("F", "First"),

    //Train
    ONE_A("1A", "AC First Class"),
    TWO_A("2A", "AC 2 Tier Sleeper"),
    THREE_A("3A", "AC 3 Tier Sleeper"),
    THREE_E("3E", "AC 3 Tier Economy"),
    CC("CC", "AC Chair Car"),
    FC("FC", "First Class"),
    SL("SL", "Sleeper Class"),
    TWO_S("2S", "Second Sitting (Reserved)"),
    II("II", "Second Sitting (Unreserved)"),

    ALL("ALL", "All Classes"),
    /**
     * Its empty code lets parse("") return EMPTY instead of throwing.
     */
    EMPTY("", "");

    private final String type;

    private final String typeName;

    ClassTypeEnum(String type, String typeName) {
        this.type = type;
        this.typeName = typeName;
    }

    public String type() {
        return type;
    }

    public String typeName() {
        return typeName;
    }

    /**
     * Each constant's code is tested in turn with equalsIgnoreCase, so "fc" gives FC and "3e"
     * gives THREE_E. A null argument equals no code, so it reaches the throw, as does any unknown
     * text such as "X".
     */
    public static ClassTypeEnum parse(String fareClass)
            throws IllegalArgumentException {
        if (ALL.type().equalsIgnoreCase(fareClass)) {
            return ALL;
        } else if (ONE_A.type().equalsIgnoreCase(fareClass)) {
            return ONE_A;
        } else if (TWO_A.type().equalsIgnoreCase(fareClass)) {
            return TWO_A;
        } else if (THREE_A.type().equalsIgnoreCase(fareClass)) {
            return THREE_A;
        } else if (THREE_E.type().equalsIgnoreCase(fareClass)) {
            return THREE_E;
        } else if (CC.type().equalsIgnoreCase(fareClass)) {
            return CC;
        } else if (FC.type().equalsIgnoreCase(fareClass)) {
            return FC;
        } else if (SL.type().equalsIgnoreCase(fareClass)) {
            return SL;
        } else if (TWO_S.type().equalsIgnoreCase(fareClass)) {
            return TWO_S;
        } else if (II.type().equalsIgnoreCase(fareClass)) {
            return II;
        } else if (ECONOMY.type().equalsIgnoreCase(fareClass)) {
            return ECONOMY;
        } else if (BUSINESS.type().equalsIgnoreCase(fareClass)) {
            return BUSINESS;
        } else if (FIRST.type().equalsIgnoreCase(fareClass)) {
            return FIRST;
        } else if (EMPTY.type().equalsIgnoreCase(fareClass)) {
            return EMPTY;
        }
        throw new IllegalArgumentException("Can't recognize the fare class: "
                + fareClass);
    }

}
