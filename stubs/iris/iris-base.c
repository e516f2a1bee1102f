/*
 * Stand-in for the native discovery library "iris-base": the probe a handshake runs against one
 * address of a computer. The stand-in puts nothing on the network: an address counts as answering
 * when it is given (not empty), which is what lets a session handshake go on here.
 */
#include <string.h>

int iris_probe(const char *address, int port)
{
    (void) port;
    return address != NULL && address[0] != '\0';
}
