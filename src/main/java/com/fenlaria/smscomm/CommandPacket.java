/*
 * Packet that carries only a command type and no payload fields.
 */
package com.fenlaria.smscomm;

public class CommandPacket extends Packet {

    public CommandPacket(int type) {
        super(type);
    }
}
