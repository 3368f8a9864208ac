/*
 * Stand-in for the phone's user: MicroEmulator asks nobody and answers "unknown"
 * (-1) to every permission check. Registered with --impl, this grants the file
 * read permission the MIDlet asks for, so its file lists come newest first.
 */
package org.microemu.cldc.file;

import java.util.Map;

import org.microemu.app.util.MIDletSystemProperties;
import org.microemu.microedition.ImplementationInitialization;

public class ReadGranted implements ImplementationInitialization {

    public void registerImplementation(Map parameters) {
        MIDletSystemProperties.setPermission("javax.microedition.io.Connector.file.read", 1);
    }

    public void notifyMIDletStart() {
    }

    public void notifyMIDletDestroyed() {
    }
}
