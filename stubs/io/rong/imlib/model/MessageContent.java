// Stand-in for the IM SDK: the base of every message content; its class's MessageTag names it.
package io.rong.imlib.model;

public abstract class MessageContent {
}
