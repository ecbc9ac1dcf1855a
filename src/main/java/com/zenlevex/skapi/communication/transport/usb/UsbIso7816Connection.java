/*
 * Sends commands to a USB security key over one of two framings chosen at construction: CCID bulk
 * messages, or 64-byte CTAPHID reports. execute and getAtr pick the framing from isCCID and hand
 * the payload to transceive or transceive_HID, which write the request to the OUT endpoint in
 * chunks and read the IN endpoint until the reply is complete, returning only the reply payload.
 * All transfers share the one UsbDeviceConnection, the timeout from setTimeout and, for CCID, a
 * running sequence number matched against each reply. Every call blocks until the reply arrives or
 * an exception is thrown.
 */
package com.zenlevex.skapi.communication.transport.usb;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import com.zenlevex.skapi.communication.apdu.Apdu;
import com.zenlevex.skapi.communication.apdu.ApduResponse;
import com.zenlevex.skapi.communication.exceptions.FtkeyCommunicationException;
import com.zenlevex.skapi.communication.transport.Iso7816Connection;
import com.zenlevex.skapi.utils.HexUtil;
import com.zenlevex.skapi.utils.Logger;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Locale;

import static java.nio.ByteOrder.LITTLE_ENDIAN;

/**
 * This class represent a connection to USB devices.
 *
 */
public class UsbIso7816Connection implements Iso7816Connection {

    /**
     * Default per-transfer timeout in milliseconds (10 s), used by every bulk write and read until
     * setTimeout changes it.
     */
    private static final int TIMEOUT = 10 * 1000;
    /**
     * CCID message types: the power-on and block-transfer requests, and the data-block type that
     * verify requires in a reply.
     */
    private static final byte POWER_ON_MESSAGE_TYPE = (byte) 0x62;
    private static final byte RESPONSE_DATA_BLOCK = (byte) 0x80;
    private static final byte REQUEST_MESSAGE_TYPE = (byte) 0x6F;
    /**
     * A reply whose status byte has its top bit set asks the host to keep waiting; see the read
     * loop in transceive.
     */
    private static final byte STATUS_TIME_EXTENSION = (byte) 0x80;
    /**
     * CTAPHID command codes; transceive_HID sets bit 7 on them (0x10 becomes 0x90) to form the
     * command byte of the first report.
     */
    private static final byte CTAPHID_INIT = (byte) 0x06;
    private static final byte CTAPHID_MSG = (byte) 0x03;
    private static final byte CTAPHID_CBOR = (byte) 0x10;

    private UsbDeviceConnection connection;
    private UsbEndpoint endpointIn;
    private UsbEndpoint endpointOut;
    /**
     * Selects CCID framing when true and CTAPHID framing otherwise, for every call on this
     * connection.
     */
    private boolean isCCID;
    /**
     * CCID sequence number for the next request; transceive increments it after each send and
     * wraps it back to 1.
     */
    private byte sequence = 0;

    private int timeoutMs = TIMEOUT;

    UsbIso7816Connection(UsbDeviceConnection connection, UsbEndpoint in, UsbEndpoint out, boolean isCCID) {
        this.connection = connection;
        this.endpointIn = in;
        this.endpointOut = out;
        this.isCCID = isCCID;
        sequence = 0x00;
    }

    /**
     * @param timeoutMS the wait time for receiving data from the card
     */
    public void setTimeout(int timeoutMS) {
        // Applies to every later bulk write and read in both framings; ctl_Transfer keeps its own
        // fixed 3 s timeout.
        timeoutMs = timeoutMS;
    }

    /**
     * The method used to transmit data to the card
     */
    public ApduResponse execute(Apdu apdu) throws FtkeyCommunicationException {
        byte[] response;
        // Over CCID an APDU goes out as a block-transfer message; over HID it is sent as a CTAPHID
        // MSG command.
        if (isCCID) {
            response = transceive(REQUEST_MESSAGE_TYPE, apdu.getCommandData());
        } else {
            response = transceive_HID(CTAPHID_MSG, apdu.getCommandData());
        }
        return new ApduResponse(response);
    }

    public ApduResponse execute(byte[] cmd) throws FtkeyCommunicationException {
        byte[] response;
        // Same as the APDU overload for CCID, but over HID the raw bytes are sent as a CTAPHID
        // CBOR command, whose reply transceive_HID extends with 90 00.
        if (isCCID) {
            response = transceive(REQUEST_MESSAGE_TYPE, cmd);
        } else {
            response = transceive_HID(CTAPHID_CBOR, cmd);
        }
        return new ApduResponse(response);
    }

    public void ctl_Transfer(int requestType, int request, int value, int index, byte[] buffer, int length) {
        final int maxRetry = 3;
        final int timeout = 3000;
        // Tries up to three times, stopping at the first non-negative result; the outcome is not
        // returned, and the buffer is logged after the attempts either way.
        for (int i = 0; i < maxRetry; i++) {
            int ret = connection.controlTransfer(requestType, request, value, index, buffer, length, timeout);
            if (ret >= 0) {
                break;
            }
        }
        Logger.i("ctl_Transfer", "requestType = " + Integer.toHexString(requestType));
        Logger.i("ctl_Transfer", "value = " + Integer.toHexString(value));
        Logger.i("ctl_Transfer", "buffer:" + HexUtil.encodeHexStr(buffer, 0, length));
    }

    /**
     * Get the card ATR.
     */
    public byte[] getAtr() throws FtkeyCommunicationException {
        byte[] atr;
        if (isCCID) {
            // CCID power-on with an empty payload; the reply payload is returned as the ATR.
            atr = transceive(POWER_ON_MESSAGE_TYPE, new byte[]{});
        } else {
            // Over HID an INIT command with this fixed 8-byte nonce is sent on the all-ones
            // channel, and its reply payload is returned in place of an ATR.
            byte[] nonce = new byte[]{0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08};
            atr = transceive_HID(CTAPHID_INIT, nonce);
        }
        return atr;
    }

    /**
     * Close this connection.
     */
    public void close() {
        connection.close();
        Logger.i("UsbIso7816Connection", "usb connection closed");

    }

    private byte[] transceive(byte type, byte[] data) throws FtkeyCommunicationException {
        // Wraps before use so a sent sequence never exceeds 0x7E: after 0x7E goes out the field
        // holds 0x7F, and the next call resets it to 1 and sends 1.
        if (sequence >= 0x7F) {
            sequence = 0x01;
        }
        // The post-increment means the request carries the old value, so the reply check below
        // compares against sequence - 1.
        MessageHeader header = new MessageHeader(type, data.length, sequence++);
        // The 10-byte header and payload form one buffer; a 5-byte APDU gives a 15-byte message
        // whose length field reads 05 00 00 00.
        byte[] bytes = ByteBuffer.allocate(header.size() + data.length).order(LITTLE_ENDIAN)
                .put(header.array())
                .put(data)
                .array();

        int len = 0;
        int offset = 0;
        // Writes from offset until everything is sent; if the last write filled exactly one
        // max-size packet, one more pass requests a zero-length write, which returns 0 and ends
        // the loop.
        do {
            len = connection.bulkTransfer(endpointOut, bytes, offset, bytes.length - offset, timeoutMs);
            if (len > 0) {
                Logger.d("UsbIso7816Connection", len + " bytes sent over ccid: " + HexUtil.encodeHexStr(bytes, offset, len));
                offset += len;
                continue;
            } else if (len < 0) {
                throw new FtkeyCommunicationException("Failed to send " + (bytes.length - offset) + " bytes");
            }
            break;
        } while (offset < bytes.length || len == endpointOut.getMaxPacketSize());

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Reads one max-size packet at a time into a reused buffer; a packet shorter than the
        // maximum ends the reply unless more time was requested.
        bytes = new byte[endpointIn.getMaxPacketSize()];
        MessageHeader responseHeader = null;
        boolean headerFound = false;
        boolean timeRequest = false;
        do {
            len = connection.bulkTransfer(endpointIn, bytes, bytes.length, timeoutMs);
            if (len > 0) {
                Logger.d("UsbIso7816Connection", len + " bytes received: " + HexUtil.encodeHexStr(bytes, 0, len));
                // Once the reply header is accepted, later packets are appended as continuation of
                // the payload.
                if (headerFound) {
                    stream.write(bytes, 0, len);
                } else {
                    // Until then each packet is parsed as a header; packets that fail verify
                    // without an error, or that ask for more time, are dropped, and reading goes
                    // on if the packet was full-size or asked for more time.
                    responseHeader = new MessageHeader(bytes);
                    // True whenever the status byte's top bit is set: the byte sign-extends, so
                    // masking off the low 7 bits matches the widened 0x80 for 0x80 or 0x81 but not
                    // for 0x40.
                    timeRequest = (responseHeader.status & ~0x7F) == STATUS_TIME_EXTENSION;
                    // Accepted only as a data-block reply on slot 0 with the request's sequence
                    // and a zero status; the header bytes stay in the stream and are stripped at
                    // the end.
                    if (responseHeader.verify(sequence - 1)) {
                        stream.write(bytes, 0, len);
                        headerFound = true;
                    } else if (responseHeader.error != 0 && !timeRequest) {
                        String error = String.format(Locale.ROOT,
                                "Invalid response from card reader bStatus=0x%02X and bError=0x%02X",
                                responseHeader.status,
                                responseHeader.error);
                        Logger.d("UsbIso7816Connection", error);
                        throw new FtkeyCommunicationException("Invalid response from card reader");
                    }
                }
            } else if (len < 0) {
                throw new FtkeyCommunicationException("Failed to read response");
            }
        } while ((len > 0 && len == endpointIn.getMaxPacketSize()) || timeRequest);

        byte[] response = stream.toByteArray();
        // responseHeader is set by any packet read, so a stream left empty because no packet
        // passed verify is caught by the length test.
        if (responseHeader == null || response.length < responseHeader.size()) {
            throw new FtkeyCommunicationException("Response is invalid");
        }
        // Takes the smaller of the bytes after the header and the announced length; a 12-byte
        // stream announcing 2 bytes returns stream bytes 10 and 11.
        int length = Math.min(response.length - responseHeader.size(), responseHeader.dataLength);
        return Arrays.copyOfRange(response, responseHeader.size(), responseHeader.size() + length);
    }

    /**
     * Ten-byte CCID header: type, little-endian 32-bit payload length, slot, sequence, then three
     * bytes that carry status, error and one more byte in replies.
     */
    private static class MessageHeader {
        private static final int SIZE_OF_CCID_PREFIX = 10;
        private static final byte SLOT_NUMBER = 0x00;
        private static final byte[] MESSAGE_SPECIFIC_BYTES = {0x00, 0x00, 0x00};
        private byte type;
        private int dataLength;
        private byte slot;
        private byte sequence;
        private byte status;
        private byte error;
        private byte message_specific_byte;

        private MessageHeader(byte[] data) {
            super();
            // Parses only buffers longer than the header; otherwise every field stays zero, which
            // fails verify because the type is then not RESPONSE_DATA_BLOCK.
            if (data.length > SIZE_OF_CCID_PREFIX) {
                // Reads just the first 10 bytes; the length is little-endian, so 02 00 00 00 gives
                // 2.
                ByteBuffer by = ByteBuffer.wrap(data, 0, SIZE_OF_CCID_PREFIX)
                        .order(LITTLE_ENDIAN);
                type = by.get();
                dataLength = by.getInt();
                slot = by.get();
                sequence = by.get();
                status = by.get();
                error = by.get();
                message_specific_byte = by.get();
            }
        }

        /**
         * Request header; status and error stay zero, and array() writes three zero bytes in their
         * place.
         */
        private MessageHeader(byte type, int length, byte sequence) {
            super();
            this.type = type;
            this.dataLength = length;
            this.slot = SLOT_NUMBER;
            this.sequence = sequence;
        }

        private byte[] array() {
            return ByteBuffer.allocate(SIZE_OF_CCID_PREFIX)
                    .order(LITTLE_ENDIAN)
                    .put(type)
                    .putInt(dataLength)
                    .put(slot)
                    .put(sequence)
                    .put(MESSAGE_SPECIFIC_BYTES)
                    .array();
        }

        /**
         * The int argument is compared with the byte field after widening; sent sequences stay
         * within 0 to 0x7E, so equal values match.
         */
        private boolean verify(int sequence) {
            if (type != RESPONSE_DATA_BLOCK) {
                return false;
            } else if (slot != SLOT_NUMBER) {
                return false;
            } else if (this.sequence != sequence) {
                return false;
            } else {
                return status == 0x00;
            }
        }

        private int size() {
            return SIZE_OF_CCID_PREFIX;
        }
    }

    private byte[] transceive_HID(byte type, byte[] data) throws FtkeyCommunicationException {
        // INIT goes on the all-ones channel; every other command uses channel 0x01000000, which
        // array() writes low byte first as 00 00 00 01.
        int channel = 0xFFFFFFFF;
        if (type != CTAPHID_INIT) {
            channel = 0x01000000;
        }
        // Bit 7 marks the command byte of the first report, and the reply's initial report is
        // recognised by this same byte at offset 4.
        byte message_type = (byte) (type | 0x80);

        MessageHeader_HID header = new MessageHeader_HID(channel, message_type, data.length);
        int len = 0;
        int offset = 0;

        int offset_number = 0;
        // Every report written or read is exactly 64 bytes, zero-padded.
        int hid_max_report_size = 0x40;
        byte[] hid_io_buffer = new byte[hid_max_report_size];
        while (offset < data.length) {
            Arrays.fill(hid_io_buffer, (byte) 0x00);
            int header_size = 0;
            int space_left;
            // The first report carries the 7-byte header and 57 payload bytes; later ones carry
            // the 4-byte channel, a continuation index counting from 0 and 59 payload bytes.
            if (offset == 0) {
                header_size = header.size();
                System.arraycopy(header.array(), 0, hid_io_buffer, 0, header_size);
            } else {
                System.arraycopy(header.getChannelID(), 0, hid_io_buffer, 0, 4);
                hid_io_buffer[4] = (byte) offset_number;
                offset_number++;
                header_size = 5;
            }
            // For 100 bytes of data, report one takes bytes 0 to 56, report two takes bytes 57 to
            // 99 plus padding, and offset jumps to 116, ending the loop.
            space_left = data.length - offset;
            int payload_size = hid_max_report_size - header_size;
            if (space_left > payload_size) {
                System.arraycopy(data, offset, hid_io_buffer, header_size, payload_size);
            } else {
                System.arraycopy(data, offset, hid_io_buffer, header_size, data.length - offset);
            }
            len = connection.bulkTransfer(endpointOut, hid_io_buffer, 0, hid_max_report_size, timeoutMs);
            if (len > 0) {
                Logger.d("UsbIso7816Connection", len + " bytes sent over hid: " + HexUtil.encodeHexStr(hid_io_buffer));
                offset += payload_size;
                continue;
            } else if (len <= 0) {
                throw new FtkeyCommunicationException("Failed to send " + hid_max_report_size + " bytes");
            }
        }

        // Sized by the announced length, plus room for the last packet's padding.
        ByteBuffer buf = null;
        hid_io_buffer = new byte[0x40];
        offset = 0;
        int mlen = 0;
        // Keep reading until the initial packet announcing the length has arrived and all data is received
        do {
            Arrays.fill(hid_io_buffer, (byte) 0x00);
            len = connection.bulkTransfer(endpointIn, hid_io_buffer, hid_max_report_size, timeoutMs);
            if (len > 0) {
                // Continuation reports carry data from index 5; a report whose byte 4 equals the
                // sent command byte is the initial one, with a big-endian length in bytes 5 and 6
                // and data from index 7.
                int read_index = 5;
                if (hid_io_buffer[4] == message_type) {
                    mlen = ((hid_io_buffer[5] & 0xFF) << 8) + (hid_io_buffer[6] & 0xFF);
                    read_index = 7;
                    // Allocated with one report of slack so the zero padding copied from the last
                    // report still fits.
                    buf = ByteBuffer.allocate(mlen + hid_max_report_size);
                }
                // Reports read before the initial one, while mlen is still 0, are discarded.
                if (mlen != 0) {
                    // Copies the whole remainder of each report, padding included, and counts it;
                    // mlen 100 is reached after 57 + 59 = 116 bytes, and only the first 100 are
                    // kept below.
                    buf.put(hid_io_buffer, read_index, hid_max_report_size - read_index);
                    offset += (hid_max_report_size - read_index);
                    Logger.d("UsbIso7816Connection", hid_max_report_size + " bytes recv over hid: " + HexUtil.encodeHexStr(hid_io_buffer));
                }
            } else if (len <= 0) {
                throw new FtkeyCommunicationException("Failed to read response");
            }
        } while (mlen == 0 || offset < mlen);

        byte[] response;
        // 0x90 is the CBOR command byte (0x10 | 0x80); its reply gets 90 00 appended, so the bytes
        // end like an ISO 7816 success status word.
        if (message_type == (byte) 0x90) {
            response = new byte[mlen + 2];
            System.arraycopy(buf.array(), 0, response, 0, mlen);
            response[mlen++] = (byte) 0x90;
            response[mlen++] = (byte) 0x00;
        } else {
            response = new byte[mlen];
            System.arraycopy(buf.array(), 0, response, 0, mlen);
        }
        return response;
    }

    /**
     * Seven-byte header of a CTAPHID initial report, built from the channel, command byte and
     * payload length.
     */
    private static class MessageHeader_HID {
        private static final int SIZE_OF_HID_PREFIX = 7;
        private int channelId;
        private int type;
        private int dataLength;

        private MessageHeader_HID(int channelId, int message_type, int length) {
            super();
            this.channelId = channelId;
            this.type = message_type;
            this.dataLength = length;
        }

        /**
         * Channel id low byte first, then the command byte, then the length high byte first, so
         * length 300 is written 01 2C; each byte is put singly, so the little-endian setting does
         * not change the layout.
         */
        private byte[] array() {
            return ByteBuffer.allocate(SIZE_OF_HID_PREFIX)
                    .order(LITTLE_ENDIAN)
                    .put((byte) (channelId & 0xFF))
                    .put((byte) ((channelId & 0xFF00) >> 8))
                    .put((byte) ((channelId & 0xFF0000) >> 16))
                    .put((byte) ((channelId & 0xFF000000) >> 24))
                    .put((byte) (type))
                    .put((byte) ((dataLength & 0xFF00) >> 8))
                    .put((byte) ((dataLength & 0xFF)))
                    .array();
        }

        private int size() {
            return SIZE_OF_HID_PREFIX;
        }

        /**
         * Same first four bytes as array(), used as the prefix of every continuation report.
         */
        private byte[] getChannelID() {
            return ByteBuffer.allocate(4)
                    .order(LITTLE_ENDIAN)
                    .put((byte) (channelId & 0xFF))
                    .put((byte) ((channelId & 0xFF00) >> 8))
                    .put((byte) ((channelId & 0xFF0000) >> 16))
                    .put((byte) ((channelId & 0xFF000000) >> 24))
                    .array();
        }
    }

    public boolean isConnected() {
        return true;
    }
}
