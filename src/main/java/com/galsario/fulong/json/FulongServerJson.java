/*
 * Holds one remote computer record for Gson: identity, presence flags, network and relay details,
 * OS, capability and permission values, plus nested extra-info, OS-logon, business-team, RMM and
 * on-premise nodes. Presence flags are boxed. isOnline, isMeeting and isMdsGateway turn a null
 * into false, and getPubPort turns a missing port into 0. Other getters return raw values that may
 * be null. The OS is kept as an int code and converted through AppInfo. The top-level code and the
 * extra-info code use two separate AppInfo scales. The extra-info and hardware setters return this
 * so calls can be chained.
 */
package com.galsario.fulong.json;

import com.google.gson.annotations.SerializedName;
import com.galsario.fulong.AppInfo;

import java.util.List;

public class FulongServerJson
{

    private String host_name;

    private String name;

    /**
     * Boxed so an absent key stays null; isOnline, isMeeting and isMdsGateway read such flags as
     * false, whereas getConnected returns its flag as is.
     */
    private Boolean online;

    private Boolean meeting;

    private Boolean mds_gateway;

    private Boolean connected;

    private String spid;

    /**
     * tag_ids carries a list of tag numbers and tag_id a single one; they are separate keys and
     * nothing here keeps them in agreement.
     */
    private List<Integer> tag_ids;

    private Integer tag_id;

    private String mds_client_name;

    private FulongRelayInfoJson.FulongRelayJson relay_interface;

    /**
     * Boxed, so getCapability returns null when the key is absent.
     */
    private Long capability;

    private String share_token;

    private Integer access_permission;

    private Integer flags;

    private List<FulongNetworkInterfaceJson> network_interfaces;

    private FulongServerExtraInfoJson extra_info;

    private FulongServerBusinessNode business_team;

    private FulongServerRmmNode rmm;

    /**
     * Read and written through getPremise and setPremise under the JSON key on_premise.
     */
    private FulongServerPremise on_premise;
    private Long uptime;
    private Integer port;
    /**
     * Holds the numeric code, not the enum, preset to AppInfo.UNDEFINED.code. The class keeps its
     * implicit no-argument constructor, so Gson runs this initializer, and a record without an os
     * key still carries the UNDEFINED code.
     */
    private int os = AppInfo.UNDEFINED.code;
    private String version;
    @SerializedName("local_time")
    private String localTime;
    @SerializedName("public_key")
    private String publicKey;
    private String sub_uuid;
    private FulongOSLogon os_logon_info;
    private String dev_uuid;
    private String pub_ip;
    /**
     * The JSON key schedule_ids is read into this camelCase field.
     */
    @SerializedName("schedule_ids")
    private List<Integer> scheduleIds;

    public String getName()
    {
        return name;
    }

    public String getHostName() { return host_name; }

    public void setHostName(String host_name) {
        this.host_name = host_name;
    }

    public String getDevUUID()
    {
        return dev_uuid;
    }

    public boolean isOnline()
    {
        // For example, a record with online missing or null reports false, and one with true
        // reports true.
        return online != null ? online : false;
    }

    public String getPupIp()
    {
        return pub_ip;
    }

    public int getPubPort()
    {
        // Unboxes port and falls back to 0 when the key was missing, so callers cannot tell a
        // missing port from an explicit 0.
        return port != null ? port : 0;
    }

    public String getVersion()
    {
        return version;
    }

    public AppInfo getOs()
    {
        // Decodes the stored code through AppInfo.fromCode on each call; setOs does the reverse
        // with os.code.
        return AppInfo.fromCode(this.os);
    }

    public Long getCapability()
    {
        return capability;
    }

    /**
     * What the account may do on the computer: bit 2 file transfer, bit 4 chat (ServerBean.hasFlag).
     */
    public Integer getFlags()
    {
        // Returned boxed, so it is null when the key is absent.
        return flags;
    }

    public Long getUptime()
    {
        return uptime;
    }

    public String getLocalTime()
    {
        return localTime;
    }

    public void setLocalTime(String localTime) {
        this.localTime = localTime;
    }

    public String getPublicKey()
    {
        return publicKey;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    public boolean isMeeting()
    {
        return this.meeting != null ? this.meeting : false;
    }

    public String getSpid()
    {
        return spid;
    }

    public List<Integer> getTagIds()
    {
        return tag_ids;
    }


    public List<Integer> getScheduleIds() {return scheduleIds;}

    public Integer getTagId()
    {
        return tag_id;
    }

    public FulongOSLogon getOsLogon()
    {
        return os_logon_info;
    }

    public FulongServerExtraInfoJson getExtraInfo()
    {
        return extra_info;
    }

    public String getShareToken()
    {
        return share_token;
    }

    public boolean isMdsGateway()
    {
        return mds_gateway != null ? mds_gateway : false;
    }

    public String getMdsClientName()
    {
        return this.mds_client_name;
    }

    public FulongRelayInfoJson.FulongRelayJson getRelayInterface()
    {
        return relay_interface;
    }

    public List<FulongNetworkInterfaceJson> getNetworkInterfaces()
    {
        return network_interfaces;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setDevUuid(String dev_uuid) {
        this.dev_uuid = dev_uuid;
    }

    public void setUptime(Long uptime) { this.uptime = uptime;
    }

    public void setSubUuid(String subUuid) {
        this.sub_uuid = subUuid;
    }

    public void setOs(AppInfo os) {
        // Stores the enum's code on the same scale getOs decodes; a null argument throws
        // NullPointerException.
        this.os = os.code;
    }

    public void setCapability(Long capability) { this.capability = capability;
    }

    public void setNetworkInterfaces(List<FulongNetworkInterfaceJson> network_interfaces) {
        this.network_interfaces = network_interfaces;
    }

    public Boolean getConnected()
    {
        // Unlike the is-getters, this returns the boxed flag, so the result may be null.
        return connected;
    }

    public void setConnected(Boolean connected) { this.connected = connected; }

    public Integer getAccessPermission() { return access_permission; }

    public void setAccessPermission(Integer access_permission) {
        this.access_permission = access_permission;
    }

    public void setExtraInfo(FulongServerExtraInfoJson fulongExtraInfoJson) {
        this.extra_info = fulongExtraInfoJson;
    }

    public void setBusinessTeam(FulongServerBusinessNode businessTeam) { this.business_team = businessTeam; }

    public FulongServerRmmNode getRmm() {
        return rmm;
    }

    public void setRmm(FulongServerRmmNode rmm) {
        this.rmm = rmm;
    }

    public FulongServerPremise getPremise()
    {
        return on_premise;
    }

    public void setPremise(FulongServerPremise premise) {
        this.on_premise = premise;
    }

    /**
     * Logged-on OS account: domain and user strings plus the boxed logon_now flag, which stays
     * null when absent.
     */
    public static class FulongOSLogon
    {
        private String domain;

        private String user;

        private Boolean logon_now;

        public String getDomain() {return domain; }
        public void setDomain(String domain) {
            this.domain = domain;
        }

        public String getUser() {return user; }
        public void setUser(String user) {
            this.user = user;
        }

        public Boolean getLogonNow() {return logon_now; }
        public void setLogoNow(Boolean logonNow) { this.logon_now = logonNow;
        }
    }

    /**
     * Secondary device details with fluent setters, for example new
     * FulongServerExtraInfoJson().setOs(os).setCapability(cap). Its os uses AppInfo's extraCode
     * scale rather than the code scale of the outer os field, so the two ints must not be copied
     * across.
     */
    public static class FulongServerExtraInfoJson
    {

        /**
         * A primitive, so it is never null; the constructor presets it to UNDEFINED.extraCode.
         */
        private int os;

        private Long capability;

        private Integer force_auth;

        private List<String> domain;

        @SerializedName("hw_info")
        private FulongServerHardwareInfoJson hwInfo;

        public Integer getForceAuth() {
            return force_auth;
        }

        public AppInfo getOs()
        {
            // Decodes through fromExtraCode, the counterpart of extraCode that setOs stores.
            return AppInfo.fromExtraCode(this.os);
        }

        public Long getCapability()
        {
            return this.capability;
        }

        public FulongServerExtraInfoJson setOs(AppInfo os) {
            this.os = os.extraCode;
            return this;
        }

        public FulongServerExtraInfoJson setForceAuth(Integer force_auth) {
            this.force_auth = force_auth;
            return this;
        }

        public FulongServerExtraInfoJson setCapability(Long capability) {
            this.capability = capability;
            return this;
        }

        public List<String> getDomain()
        {
            return domain;
        }

        public FulongServerExtraInfoJson setDomain(List<String> domain) {
            this.domain = domain;
            return this;
        }

        public FulongServerExtraInfoJson() {
            // Gson also calls this constructor when it creates the object, so a missing os key
            // leaves the UNDEFINED extra code in place.
            this.os = AppInfo.UNDEFINED.extraCode;
        }

        public FulongServerHardwareInfoJson getHwInfo() {
            return hwInfo;
        }

        public FulongServerExtraInfoJson setHwInfo(FulongServerHardwareInfoJson hwInfo) {
            this.hwInfo = hwInfo;
            return this;
        }

        /**
         * Hardware description made of strings plus the two boxed integers res_w and res_h, with
         * setters that return this like those of the enclosing class.
         */
        public static class FulongServerHardwareInfoJson
        {
            private String manufacturer;

            private String brand;

            private String model;

            private String device;

            private String product;

            private String board;

            private String hardware;

            private Integer res_w;

            private Integer res_h;

            public String getManufacturer() {
                return manufacturer;
            }

            public FulongServerHardwareInfoJson setManufacturer(String manufacturer) {
                this.manufacturer = manufacturer;
                return this;
            }

            public String getBrand() {
                return brand;
            }

            public FulongServerHardwareInfoJson setBrand(String brand) {
                this.brand = brand;
                return this;
            }

            public String getModel() {
                return model;
            }

            public FulongServerHardwareInfoJson setModel(String model) {
                this.model = model;
                return this;
            }

            public String getDevice() {
                return device;
            }

            public FulongServerHardwareInfoJson setDevice(String device) {
                this.device = device;
                return this;
            }

            public String getProduct() {
                return product;
            }

            public FulongServerHardwareInfoJson setProduct(String product) {
                this.product = product;
                return this;
            }

            public String getBoard() {
                return board;
            }

            public FulongServerHardwareInfoJson setBoard(String board) {
                this.board = board;
                return this;
            }

            public String getHardware() {
                return hardware;
            }

            public FulongServerHardwareInfoJson setHardware(String hardware) {
                this.hardware = hardware;
                return this;
            }

            public Integer getResW() {
                return res_w;
            }

            public FulongServerHardwareInfoJson setResW(Integer resW) {
                this.res_w = resW;
                return this;
            }

            public Integer getResH() {
                return res_h;
            }

            public FulongServerHardwareInfoJson setResH(Integer resH) {
                this.res_h = resH;
                return this;
            }

        }
    }

    /**
     * Host address and port sent under on_premise; host_port is boxed and may be null when absent.
     */
    public static class FulongServerPremise
    {
        private String host_addr;

        private Integer host_port;

        public String getHostAddr() {
            return host_addr;
        }

        public void setHostAddr(String hostAddr) {
            this.host_addr = hostAddr;
        }

        public Integer getHostPort() {
            return host_port;
        }

        public void setHostPort(Integer hostPort) {
            this.host_port = hostPort;
        }
    }

    /**
     * Wraps the single rmm_code string sent under the rmm key.
     */
    public static class FulongServerRmmNode
    {
        private String rmm_code;

        public String getRmmCode() {
            return rmm_code;
        }

        public void setRmmCode(String rmmCode) {
            this.rmm_code = rmmCode;
        }
    }

    /**
     * Business-team node: a team code, a deployed tag id kept as a string, a deployed flag, and a
     * policy of the same FulongPolicy shape that FulongPolicysJson uses.
     */
    public static class FulongServerBusinessNode
    {
        private String team_code;

        private String deployed_tag_id;

        private FulongPolicysJson.FulongPolicy policy;

        private Boolean deployed;

        public Boolean isDeployed() {
            // Returns the boxed flag unchanged, null included, despite the is prefix; unboxing a
            // null result throws NullPointerException.
            return deployed;
        }

        public void setDeployed(Boolean deployed) {
            this.deployed = deployed;
        }

        public String getTeamCode() {
            return team_code;
        }

        public void setTeamCode(String teamCode) {
            this.team_code = teamCode;
        }

        public String getDeployedTag()
        {
            return deployed_tag_id;
        }

        public void setDeployedTag(String deployedTag)
        {
            this.deployed_tag_id = deployedTag;
        }

        public FulongPolicysJson.FulongPolicy getPolicy()
        {
            return policy;
        }

        public void setPolicy(FulongPolicysJson.FulongPolicy policy) {
            this.policy = policy;
        }
    }
}
