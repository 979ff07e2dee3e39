/* Stand-in for the management host's plugin API: only what the plugin's files use. */
package com.intel.dcm.intf.plugin.helpers;

public class Option {
    public final OptionType type;
    public final String value;

    public Option(OptionType type, String value) {
        this.type = type;
        this.value = value;
    }
}
