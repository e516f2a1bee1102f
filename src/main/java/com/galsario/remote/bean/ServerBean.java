/*
 * Holds everything the client knows about one remote computer: its identity, addresses and port,
 * logon and OS account data, sharing data, bit masks of features, flags and auth options, its
 * resolution and per-session-type flags. Most setters return the bean, so calls can be chained
 * while it is filled in. Derived views include getLogonDisplayName, getMacHWAddrString, isShared
 * and getConnectionId. realizeResolution turns the stored resolution key into pixel sizes, so it
 * must run after the resolution and camera setters it reads. Session flags are stored per session
 * type: setSessionFlag and getSessionFlag follow the current sessionType, so the type should be
 * set before the flag.
 */
package com.galsario.remote.bean;

import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.galsario.remote.player.SessionEventHandler;
import com.galsario.remote.session.builder.Session;
import com.galsario.remote.utils.ByteUtils;
import com.galsario.remote.utils.net.IpUtils;
import com.galsario.remote.utils.ObjectEquality;

import java.io.Serializable;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerBean implements Serializable, Cloneable {
    private static final Logger LOG = LoggerFactory.getLogger("ST-Main");

    private Long serverId;
    private long version;
    private boolean sharedMode = false;
    private String sessionKey;
    private long timestamp;
    /**
     * Defaults to DESKTOP. setSessionType and setSessionFlag map null back to DESKTOP so the
     * ordinal switches below see a type; the full constructor stores whatever it is given.
     */
    private Session.SESSION_TYPE sessionType = Session.SESSION_TYPE.DESKTOP;

    private String macName;
    private String hostName;
    private boolean isLogon;
    private String logonDomain;
    private String logonUser;
    private String logonUserInfo;
    private String publicIp;
    private byte[] macHWAddr;
    private String macIP;
    private String macAddr;
    private String securityCode;
    /**
     * -1 is the starting value and is restored by resetToDefaults.
     */
    private int macNetDevType = -1;
    /**
     * Set to 6783 by the no-arg constructor and by resetToDefaults; the full constructor takes the
     * port it is given instead.
     */
    private int macPort;
    private String resolutionKey;
    private String macRelayKey;
    private boolean macOnline = false;
    private boolean macIsGroup = false;
    private byte[] macHelloKey;
    private String macOsDomain;
    private String macOsAcct;
    private String macOsPwd;
    private byte[] macPersonalCode;
    private String sharedToken;
    private String sharedSpid;
    private String sharedCredential;
    private String sharedRemark;
    private int category;
    private boolean appFlag;
    private boolean desktopFlag;
    /**
     * General session flag. It is the fallback answer of getSessionFlag for session types that
     * have no dedicated flag below.
     */
    private boolean sessionFlag;
    private int macWorkType;
    private byte[] macAuthKey;
    private int macForceAuth;
    private String macUid;
    /**
     * Read bit by bit through hasCapabilityBit8 and hasCapabilityBit16.
     */
    private long capabilityMask;
    /**
     * Boxed so that null can mean no mask; hasFeature then answers false for every bitmask.
     */
    private Long featureMask;
    private String macKind;
    private String macRelayAddr;
    /**
     * 65535 holds until the full constructor or setServerType replaces it.
     */
    public int macServerType = 65535;
    public String tag;
    private boolean macEnableCamera = false;
    /**
     * Boxed like featureMask; null makes hasFlag false for every bitmask.
     */
    private Integer flags;
    private BEServerPack serverPack;
    /**
     * Width and height are written only by setResolution and realizeResolution, so a bean built
     * with the full constructor keeps 0 x 0 until one of them runs.
     */
    private int macResolutionWidth;
    private int macResolutionHeight;
    private int macRDPType = MacRdpApps.MacRdpApp.MAC_RDP_NONE.code;
    private byte[] macProbeKey;
    private boolean reserved;
    private Integer[] extraIds;
    private List<String> osDomains;
    private Integer sessionIndex;
    private Integer[] sessionIds;
    private int macOs = -1;
    private int accessPermission;

    public enum ConnectionType {
        LAN,
        WLAN,
        LOCALRELAY,
        RELAY
    }

    /**
     * Applied by the no-arg constructor through setResolution, which copies its key, width and
     * height together.
     */
    public static final Resolutions.Resolution defaultResolution = Resolutions.Resolution.RESOLUTION_SERVER_NATIVE;

    /**
     * LAN SSL starts enabled; only setMacLanSSL turns it off.
     */
    private boolean macLanSSL = true;

    private boolean macConnectByHostname = false;
    private boolean localRelay = false;

    public ServerBean() {
        this.macPort = 6783;
        setResolution(defaultResolution);
        // Only this constructor gives touchMode a value; with the full constructor it stays null
        // until setTouchMode.
        touchMode = SessionEventHandler.TouchMode.UNDEFINED_MODE;
        macRDPType = MacRdpApps.MacRdpApp.MAC_RDP_NONE.code;
    }

    /**
     * Copies each argument straight into its field: relayAddress becomes macRelayAddr and
     * serverType becomes macServerType. Unlike the no-arg constructor it does not apply the
     * default resolution or touch mode, and sessionType may stay null.
     */
    public ServerBean(Long serverId, String sessionKey, String relayAddress, long timestamp,
        Session.SESSION_TYPE sessionType, String macName, String hostName, byte[] macHWAddr, int macPort,
        String resolutionKey, String sharedToken, int category, String macUid, int serverType) {
        this.serverId = serverId;
        this.sessionKey = sessionKey;
        this.macRelayAddr = relayAddress;
        this.timestamp = timestamp;
        this.sessionType = sessionType;
        this.macName = macName;
        this.hostName = hostName;
        this.macHWAddr = macHWAddr;
        this.macPort = macPort;
        this.resolutionKey = resolutionKey;
        this.sharedToken = sharedToken;
        this.category = category;
        this.macUid = macUid;
        this.macServerType = serverType;
    }

    public Long getServerId() {
        return serverId;
    }

    public List<String> getOsDomains() {
        return osDomains;
    }

    public ServerBean setOsDomains(List<String> osDomains) {
        this.osDomains = osDomains;
        return this;
    }
    public String getMacName() {
        return macName;
    }

    public ServerBean setMacName(String _macName) {
        this.macName = _macName;
        return this;
    }

    public String getHostName() {
        return hostName;
    }

    public ServerBean setHostName(String _hostName) {
        this.hostName = _hostName;
        return this;
    }


    public String getLogonDomain() {
        return logonDomain;
    }

    public void setLogonDomain(String logonDomain) {
        this.logonDomain = logonDomain;
    }

    public boolean isLogon() {
        return isLogon;
    }

    public void setLogon(boolean isLogon) {
        this.isLogon = isLogon;
    }

    public String getLogonUser() {
        // Returns an empty string in place of null, so callers can concatenate or compare it
        // without a null check.
        if(logonUser == null)
            return "";
        return logonUser;
    }

    public void setLogonUser(String logonUser) {
        this.logonUser = logonUser;
    }

    /**
     * Builds a domain-and-user label only while logged on. For example, with domain D and user U
     * it gives D\U, with only U it gives U, with only D it gives D, and with neither, or when not
     * logged on, it gives an empty string.
     */
    public String getLogonDisplayName() {
        if(!isLogon())
            return "";
        else {
            boolean isDomainEmpty = TextUtils.isEmpty(logonDomain);
            boolean isUserEmpty = TextUtils.isEmpty(logonUser);
            if(isDomainEmpty && isUserEmpty)
                return "";
            else if(!isDomainEmpty && !isUserEmpty)
                return logonDomain + "\\" + logonUser;
            else if(!isUserEmpty)
                return logonUser;
            else
                return logonDomain;

        }
    }

    public byte[] getMacHWAddr() {
        return macHWAddr;
    }

    public ServerBean setMacOsDomain(String _macOsDomain) {
        this.macOsDomain = _macOsDomain;
        return this;
    }

    public String getMacOsDomain() {
        return macOsDomain;
    }

    public ServerBean setMacOsAcct(String _macOsAcct) {
        this.macOsAcct = _macOsAcct;
        return this;
    }

    public String getMacOsAcct() {
        return macOsAcct;
    }


    public ServerBean setMacOsPwd(String _macOsPwd) {
        this.macOsPwd = _macOsPwd;
        return this;
    }

    public String getMacOsPwd() {
        return macOsPwd;
    }

    public ServerBean setMacPersonalCode(byte[] _macPersonalCode) {
        this.macPersonalCode = _macPersonalCode;
        return this;
    }

    public byte[] getMacPersonalCode() {
        return macPersonalCode;
    }

    public ServerBean setMacAuthKey(byte[] _macAuthKey) {
        this.macAuthKey = _macAuthKey;
        return this;
    }

    public ServerBean setSharedCredential(String sharedCredential) {
        this.sharedCredential = sharedCredential;
        return this;
    }
    public String getSharedCredential(){ return this.sharedCredential;}

    /**
     * Formats each byte as two uppercase hex digits followed by a colon. It then turns the
     * trailing colon into a space and trims it, so bytes 0x0A, 0x1B give "0A:1B:", then "0A:1B ",
     * then "0A:1B". Formatter adds 256 to negative bytes, so 0xFF prints as FF.
     */
    public String getMacHWAddrString() {
        StringBuffer hwSb = new StringBuffer();
        try {
            for (byte temp : this.macHWAddr) {

                hwSb.append(String.format(Locale.US, "%02X:", temp));

            }
            // a missing or empty address ends up in the catch below
            hwSb.setCharAt(hwSb.length() - 1,  ' ');
        } catch (Exception e) {
            hwSb.append("NULL");
        }

        return hwSb.toString().trim();
    }

    public ServerBean setMacHWAddr(byte[] hwAddr) {
        this.macHWAddr = hwAddr;
        return this;
    }

    /**
     * Accepts groups split by single colons or spaces and joins them into one hex string for
     * ByteUtils.hexToBytes. For example, "0A:1B 2C" splits into 0A, 1B and 2C, which become
     * "0A1B2C". Null or empty input leaves the stored address as it was.
     */
    public ServerBean setMacHWAddrFromString(String hwAddrStr) {
        if (!TextUtils.isEmpty(hwAddrStr)) {
            try {
                String[] tmpAddr = hwAddrStr.split(":| ");
                String str = hwAddrStr;
                if (tmpAddr != null && tmpAddr.length > 0) {
                    for (int i = 0; i < tmpAddr.length; ++i) {
                        if (i == 0) {
                            str = tmpAddr[i];
                        } else {
                            str = str + tmpAddr[i];
                        }
                    }
                }
                // The field is assigned only after the conversion returns, so when hexToBytes
                // throws, the previous address is kept and the exception is only logged.
                this.macHWAddr = ByteUtils.hexToBytes(str);
            } catch (Exception e) {
                LOG.warn("setMacHWAddr exception:\n",e);
            }
        }

        return this;
    }

    public ServerBean setSharedToken(String token) {
        this.sharedToken = token;
        return this;
    }

    public ServerBean setSharedSpid(String spid) {
        this.sharedSpid = spid;
        return this;
    }
    public String getSharedToken(){ return this.sharedToken;}
    public String getSharedSpid() { return this.sharedSpid;}

    public String getSharedRemark()
    {
        return sharedRemark;
    }

    public ServerBean setCategory(int category) {
        this.category = category;
        return this;
    }

    public int getCategory() {
        return category;
    }

    public String getMacIP() {
        return macIP;
    }

    /**
     * An empty or null value clears the IP. Any other value must pass IpUtils.isIpAddress;
     * otherwise an IllegalArgumentException is thrown and the old IP stays in place.
     */
    public ServerBean setMacIP(String macIP) {
        if(TextUtils.isEmpty(macIP)) {
            this.macIP = null;
        } else if(IpUtils.isIpAddress(macIP)) {
            this.macIP = macIP;
        } else {
            throw new IllegalArgumentException("Illegal format IP format");
        }
        return this;
    }

    public String getMacAddr() {
        return macAddr;
    }

    public ServerBean setMacAddr(String macAddr) {
        this.macAddr = macAddr;
        return this;
    }

    /**
     * Clears only the network-location fields and puts back the starting port and device type.
     * Name, UID, credentials and sharing data are left untouched. setMacIP(null) takes the empty
     * branch, so this call cannot throw.
     */
    public void resetToDefaults() {
        setMacIP(null);
        setMacAddr(null);
        setMacPort(6783);
        setMacHWAddr(null);
        setMacKind(null);
        setMacNetDevType(-1);
    }

    public String getPublicIp() {
        return this.publicIp;
    }

    public ServerBean setPublicIp(String publicIp) {
        this.publicIp = publicIp;
        return this;
    }

    public String getSecurityCode() {
        return securityCode;
    }

    public ServerBean setSecurityCode(String securityCode) {
        this.securityCode = securityCode;
        return this;
    }

    public String getMacRelayKey() {
        return macRelayKey;
    }

    public ServerBean setMacRelayKey(String macRelayKey) {
        this.macRelayKey = macRelayKey;
        return this;
    }

    public int getMacNetDevType() {
        return macNetDevType;
    }

    public ServerBean setMacNetDevType(int macNetDevType) {
        this.macNetDevType = macNetDevType;
        return this;
    }

    public int getMacPort() {
        return macPort;
    }

    public ServerBean setMacPort(int macPort) {
        this.macPort = macPort;
        return this;
    }

    public ServerBean setMacKind(String kind) {
        this.macKind = kind;
        return this;
    }

    public String getMacKind() {
        return this.macKind;
    }

    public String getResolutionKey() {
        return resolutionKey;
    }

    /**
     * Resolved from the key on each call rather than cached; realizeResolution treats a null
     * result as an unknown resolution.
     */
    public Resolutions.Resolution getResolution() {
        return Resolutions.Resolution.fromKey(resolutionKey);
    }

    public ServerBean setResolutionKey(String resolutionKey) {
        this.resolutionKey = resolutionKey;
        return this;
    }

    /**
     * A null resolution is ignored and the current key and size are kept. setResolutionKey, by
     * contrast, changes only the key, leaving width and height for realizeResolution to recompute.
     */
    public ServerBean setResolution(Resolutions.Resolution resolution) {
        if (resolution != null) {
            resolutionKey = resolution.key;
            macResolutionWidth = resolution.width;
            macResolutionHeight = resolution.height;
        }
        return this;
    }


    /**
     * Turns the stored key into concrete pixel sizes. The client-native size uses the device
     * display with the longer side as width, so a 1080 x 2340 portrait screen gives 2340 x 1080.
     * Any failure reading the display, such as a null context, falls back to 1024 x 768. Other
     * resolutions take the width and height stored in the enum, and an unknown key gives 0 x 0.
     */
    public void realizeResolution(Context context) {
        Resolutions.Resolution reso = Resolutions.Resolution.fromKey(resolutionKey);

        if( reso != null ) {
            switch(reso) {
                case RESOLUTION_CLIENT_NATIVE:
                    //realize Client Native size
                    try {
                        DisplayMetrics dm = context.getResources().getDisplayMetrics();
                        macResolutionWidth = Math.max(dm.widthPixels, dm.heightPixels);
                        macResolutionHeight = Math.min(dm.widthPixels, dm.heightPixels);
                    } catch (Exception e) {
                        LOG.error("realizeResolution exception:\n",e);
                        macResolutionWidth = 1024;
                        macResolutionHeight = 768;
                    }
                    break;
                default:
                    macResolutionWidth = reso.width;
                    macResolutionHeight = reso.height;
                    break;
            }
        } else {
            macResolutionWidth = 0;
            macResolutionHeight = 0;
        }

        // Checked after the switch, so an enabled camera overrides every branch above, including
        // the 0 x 0 case, with 640 x 480.
        if (macEnableCamera) {
            macResolutionWidth = 640;
            macResolutionHeight = 480;
        }

        LOG.info("realizeResolution:{} <{} x {}>", reso,macResolutionWidth,macResolutionHeight);
    }

    public boolean isMacOnline() {
        return this.macOnline;
    }

    public ServerBean setMacOnline(boolean macIsOnline) {
        this.macOnline = macIsOnline;
        return this;
    }

    public boolean isMacLanSSL() {
        return this.macLanSSL;
    }

    public ServerBean setMacLanSSL(boolean macLanSSL) {
        this.macLanSSL = macLanSSL;
        return this;
    }

    public boolean isMacConnectByHostname() {
        return macConnectByHostname;
    }

    public ServerBean setMacConnectByHostname(boolean macConnectByHostname) {
        this.macConnectByHostname = macConnectByHostname;
        return this;
    }

    public ServerBean setCapabilityMask(long capabilityMask) {
        this.capabilityMask = capabilityMask;
        return this;
    }

    public ServerBean setFeatureMask(Long featureMask) {
        this.featureMask = featureMask;
        return this;
    }

    public Long getFeatureMask() {
        return this.featureMask;
    }

    /**
     * True only when every bit in bitmask is set. With featureMask 0x0C, the mask 0x04 gives true
     * but 0x14 gives false. A mask of 0 is true whenever featureMask is non-null.
     */
    public boolean hasFeature(long bitmask) {
        if (null == featureMask) {
            return false;
        }

        return (featureMask & bitmask) == bitmask;
    }

    public ServerBean setFlags(Integer flags) {
        this.flags = flags;
        return this;
    }

    public Integer getFlags() {
        return flags;
    }

    /**
     * Same all-bits rule as hasFeature, applied to the boxed int flags.
     */
    public boolean hasFlag(int bitmask) {
        if (null == flags) {
            return false;
        }
        return (flags & bitmask) == bitmask;
    }

    /**
     * Needs both a feature bit and a flag bit. 4194304 is 1 << 22; isFeatureTwo uses 1 << 23 with
     * flag 4, and isFeatureThree uses 1 << 27 with flag 8.
     */
    public boolean isFeatureOne() {
        return hasFeature(4194304L) && (hasFlag(2));
    }

    public boolean isFeatureTwo() {
        return hasFeature(8388608L) && (hasFlag(4));
    }

    public boolean isFeatureThree() {
        return hasFeature(134217728L) && (hasFlag(8));
    }

    /**
     * Tests the single bit of value 8 (bit 3); hasCapabilityBit16 tests bit 4 in the same way.
     */
    public boolean hasCapabilityBit8() {
        return (capabilityMask & 8L) == 8L;
    }
    public boolean hasCapabilityBit16() { return (capabilityMask & 0x10L) == 16L; }

    public boolean isRelayCategory() {
        return (8 == getCategory() || 10 == getCategory());
    }

    /**
     * A non-static inner class, so each instance holds a reference to the ServerBean that created
     * it, and serializing a pack also serializes that bean. Equality and hash use only
     * macServerStatus, so packs of two different beans with the same status are equal.
     */
    public class BEServerPack implements Serializable {
        private static final long serialVersionUID = 1L;

        public boolean macServerStatus = false;

        public BEServerPack() {
        }

        @Override
        public boolean equals(final Object o) {
            if (o == this) {
                return true;
            }

            if (o == null) {
                return false;
            }

            if (!(o instanceof BEServerPack)) {
                return false;
            }

            final BEServerPack obj = (BEServerPack) o;

            return ObjectEquality.areEqual(this.macServerStatus, obj.macServerStatus);
        }

        @Override
        public int hashCode() {
            return ObjectEquality.hashAll(this.macServerStatus);
        }
    }

    public ServerBean setServerPack(BEServerPack bePack){
        this.serverPack = bePack;
        return this;
    }

    public BEServerPack getServerPack()
    {
        return this.serverPack;
    }

    /**
     * With no pack attached the status reads as false.
     */
    public boolean isServerStatus() {
        if (null == serverPack) {
            return false;
        }

        return serverPack.macServerStatus;
    }

    /**
     * Creates the pack on first use and writes the status, both under this bean's monitor.
     * isServerStatus and setServerPack do not take that lock.
     */
    public synchronized ServerBean setServerStatus(boolean macServerStatus) {

        if (null == serverPack) {
            serverPack = new BEServerPack();
        }

        serverPack.macServerStatus = macServerStatus;
        return this;
    }

    public ServerBean setServerType(int type) {
        this.macServerType = type;
        return this;
    }

    public int getServerType() {
        return macServerType;
    }
    public String getTag() {
        return tag;
    }

    public ServerBean setTag(String tag) {
        this.tag = tag;
        return this;
    }

    public String getMacUid() {
        return macUid;
    }

    public ServerBean setMacUid(String macUid) {
        this.macUid = macUid;
        return this;
    }
    
    public int getMacWorkType() {
        return this.macWorkType;
    }
    
    public ServerBean setLocalRelay(boolean localRelay) {
        this.localRelay = localRelay;
        return this;
    }
    
    public boolean isLocalRelay() {
        return localRelay;
    }
    
    public ServerBean setMacWorkType(int workType) {
        this.macWorkType = workType;
        return this;
    }

    private SessionEventHandler.TouchMode touchMode;

    public ServerBean setTouchMode(SessionEventHandler.TouchMode touchMode) {
        this.touchMode = touchMode;
        return this;
    }

    public SessionEventHandler.TouchMode getTouchMode() {
        return this.touchMode;
    }

    public ServerBean setMacEnableCamera(boolean macEnableCamera) {
        this.macEnableCamera = macEnableCamera;
        return this;
    }

    public int getMacForceAuth() {
        return this.macForceAuth;
    }

    public void setMacForceAuth(int macForceAuth) {
        this.macForceAuth = macForceAuth;
    }

    /**
     * A nonzero result of the single-bit mask 0x10 means the bit is set; hasAuthFlag8 does the
     * same with 8.
     */
    public boolean hasAuthFlag16() {
        return (this.getMacForceAuth() & 0x10) > 0;
    }

    public boolean hasAuthFlag8() {
        return (this.getMacForceAuth() & 8) > 0;
    }

    /**
     * Mask 5 covers bits 0 and 2, and > 0 makes this true when either is set. So 1 and 4 both give
     * true and 2 gives false, unlike hasFlag, which needs all bits.
     */
    public boolean hasAuthFlag5() {
        return (this.getMacForceAuth() & 5) > 0;
    }

    public void setSessionIndex(Integer value) {
        this.sessionIndex = value;
    }

    /**
     * The computer's operating system as the cloud codes it (2 Android, 3 macOS, 4 Linux, 5
     * Windows); -1 when unknown.
     */
    public int getMacOs() {
        return macOs;
    }

    public ServerBean setMacOs(int macOs) {
        this.macOs = macOs;
        return this;
    }

    /**
     * How the account may use the computer; 2 lets any of its hosts connect.
     */
    public int getAccessPermission() {
        return accessPermission;
    }

    public ServerBean setAccessPermission(int accessPermission) {
        this.accessPermission = accessPermission;
        return this;
    }

    /**
     * Online with a session running on it.
     */
    public boolean isMacOnlineWithStatus() {
        return isMacOnline() && sessionFlag;
    }

    /**
     * Support-session computers (categories 8 and 10) have no power state to show.
     */
    public boolean isIgnorePowerOff() {
        return isRelayCategory();
    }

    public Integer getSessionIndex() {
        return this.sessionIndex;
    }

    public Integer[] getSessionIds() {
        return this.sessionIds;
    }

    public void setSessionIds(Integer[] sessionIds) {
        this.sessionIds = sessionIds;
    }

    /**
     * super.clone makes a shallow copy: arrays, the osDomains list and serverPack are shared with
     * the original. Since the class implements Cloneable, the catch is not reached for this class.
     */
    @Override
    public Object clone() {
        Object o = null;
        try {
            o = super.clone();
        } catch (CloneNotSupportedException e) {
            // null is returned
        }
        return o;
    }

    /**
     * Built for logging. The hex prefix comes from hashCode, which covers most fields, so it
     * changes as they change. The relay key, shared token and shared credential print as xxx when
     * set and as nothing when empty; the OS password is left out.
     */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("<").append(Integer.toHexString(this.hashCode()));
        sb.append(" name:[" + this.macName + "]");
        sb.append(" hostName:[" + this.hostName + "]");
        sb.append(" online:" + this.macOnline);
        sb.append(" addr:" + this.macAddr);
        sb.append(" IP:" + this.macIP);
        sb.append(" HWAddr:[" + this.getMacHWAddrString() + "]");
        sb.append(" Port:" + this.macPort);
        sb.append(" ConnectByHostname:" + macConnectByHostname);
        sb.append(" UUID:" + this.macUid);
        sb.append(" SC_UUID:" + this.macSCUUid);
        sb.append(" relayKey:").append(TextUtils.isEmpty(this.macRelayKey) ? "" : "xxx");
        sb.append(" localRelay:" + this.localRelay);
        sb.append(" netDevType:" + this.macNetDevType);
        sb.append(" workType:" + this.macWorkType);
        sb.append(" isGroup:" + this.macIsGroup);
        sb.append(" isSupportLanSSL:" + this.macLanSSL);
        sb.append(" isShared:" + this.isShared());
        sb.append(" category:" + this.category);
        sb.append(" sharedSpid:" + this.sharedSpid);
        sb.append(" sharedToken:").append(TextUtils.isEmpty(this.sharedToken) ? "" : "xxx");
        sb.append(" sharedCredential:").append(TextUtils.isEmpty(this.sharedCredential) ? "" : "xxx");

        sb.append(" serverType:" + this.macServerType);
        sb.append(" serverStatus:" + this.isServerStatus());

        sb.append(" resolution:" + this.resolutionKey);
        sb.append(" force_auth:" + this.macForceAuth);
        sb.append(" TouchMode:" + touchMode);
        sb.append(" RDPType:" + macRDPType);
        sb.append(" helloKey:" + ByteUtils.toHex(macHelloKey));
        sb.append(" probeKey:" + ByteUtils.toHex(macProbeKey));
        sb.append(" OsDomain:" + this.osDomains);
        sb.append(">");
        return sb.toString();
    }

    /**
     * A shorter form that adds public IP, kind and OS account. Work type is shown by name through
     * connectionTypeName.
     */
    public String toDisplayString() {
        StringBuffer sb = new StringBuffer();

        sb.append("<").append(Integer.toHexString(this.hashCode()));
        sb.append(" name:[" + this.macName + "]");
        sb.append(" hostName:[" + this.hostName + "]");
        sb.append(" addr:" + this.macAddr);
        sb.append(" IP:" + this.macIP);
        sb.append(" Port:" + this.macPort);
        sb.append(" ConnectByHostname:" + macConnectByHostname);
        sb.append(" relayKey:").append(TextUtils.isEmpty(this.macRelayKey) ? "" : "xxx");
        sb.append(" localRelay:" + this.localRelay);
        sb.append(" PublicIP:[" + this.publicIp + "]");

        sb.append(" serverType:" + this.macServerType);
        sb.append(" type:" + connectionTypeName(this.getMacWorkType()));
        sb.append(" kind:" + this.macKind);
        sb.append(" online:" + Boolean.toString(macOnline));
        sb.append(" group:" + Boolean.toString(macIsGroup));
        sb.append(" shared:" + Boolean.toString(this.isShared()));
        sb.append(" category:" + this.category);

        sb.append(" OsAcct:" + macOsAcct);
        sb.append(">");

        return sb.toString();
    }

    /**
     * UID and kind are compared ignoring case, while IP, address and port need exact equality. A
     * null argument gives false in each of these helpers.
     */
    public boolean isSameUid(ServerBean server) {
        return (server != null) ? ObjectEquality.areEqualIgnoreCase(server.getMacUid(), this.getMacUid()) : false;
    }

    public boolean isSameIp(ServerBean server) {
        return (server != null) ? ObjectEquality.areEqual(server.getMacIP(), this.getMacIP()) : false;
    }

    public boolean isSameAddr(ServerBean server) {
        return (server != null) ? ObjectEquality.areEqual(server.getMacAddr(), this.getMacAddr()) : false;
    }

    public boolean isSameKind(ServerBean server) {
        return (server != null) ? ObjectEquality.areEqualIgnoreCase(server.getMacKind(), this.getMacKind()) : false;
    }

    public boolean isSamePort(ServerBean server) {
        return (server != null) ? ObjectEquality.areEqual(server.getMacPort(), this.getMacPort()) : false;
    }

    public ServerBean setMacProbeKey(byte[] macProbeKey)
    {
        this.macProbeKey = macProbeKey;
        return this;
    }

    public byte[] getMacProbeKey() {
        return macProbeKey;
    }

    // desktopFlag belongs to session type ordinal 0, appFlag to ordinal 3
    public ServerBean setSessionFlag(boolean enable)
    {
        this.sessionFlag = enable;

        // Replaces a null type first, so the ordinal switch below has a value to work with.
        if (null == sessionType) {
            this.sessionType = Session.SESSION_TYPE.DESKTOP;
        }

        switch (this.sessionType.ordinal())
        {
            case 0: {
                this.desktopFlag = enable;
                break;
            }
            case 3: {
                this.appFlag = enable;
                break;
            }
        }

        return this;
    }

    /**
     * Reads the flag of the current session type and falls back to sessionFlag for types without
     * their own flag. After setSessionFlag(true) under DESKTOP, switching to the ordinal-3 type
     * makes this return appFlag, which stays false unless it was set.
     */
    public boolean getSessionFlag()
    {
        boolean bool = sessionFlag;
        switch (this.sessionType.ordinal())
        {
            case 0: {
                bool = this.desktopFlag;
                break;
            }
            case 3: {
                bool = this.appFlag;
                break;
            }
        }
        return bool;
    }

    /**
     * Same lookup as getSessionFlag, but for the type passed in rather than the stored one, so
     * callers can ask about a type without changing sessionType.
     */
    public boolean getSessionFlagFor(Session.SESSION_TYPE sessionType)
    {
        boolean bool = sessionFlag;
        switch (sessionType.ordinal())
        {
            case 0: {
                bool = this.desktopFlag;
                break;
            }
            case 3: {
                bool = this.appFlag;
                break;
            }
        }
        return bool;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public ServerBean setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
        return this;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public ServerBean setTimestamp(long timestamp) {
        this.timestamp = timestamp;
        return this;
    }

    public ServerBean setServerId(Long serverId) {
        this.serverId = serverId;
        return this;
    }

    /**
     * Needs both a non-empty shared token and one of categories 3, 8, 9 or 10. For example,
     * category 9 with a token is shared, category 9 with an empty token is not, and category 1
     * with a token is not.
     */
    public boolean isShared() {
        if(TextUtils.isEmpty(getSharedToken()))
            return false;

        switch (getCategory()) {
            case 3:
            case 8:
            case 9:
            case 10:
                return true;

            default:
                return false;
        }
    }

    /**
     * true forces sessionFlag and the current type's flag to true. false only records the mode and
     * leaves every session flag as it was.
     */
    public ServerBean setSharedMode(final boolean sharedMode) {
        this.sharedMode = sharedMode;

        if(sharedMode) {
            this.sessionFlag = true;
        }

        switch (this.sessionType.ordinal())
        {
            case 0: {
                if(sharedMode) {
                    this.desktopFlag = true;
                }
                break;
            }
            case 3: {
                if(sharedMode) {
                    this.appFlag = true;
                }

                break;
            }
        }

        return this;
    }

    /**
     * Field-by-field equality, with arrays compared by contents through areDeepEqual. Logon
     * fields, relay address, session type, the per-type flags, session index and ids, OS code and
     * access permission are not compared, so beans differing only there are equal.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }

        if (o == null) {
            return false;
        }

        if (!(o instanceof ServerBean)) {
            return false;
        }

        final ServerBean obj = (ServerBean) o;

        // The big expression is true when any field differs, and the ternary turns that into
        // false; a bean is equal only when every listed field matches.
        return (!ObjectEquality.areEqual(this.serverId, obj.serverId)
                    || !ObjectEquality.areEqual(this.version, obj.version)
                    || !ObjectEquality.areEqual(this.sharedMode, obj.sharedMode)
                    || !ObjectEquality.areEqual(this.sessionKey, obj.sessionKey)
                    || !ObjectEquality.areEqual(this.timestamp, obj.timestamp)
                    || !ObjectEquality.areEqual(this.macName, obj.macName)
                    || !ObjectEquality.areEqual(this.hostName, obj.hostName)
                    || !ObjectEquality.areEqual(this.publicIp, obj.publicIp)
                    || !ObjectEquality.areEqual(this.macAddr, obj.macAddr)
                    || !ObjectEquality.areEqual(this.macIP, obj.macIP)
                    || !ObjectEquality.areDeepEqual(this.macHWAddr, obj.macHWAddr)
                    || !ObjectEquality.areEqual(this.macNetDevType, obj.macNetDevType)
                    || !ObjectEquality.areEqual(this.securityCode, obj.securityCode)
                    || !ObjectEquality.areEqual(this.macPort, obj.macPort)
                    || !ObjectEquality.areEqual(this.resolutionKey, obj.resolutionKey)
                    || !ObjectEquality.areEqual(this.macResolutionWidth, obj.macResolutionWidth)
                    || !ObjectEquality.areEqual(this.macResolutionHeight, obj.macResolutionHeight)
                    || !ObjectEquality.areEqual(this.macOnline, obj.macOnline)
                    || !ObjectEquality.areEqual(this.macIsGroup, obj.macIsGroup)
                    || !ObjectEquality.areDeepEqual(this.macHelloKey, obj.macHelloKey)
                    || !ObjectEquality.areEqual(this.macOsDomain, obj.macOsDomain)
                    || !ObjectEquality.areEqual(this.macOsAcct, obj.macOsAcct)
                    || !ObjectEquality.areEqual(this.macOsPwd, obj.macOsPwd)
                    || !ObjectEquality.areDeepEqual(this.macPersonalCode, obj.macPersonalCode)
                    || !ObjectEquality.areEqual(this.sharedToken, obj.sharedToken)
                    || !ObjectEquality.areEqual(this.sharedSpid, obj.sharedSpid)
                    || !ObjectEquality.areEqual(this.sharedCredential, obj.sharedCredential)
                    || !ObjectEquality.areEqual(this.sharedRemark, obj.sharedRemark)
                    || !ObjectEquality.areEqual(this.category, obj.category)
                    || !ObjectEquality.areEqual(this.macWorkType, obj.macWorkType)
                    || !ObjectEquality.areDeepEqual(this.macAuthKey, obj.macAuthKey)
                    || !ObjectEquality.areEqual(this.macForceAuth, obj.macForceAuth)
                    || !ObjectEquality.areEqual(this.macUid, obj.macUid)
                    || !ObjectEquality.areEqual(this.macSCUUid, obj.macSCUUid)
                    || !ObjectEquality.areEqual(this.macRelayKey, obj.macRelayKey)
                    || !ObjectEquality.areEqual(this.macServerType, obj.macServerType)
                    || !ObjectEquality.areEqual(this.tag, obj.tag)
                    || !ObjectEquality.areEqual(this.touchMode, obj.touchMode)
                    || !ObjectEquality.areEqual(this.macEnableCamera, obj.macEnableCamera)
                    || !ObjectEquality.areEqual(this.macRDPType, obj.macRDPType)
                    || !ObjectEquality.areDeepEqual(this.macProbeKey, obj.macProbeKey)
                    || !ObjectEquality.areEqual(this.reserved, obj.reserved)
                    || !ObjectEquality.areDeepEqual(this.extraIds, obj.extraIds)
                    || !ObjectEquality.areEqual(this.macKind, obj.macKind)
                    || !ObjectEquality.areEqual(this.macLanSSL, obj.macLanSSL)
                    || !ObjectEquality.areEqual(this.macConnectByHostname, obj.macConnectByHostname)
                    || !ObjectEquality.areEqual(this.capabilityMask, obj.capabilityMask)
                    || !ObjectEquality.areEqual(this.featureMask, obj.featureMask)
                    || !ObjectEquality.areEqual(this.flags, obj.flags)
                    || !ObjectEquality.areEqual(this.serverPack, obj.serverPack)
            ||
                    !ObjectEquality.areEqual(this.sessionFlag, obj.sessionFlag)
            ||
                    !ObjectEquality.areEqual(this.localRelay, obj.localRelay)
            ||
                    !ObjectEquality.areEqual(this.osDomains, obj.osDomains)
                ) ? false : true;
    }

    /**
     * Hashes the same set of fields that equals compares, keeping equal beans on equal hashes.
     */
    @Override
    public int hashCode() {
        return ObjectEquality.hashAll(
                this.serverId, this.version, this.sharedMode, this.sessionKey, this.timestamp, this.macName, this.hostName, this.publicIp, this.macAddr
                , this.macIP, this.macHWAddr, this.macNetDevType, this.securityCode, this.macPort, this.resolutionKey, this.macResolutionWidth, this.macResolutionHeight
                , this.macOnline, this.macIsGroup, this.macHelloKey, this.macOsDomain,this.osDomains, this.macOsAcct, this.macOsPwd, this.macPersonalCode
                , this.sharedToken, this.sharedSpid, this.sharedCredential, this.sharedRemark, this.category, this.macWorkType, this.macAuthKey,
                this.macForceAuth, this.macUid, this.macSCUUid, this.macRelayKey, this.macServerType, this.tag, this.touchMode, this.macEnableCamera
                , this.macRDPType, this.macProbeKey, this.reserved, this.extraIds, this.macKind, this.macLanSSL, this.macConnectByHostname
                , this.capabilityMask, this.featureMask, this.flags, this.serverPack, this.sessionFlag, this.localRelay
        );
    }

    public String getRelayHost() {
        return macRelayAddr;
    }

    public void setRelayHost(String relayAddress) {
        this.macRelayAddr = relayAddress;
    }

    public Session.SESSION_TYPE getSessionType() {
        return sessionType;
    }

    /**
     * Maps null to DESKTOP so the session-flag switches always receive a type.
     */
    public void setSessionType(Session.SESSION_TYPE sessionType) {
        this.sessionType = (sessionType == null) ? Session.SESSION_TYPE.DESKTOP : sessionType;
    }

    /**
     * Servers of category 8 or 10 are identified by their shared token, all others by their UID.
     */
    public String getConnectionId() {
        if ((8 == category) || (10 == category)) {
            return this.sharedToken;
        } else {
            return this.macUid;
        }
    }

    /**
     * Names only codes 1 and 2; any other value, such as 0, yields UNKNOWN.
     */
    public static String connectionTypeName(int connectionType) {
        String ret = "UNKNOWN";
        switch (connectionType) {
            case 1:
                ret = "DIRECT";
                break;
            case 2:
                ret = "RELAY";
                break;
        }

        return ret;
    }
    /**
     * Printed as SC_UUID by toString and included in both equals and hashCode.
     */
    private String macSCUUid;
}
