/*
 * Holds a fixed list of twenty opaque strings that all share one comma-separated layout. The class
 * adds no logic; callers index the public array directly.
 */
package com.galsario.remote;

public final class EncodedStrings {
    /**
     * The final modifier fixes only the array reference, so any caller can still replace
     * individual entries.
     */
    public static final String[] ENCODED_VALUES = {
        "E2,72,ijJj5ZKZSD4XQ312r6pC5qzhHzGCBk8Z",
        "E2,65,mgZUzmEZSjX4XMKPeUdsm9RRGkhRuz8i",
        "E2,45,jY6aN32kYumN2RLZXm5inN6WUG8koBdV",
        "E2,32,vvUPJO4b1G22CA4X6mhTEOJy0WBf1Mnj",
        "E2,38,p9DHQX1qpHvFGQpXcZWDOKsmWL8jWVnv",
        "E2,90,eETy9ztxEjgV1KUI2PDzK5SbGWc0NMQk",
        "E2,52,okFtkmBy6y8EWRiOYlcQEOtU712qwKtT",
        "E2,80,fO7CDShOxCbFVD7KPCkylD4i1nMDEG92",
        "E2,10,zulDmwK2WP4Zb38Y9OrUBU0IO5NchTw7",
        "E2,16,mGvMRtHnfltdfWjgrXXMR1bPyRjD3RWC",
        "E2,49,zIYZ1da3q0bvzMgTXrfyaDt9yYCsAYeX",
        "E2,11,u5wi896bkKhvdbxgA2CTyIJisMppGYwU",
        "E2,31,biIDPyKpYaqiYxBSVwRtfqZrrHphHUXK",
        "E2,78,eHFLLOfEgtU9kByr0EdbHWvnsnWEOGSm",
        "E2,2,c0VylTVnD5mPa7PBNytMQ9gYFaLkffvB",
        "E2,36,l75YhLWF05xmbnEFeB3AE6uCdPnkNVc2",
        "E2,97,dca5YYzqnGDnXE7F8L34zy20KFuCjGe7",
        "E2,77,gaNpf5VJcDX5LGKPcgOtROghxvkz8jVm",
        "E2,28,pRXHmT9OJMqCXNqFHDjdK8RXqUCQuTw2",
        "E2,69,jmiCPtmRm435wwwxtkMfS36unpEN0oSa"
    };

}
