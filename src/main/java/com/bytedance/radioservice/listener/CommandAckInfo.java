/*
 * Immutable acknowledgement of a command for a SIM slot, holding the command name, the slot, a
 * token and a success flag. The string constants are command names, but the constructor accepts
 * any string.
 */
package com.bytedance.radioservice.listener;

public final class CommandAckInfo {
    public static final String SET_PREFERRED_CELL_LIST = "set_preferred_cell_list";
    public static final String SET_SYSTEM_SELECTION_PREF = "set_system_selection_pref";
    public static final String SET_L2_NR_SELECTION = "set_l2_nr_selection";
    public static final String SET_NR_DUBIOUS = "set_nr_dubious";
    public static final String SET_LTE_DUBIOUS = "set_lte_dubious";
    public static final String SET_DATA_STALL = "set_data_stall";

    public final String command;
    public final int slotId;
    public final int token;
    public final boolean success;

    public CommandAckInfo(String command, int slotId, int token, boolean success) {
        this.command = command;
        this.slotId = slotId;
        this.token = token;
        this.success = success;
    }
}
