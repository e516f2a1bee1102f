/*
 * A URI handler chain with exactly one handler, an EncryptedLinkTarget.LinkTargetBuilder, so
 * resolve yields that builder's target only when it is valid.
 */
package com.galsario.remote.flavor;

import com.galsario.remote.link.EncryptedLinkTarget;

import java.util.ArrayList;

public class DefaultUriChain extends UriHandlerChain {

    public DefaultUriChain() {
        handlers = new ArrayList<>();
        handlers.add(new EncryptedLinkTarget.LinkTargetBuilder());
    }
}
