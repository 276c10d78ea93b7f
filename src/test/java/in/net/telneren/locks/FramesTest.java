/*
 * Checks the byte-level helpers that the lock protocols rest on, with no screen or server
 * involved. It covers the CRC check on whole frames, the Omni parser finding a frame that does not
 * start at the first byte, the hex conversions and the split into 20-byte packets. Each test calls
 * the helpers directly and compares exact bytes.
 */
package in.net.telneren.locks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

import in.net.telneren.bluetooth.BluetoothUtil;
import in.net.telneren.bluetooth.HexUtil;
import in.net.telneren.bluetooth.OmniBTBluetoothGatt;
import in.net.telneren.bluetooth.OmniBTLockCallBackHandler;
import in.net.telneren.encryption.AES;
import in.net.telneren.utils.CRCUtil;

/** The rules under the lock protocols: frame checks, hex and the 20-byte packets. */
@RunWith(RobolectricTestRunner.class)
public class FramesTest {

    // An Omni key answer: FE, R + 0x32 (R = 0x10), key 0, command 0x11, length 1, data A5, all XOR R,
    // then CRC-16/MODBUS 2DF5 high byte first.
    private static final byte[] KEY_FRAME = HexUtil.hexStringToBytes("FE42100111B52DF5");

    @Test
    public void omniFrameIsCheckedAndDecoded() {
        // CheckCRC takes a whole frame with its last two check bytes included; it must accept the
        // key frame and a nine-byte run with its check appended.
        assertTrue(CRCUtil.CheckCRC(KEY_FRAME));
        assertTrue(CRCUtil.CheckCRC(HexUtil.hexStringToBytes("313233343536373839" + "4B37")));
        // The two check bytes are swapped, so the check also pins their order.
        assertFalse(CRCUtil.CheckCRC(HexUtil.hexStringToBytes("FE42100111B5F52D")));
        // A single data byte is changed from B5 to B4, with the check left as it was.
        assertFalse(CRCUtil.CheckCRC(HexUtil.hexStringToBytes("FE42100111B42DF5")));

        byte[] found = new byte[1];
        OmniBTBluetoothGatt omni = OmniBTBluetoothGatt.getOmniBTBluetoothGattInstance();
        omni.setLockCallbackHandler(new OmniBTLockCallBackHandler() {
            @Override
            public void onBleCKeyFound(byte ckey) {
                found[0] = ckey;
            }
        });
        // One zero byte is placed before the frame; processBleResponse must still find the frame
        // and pass on the key, so the parser does not assume the frame starts at index 0.
        byte[] noisy = new byte[KEY_FRAME.length + 1];
        System.arraycopy(KEY_FRAME, 0, noisy, 1, KEY_FRAME.length);
        omni.processBleResponse(noisy);
        // The frame carries B5; XOR with R, 0x10, gives A5, so this checks that the XOR is undone
        // before the key is handed on.
        assertEquals((byte) 0xA5, found[0]);
    }

    @Test
    public void hexAndPackets() {
        // Spaces at either end are dropped and lowercase digits are accepted.
        assertArrayEquals(new byte[]{(byte) 0xFE, 0x0A, 0x1B}, HexUtil.hexStringToBytes(" fe0A1b "));
        // An empty string gives null, not an empty array.
        assertNull(HexUtil.hexStringToBytes(""));
        // The output is uppercase, with no separators between bytes.
        assertEquals("0A1BFE", AES.byte2hexNoSeprator(new byte[]{0x0A, 0x1B, (byte) 0xFE}));

        // 41 bytes split at 20 give packets of 20, 20 and 1 bytes; the last packet holds only the
        // byte 40.
        byte[] command = new byte[41];
        for (int i = 0; i < command.length; i++) {
            command[i] = (byte) i;
        }
        ArrayList<byte[]> packets = BluetoothUtil.splitToByteArr(command);
        assertEquals(3, packets.size());
        assertArrayEquals(Arrays.copyOfRange(command, 20, 40), packets.get(1));
        assertArrayEquals(new byte[]{40}, packets.get(2));
        // An empty hex string must end in an empty packet list, not in a single empty packet.
        assertTrue(BluetoothUtil.splitToByteArr(BluetoothUtil.hexStringToBytes("")).isEmpty());
    }
}
