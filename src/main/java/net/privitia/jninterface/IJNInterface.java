/*
 * Contract for a named target: takes a parsed request, returns the reply.
 */
package net.privitia.jninterface;

public interface IJNInterface {
    JNReturnMessage invoke(JNInvokeMessage invokeMessage);
}
