/*
 * Stand-in for MicroEmulator's sms:// connection, which opens to null. Each sent
 * message is recorded as a line "address<TAB>text" in the file named by the system
 * property wauwwee.sms.file.
 */
package org.microemu.cldc.sms;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Date;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements MessageConnection, ClosedConnection {

    public javax.microedition.io.Connection open(String name) throws IOException {
        return new Connection();
    }

    public Message newMessage(String type) {
        return newMessage(type, null);
    }

    public Message newMessage(String type, final String address) {
        return new TextMessage() {
            private String to = address, text;

            public String getAddress() { return to; }
            public void setAddress(String addr) { to = addr; }
            public Date getTimestamp() { return new Date(); }
            public String getPayloadText() { return text; }
            public void setPayloadText(String data) { text = data; }
        };
    }

    /**
     * Always 1 here, however long the text is, whereas WMA counts the segments the message needs
     * and returns 0 when it cannot be sent.
     */
    public int numberOfSegments(Message msg) {
        return 1;
    }

    public Message receive() throws IOException {
        throw new IOException("Receiving is not supported");
    }

    public void send(Message msg) throws IOException {
        String address = msg.getAddress().substring("sms://".length());
        Writer out = new FileWriter(System.getProperty("wauwwee.sms.file"), true);
        try {
            out.write(address + "\t" + ((TextMessage) msg).getPayloadText() + "\n");
        } finally {
            out.close();
        }
    }

    public void setMessageListener(MessageListener l) {
    }

    public void close() {
    }
}
