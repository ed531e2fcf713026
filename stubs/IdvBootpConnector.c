/*
 * Stand-in for the native IdvBootpConnector library, which reaches the IDV BOOTP server (a BOOTP
 * server program on Windows). Neither can be had here, so this library plays that server on a UDP
 * socket of this machine: the port is the environment setting IDV_BOOTP_PORT (no setting: no IDV
 * server), and IDV_BOOTP_REMOTE=1 makes the server count as remote. It has only the native
 * methods of shiva.nm.core.bootp2.IDVBootpConnector that the Java code calls.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <poll.h>
#include <time.h>
#include <netinet/in.h>
#include <arpa/inet.h>
#include <sys/socket.h>

#define PACKET_SIZE 300
#define WAIT_MS 5000

/* The state of one connector, kept in the Java object's BootpServerHandle. */
typedef struct
{
    int sock;
    int found;                          /* a request is held */
    unsigned char request[PACKET_SIZE]; /* the held request */
    struct sockaddr_in requestFrom;     /* who sent the held request */
    struct in_addr requestTo;           /* this machine's address that it reached */
    struct sockaddr_in replyTo;         /* sender of the last request received */
} Connector;

static void setBoolean(JNIEnv *env, jobject obj, const char *name, int value)
{
    jfieldID id = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, "Z");
    (*env)->SetBooleanField(env, obj, id, value ? JNI_TRUE : JNI_FALSE);
}

static jfieldID handleField(JNIEnv *env, jobject obj)
{
    return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), "BootpServerHandle", "J");
}

static Connector *getConnector(JNIEnv *env, jobject obj)
{
    return (Connector *) (intptr_t) (*env)->GetLongField(env, obj, handleField(env, obj));
}

static int serverPort(void)
{
    const char *port = getenv("IDV_BOOTP_PORT");
    return port == NULL ? 0 : atoi(port);
}

static long long nowMs(void)
{
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (long long) ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

JNIEXPORT void JNICALL Java_shiva_nm_core_bootp2_IDVBootpConnector_initBootpSrvAccess(JNIEnv *env, jobject obj)
{
    int port = serverPort();
    int on = 1;
    struct sockaddr_in addr;
    Connector *c;
    int sock;

    setBoolean(env, obj, "InitOK", 0);
    if (port <= 0 || port > 65535)
        return;
    sock = socket(AF_INET, SOCK_DGRAM, 0);
    if (sock < 0)
        return;
    setsockopt(sock, IPPROTO_IP, IP_PKTINFO, &on, sizeof(on));
    memset(&addr, 0, sizeof(addr));
    addr.sin_family = AF_INET;
    addr.sin_addr.s_addr = htonl(INADDR_ANY);
    addr.sin_port = htons(port);
    if (bind(sock, (struct sockaddr *) &addr, sizeof(addr)) < 0)
    {
        close(sock);
        return;
    }
    c = calloc(1, sizeof(Connector));
    c->sock = sock;
    (*env)->SetLongField(env, obj, handleField(env, obj), (jlong) (intptr_t) c);
    setBoolean(env, obj, "InitOK", 1);
}

/* Takes the requests that reach the socket, up to WAIT_MS, until one (op 1) comes from the MAC. */
JNIEXPORT void JNICALL Java_shiva_nm_core_bootp2_IDVBootpConnector_findBootpRequest(JNIEnv *env, jobject obj, jbyteArray macAddress)
{
    Connector *c = getConnector(env, obj);
    unsigned char mac[6], zero[6] = {0};
    long long deadline = nowMs() + WAIT_MS;

    setBoolean(env, obj, "RequestFound", 0);
    if (c == NULL || macAddress == NULL)
        return;
    c->found = 0;
    (*env)->GetByteArrayRegion(env, macAddress, 0, 6, (jbyte *) mac);
    for (;;)
    {
        unsigned char buf[1500];
        char control[256];
        struct sockaddr_in from;
        struct iovec iov = { buf, sizeof(buf) };
        struct msghdr msg;
        struct cmsghdr *cm;
        struct pollfd pfd = { c->sock, POLLIN, 0 };
        long long left = deadline - nowMs();
        ssize_t n;

        if (left <= 0 || poll(&pfd, 1, (int) left) <= 0)
            return;
        memset(&msg, 0, sizeof(msg));
        msg.msg_name = &from;
        msg.msg_namelen = sizeof(from);
        msg.msg_iov = &iov;
        msg.msg_iovlen = 1;
        msg.msg_control = control;
        msg.msg_controllen = sizeof(control);
        n = recvmsg(c->sock, &msg, 0);
        if (n < 34 || buf[0] != 1)
            continue;
        if (memcmp(mac, zero, 6) != 0 && memcmp(buf + 28, mac, 6) != 0)
            continue;
        memset(c->request, 0, PACKET_SIZE);
        memcpy(c->request, buf, n < PACKET_SIZE ? n : PACKET_SIZE);
        c->requestFrom = from;
        c->requestTo.s_addr = htonl(INADDR_LOOPBACK);
        for (cm = CMSG_FIRSTHDR(&msg); cm != NULL; cm = CMSG_NXTHDR(&msg, cm))
        {
            if (cm->cmsg_level == IPPROTO_IP && cm->cmsg_type == IP_PKTINFO)
                c->requestTo = ((struct in_pktinfo *) CMSG_DATA(cm))->ipi_addr;
        }
        c->found = 1;
        setBoolean(env, obj, "RequestFound", 1);
        return;
    }
}

/* Copies the found request into the array, or zeros when none was found. */
JNIEXPORT void JNICALL Java_shiva_nm_core_bootp2_IDVBootpConnector_receiveBootpRequest(JNIEnv *env, jobject obj, jbyteArray packet)
{
    Connector *c = getConnector(env, obj);
    unsigned char empty[PACKET_SIZE] = {0};
    unsigned char *a;
    jint length = (*env)->GetArrayLength(env, packet);
    jfieldID ip;

    if (length > PACKET_SIZE)
        length = PACKET_SIZE;
    if (c == NULL || !c->found)
    {
        (*env)->SetByteArrayRegion(env, packet, 0, length, (jbyte *) empty);
        return;
    }
    (*env)->SetByteArrayRegion(env, packet, 0, length, (jbyte *) c->request);
    c->replyTo = c->requestFrom;
    c->found = 0;
    /* first octet in the low byte */
    a = (unsigned char *) &c->requestTo.s_addr;
    ip = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), "ipAddressBytes", "I");
    (*env)->SetIntField(env, obj, ip, (jint) (a[0] | (a[1] << 8) | (a[2] << 16) | ((unsigned) a[3] << 24)));
}

/* Sends the reply to the sender of the last request received. */
JNIEXPORT void JNICALL Java_shiva_nm_core_bootp2_IDVBootpConnector_sendBootpReply(JNIEnv *env, jobject obj, jbyteArray reply)
{
    Connector *c = getConnector(env, obj);
    jint length;
    jbyte *bytes;
    ssize_t sent;

    setBoolean(env, obj, "WasPacketSent", 0);
    if (c == NULL || reply == NULL || c->replyTo.sin_port == 0)
        return;
    length = (*env)->GetArrayLength(env, reply);
    bytes = (*env)->GetByteArrayElements(env, reply, NULL);
    sent = sendto(c->sock, bytes, length, 0, (struct sockaddr *) &c->replyTo, sizeof(c->replyTo));
    (*env)->ReleaseByteArrayElements(env, reply, bytes, JNI_ABORT);
    setBoolean(env, obj, "WasPacketSent", sent == length);
}

JNIEXPORT void JNICALL Java_shiva_nm_core_bootp2_IDVBootpConnector_stopBootpSrvAccess(JNIEnv *env, jobject obj)
{
    Connector *c = getConnector(env, obj);

    if (c == NULL)
        return;
    close(c->sock);
    free(c);
    (*env)->SetLongField(env, obj, handleField(env, obj), (jlong) 0);
}

JNIEXPORT void JNICALL Java_shiva_nm_core_bootp2_IDVBootpConnector_isServerRemote(JNIEnv *env, jobject obj)
{
    const char *remote = getenv("IDV_BOOTP_REMOTE");
    int port = serverPort();

    setBoolean(env, obj, "ServerRemote", remote != NULL && strcmp(remote, "1") == 0);
    setBoolean(env, obj, "InitOK", port > 0 && port <= 65535);
}
