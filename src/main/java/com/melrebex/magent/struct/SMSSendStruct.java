/*
 * Holds one outgoing message as seven string slots indexed by the short constants, plus a
 * callback-URL flag. msgSend reads the slots to build its request and writes the server's result
 * back into slot INDEX_RESULT.
 */
package com.melrebex.magent.struct;

import com.melrebex.broker.lang.Constant;
import com.melrebex.magent.config.MagentConfig;

public class SMSSendStruct {

    public static final int ARRAY_SIZE = 7;

    /**
     * Shared array whose seven entries the static block sets to Constant.BLANK_STRING.
     */
    public static final String[] EMPTY_STRUCT = new String[ARRAY_SIZE];

    /**
     * Slot filled by msgSend with the trimmed acknowledgement result.
     */
    public static final short INDEX_RESULT = 0;

    public static final short TRAN_PR = 1;

    public static final short TRAN_PHONE = 2;

    public static final short TRAN_CALLBACK = 3;

    public static final short TRAN_MSG = 4;

    public static final short TRAN_REVERSE = 5;

    public static final short TRAN_TTL = 6;

    public static final byte BLANK_BYTE = 0;

    static {
        for (int i = 0; i < ARRAY_SIZE; ++i) {
            EMPTY_STRUCT[i] = Constant.BLANK_STRING;
        }
    }

    boolean callBackUrl = false;

    /**
     * Every slot of a new instance is null until set.
     */
    String[] struct = null;

    public SMSSendStruct() {
        struct = new String[ARRAY_SIZE];
    }

    /**
     * Copies the seven string references and the flag into to, overwriting its slots; to must be
     * non-null.
     */
    public void copy(SMSSendStruct to) {
        System.arraycopy(struct, 0, to.struct, 0, ARRAY_SIZE);
        to.callBackUrl = this.callBackUrl;
    }

    public final void setCallBackUrl(boolean callBackUrl) {
        this.callBackUrl = callBackUrl;
    }

    public final boolean isCallBackUrl() {
        return callBackUrl;
    }

    public final String getValue(int idx) {
        return struct[idx];
    }

    /**
     * An idx outside 0..6 throws ArrayIndexOutOfBoundsException. Only the phone slot is filtered;
     * every other value is stored as given, including null.
     */
    public final void setValue(int idx, String value) {
        switch (idx) {
            case SMSSendStruct.TRAN_PHONE:
                struct[idx] = PhoneNumber.filter(value);
                break;
            default:
                struct[idx] = value;
        }
    }

    /**
     * Encoding goes through MagentConfig.getBytes; msgSend uses this for the message and reverse
     * slots only.
     */
    public final byte[] getValueBytes(int idx) {
        return MagentConfig.getBytes(struct[idx]);
    }
}
