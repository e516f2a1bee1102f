/*
 * Derives byte keys by SHA-1 for two uses: probe keys built by ProbeKeyBuilder and authentication
 * digests built by AuthKeyBuilder. ProbeKeyBuilder collects candidate fields, and build() picks
 * one ProbeKey implementation by ProbeType; computeHash then returns a 20-byte digest, the
 * hex-decoded relay key, or 20 zero bytes when hashing fails. AuthKeyBuilder is seeded from a
 * ServerBean's category, flags, shared token and shared credential, and build() chooses a hasher
 * by category and flags, optionally attaching the token as an extra value. Each hasher's digest2
 * returns SHA-1 over its fields plus HashUtils.hash(extra), or null on failure. Constructors
 * reject empty required fields with IllegalArgumentException, so the relevant setters must run
 * before build().
 */
package com.galsario.remote.utils;

import android.text.TextUtils;

import com.galsario.remote.bean.ServerBean;
import com.galsario.remote.crypto.HashUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuthKeys {
    /**
     * One logger, shared by the nested key classes, records the hashing errors that their methods
     * catch instead of throwing.
     */
    private static final Logger logger = LoggerFactory.getLogger("ST-Main");

    public static interface ProbeKeys {
        public enum ProbeType {
            PROBE_TYPE_SPID,
            PROBE_TYPE_SC_SRS,
            PROBE_TYPE_RELAY_KEY,
            PROBE_TYPE_SESSION_CODE,
        }

        public interface ProbeKey {
            byte[] computeHash();
        }

        public static class ProbeKeyBuilder {
            /**
             * build() reads only the fields that match the chosen type; values set for the other
             * types are ignored.
             */
            private String spid;
            private ProbeType type;
            private String scUuid;
            private String srsUuid;
            private String relayKey;
            private String sessionCode;

            /**
             * Set probe type.
             *
             * @param type
             * @return this
             */
            public ProbeKeyBuilder setType(ProbeType type) {
                this.type = type;
                return this;
            }

            /**
             * Set spid for {@link ProbeType#PROBE_TYPE_SPID}
             *
             * @param spid
             * @return this
             */
            public ProbeKeyBuilder setSpid(String spid) {
                this.spid = spid;
                return this;
            }

            /**
             * Set scUuid for {@link ProbeType#PROBE_TYPE_SC_SRS}
             *
             * @param scUuid
             * @return this
             */
            public ProbeKeyBuilder setScUuid(String scUuid) {
                this.scUuid = scUuid;
                return this;
            }

            /**
             * Set srsUuid for {@link ProbeType#PROBE_TYPE_SC_SRS}
             *
             * @param srsUuid
             * @return this
             */
            public ProbeKeyBuilder setSrsUuid(String srsUuid) {
                this.srsUuid = srsUuid;
                return this;
            }

            /**
             * Set relayKey for {@link ProbeType#PROBE_TYPE_RELAY_KEY}
             *
             * @param relayKey
             * @return this
             */
            public ProbeKeyBuilder setRelayKey(String relayKey) {
                this.relayKey = relayKey;
                return this;
            }

            /**
             * Set sessionCode for {@link ProbeType#PROBE_TYPE_SESSION_CODE}
             *
             * @param sessionCode
             * @return this
             */
            public ProbeKeyBuilder setSessionCode(String sessionCode) {
                this.sessionCode = sessionCode;
                return this;
            }

            /**
             * Build a {@link ProbeKey} hasher with specific the type
             *
             * @return a probe hasher.
             */
            public ProbeKey build() {
                // type has no default, so setType must be called before build(); without this
                // check a null type would make the switch throw NullPointerException.
                if (type == null) {
                    throw new IllegalArgumentException("probeKeyFactory: Probe builder type should not be null");
                }
                switch (type) {
                    case PROBE_TYPE_SPID:
                        return new ProbeKeySpid(spid);
                    case PROBE_TYPE_SESSION_CODE:
                        return new ProbeKeySessionCode(sessionCode);
                    case PROBE_TYPE_SC_SRS:
                        return new ProbeKeyGroup(scUuid, srsUuid);
                    case PROBE_TYPE_RELAY_KEY:
                        // The uuid is always null here, so the ProbeKeyRelay constructor throws
                        // unless relayKey is non-empty, and computeHash then takes its relayKey
                        // branch.
                        return new ProbeKeyRelay(null, relayKey);
                    default:
                        // All four ProbeType constants have cases above, so this is reached only
                        // by a constant not listed there.
                        throw new IllegalArgumentException("probeKeyFactory: Probe builder unknown type");
                }
            }
        }

        /**
         * Hash by sha1(lowercase spid)
         */
        public static class ProbeKeySpid implements ProbeKey {
            private final String spid;

            private ProbeKeySpid(String spid) {
                this.spid = spid;

                // Because the constructor throws on empty input and the field is final, the empty
                // check in computeHash never returns the zero array for an instance that was
                // actually created.
                if (TextUtils.isEmpty(this.spid)) {
                    throw new IllegalArgumentException("ProbeKeySpid: spid should not be null or zero length");
                }
            }

            @Override
            public byte[] computeHash() {
                // Twenty zero bytes match the SHA-1 output length, so the fallback has the same
                // size as a real digest.
                byte[] hash = new byte[20];
                if (TextUtils.isEmpty(spid)) {
                    return hash;
                }
                try {
                    MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
                    // Case is folded before hashing, so spids that differ only in letter case,
                    // such as User and user, give the same hash; toLowerCase and getBytes use the
                    // device's default locale and charset.
                    hash = sha1.digest(spid.toLowerCase().getBytes());
                } catch (NoSuchAlgorithmException e) {
                    logger.error("hash failed", e);
                }
                return hash;
            }
        }

        /**
         * Key is the relay key converted from hex, else sha1(uuid)
         */
        public static class ProbeKeyRelay implements ProbeKey {
            private final String uuid;
            private final String relayKey;

            private ProbeKeyRelay(String uuid, String relayKey) {
                this.uuid = uuid;
                this.relayKey = relayKey;
                // Either value is enough: the key is accepted when uuid or relayKey is non-empty.
                if (TextUtils.isEmpty(this.uuid) && TextUtils.isEmpty(this.relayKey)) {
                    throw new IllegalArgumentException("ProbeKeyRelay: SRS relaykey should not be null or zero length");
                }
            }

            @Override
            public byte[] computeHash() {
                // relayKey wins whenever both are set. Its decoded bytes are returned unhashed, so
                // the length is whatever hexToBytes produces, not a fixed 20.
                if (!TextUtils.isEmpty(relayKey)) {
                    try {
                        byte[] bytes = ByteUtils.hexToBytes(relayKey);
                        return bytes;
                    } catch (Exception e) {
                        // Any decoding exception yields 20 zero bytes rather than propagating.
                        logger.error("hash failed", e);
                        return new byte[20];
                    }
                } else if (!TextUtils.isEmpty(uuid)) {
                    byte[] hash = new byte[20];
                    try {
                        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
                        // Unlike ProbeKeySpid, the uuid is hashed without lowercasing, so its
                        // letter case changes the result.
                        hash = sha1.digest(uuid.getBytes());
                    } catch (NoSuchAlgorithmException e) {
                        logger.error("hash failed", e);
                    }
                    return hash;
                } else {
                    return new byte[20];
                }
            }
        }

        /**
         * Hash: sha1(scUuid, hexToBytes(srsUuid))
         */
        public static class ProbeKeyGroup implements ProbeKey {
            private final String scUuid;
            private final String srsUuid;

            private ProbeKeyGroup(String scUuid, String srsUuid) {
                this.scUuid = scUuid;
                this.srsUuid = srsUuid;

                if (TextUtils.isEmpty(this.scUuid)) {
                    throw new IllegalArgumentException("ProbeKeyGroup: STE group SC uuid should not be null or zero length");
                }
                if (TextUtils.isEmpty(this.srsUuid)) {
                    throw new IllegalArgumentException("ProbeKeyGroup: STE group SRS uuid should not be null or zero length");
                }
            }

            @Override
            public byte[] computeHash() {
                byte[] hash = new byte[20];
                if (!TextUtils.isEmpty(this.scUuid) && !TextUtils.isEmpty(this.srsUuid)) {
                    try {
                        // Order matters: scUuid goes in as its text bytes, then srsUuid as
                        // hex-decoded bytes; swapping either the order or the encoding changes the
                        // digest.
                        byte[] mUuid = scUuid.getBytes();
                        byte[] mRelayKey = ByteUtils.hexToBytes(srsUuid);
                        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
                        if (mUuid != null) {
                            sha1.update(mUuid);
                        }
                        if (mRelayKey != null) {
                            sha1.update(mRelayKey);
                        }
                        hash = sha1.digest();
                    } catch (Exception e) {
                        logger.error("hash failed", e);
                    }
                }
                return hash;
            }
        }

        /**
         * Hash with sha1(sessionCode)
         */
        public static class ProbeKeySessionCode implements ProbeKey {
            private final String sessionCode;

            private ProbeKeySessionCode(String sessionCode) {
                this.sessionCode = sessionCode;

                if (TextUtils.isEmpty(this.sessionCode)) {
                    throw new IllegalArgumentException("ProbeKeySessionCode: session code should not be null or zero length");
                }
            }

            @Override
            public byte[] computeHash() {
                byte[] hash = new byte[20];
                if (TextUtils.isEmpty(sessionCode)) {
                    return hash;
                }
                try {
                    MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
                    // The session code is hashed exactly as given, with no trimming or case
                    // folding.
                    hash = sha1.digest(sessionCode.getBytes());
                } catch (NoSuchAlgorithmException e) {
                    logger.error("hash failed", e);
                }
                return hash;
            }
        }
    }

    public static interface AuthKey {
        public static class AuthKeyBuilder{
            /**
             * type and flags are copied from the server once and cannot change, so the hasher
             * chosen in build() depends only on the ServerBean passed to the constructor.
             */
            private final int type;
            private final int flags;
            private String sessionPwd; // withSessionPwd
            private String spid; // withSpid
            private String token; // withToken
            private String sessionCredential; // withSessionCredential
            private String credential; // withCredential
            private String sessionToken; // withSessionToken

            public AuthKeyBuilder(ServerBean server){
                this.type = server.getCategory();
                this.flags = server.getFlags();
                // Both sessionCredential and sessionToken start as the server's shared token;
                // calling withSessionCredential or withSessionToken afterwards replaces that
                // default.
                this.withSessionCredential(server.getSharedToken());
                this.withCredential(server.getSharedCredential());
                this.withSessionToken(server.getSharedToken());

            }

            public AuthKeyBuilder withSessionPwd(final String sessionPwd) {
                this.sessionPwd = sessionPwd;
                return this;
            }

            public AuthKeyBuilder withSpid(final String spid) {
                this.spid = spid;
                return this;
            }

            public AuthKeyBuilder withToken(final String token) {
                this.token = token;
                return this;
            }

            public AuthKeyBuilder withSessionCredential(final String credential) {
                this.sessionCredential = credential;
                return this;
            }

            public AuthKeyBuilder withCredential(final String credential) {
                this.credential = credential;
                return this;
            }

            public AuthKeyBuilder withSessionToken(final String sessionToken) {
                this.sessionToken = sessionToken;
                return this;
            }

            /**
             * Worked example: for category 1 with flags 0x44, the default branch sees bit 0x40 and
             * builds SpidNoPwdAuthKey(spid, credential), then bit 4 attaches the token through
             * setExtra.
             */
            public AuthKeyHasher build() {
                AuthKeyBase keyHasher = null;
                // Categories 3, 8 and 10 use the session credential with the credential, and
                // category 9 uses the session token with the credential. Every other category uses
                // spid with either the credential or the session password. The chosen constructor
                // throws IllegalArgumentException when its required inputs are empty, and build()
                // lets that propagate.
                switch (type) {
                    case 3:
                    case 8:
                    case 10:
                        keyHasher = new SharedAuthKey(sessionCredential, credential);
                        break;
                    case 9:
                        keyHasher = new RmmAuthKey(sessionToken, credential);
                        break;
                    default:
                        // flag 0x40: authenticate with credential instead of password
                        if ((flags & 0x40) > 0) {
                            keyHasher = new SpidNoPwdAuthKey(spid, credential);
                        } else {
                            keyHasher = new SpidAuthKey(spid, sessionPwd);
                        }
                        break;
                }
                // flag 4: token is mixed into the hash
                if ((flags & 4) > 0) {
                    // With a null or empty token this flag has no effect on the result, because
                    // digest2 skips an empty extra.
                    keyHasher.setExtra(token);
                }
                return keyHasher;
            }
        }

        public static interface AuthKeyHasher {
            /**
             * Implementations return null instead of throwing when the digest cannot be computed.
             */
            byte[] digest2();
        }

        /**
         * Classes declared in an interface are implicitly public and static, so this base and its
         * subclasses need no enclosing instance; each subclass supplies digest2.
         */
        abstract class AuthKeyBase implements AuthKeyHasher {

            /**
             * Read by each subclass's digest2; stays null until setExtra is called.
             */
            protected String extra;

            /**
             * Extra value hashed into digest2 when not empty
             *
             * @param extra
             * @return this
             */
            public AuthKeyBase setExtra(String extra) {
                this.extra = extra;
                return this;
            }

        }

        public class SpidAuthKey extends AuthKeyBase {
            private final String spid;
            private final String pwd;

            /**
             * Emptiness is checked before trimming, so a spid made only of spaces passes here, is
             * stored as an empty string, and digest2 then returns null for it.
             */
            private SpidAuthKey(String spid, String pwd) {
                if (TextUtils.isEmpty(spid))
                    throw new IllegalArgumentException("AuthKeySpid: spid should not be null or zero length");
                if (TextUtils.isEmpty(pwd))
                    throw new IllegalArgumentException("AuthKeySpid: pwd should not be null or zero length");

                // force to use lowercase
                this.spid = spid.trim().toLowerCase();
                this.pwd = pwd;
            }

            /**
             * sha1(spid + pwd [, hash(extra)])
             */
            @Override
            public byte[] digest2() {
                // Failure is signalled by null, not by a zero-filled array as in the probe keys;
                // callers must check for it.
                byte[] digestHash = null;
                if (TextUtils.isEmpty(spid))
                    return digestHash;

                if (TextUtils.isEmpty(pwd))
                    return digestHash;

                try {
                    MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
                    // spid and pwd are joined into one string before encoding, so user plus pw
                    // hashes exactly the bytes of userpw.
                    sha1.update((spid + pwd).getBytes());
                    if (!TextUtils.isEmpty(extra)) {
                        // The extra value is first reduced by HashUtils.hash, and that result, not
                        // the raw text, is appended to the digest input.
                        sha1.update(HashUtils.hash(extra.getBytes()));
                    }
                    digestHash = sha1.digest();
                } catch (NoSuchAlgorithmException e) {
                    logger.error("AuthKeySpid hash failed:\n", e);
                } catch (Exception e) {
                    // Any other exception, such as one from HashUtils.hash, is logged the same way
                    // and also leaves the result null.
                    logger.error("AuthKeySpid hash failed:\n", e);
                }
                return digestHash;
            }
        }

        public class SpidNoPwdAuthKey extends AuthKeyBase {
            private final String spid;
            private final String credential;

            private SpidNoPwdAuthKey(String spid, final String credential) {
                if (TextUtils.isEmpty(spid))
                    throw new IllegalArgumentException("AuthKeySpidNoPwd: spid should not be null or zero length");
                if (TextUtils.isEmpty(credential))
                    throw new IllegalArgumentException("AuthKeySpidNoPwd: credential should not be null or zero length");

                // force to use lowercase for no password
                this.spid = spid.trim().toLowerCase();
                // Only spid is normalised; the credential is kept verbatim and later read as a hex
                // string.
                this.credential = credential;
            }

            /**
             * sha1(spid, hexToBytes(credential) [, hash(extra)])
             */
            @Override
            public byte[] digest2() {
                byte[] digestHash = null;
                if (TextUtils.isEmpty(spid))
                    return digestHash;

                if (TextUtils.isEmpty(credential))
                    return digestHash;

                try {
                    MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
                    sha1.update(spid.getBytes());
                    // The credential contributes its hex-decoded bytes; if decoding throws, the
                    // generic catch below returns null.
                    sha1.update(ByteUtils.hexToBytes(credential));
                    if (!TextUtils.isEmpty(extra)) {
                        sha1.update(HashUtils.hash(extra.getBytes()));
                    }
                    digestHash = sha1.digest();
                } catch (NoSuchAlgorithmException e) {
                    logger.error("AuthKeySpidNoPwd hash failed:\n", e);
                } catch (Exception e) {
                    logger.error("AuthKeySpidNoPwd hash failed:\n", e);
                }
                return digestHash;
            }
        }

        public class RmmAuthKey extends AuthKeyBase {

            private final String sessionPwd;
            private final String credential;

            /**
             * build() passes the builder's sessionToken here, so by default this value is the
             * server's shared token; it is hashed without trimming or case folding.
             */
            private RmmAuthKey(String sessionPwd, final String credential) {
                this.sessionPwd = sessionPwd;
                this.credential = credential;

                if (TextUtils.isEmpty(this.sessionPwd))
                    throw new IllegalArgumentException("AuthKeyRmm: sessionPwd should not be null or zero length");
                if (TextUtils.isEmpty(this.credential))
                    throw new IllegalArgumentException("AuthKeyRmm: credential should not be null or zero length");
            }

            /**
             * sha1(sessionPwd, hexToBytes(credential) [, hash(extra)])
             */
            @Override
            public byte[] digest2() {
                byte[] digestHash = null;
                if (TextUtils.isEmpty(sessionPwd))
                    return digestHash;

                if (TextUtils.isEmpty(credential))
                    return digestHash;

                try {
                    MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
                    sha1.update(sessionPwd.getBytes());
                    sha1.update(ByteUtils.hexToBytes(credential));
                    if (!TextUtils.isEmpty(extra)) {
                        sha1.update(HashUtils.hash(extra.getBytes()));
                    }
                    digestHash = sha1.digest();
                } catch (NoSuchAlgorithmException e) {
                    logger.error("AuthKeyRmm hash failed:\n", e);
                } catch (Exception e) {
                    logger.error("AuthKeyRmm hash failed:\n", e);
                }
                return digestHash;
            }
        }

        public class SharedAuthKey extends AuthKeyBase {
            private final String token;
            private final String credential;

            /**
             * build() passes sessionCredential as the token, and AuthKeyBuilder's constructor
             * seeds that from the server's shared token.
             */
            private SharedAuthKey(String token, final String credential) {
                this.token = token;
                this.credential = credential;

                if (TextUtils.isEmpty(this.token))
                    throw new IllegalArgumentException("AuthKeyShared: token should not be null or zero length");
                if (TextUtils.isEmpty(this.credential))
                    throw new IllegalArgumentException("AuthKeyShared: credential should not be null or zero length");
            }

            /**
             * sha1(token, hexToBytes(credential) [, hash(extra)])
             */
            @Override
            public byte[] digest2() {
                byte[] digestHash = null;
                if (TextUtils.isEmpty(token))
                    return digestHash;

                if (TextUtils.isEmpty(credential))
                    return digestHash;

                try {
                    MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
                    sha1.update(token.getBytes());
                    sha1.update(ByteUtils.hexToBytes(credential));
                    if (!TextUtils.isEmpty(extra)) {
                        sha1.update(HashUtils.hash(extra.getBytes()));
                    }
                    digestHash = sha1.digest();
                } catch (NoSuchAlgorithmException e) {
                    logger.error("AuthKeyShared hash failed:\n", e);
                } catch (Exception e) {
                    logger.error("AuthKeyShared hash failed:\n", e);
                }
                return digestHash;
            }
        }
    }
}
