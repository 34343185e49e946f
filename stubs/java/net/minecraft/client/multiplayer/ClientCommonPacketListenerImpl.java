// Stand-in for Minecraft's ClientCommonPacketListenerImpl (stubs/, see the README): sends packets over its connection.
package net.minecraft.client.multiplayer;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;

public class ClientCommonPacketListenerImpl {
	protected final Connection connection;

	public ClientCommonPacketListenerImpl(Connection connection) {
		this.connection = connection;
	}

	public Connection getConnection() {
		return this.connection;
	}

	public void send(Packet<?> packet) {
		this.connection.send(packet);
	}
}
