/*
 * Declares the product editions as an enum. Each edition ties a short product code to its server
 * product, connection product type, package name and discovery error display mode. Callers map a
 * code string to its edition with fromCode. The code and package strings live in two nested holder
 * classes, and the enum constructors read their private static fields.
 */
package com.galsario.remote.flavor;

import com.galsario.fulong.ServerType;
import com.galsario.fulong.task.DiscoveryError;
import com.galsario.remote.tracking.ConnTypes;

public interface FlavorPolicy {

    enum Edition {
        STP(ProductCodes.stpCode, ServerType.Product.STP, ConnTypes.ProductType.STP, PackageNames.personalPackage, DiscoveryError.DisplayMode.SIMPLE),
        /**
         * STB is the only edition using the compact display mode; the other two use the simple
         * one.
         */
        STB(ProductCodes.stbCode, ServerType.Product.STB, ConnTypes.ProductType.STB, PackageNames.businessPackage, DiscoveryError.DisplayMode.COMPACT),
        STE(ProductCodes.steCode, ServerType.Product.STE, ConnTypes.ProductType.STE, PackageNames.enterprisePackage, DiscoveryError.DisplayMode.SIMPLE);

        public String productCode;
        public ServerType.Product fulongEdition;
        public ConnTypes.ProductType remoteEdition;
        public String packageName;
        public DiscoveryError.DisplayMode displayMode;

        Edition(String productCode, ServerType.Product fulongEdition,
                ConnTypes.ProductType remoteEdition, String packageName, DiscoveryError.DisplayMode displayMode) {

            this.productCode = productCode;
            this.fulongEdition = fulongEdition;
            this.remoteEdition = remoteEdition;
            this.packageName = packageName;
            this.displayMode = displayMode;
        }

        /**
         * Scans editions in declaration order and compares codes ignoring case, so "STB" and "stb"
         * both give STB. An unknown or null code matches nothing and returns null.
         */
        public static Edition fromCode(String code) {
            for (Edition edition : values()) {
                if (edition.productCode.equalsIgnoreCase(code)) {
                    return edition;
                }
            }
            return null;
        }
    }

    /**
     * Shared by the enum constants as their product codes; fromCode matches against these values.
     */
    class ProductCodes {
        private static String stpCode = "stp";
        private static String stbCode = "stb";
        private static String steCode = "ste";
    }

    /**
     * Package names assigned per edition in the enum declarations above.
     */
    class PackageNames {
        private static String businessPackage = "galsario.business";
        private static String personalPackage = "galsario.personal";
        private static String enterprisePackage = "galsario.enterprise";
    }
}
