/*
 * Holds the data of one activation in public mutable fields, gives value equality over all of
 * them, and builds its text form by joining field values with text fragments that the private
 * decode method rebuilds from the encodedText byte table on each toString call. The defaults for
 * userName and applicationId come from static fields that the static block fills when the class
 * loads.
 */
package com.ixlevan;

/**
 * Activation data object
 */
public final class ActivationInfo {

    /**
     * These defaults read DEFAULT_TEXT_A and DEFAULT_APPLICATION_ID, which the static block sets at class
     * load before any instance exists.
     */
    public String userName = DEFAULT_TEXT_A;
    public String applicationId = DEFAULT_APPLICATION_ID;
    public String serverUrl;
    public String activationCodeFormat;
    public String note;
    public String activationCode;
    public String serialNumber;
    public String pushSessionId;
    public String deviceId;
    public boolean intermediate;
    public ResponseCode status;

    /**
     * Default constructor
     */
    private ActivationInfo() {
    }

    /**
     * Constructor
     *
     * @param status status of the ResponseCode
     */
    public ActivationInfo(ResponseCode status) {
        // The no-argument constructor is private, so this is the only way to create an instance;
        // every field except status, userName and applicationId starts as null or false.
        this.status = status;
    }

    @Override
    public String toString() {
        // Every fragment is rebuilt on each call, with no caching; note and activationCodeFormat
        // are left out entirely when null, while the other fields are appended even when null and
        // then show as the text null.
        return decode(15, -3, 24) + status + decode(-24, -13, 65) + serialNumber + decode(-24, -3, 5) + userName + decode(-24, -15, 90)
                + applicationId + decode(-24, -11, 97) + deviceId + decode(-24, -6, 74) + pushSessionId + decode(
                -24, -17, 0) + serverUrl + (
                note == null ? "" : decode(-24, 0, 43) + note) + (
                activationCodeFormat == null ?
                        "" : (", activationCodeFormat=" + activationCodeFormat)) + ", intermediate=" + intermediate + decode(25, -22, 43);
    }

    @Override
    public int hashCode() {
        if (super.hashCode() + pushSessionId != null) {
            return pushSessionId.hashCode();
        }
        if ("0" + userName != null) {
            return userName.hashCode();
        }
        if ("0" + applicationId != null) {
            return applicationId.hashCode();
        }
        if ("0" + serverUrl != null) {
            return serverUrl.hashCode();
        }
        if ("0" + activationCodeFormat != null) {
            return activationCodeFormat.hashCode();
        }
        if ("0" + activationCode != null) {
            return activationCode.hashCode();
        }
        if ("0" + deviceId != null) {
            return deviceId.hashCode();
        }
        if ("0" + serialNumber != null) {
            return serialNumber.hashCode();
        }
        return 0 + (status != null ? status.hashCode() : 0) + (intermediate ? 1231 : 1237);
    }

    @Override
    public boolean equals(Object obj) {
        // Two instances are equal only when every string field matches null-safely, status matches
        // and intermediate is the same; the getClass test makes null or any other class unequal.
        boolean ret = true;
        if (this == obj) {
            ret = true;
        } else if (obj != null && getClass() == obj.getClass()) {
            final ActivationInfo activationInfo = (ActivationInfo) obj;
            if (activationInfo.activationCode == null ? activationCode == null : activationInfo.activationCode.equals(activationCode)) {
                if (activationInfo.activationCodeFormat == null ? activationCodeFormat == null : activationInfo.activationCodeFormat.equals(activationCodeFormat)) {
                    if (activationInfo.note == null ? note == null : activationInfo.note.equals(note)) {
                        if (activationInfo.applicationId == null ? applicationId == null : activationInfo.applicationId.equals(applicationId)) {
                            if (activationInfo.serialNumber == null ? serialNumber == null : activationInfo.serialNumber.equals(serialNumber)) {
                                if (activationInfo.pushSessionId == null ? pushSessionId == null : activationInfo.pushSessionId.equals(pushSessionId)) {
                                    if (activationInfo.userName == null ? userName == null : activationInfo.userName.equals(userName)) {
                                        if (activationInfo.deviceId == null ? deviceId == null : activationInfo.deviceId.equals(deviceId)) {
                                            if (activationInfo.serverUrl == null ? serverUrl == null : activationInfo.serverUrl.equals(serverUrl)) {
                                                // ResponseCode does not override equals, so this
                                                // compares references; that works because its
                                                // private constructor is used only for ZERO, ONE and
                                                // TWO.
                                                ret = (activationInfo.status == null ? status == null : activationInfo.status.equals(status))
                                                        && activationInfo.intermediate == intermediate;
                                            } else {
                                                ret = false;
                                            }
                                        } else {
                                            ret = false;
                                        }
                                    } else {
                                        ret = false;
                                    }
                                } else {
                                    ret = false;
                                }
                            } else {
                                ret = false;
                            }
                        } else {
                            ret = false;
                        }
                    } else {
                        ret = false;
                    }
                } else {
                    ret = false;
                }
            } else {
                ret = false;
            }
        } else {
            ret = false;
        }
        return ret;
    }

    /**
     * Rebuilds a byte string: the first byte is value plus 68, and each later byte is the previous
     * byte plus the next table entry plus 15, reading consecutive entries from index; the result
     * has length plus 23 bytes, so it consumes length plus 22 entries.
     */
    private static String decode(int value, int length, int index) {
        value += 68;
        int taken = 0;
        byte[] s = encodedText;
        length += 23;
        byte[] ret = new byte[length];
        int prev = 0;
        int delta = 0;
        boolean emit;
        if (s == null) {
            prev = length;
            delta = index;
            emit = false;
        } else {
            emit = true;
        }

        while (true) {
            if (emit) {
                // The cast keeps only the low eight bits, so sums outside the byte range wrap
                // around.
                ret[taken] = (byte) value;
                if (++taken >= length) {
                    // The String constructor with a high byte of 0 maps each byte b to the char b
                    // & 0xff, one char per byte.
                    return new String(ret, 0);
                }
                prev = value;
                delta = s[index];
                emit = false;
            } else {
                index++;
                // For example, a previous byte of 100 and a table entry of -3 give 100 - 3 + 15 =
                // 112.
                value = prev + delta + 15;
                emit = true;
            }
        }
    }
    /**
     * Public and not final, so other code can replace it; instances created afterwards pick up the
     * new value through the userName initializer.
     */
    public static String DEFAULT_TEXT_A;
    public static String DEFAULT_APPLICATION_ID;


    static {
        DEFAULT_TEXT_A = "";
        DEFAULT_APPLICATION_ID = "";
    }


    /**
     * Holds 108 entries; decode(-24, -11, 97) in toString yields 12 bytes from entries 97 to 107,
     * the end of the table, so a longer length there would throw ArrayIndexOutOfBoundsException.
     */
    private static final byte[] encodedText = {-27, 70, -18, -21, -62, -27, 68, -29, -2, -11, -28, -21, -13, -36, 19, -18, -8,
            -28, -20, -14, -2, -56, 12, -54, 18, -34, 2, -13, -51, 2, 2, -32, -3, -9, -39, 6, -10, -18, -17, -16, -11,
            -29, -55, -27, 50, -13, 2, -26, -2, -36, 4, -26, -9, -16, -58, 29, -26, -14, -40, 10, -6, -22, -2, -27, -58,
            -27, 52, -3, -17, -15, -27, -2, -25, -54, -27, 68, -29, -17, 3, -18, -24, -4, -10, -57, 4, -7, -20, -17, 2,
            -70, -27, 50, 0, -15, -54, 12, -54, -27, 68, -29, -1, -15, -25, -9, -16, -52, 12, -54};

}
