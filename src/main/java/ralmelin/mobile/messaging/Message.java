package ralmelin.mobile.messaging;

/** Base of the messages exchanged with the server. */
public abstract class Message {
}
