package com.galsario.fulong.json;

import java.util.Objects;

/**
 * The policy of this device as the policy request sends it and the server answers it: screen options,
 * what may be saved, and the WebSocket gateway for pushed commands. A read-only policy only asks the
 * server for the current one.
 */
public class FulongPolicySRCJson {
    private String dev_uuid;
    private Boolean readonly;
    private PolicySRC policy;

    public void setReadonly(boolean readonly) {
        this.readonly = readonly;
    }

    public FulongPolicySRCJson withDevUid(String devUuid) {
        this.dev_uuid = devUuid;
        return this;
    }

    public FulongPolicySRCJson withPolicy(PolicySRC policy) {
        this.policy = policy;
        return this;
    }

    public PolicySRC getPolicy() {
        return policy;
    }

    public static class PolicySRC {
        private UIControl ui_control;
        private SecurityControl security_control;
        private WebSocket websocket;

        public PolicySRC withUiControl(UIControl uiControl) {
            this.ui_control = uiControl;
            return this;
        }

        public PolicySRC withSecurityControl(SecurityControl securityControl) {
            this.security_control = securityControl;
            return this;
        }

        public PolicySRC withWebSocket(WebSocket webSocket) {
            this.websocket = webSocket;
            return this;
        }

        public UIControl getUiControl() {
            return ui_control;
        }

        public WebSocket getWebSocket() {
            return websocket;
        }

        public static class UIControl {
            private Boolean show_os_logon;
            private ConnBubble conn_bubble;

            public void setShowOSLogon(boolean show) {
                this.show_os_logon = show;
            }

            public void setConnBubble(ConnBubble connBubble) {
                this.conn_bubble = connBubble;
            }

            public ConnBubble getConnBubble() {
                return conn_bubble;
            }

            /** Which connection bubbles the session screen shows. */
            public static class ConnBubble {
                private Boolean show_remote_bubble;
                private Boolean show_file_bubble;
                private Boolean show_cmpt_bubble;

                public ConnBubble withShowRemoteBubble(boolean show) {
                    this.show_remote_bubble = show;
                    return this;
                }

                public ConnBubble withShowFileBubble(boolean show) {
                    this.show_file_bubble = show;
                    return this;
                }

                public ConnBubble withShowCmptBubble(boolean show) {
                    this.show_cmpt_bubble = show;
                    return this;
                }

                public Boolean getShowRemoteBubble() {
                    return show_remote_bubble;
                }
            }
        }

        public static class SecurityControl {
            private Boolean save_credential;
            private Boolean save_security_code;

            public SecurityControl withSaveCredential(boolean save) {
                this.save_credential = save;
                return this;
            }

            public SecurityControl withSaveSecurityCode(boolean save) {
                this.save_security_code = save;
                return this;
            }
        }

        /** The WebSocket gateway and its ping interval in seconds. */
        public static class WebSocket {
            private String api_gateway;
            private String ping_pong;

            public void setPingPong(String seconds) {
                this.ping_pong = seconds;
            }

            public String getPingPong() {
                return ping_pong;
            }

            public String getApiGateWay() {
                return api_gateway;
            }

            @Override
            public boolean equals(Object o) {
                if (!(o instanceof WebSocket)) {
                    return false;
                }
                WebSocket other = (WebSocket) o;
                return Objects.equals(api_gateway, other.api_gateway) && Objects.equals(ping_pong, other.ping_pong);
            }

            @Override
            public int hashCode() {
                return Objects.hash(api_gateway, ping_pong);
            }
        }
    }
}
