/*
 * Stand-in for the Bluetooth device that the bridge talks to; it is not the device.
 * It joins BlueCove's emulated radio (-Dbluecove.stack=emulator -Dbluecove.emu.rmiRegistryHost=localhost),
 * takes its address from -Dbluecove.deviceAddress, listens for L2CAP on PSM 0x1001 and
 * sends every packet it receives straight back, one connection after another.
 */
import java.io.IOException;
import java.util.Arrays;

import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connector;

public class DeviceStandIn {

    public static void main(String[] args) throws IOException {
        System.out.println("Device stand-in at " + LocalDevice.getLocalDevice().getBluetoothAddress());
        L2CAPConnectionNotifier server = (L2CAPConnectionNotifier) Connector.open(
                "btl2cap://localhost:1d6f3b8e2a5c4e7f9b0a1c2d3e4f5a6b;bluecovepsm=1001;ReceiveMTU=250;TransmitMTU=250");
        while (true) {
            System.out.println("Waiting for a connection...");
            L2CAPConnection connection = server.acceptAndOpen();
            byte [] buffer = new byte [250];
            try {
                while (true) {
                    byte [] packet = Arrays.copyOf(buffer, connection.receive(buffer));
                    System.out.println("Echoing " + packet.length + "B: " + new String(packet));
                    connection.send(packet);
                }
            } catch (IOException e) {
                System.out.println("Disconnected: " + e);
            }
            connection.close();
        }
    }
}
