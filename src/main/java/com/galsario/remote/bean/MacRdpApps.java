/*
 * Lists the supported application kinds. Each constant carries an integer code, assigned 0 to 10
 * in declaration order, so code equals the ordinal.
 */
package com.galsario.remote.bean;

public class MacRdpApps {

    public static enum MacRdpApp {
        MAC_RDP_NONE(0),
        MAC_RDP_DESKTOP(1),
        MAC_RDP_APPLICATION(2),
        MAC_RDP_IE_BROWSER(3),
        MAC_RDP_WORD(4),
        MAC_RDP_EXCEL(5),
        MAC_RDP_PPT(6),
        MAC_RDP_ONE_NOTE(7),
        MAC_RDP_PUBLISHER(8),
        MAC_RDP_VISIO(9),
        MAC_RDP_AUTOCAD(10);

        public int code;

        private MacRdpApp(final int code) {
            this.code = code;
        }
    }
}
