/*
 * Turns a channel's raw bytes into WsRequest objects in two phases. It first buffers the HTTP
 * upgrade request up to the blank line and answers with a 101 response computed from its key;
 * after that it parses WebSocket frames. readHeaderWs reads each frame header, readPayload unmasks
 * the payload into buffer, and decode parses that payload as JSON carrying a "cmd" field. buffer,
 * writePos, status, mask, maskIdx and payloadLen persist between decode calls, so a handshake,
 * header or payload split over several reads resumes where it stopped, and an instance must not be
 * shared between connections. The helpers return 0 when done, ERROR_PACKET_IMPERFECT when more
 * bytes are needed and ERROR_FORMAT_INVALID on bad input.
 */
package com.ixrivex.space.websocket;

import android.util.Log;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.json.JSONObject;

public class WsDecode extends ByteToMessageDecoder {
    private static final int ERROR_PACKET_IMPERFECT = -2;
    private static final int ERROR_FORMAT_INVALID = -1;

    /**
     * Holds handshake and header bytes, which fail once it is full, and payload bytes, for which
     * readPayload doubles it. writePos is the next free slot.
     */
    private byte[] buffer = new byte[10240];//1024 * 10
    private int writePos = 0;
    private ParserStatus status = ParserStatus.STATE_PARSER_HAND_SHAKE;
    private byte[] mask = new byte[4];//客户端到服务器数据的掩码
    /**
     * Count of the current frame's payload bytes already read; it also selects the mask byte as
     * maskIdx % 4.
     */
    private int maskIdx = 0;
    private boolean isMask = false;
    private boolean isControl = false;//当前帧是 ping 或 pong
    private long payloadLen = 0;//当前帧的数据长度

    public enum ParserStatus {
        STATE_PARSER_HEAD_AREA,     //  header status
        STATE_PARSER_DATA_AREA,     //  body status
        STATE_PARSER_HAND_SHAKE,    //  handshake status
        STATE_PARSER_HEAD_WS,       //  websocket read
    }

    /**
     * Used after a full frame: the next byte starts a new frame header and the buffered payload is
     * discarded. maskIdx and payloadLen are left for readHeaderWs to reset.
     */
    private void Clear() {
        status = ParserStatus.STATE_PARSER_HEAD_WS;
        writePos = 0;
    }

    /**
     * Copies bytes one at a time into buffer until the last four are CRLF CRLF, then builds the
     * accept key from the Sec-WebSocket-Key header and writes the 101 response. readPos[0] is
     * advanced for every byte taken, so decode can see how much of this read was used.
     */
    public int doHandShake(ByteBuf in, int[] readPos, int dataLen,
                           ChannelHandlerContext ctx)
            throws NoSuchAlgorithmException {

        int idxEnd = 0;
        byte[] headerEnd = {13, 10, 13, 10};//\r\n\r\n

        while (readPos[0] < dataLen) {
            // The request must fit within buffer's 10240 bytes; a longer one closes the channel.
            if (writePos >= buffer.length) {
                writePos = 0;
                ctx.close();
                return ERROR_FORMAT_INVALID;
            }
            buffer[writePos++] = in.readByte();
            readPos[0]++;
            // The end marker is only tested once more than ten bytes are buffered.
            if (writePos > headerEnd.length + 6) {
                idxEnd = writePos;
                if (buffer[idxEnd - 4] == headerEnd[0]
                        && buffer[idxEnd - 3] == headerEnd[1]
                        && buffer[idxEnd - 2] == headerEnd[2]
                        && buffer[idxEnd - 1] == headerEnd[3]) {
                    Log.d("doHandShake", "flag = true");
                    String handshake = new String(buffer, 0, writePos, StandardCharsets.UTF_8);
                    System.out.println("doHandShake websocket:......");
                    System.out.println(handshake);

                    String key = "Sec-WebSocket-Key";

                    int start = handshake.indexOf(key);
                    // Only the exact-case and the all-lowercase header names are recognised; any
                    // other casing gives ERROR_FORMAT_INVALID.
                    if (start == -1) {
                        key = "sec-websocket-key";
                        start = handshake.indexOf(key);

                        if (start == -1) { //还没找到，就是是真的有问题了
                            return ERROR_FORMAT_INVALID;
                        }
                    }
                    int idxSep = handshake.indexOf("\r\n", start);
                    // The +2 skips the colon and one space after the header name, and trim removes
                    // any other spaces, leaving the client's key.
                    String wsKey = handshake.substring(start + key.length() + 2, idxSep).trim();

                    // The fixed GUID defined by the WebSocket protocol. The SHA-1 of key plus
                    // GUID, Base64-encoded, is the value the client expects in
                    // Sec-WebSocket-Accept.
                    wsKey += "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";

                    MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
                    byte[] digest = messageDigest.digest(wsKey.getBytes(StandardCharsets.UTF_8));
                    String acceptKey = Base64.getEncoder().encodeToString(digest);

                    String res =
                        "HTTP/1.1 101 WebSocket Protocol Handshake\r\n" +
                            "Upgrade: websocket\r\n" +
                            "Connection: Upgrade\r\n" +
                            "Sec-WebSocket-Accept: " + acceptKey + "\r\n" +
                            "Sec-WebSocket-Version: 13\r\n\r\n";
                    ByteBuf buf = ctx.alloc().directBuffer();
                    buf.writeBytes(res.getBytes(StandardCharsets.UTF_8));
                    ctx.writeAndFlush(buf);
                    // Bytes after the header in this read stay in in. decode returns right after
                    // the handshake, and Netty calls decode again while input remains and the last
                    // call consumed some, so those bytes are parsed as frames.
                    writePos = 0;
                    status = ParserStatus.STATE_PARSER_HEAD_WS;
                    return 0;
                }
            }
        }
        // The blank line has not arrived yet. The bytes stay in buffer and the scan resumes on the
        // next read.
        return ERROR_PACKET_IMPERFECT;//web socket 解析未完成
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws Exception {
        // Snapshot of the bytes readable at entry. readPos is a one-element array so the helper
        // methods can advance the shared count of bytes consumed.
        final int dataLen = in.readableBytes();
        int[] readPos = new int[]{0};
        int err;
        while (readPos[0] < dataLen) {
            switch (status) {
                case STATE_PARSER_HAND_SHAKE:
                    err = doHandShake(in, readPos, dataLen, ctx);

                    if (err != 0) {
                        Log.d("WsDecode", "111 err="+err);
                    }
                    // Only the handshake is handled in this call, even when frame bytes follow it.
                    return;
                case STATE_PARSER_HEAD_WS:
                    err = readHeaderWs(in,dataLen,readPos);
                    // On ERROR_PACKET_IMPERFECT the partial header stays in buffer. On
                    // ERROR_FORMAT_INVALID the header bytes are dropped, but the channel stays
                    // open. On success, control falls through to payload reading.
                    if(err != 0){
                        Log.d("WsDecode decode","222 err:"+err );
                        return;
                    }
                    // frame header read, go on with the payload
                case STATE_PARSER_HEAD_AREA:
                    // Runs once per frame. break leaves it, and the continue below goes back for
                    // the next frame in the same read.
                    while (true) {
                        err = readPayload(in, dataLen, readPos);
                        if (err != 0) {
                            Log.d("WsDecode", "333 err:"+err +", data:" + new String(buffer,0, writePos, StandardCharsets.UTF_8));
                            // An incomplete payload is kept, together with maskIdx, for the next
                            // read; only an invalid one closes the connection.
                            if (err == ERROR_FORMAT_INVALID) {
                                writePos = 0;
                                ctx.close();
                            }
                            return;
                        }
                        if (isControl) {
                            // a ping or pong carries no command: its payload is skipped
                            Clear();
                            break;
                        }
                        // 获取协议相关信息
                        String str = new String(buffer,0, writePos, StandardCharsets.UTF_8);

                        // A payload that is not a JSON object makes the constructor throw, and
                        // that exception leaves decode.
                        JSONObject jobj = new JSONObject(str);
                        // A frame without "cmd" closes the connection instead of producing a
                        // request.
                        if (!jobj.has("cmd")) {
                            Log.d("ERROR","ws not found cmd");

                            ctx.flush();
                            ctx.close();
                        } else {
                            WsRequest request = new WsRequest();
                            // getInt throws when cmd cannot be read as an int.
                            request.cmd = jobj.getInt("cmd");
                            request.request = jobj;
                            out.add(request);
                        }

                        Clear();
                        // the next bytes start a new frame header
                        break;
                    }
                    // Goes back to the outer loop, which reads the next frame if unread bytes
                    // remain.
                    continue;
                default:
                    continue;
            }
        }

    }

    /**
     * Parses one frame header into payloadLen, isMask, mask and isControl, then switches to
     * STATE_PARSER_HEAD_AREA. The header is copied into buffer byte by byte. After each byte the
     * method re-checks how many bytes the header needs and either continues or returns
     * ERROR_PACKET_IMPERFECT until enough are buffered. Example: 0x81 0x85 followed by four mask
     * bytes is a final, masked text frame with payload length 5, so the header completes after six
     * bytes with payloadLen 5.
     */
    public int readHeaderWs(ByteBuf in, int dataLen, int[] readPos) {
        int idx = readPos[0];//当前应该解析的数组开始位置

        while (idx < dataLen) {
            if (writePos >= buffer.length) {
                writePos = 0;
                return ERROR_FORMAT_INVALID;
            }
            buffer[writePos++] = in.readByte();//先读出来
            idx++;

            if (writePos < 1) {
                if (idx < dataLen) {
                    continue;
                } else {
                    return ERROR_PACKET_IMPERFECT;
                }
            }

            /**解析第一个字节*/
            byte firstByte = buffer[0];
            byte finBit = (byte) ((0xff & firstByte) >> 7);       //FIN标志位
            // Masking with 127 keeps the three reserved bits, so a frame with any of them set gets
            // an opcode outside the accepted cases and is rejected.
            byte opcode = (byte) (firstByte & 127);

            // Only final text (1), binary (2), ping (9) and pong (10) frames pass. Continuation
            // (0), close (8) and all other opcodes are rejected.
            switch (opcode) {
                case 0:
                    writePos = 0;
                    return ERROR_FORMAT_INVALID;
                case 1:
                case 2: {
                    if (finBit == 0) {
                        writePos = 0;
                        return ERROR_FORMAT_INVALID;
                    }
                }
                break;
                case 9:
                case 10:
                    if (finBit == 0) {
                        writePos = 0;
                        return ERROR_FORMAT_INVALID;
                    }
                    break;
                default:
                    writePos = 0;
                    return ERROR_FORMAT_INVALID;
            }
            isControl = opcode >= 9;// ping or pong

            /**解析第二个字节**/
            if (writePos < 2) {
                if (idx < dataLen) {
                    continue;
                } else {
                    return ERROR_PACKET_IMPERFECT;
                }
            }
            byte secondByte = buffer[1];
            byte isMaskInt = (byte) ((0xff & secondByte) >> 7);//MASK标志位
            isMask = isMaskInt != 0;
            // Values 0–125 are the payload length itself; 126 and 127 mean a 2-byte or 8-byte
            // big-endian length follows.
            byte len = (byte) (secondByte & 127);

            int length = len;
            if (len == 126) { //2个字节
                if (writePos < 4) {
                    if (idx < dataLen) {
                        continue;
                    } else {
                        return ERROR_PACKET_IMPERFECT;
                    }
                }
                // Example: bytes 0x01 0x00 give 256, and & 0xFFFF keeps lengths of 32768 and above
                // positive.
                length = ByteBuffer.wrap(buffer, 2, 2).order(ByteOrder.BIG_ENDIAN).getShort() & 0xFFFF;
            } else if (len == 127) { //8个字节
                if (writePos < 10) {
                    if (idx < dataLen) {
                        continue;
                    } else {
                        return ERROR_PACKET_IMPERFECT;
                    }
                }
                // The 8-byte length is narrowed to int, which keeps its low 32 bits.
                length = (int) ByteBuffer.wrap(buffer, 2, 8).order(ByteOrder.BIG_ENDIAN).getLong();
            }
            // Without a mask, the mask bytes are zeroed.
            if (!isMask) {//不需要掩码
                for (int i = 0; i < mask.length; i++) {
                    mask[i] = 0x00;
                }
            } else {
                // The mask key follows the length field, at byte 2, 4 or 10 for the 7-bit, 16-bit
                // and 64-bit length forms.
                int offset = 2;
                if (len == 126) {
                    offset = 4;
                } else if (len == 127) {
                    offset = 10;
                }
                if (writePos < offset + 4) {
                    if (idx < dataLen) {
                        continue;
                    } else {
                        return ERROR_PACKET_IMPERFECT;
                    }
                }
                System.arraycopy(buffer, offset, mask, 0, mask.length);
            }

            // The header is complete: writePos restarts so the payload lands at buffer[0], and
            // readPos[0] moves past the header.
            writePos = 0;
            readPos[0] = idx;
            // A frame with an empty payload, including an empty ping, is reported invalid after
            // its header has already been consumed.
            if (length == 0) {
                return ERROR_FORMAT_INVALID;
            }
            maskIdx = 0;
            payloadLen = length;

            this.status = ParserStatus.STATE_PARSER_HEAD_AREA;
            return 0;
        }
        // Reached only when called with no unread bytes.
        return ERROR_FORMAT_INVALID;
    }

    /**
     * Copies at most the frame's remaining payload bytes from in into buffer, unmasking each one,
     * and advances readPos[0] by the number taken. maskIdx carries over between calls. For
     * payloadLen 5, a read with 3 bytes returns ERROR_PACKET_IMPERFECT at maskIdx 3, and the next
     * read finishes after 2 more. Bytes past the payload are left for the next header.
     */
    public int readPayload(ByteBuf in, int dataLen, int[] readPos) {
        int idx = readPos[0];
        // The payload ends after the length its header gave (braces inside strings or bytes after
        // the JSON do not end it), and it may arrive over several reads.
        while (maskIdx < payloadLen && idx < dataLen) {
            if (writePos >= buffer.length) {
                // Unlike handshakes and headers, payloads may exceed 10240 bytes: buffer doubles
                // and keeps the larger size afterwards.
                buffer = Arrays.copyOf(buffer, buffer.length * 2);
            }
            byte value = in.readByte();
            ++idx;

            if (this.isMask) {//传输的自己掩码
                // Payload byte i is XORed with mask byte i % 4.
                value = (byte) (value ^ mask[maskIdx % 4]);
            }
            buffer[writePos++] = value;
            ++maskIdx;
        }
        readPos[0] = idx;
        if (maskIdx < payloadLen) {
            return ERROR_PACKET_IMPERFECT;
        }

        return 0;
    }
}
