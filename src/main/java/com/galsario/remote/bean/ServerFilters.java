/*
 * Validates and deduplicates ServerBean lists. Each filter judges a candidate against one quoted
 * bean, and a null quote means nothing has been kept yet. CompositeFilter chains filters so that a
 * candidate passes only when every filter accepts it. filterList applies that chain to each
 * candidate against the beans already kept and preserves input order.
 */
package com.galsario.remote.bean;

import android.text.TextUtils;

import com.galsario.remote.utils.ObjectEquality;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerFilters {
    private static final Logger logger = LoggerFactory.getLogger("ST-Main");

    public static interface ServerBeanFilter {
        /**
         * quoted may be null when there is no earlier bean to compare with; return true to keep
         * the candidate.
         */
        boolean accept(final ServerBean candidate, final ServerBean quoted);
    }

    public static class InvalidHostFilter implements ServerBeanFilter {
        @Override
        public boolean accept(final ServerBean candidate, final ServerBean quoted) {
            if (candidate == null) {
                return false;
            }
            final String macIP = candidate.getMacIP();
            final String macAddr = candidate.getMacAddr();
            // A host passes if either the IP or the address string is non-empty.
            if (TextUtils.isEmpty(macIP) && TextUtils.isEmpty(macAddr)) {
                logger.warn("[ServerBeanFilter] --> Skip invalid IP or Host");
                return false;
            }
            return true;
        }
    }

    public static class DuplicateIpFilter implements ServerBeanFilter {
        @Override
        public boolean accept(final ServerBean candidate, final ServerBean quoted) {
            if (candidate == null) {
                return false;
            } else if (quoted == null) {
                return true;
            }

            // A duplicate needs all seven endpoint fields to match. Other fields, such as the name
            // or hardware address, are ignored, so two beans that differ only there still count as
            // duplicates.
            final boolean bDuplicate = ObjectEquality.areEqual(candidate.getMacIP(), quoted.getMacIP()) &&
                    ObjectEquality.areEqual(candidate.getMacPort(), quoted.getMacPort()) &&
                    ObjectEquality.areEqual(candidate.getMacAddr(), quoted.getMacAddr()) &&
                    ObjectEquality.areEqual(candidate.getMacWorkType(), quoted.getMacWorkType()) &&
                    ObjectEquality.areEqual(candidate.getMacRelayKey(), quoted.getMacRelayKey()) &&
                    ObjectEquality.areEqual(candidate.isLocalRelay(), quoted.isLocalRelay()) &&
                    ObjectEquality.areEqual(candidate.isMacConnectByHostname(), quoted.isMacConnectByHostname());
            if (bDuplicate) {
                logger.warn("[ServerBeanFilter] --> Skip the duplicated ip:port- [[{}][{}] : {}], mac:{}",
                        candidate.getMacIP(),
                        candidate.getMacAddr(),
                        candidate.getMacPort(),
                        candidate.getMacHWAddrString());
            }

            return !bDuplicate;
        }
    }
    
    public static class DuplicateBeanFilter implements ServerBeanFilter {
        @Override
        public boolean accept(final ServerBean candidate, final ServerBean quoted) {
            // Unlike DuplicateIpFilter, this compares whole beans through ObjectEquality.areEqual
            // rather than selected endpoint fields.
            final boolean bDuplicated = ObjectEquality.areEqual(candidate, quoted);
            if (bDuplicated) {
                logger.warn("[ServerBeanFilter] --> Skip the duplicated equal serverBean");
            }
            return !bDuplicated;
        }
    }

    public static class CompositeFilter implements ServerBeanFilter {
        private final ServerBeanFilter[] filters;

        public CompositeFilter(final ServerBeanFilter[] filters) {
            this.filters = filters;
        }

        public List<ServerBean> filterList(final List<ServerBean> candicates) {
            // Null or empty input gives null, not an empty list, so callers must null-check the
            // result.
            if (candicates == null || candicates.size() == 0) {
                logger.warn("[ServerBeanFilter] --> empty candidates");
                return null;
            }

            final List<ServerBean> result = new ArrayList<ServerBean>();
            boolean bAccepted;
            for (ServerBean candidate : candicates) {
                bAccepted = false;
                // While nothing is kept, including after earlier candidates were rejected, a
                // candidate is tested only against null. Example with the invalid-host and
                // duplicate-IP filters: A is kept; B, which matches A's endpoint, fails against A;
                // C, which differs from A, is kept, giving [A, C].
                if (result.size() != 0) {
                    // a candidate is kept only if it passes against every already kept bean
                    for (ServerBean quoted : result) {
                        bAccepted = accept(candidate, quoted);
                        if (!bAccepted) {
                            break;
                        }
                    }
                } else {
                    bAccepted = accept(candidate, null);
                }

                if (bAccepted) {
                    result.add(candidate);
                }
            }

            return result;
        }

        @Override
        public boolean accept(final ServerBean candidate, final ServerBean quoted) {
            boolean bAccepted = true;
            // A null or empty filter array accepts everything; otherwise the first filter that
            // rejects ends the check.
            if (filters != null && filters.length != 0) {
                for (ServerBeanFilter filter : filters) {
                    bAccepted = filter.accept(candidate, quoted);
                    if (!bAccepted) {
                        break;
                    }
                }
            }
            return bAccepted;
        }
    }
}
