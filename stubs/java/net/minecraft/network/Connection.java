// Stand-in for Minecraft's Connection (stubs/, see the README): the server's end keeps the packets it received, in order.
package net.minecraft.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.protocol.Packet;

public class Connection {
	public final List<Packet<?>> received = new ArrayList<>();

	public void send(Packet<?> packet) {
		// Kept in order, not sent over a network.
		this.received.add(packet);
	}
}
