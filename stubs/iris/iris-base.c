/*
 * Stand-in for the native discovery library "iris-base": the probe a handshake runs against one
 * address of a computer. The stand-in puts nothing on the network. An address of this device
 * (loopback) answers on the local network; any other given address answers through the relay,
 * since the computer's own network is not this device's; an empty address does not answer.
 */
#include <string.h>

/* 0: no answer, 1: answers on the local network, 2: answers through the relay */
int iris_probe(const char *address, int port)
{
    (void) port;
    if (address == NULL || address[0] == '\0') {
        return 0;
    }
    if (strncmp(address, "127.", 4) == 0 || strcmp(address, "localhost") == 0 || strcmp(address, "::1") == 0) {
        return 1;
    }
    return 2;
}
