/*
 * Serializes and parses a binary request/reply protocol. Client packets (packc) and server packets
 * (packs) each write a fixed header followed by a body that a 16-bit command code selects, and
 * each body class writes its fields in order into a byte array the caller supplies. Every Encode
 * and Decode takes the array, the bytes still available (leftsize) and a start offset. It checks
 * for room before each field, throws DDLProtocol_Invalid when there is too little, and returns how
 * many bytes it wrote or read, which the caller adds to its running position. Integers go
 * big-endian through ByteBuffer, and strings are GBK bytes with a 1-, 2- or 4-byte length prefix
 * or a zero terminator.
 */
package com.seldaro.ddl.protocol;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Holds the codec helpers as static methods plus one message class per command and direction; an
 * instance only adds one client packet object and one server packet object.
 */
public class DDLProtocol {
	/**
	 * Unchecked, so callers of Encode and Decode need no throws clause; each length check in the
	 * file raises it with a message naming the class and direction, and bytes already written
	 * before the failing check stay in the buffer.
	 */
	public static class DDLProtocol_Invalid extends RuntimeException {
		public DDLProtocol_Invalid() {
			super();
		}
		public DDLProtocol_Invalid(String detailMessage) {
			super(detailMessage);	
		}
	}
	/**
	 * Command codes carried in the 16-bit Cmd field of both packet headers; packc and packs switch
	 * on these values to pick which body object to encode or decode, so a new command needs a
	 * constant here plus a case in each of the four switches.
	 */
	public interface command {
	    static final int Login = 1;
	    static final int Download = 2;
	    static final int GetOnlineNum = 3;
	    static final int MarkItem = 4;
	    static final int MarkGroup = 5;
	    static final int Logout = 6;
	    static final int Feedback = 7;
	}
	/**
	 * Result holder for the string helpers: the decode functions put the decoded text in s, and in
	 * len the total bytes consumed with the prefix or terminator included, so callers can advance
	 * their position by len directly; the message classes also reuse it as scratch for Encode
	 * return values.
	 */
	public static class String_pair
	{
	    public String s;
	    public int len;
	}
	/**
	 * One packet object per direction, created with each DDLProtocol instance; their body objects
	 * are reused across calls, so decoding a new packet overwrites the values of the previous one.
	 */
	public packc client = new packc();
	public packs server = new packs();
	
	/**
	 * Copies every byte of src into dest starting at dest[offset]; there is no bounds check of its
	 * own, so callers check for room first, and otherwise Java throws
	 * ArrayIndexOutOfBoundsException partway through the copy.
	 */
	public static void memcpy(byte[] dest, byte[] src, int offset){
		for (int i = 0; i < src.length; i++){
			dest[offset + i] = src[i];	
		}
	}
	
	//uni to mb
	public static byte[] getBytes(String s){
		// Encodes s as GBK; if the runtime lacks that charset it falls back to the platform
		// default, so the wire bytes then depend on the host; a null s throws
		// NullPointerException.
		byte[] bytes;
        try {
            // The charset is looked up by name at run time, which is why the checked
            // UnsupportedEncodingException must be caught here.
            bytes = s.getBytes("GBK");
        } catch (UnsupportedEncodingException e) {
            bytes = s.getBytes();
        }
        return bytes;
	}
	
	/**
	 * Inverse of getBytes: decodes length bytes from offset as GBK, with the same platform-default
	 * fallback, so text round-trips only when both ends use the same charset.
	 */
	public static String newS(byte[] bytes, int offset, int length){
		String s;
        try {
            s = new String(bytes, offset, length, "GBK");
        } catch (UnsupportedEncodingException e) {
            s = new String(bytes, offset, length);
        }
        return s;
	}
	
	/**
	 * Writes the string bytes followed by one zero byte and returns the count including the zero:
	 * "ab" becomes 61 62 00 and returns 3. The room check needs b.length + 1, and a string whose
	 * bytes contain a zero is cut at that byte when decode_str scans for the terminator.
	 */
	public static int encode_str(byte[] buffer, String src, int leftsize, int offset )
	{
	    // Counts bytes written from offset; it doubles as the return value, so the caller advances
	    // by exactly this many.
	    int buffersize = 0;
	    byte[] b = getBytes(src);
	    if (b.length + 1 > leftsize)
	    {
	        throw new DDLProtocol_Invalid("DDLProtocol:encode_str fail: buffersize is too short");
	    }
	    memcpy(buffer, b , offset + buffersize);
	    buffersize += b.length;
	    leftsize -= b.length;
	    // The terminator is what decode_str searches for, and it counts toward the returned size.
	    buffer[offset + buffersize] = 0;
	    buffersize++;
	    leftsize--;
	    return buffersize;
	}
	
	/**
	 * Writes a one-byte length, then the bytes, with no terminator. "abc" becomes 03 'a' 'b' 'c',
	 * 4 bytes. decode_str1 reads the prefix back as 0 to 255, so only the first 255 bytes of a
	 * longer string are written.
	 */
	public static int encode_str1(byte[] buffer, String src, int leftsize, int offset )
	{
	    int buffersize = 0;
	    byte[] b = getBytes(src);
	    if (b.length > 255)
	    {
	        b = java.util.Arrays.copyOf(b, 255);
	    }
	    // Checked after truncation, so a long string needs at most 256 bytes of room rather than
	    // its full length plus one.
	    if (b.length + 1 > leftsize)
	    {
	        throw new DDLProtocol_Invalid("DDLProtocol:encode_str1 fail: buffersize is too short");
	    }
	    // A length of 255 casts to the byte 0xFF, which decode_str1 masks back to 255, so the full
	    // 0 to 255 range survives the signed byte.
	    buffer[offset + buffersize] = (byte) b.length;
	    buffersize++;
	    memcpy(buffer, b , offset + buffersize);
	    buffersize += b.length;
	    leftsize -= b.length + 1;
	    return buffersize;
	}
	
	/**
	 * Writes a 2-byte big-endian length, then the bytes: "abc" becomes 00 03 61 62 63 and returns
	 * 5; needs b.length + 2 bytes of room, and the length is cast to short, so only its low 16
	 * bits reach the wire.
	 */
	public static int encode_str2(byte[] buffer, String src, int leftsize, int offset )
	{
	    int buffersize = 0;
	    byte[] b = getBytes(src);
	    if (b.length + 2> leftsize)
	    {
	        throw new DDLProtocol_Invalid("DDLProtocol:encode_str2 fail: buffersize is too short");
	    }
	    h2n_16(buffer, (short)b.length, offset + buffersize);
	    buffersize += 2;
	    memcpy(buffer, b , offset + buffersize);
	    buffersize += b.length;
	    leftsize -= b.length + 2;
	    return buffersize;
	}
	
	/**
	 * Same layout with a 4-byte big-endian length: "abc" becomes 00 00 00 03 61 62 63 and returns
	 * 7; the message classes use it for the longer fields such as Text, Pic, Veido, URL and
	 * Opinion.
	 */
	public static int encode_str4(byte[] buffer, String src, int leftsize, int offset )
	{
	    int buffersize = 0;
	    byte[] b = getBytes(src);
	    if (b.length + 4> leftsize)
	    {
	        throw new DDLProtocol_Invalid("DDLProtocol:encode_str4 fail: buffersize is too short");
	    }
	    h2n_32(buffer, b.length, offset + buffersize);
	    buffersize += 4;
	    memcpy(buffer, b , offset + buffersize);
	    buffersize += b.length;
	    leftsize -= b.length + 4;
	    return buffersize;
	}
	
	/**
	 * Reads a zero-terminated string at offset, looking no further than leftsize bytes. For bytes
	 * 68 69 00 with leftsize 5, the scan stops at i = 2, s becomes "hi" and the returned len is 3,
	 * which is the bytes consumed.
	 */
	public static String_pair decode_str(byte[] buffer, int leftsize, int offset)
	{
	    int buffersize = 0;
	    String_pair s = new String_pair();
	    // With no terminator len stays leftsize, and the check below throws.
	    s.len = leftsize;
	    for (int i = 0; i < leftsize; i++)
	    {
	        // Only bytes inside leftsize are examined, so a terminator lying beyond the caller's
	        // bound is never found.
	        if (buffer[offset + i] == 0)
	        {
	            s.len = i;
	            break;
	        }
	    }
	    if (s.len + 1 > leftsize)
	    {
	        throw new DDLProtocol_Invalid("DDLProtocol:decode_str fail: buffersize is too short");
	    }
	    s.s = newS(buffer, offset + buffersize, s.len);
	    // Adds the terminator so the caller's next field starts after it.
	    s.len++;
	    return s;
	}
	
	/**
	 * Reads a 1-byte length prefix, then that many bytes: prefix 05 followed by five bytes gives
	 * the string and len 6.
	 */
	public static String_pair decode_str1(byte[] buffer, int leftsize, int offset)
	{
	    int buffersize = 0;
	    String_pair s = new String_pair();
	    if (1 > leftsize)
	    {
	        throw new DDLProtocol_Invalid("DDLProtocol:decode_str1 fail: buffersize is too short");
	    }
	    // Masking with 0xFF reads the prefix as unsigned, so a prefix byte 0xC8 gives 200 rather
	    // than -56.
	    s.len = buffer[offset] & 0xFF;
	    buffersize++;
	    // leftsize - 1 is the room left after the prefix; a declared length reaching past it
	    // throws instead of reading beyond the caller's bound.
	    if (s.len > leftsize - 1)
	    {
	        throw new DDLProtocol_Invalid("DDLProtocol:decode_str1 fail: buffersize is too short");
	    }
	    s.s = newS(buffer, offset + 1, s.len);
	    // Adds the prefix byte so len is the total consumed, matching what encode_str1 returned.
	    s.len++;
	    return s;
	}
	
	/**
	 * Two-byte prefix variant; n2h_16 returns a signed short, and masking with 0xFFFF restores the
	 * range 0 to 65535, so bytes FF FE give 65534 rather than -2.
	 */
	public static String_pair decode_str2(byte[] buffer, int leftsize, int offset)
	{
	    int buffersize = 0;
	    String_pair s = new String_pair();
	    if (2 > leftsize)
	    {
	        throw new DDLProtocol_Invalid("DDLProtocol:decode_str2 fail: buffersize is too short");
	    }
	    s.len = n2h_16(buffer, offset) & 0xFFFF;
	    buffersize += 2;
	    if (s.len > leftsize - 2)
	    {
	        throw new DDLProtocol_Invalid("DDLProtocol:decode_str2 fail: buffersize is too short");
	    }
	    s.s = newS(buffer, offset + 2, s.len);
	    // Adds both prefix bytes so the caller skips the prefix and the text together.
	    s.len += 2;
	    return s;
	}
	
	/**
	 * Four-byte prefix variant; the prefix is read as a signed int, so a prefix with its top bit
	 * set comes back negative and is rejected below together with any length past the remaining
	 * room.
	 */
	public static String_pair decode_str4(byte[] buffer, int leftsize, int offset)
	{
	    int buffersize = 0;
	    String_pair s = new String_pair();
	    if (4 > leftsize)
	    {
	        throw new DDLProtocol_Invalid("DDLProtocol:decode_str4 fail: buffersize is too short");
	    }
	    s.len = n2h_32(buffer, offset);
	    buffersize += 4;
	    if (s.len < 0 || s.len > leftsize - 4)
	    {
	        throw new DDLProtocol_Invalid("DDLProtocol:decode_str4 fail: buffersize is too short");
	    }
	    s.s = newS(buffer, offset + 4, s.len);
	    // Adds the four prefix bytes to give the total consumed, e.g. 7 for a three-byte string.
	    s.len += 4;
	    return s;
	}
	
	/**
	 * Writes i as four big-endian bytes, ByteBuffer's default order: 0x0102030E becomes 01 02 03
	 * 0E at dest[offset] to dest[offset + 3]; a fresh 4-byte buffer is allocated on each call.
	 */
	public static void h2n_32(byte[] dest, int i, int offset) {
		ByteBuffer bb = ByteBuffer.allocate(4);
		bb.putInt(i);
		byte[] b = bb.array();
		dest[offset] = b[0];
		dest[offset + 1] = b[1];
		dest[offset + 2] = b[2];
		dest[offset + 3] = b[3];
	}

	/**
	 * Two-byte big-endian form: the short 0x0102 becomes 01 02 at dest[offset] and dest[offset +
	 * 1].
	 */
	public static void h2n_16(byte[] dest, short i, int offset) {
		ByteBuffer bb = ByteBuffer.allocate(2);
		bb.putShort(i);
		byte[] b = bb.array();
		dest[offset] = b[0];
		dest[offset + 1] = b[1];
	}

	/**
	 * Reads four bytes at offset as a big-endian signed int; ByteBuffer.wrap throws
	 * IndexOutOfBoundsException if fewer than four bytes remain in src, whatever leftsize the
	 * caller passed.
	 */
	public static int n2h_32(byte[] src, int offset) {
		ByteBuffer bb = ByteBuffer.wrap(src, offset, 4);
		return bb.getInt();
	}

	/**
	 * Two-byte counterpart returning a signed short, so 80 00 reads as -32768; callers that need
	 * an unsigned value mask it themselves.
	 */
	public static short n2h_16(byte[] src, int offset) {
		ByteBuffer bb = ByteBuffer.wrap(src, offset, 2);
		return bb.getShort();
	}
	
	/**
	 * Client login body: Id (4 bytes); Mobile, IMEI and MoblieType, each with a 1-byte length
	 * prefix; then Version (1 byte). Empty strings give the 8-byte minimum. Id 7, Mobile "138",
	 * IMEI "", MoblieType "A" and Version 2 encode to 4 + 4 + 1 + 2 + 1 = 12 bytes.
	 */
	public static class LoginCS{
	    public int Id;                            
	    public String Mobile;                            
	    public String IMEI;                            
	    public String MoblieType;                            
	    public byte Version;     
	    
	    /**
	     * Scratch holders reused by Encode and Decode; they belong to the instance, so two threads
	     * encoding or decoding with one object would overwrite each other's intermediate values.
	     */
	    private String_pair spair = new String_pair();
	    private int arraysize;

	    
	    /**
	     * Writes the fields in wire order and subtracts each field's size from leftsize, so every
	     * later check sees only the room still free; returns bytes written, and Decode must read
	     * in exactly this order.
	     */
	    public int Encode(byte[] buffer, int leftsize, int offset)
	    {
	        int buffersize = 0;
	        if (4 > leftsize)
	        {
	            throw new DDLProtocol_Invalid("DDLProtocol:LoginCS Encode fail: buffer is too short");
	        } 
	        h2n_32(buffer, Id, offset + buffersize);
	        buffersize += 4;
	        leftsize -= 4;  
	        // The string helper does its own room check against the reduced leftsize, because each
	        // string can need anywhere from 1 to 256 bytes.
	        spair.len = encode_str1(buffer, Mobile, leftsize, offset + buffersize);
	        buffersize += spair.len;
	        leftsize -= spair.len;  
	        spair.len = encode_str1(buffer, IMEI, leftsize, offset + buffersize);
	        buffersize += spair.len;
	        leftsize -= spair.len;  
	        spair.len = encode_str1(buffer, MoblieType, leftsize, offset + buffersize);
	        buffersize += spair.len;
	        leftsize -= spair.len;  
	        // The 1 is the Version byte, checked only after the three strings because their sizes
	        // are known only once they are encoded.
	        if (1 > leftsize)
	        {
	            throw new DDLProtocol_Invalid("DDLProtocol:LoginCS Encode fail: buffer is too short");
	        } 
	        arraysize = 1;
	        buffer[offset + buffersize] = Version;
	        buffersize += arraysize;
	        leftsize -= arraysize;  
	        return buffersize;
	    }
	    /**
	     * Mirror of Encode: each step advances buffersize and shrinks leftsize by exactly what the
	     * previous field consumed, so the variable string sizes decide where Version sits; fields
	     * already decoded keep their new values if a later check throws.
	     */
	    public int Decode(byte[] buffer, int leftsize, int offset)
	    {
	        int buffersize = 0;
	        if (4 > leftsize)
	        {
	            throw new DDLProtocol_Invalid("DDLProtocol:LoginCS Decode fail: buffer is too short");
	        } 
	        Id = n2h_32(buffer, offset + buffersize);
	        buffersize += 4;
	        leftsize -= 4;
	        spair = decode_str1(buffer, leftsize, offset + buffersize);
	        Mobile = spair.s;
	        buffersize += spair.len;
	        leftsize -= spair.len;
	        spair = decode_str1(buffer, leftsize, offset + buffersize);
	        IMEI = spair.s;
	        buffersize += spair.len;
	        leftsize -= spair.len;
	        spair = decode_str1(buffer, leftsize, offset + buffersize);
	        MoblieType = spair.s;
	        buffersize += spair.len;
	        leftsize -= spair.len;
	        if (1 > leftsize)
	        {
	            throw new DDLProtocol_Invalid("DDLProtocol:LoginCS Decode fail: buffer is too short");
	        } 
	        Version = buffer[offset + buffersize];
	        buffersize += 1;
	        leftsize -= 1;
	        return buffersize;
	    }
	} 
	                          
	/**
	 * Server login reply: Id (4), Result (1) and URL with a 4-byte length prefix; at least 9
	 * bytes, and a 20-byte URL gives 4 + 1 + 4 + 20 = 29.
	 */
	public static class LoginSC{
	    public int Id;                            
	    public byte Result;                     
	    public String URL;    
	    
	    private String_pair spair = new String_pair();
	    private int arraysize;

	    
	    /**
	     * Writes Id, Result and URL in that order and returns the total so packs can add it to its
	     * 10-byte header.
	     */
	    public int Encode(byte[] buffer, int leftsize, int offset)
	    {
	        int buffersize = 0;
	        if (4 > leftsize)
	        {
	            throw new DDLProtocol_Invalid("DDLProtocol:LoginSC Encode fail: buffer is too short");
	        } 
	        h2n_32(buffer, Id, offset + buffersize);
	        buffersize += 4;
	        leftsize -= 4;
	        if (1 > leftsize)
	        {
	            throw new DDLProtocol_Invalid("DDLProtocol:LoginSC Encode fail: buffer is too short");
	        } 
	        arraysize = 1;
	        buffer[offset + buffersize] = Result;
	        buffersize += arraysize;
	        leftsize -= 1;
	        spair.len = encode_str4(buffer, URL, leftsize, offset + buffersize);
	        buffersize += spair.len;
	        leftsize -= spair.len; 
	        return buffersize;
	    }
	    /**
	     * Reads the fields in Encode's order; the URL prefix decides how many bytes the reply body
	     * takes.
	     */
	    public int Decode(byte[] buffer, int leftsize, int offset)
	    {
	        int buffersize = 0;
	        if (4  > leftsize)
	        {
	            throw new DDLProtocol_Invalid("DDLProtocol:LoginSC Decode fail: buffer is too short");
	        } 
	        Id = n2h_32(buffer, offset + buffersize);
	        buffersize += 4;
	        leftsize -= 4;
	        if (1 > leftsize)
	        {
	            throw new DDLProtocol_Invalid("DDLProtocol:LoginSC Decode fail: buffer is too short");
	        } 
	        Result = buffer[offset + buffersize];
	        buffersize += 1;
	        leftsize -= 1;
	        spair = decode_str4(buffer, leftsize, offset + buffersize);
	        URL = spair.s;
	        buffersize += spair.len;
	        leftsize -= spair.len;
	        return buffersize;

	    }  
	                          
	}
	
	/**
	 * One content entry: ItemId (4), StarNum (2), Title with a 1-byte prefix, then Text, Pic and
	 * Veido each with a 4-byte prefix, then DefaultPlayTime (4). With all strings empty it is 4 +
	 * 2 + 1 + 4 + 4 + 4 + 4 = 23 bytes; Group lays several of these end to end.
	 */
	public static class Item{
	    public int ItemId;                      
	    public short StarNum;                  
	    public String Title;                      
	    public String Text;                      
	    public String Pic;                      
	    public String Veido;                     
	    public int DefaultPlayTime;  
	    
	    private String_pair spair = new String_pair();
	    private int arraysize;

	    
	    /**
	     * Returns bytes written so Group can place the next item directly after this one.
	     */
	    public int Encode(byte[] buffer, int leftsize, int offset)
	    {
	        int buffersize = 0;
	        if (4 > leftsize)
	        {
	            throw new DDLProtocol_Invalid("DDLProtocol:Item Encode fail: buffer is too short");
	        } 
	        h2n_32(buffer, ItemId, offset + buffersize);
	        buffersize += 4;
	        leftsize -= 4;  
	        if (2 > leftsize)
	        {
	            throw new DDLProtocol_Invalid("DDLProtocol:Item Encode fail: buffer is too short");
	        } 
	        arraysize = 2;
	        h2n_16(buffer, StarNum, offset + buffersize);
	        buffersize += arraysize;
	        leftsize -= 2;
	        spair.len = encode_str1(buffer, Title, leftsize, offset + buffersize);
	        buffersize += spair.len;
	        leftsize -= spair.len;  
	        spair.len = encode_str4(buffer, Text, leftsize, offset + buffersize);
	        buffersize += spair.len;
	        leftsize -= spair.len; 

	        spair.len = encode_str4(buffer, Pic, leftsize, offset + buffersize);
	        buffersize += spair.len;
	        leftsize -= spair.len; 

	        spair.len = encode_str4(buffer, Veido, leftsize, offset + buffersize);
	        buffersize += spair.len;
	        leftsize -= spair.len;  
	        // DefaultPlayTime follows three variable-length strings, so its position and the room
	        // for it are known only here.
	        if (4 > leftsize)
	        {
	            throw new DDLProtocol_Invalid("DDLProtocol:Item Encode fail: buffer is too short");
	        } 
	        h2n_32(buffer, DefaultPlayTime, offset + buffersize);
	        buffersize += 4;
	        leftsize -= 4;  
	        return buffersize;
	    }
	    /**
	     * Decodes in Encode's order; a string prefix larger than the remaining room throws from
	     * the string helper, whose message names the helper rather than Item.
	     */
	    public int Decode(byte[] buffer, int leftsize, int offset)
	    {
	        int buffersize = 0;
	        if (4 > leftsize)
	        {
	            throw new DDLProtocol_Invalid("DDLProtocol:Item Decode fail: buffer is too short");
	        } 
	        ItemId = n2h_32(buffer, offset + buffersize);
	        buffersize += 4;
	        leftsize -= 4;
	        if (2 > leftsize)
	        {
	            throw new DDLProtocol_Invalid("DDLProtocol:Item Decode fail: buffer is too short");
	        } 
	        arraysize = 2;
	        StarNum = n2h_16(buffer, offset + buffersize);
	        buffersize += arraysize;
	        leftsize -= 2;
	        spair = decode_str1(buffer, leftsize, offset + buffersize);
	        Title = spair.s;
	        buffersize += spair.len;
	        leftsize -= spair.len;
	        spair = decode_str4(buffer, leftsize, offset + buffersize);
	        Text = spair.s;
	        buffersize += spair.len;
	        leftsize -= spair.len;
	        spair = decode_str4(buffer, leftsize, offset + buffersize);
	        Pic = spair.s;
	        buffersize += spair.len;
	        leftsize -= spair.len;
	        spair = decode_str4(buffer, leftsize, offset + buffersize);
	        Veido = spair.s;
	        buffersize += spair.len;
	        leftsize -= spair.len;
	        if (4 > leftsize)
	        {
	            throw new DDLProtocol_Invalid("DDLProtocol:Item Decode fail: buffer is too short");
	        } 
	        DefaultPlayTime = n2h_32(buffer, offset + buffersize);
	        buffersize += 4;
	        leftsize -= 4;
	        return buffersize;
	    }
	} 
	                          
	/**
	 * Group of items: GroupId (4), StarNum (2), a 2-byte item count, the items back to back, then
	 * DefaultPlayTime (4). An empty group is 12 bytes, and two items with empty strings add 2 × 23
	 * for a total of 58.
	 */
	public static class Group{
	    public int GroupId;                   
	    public short StarNum;                     
	    /**
	     * Raw list; Encode casts each element to Item, so any other type stored here throws
	     * ClassCastException during encoding.
	     */
	    public ArrayList Items = new ArrayList();
	    public int DefaultPlayTime;          
	    
	    private String_pair spair = new String_pair();
	    private int arraysize;

	    
	    /**
	     * Writes the fixed fields, the count, each item through its own Encode, then
	     * DefaultPlayTime; returns the whole group size for DownloadSC to pass upward.
	     */
	    public int Encode(byte[] buffer, int leftsize, int offset)
	    {
	        int buffersize = 0;
	        if (4 > leftsize)
	        {
	            throw new DDLProtocol_Invalid("DDLProtocol:Group Encode fail: buffer is too short");
	        } 
	        h2n_32(buffer, GroupId, offset + buffersize);
	        buffersize += 4;
	        leftsize -= 4;  
	        if (2 > leftsize)
	        {
	            throw new DDLProtocol_Invalid("DDLProtocol:Group Encode fail: buffer is too short");
	        } arraysize = 2;
	        h2n_16(buffer, StarNum, offset + buffersize);
	        buffersize += arraysize;
	        leftsize -= 2;
	        if (2 > leftsize)
	        {
	            throw new DDLProtocol_Invalid("DDLProtocol:Group Encode fail: buffersize is too short");
	        } arraysize = 2;
	        // The count goes out before the items so Decode knows how many to read; the cast keeps
	        // only the low 16 bits of Items.size().
	        h2n_16(buffer, (short)Items.size(), offset + buffersize);
	        buffersize += arraysize;
	        leftsize -= 2;
	        // Each Item.Encode receives the shrinking leftsize and throws if its fields do not
	        // fit, so the loop needs no room check of its own.
	        for (int i = 0; i < Items.size(); i++)
	        {
	            spair.len = ((Item)Items.get(i)).Encode(buffer, leftsize, offset + buffersize);
	            buffersize += spair.len;
	            leftsize -= spair.len;
	        }
	        if (4 > leftsize)
	        {
	            throw new DDLProtocol_Invalid("DDLProtocol:Group Encode fail: buffer is too short");
	        } 
	        h2n_32(buffer, DefaultPlayTime, offset + buffersize);
	        buffersize += 4;
	        leftsize -= 4;  
	        return buffersize;
	    }
	    /**
	     * Reads the group in Encode's order, building a new Item list from the count that precedes
	     * the items.
	     */
	    public int Decode(byte[] buffer, int leftsize, int offset)
	    {
	        int buffersize = 0;
	        if (4 > leftsize)
	        {
	            throw new DDLProtocol_Invalid("DDLProtocol:Group Decode fail: buffer is too short");
	        } 
	        GroupId = n2h_32(buffer, offset + buffersize);
	        buffersize += 4;
	        leftsize -= 4;
	        if (2 > leftsize)
	        {
	            throw new DDLProtocol_Invalid("DDLProtocol:Group Decode fail: buffer is too short");
	        } arraysize = 2;
	        StarNum = n2h_16(buffer, offset + buffersize);
	        buffersize += arraysize;
	        leftsize -= 2;
	        if (2 > leftsize)
	        {
	            throw new DDLProtocol_Invalid("DDLProtocol:Group Decode fail: buffersize is too short");
	        } arraysize = 2;
	        // item count
	        arraysize = n2h_16(buffer, offset + buffersize);
	        buffersize += 2;
	        leftsize -= 2;
	        // Clearing first makes a reused Group hold only this packet's items, not an
	        // accumulation from earlier decodes.
	        Items.clear();
	        for (int i = 0; i < arraysize; i++){
	            // A new Item per entry, because the list keeps references; reusing one object
	            // would leave every entry pointing at the last decoded item.
	            Item stTmp = new Item();
	            spair.len = stTmp.Decode(buffer, leftsize, offset + buffersize);
	    
	            Items.add(stTmp);

	            // Advancing by each item's own size is what locates the next item, since items
	            // vary in length with their strings.
	            buffersize += spair.len;
	            leftsize -= spair.len;
	        }
	        if (4 > leftsize)
	        {
	            throw new DDLProtocol_Invalid("DDLProtocol:Group Decode fail: buffer is too short");
	        } 
	        DefaultPlayTime = n2h_32(buffer, offset + buffersize);
	        buffersize += 4;
	        leftsize -= 4;
	        return buffersize;

	    }
	} 
	                          
	/**
	 * Client request to mark one item: Id and ItemId (4 each) and Action (1), always 9 bytes.
	 */
	public static class MarkItemCS{
	    public int Id;                  
	    public int ItemId;                
	    public byte Action;      
	    
	    private String_pair spair = new String_pair();
	    private int arraysize;

	    
	    /**
	     * Fixed layout, so the three room checks fail only when fewer than 9 bytes remain in
	     * total.
	     */
	    public int Encode(byte[] buffer, int leftsize, int offset)
	    {
	        int buffersize = 0;
	        if (4 > leftsize)
	        {
	            throw new DDLProtocol_Invalid("DDLProtocol:MarkItemCS Encode fail: buffer is too short");
	        } 
	        h2n_32(buffer, Id, offset + buffersize);
	        buffersize += 4;
	        leftsize -= 4;  
	        if (4 > leftsize)
	        {
	            throw new DDLProtocol_Invalid("DDLProtocol:MarkItemCS Encode fail: buffer is too short");
	        } 
	        h2n_32(buffer, ItemId, offset + buffersize);
	        buffersize += 4;
	        leftsize -= 4;  
	        if (1 > leftsize)
	        {
	            throw new DDLProtocol_Invalid("DDLProtocol:MarkItemCS Encode fail: buffer is too short");
	        } 
	        arraysize = 1;
	        buffer[offset + buffersize] = Action;
	        buffersize += arraysize;
	        leftsize -= 1;  
	        return buffersize;
	    }
	    public int Decode(byte[] buffer, int leftsize, int offset)
	    {
	        int buffersize = 0;
	        if (4 > leftsize)
	        {
	            throw new DDLProtocol_Invalid("DDLProtocol:MarkItemCS Decode fail: buffer is too short");
	        } 
	        Id = n2h_32(buffer, offset + buffersize);
	        buffersize += 4;
	        leftsize -= 4;
	        if (4 > leftsize)
	        {
	            throw new DDLProtocol_Invalid("DDLProtocol:MarkItemCS Decode fail: buffer is too short");
	        } 
	        ItemId = n2h_32(buffer, offset + buffersize);
	        buffersize += 4;
	        leftsize -= 4;
	        if (1 > leftsize)
	        {
	            throw new DDLProtocol_Invalid("DDLProtocol:MarkItemCS Decode fail: buffer is too short");
	        } 
	        Action = buffer[offset + buffersize];
	        buffersize += 1;
	        leftsize -= 1;
	        return buffersize;
	    }        
	} 
	                          
	/**
	 * Reply to MarkItem: Id (4) and StarNum (2), always 6 bytes.
	 */
	public static class MarkItemSC{
	    public int Id;                 
	    public short StarNum;          
	    
	    private String_pair spair = new String_pair();
	    private int arraysize;

	    
	    public int Encode(byte[] buffer, int leftsize, int offset)
	    {
	        int buffersize = 0;
	        if (4 > leftsize)
	        {
	            throw new DDLProtocol_Invalid("DDLProtocol:MarkItemSC Encode fail: buffer is too short");
	        } 
	        h2n_32(buffer, Id, offset + buffersize);
	        buffersize += 4;
	        leftsize -= 4;
	        if (2 > leftsize)
	        {
	            throw new DDLProtocol_Invalid("DDLProtocol:MarkItemSC Encode fail: buffer is too short");
	        } 
	        arraysize = 2;
	        h2n_16(buffer, StarNum, offset + buffersize);
	        buffersize += arraysize;
	        leftsize -= 2;
	        return buffersize;
	    }
	    public int Decode(byte[] buffer, int leftsize, int offset)
	    {
	        int buffersize = 0;
	        if (4 > leftsize)
	        {
	            throw new DDLProtocol_Invalid("DDLProtocol:MarkItemSC Decode fail: buffer is too short");
	        } 
	        Id = n2h_32(buffer, offset + buffersize);
	        buffersize += 4;
	        leftsize -= 4;
	        if (2 > leftsize)
	        {
	            throw new DDLProtocol_Invalid("DDLProtocol:MarkItemSC Decode fail: buffer is too short");
	        } 
	        arraysize = 2;
	        StarNum = n2h_16(buffer, offset + buffersize);
	        buffersize += arraysize;
	        leftsize -= 2;
	        return buffersize;
	    }        




	} 
	                          
	/**
	 * Client request to mark a group: Id and GroupId (4 each) and MarkStarNum (2), always 10
	 * bytes.
	 */
	public static class MarkGroupCS{
	    public int Id;                   
	    public int GroupId;                   
	    public short MarkStarNum;   
	    
	    private String_pair spair = new String_pair();
	    private int arraysize;

	    
	    public int Encode(byte[] buffer, int leftsize, int offset)
	    {
	        int buffersize = 0;
	        if (4 > leftsize)
	        {
	            throw new DDLProtocol_Invalid("DDLProtocol:MarkGroupCS Encode fail: buffer is too short");
	        } 
	        h2n_32(buffer, Id, offset + buffersize);
	        buffersize += 4;
	        leftsize -= 4;  
	        if (4 > leftsize)
	        {
	            throw new DDLProtocol_Invalid("DDLProtocol:MarkGroupCS Encode fail: buffer is too short");
	        } 
	        h2n_32(buffer, GroupId, offset + buffersize);
	        buffersize += 4;
	        leftsize -= 4;  
	        if (2 > leftsize)
	        {
	            throw new DDLProtocol_Invalid("DDLProtocol:MarkGroupCS Encode fail: buffer is too short");
	        } 
	        arraysize = 2;
	        h2n_16(buffer, MarkStarNum, offset + buffersize);
	        buffersize += arraysize;
	        leftsize -= 2;  
	        return buffersize;
	    }
	    public int Decode(byte[] buffer, int leftsize, int offset)
	    {
	        int buffersize = 0;
	        if (4 > leftsize)
	        {
	            throw new DDLProtocol_Invalid("DDLProtocol:MarkGroupCS Decode fail: buffer is too short");
	        } 
	        Id = n2h_32(buffer, offset + buffersize);
	        buffersize += 4;
	        leftsize -= 4;
	        if (4 > leftsize)
	        {
	            throw new DDLProtocol_Invalid("DDLProtocol:MarkGroupCS Decode fail: buffer is too short");
	        } 
	        GroupId = n2h_32(buffer, offset + buffersize);
	        buffersize += 4;
	        leftsize -= 4;
	        if (2 > leftsize)
	        {
	            throw new DDLProtocol_Invalid("DDLProtocol:MarkGroupCS Decode fail: buffer is too short");
	        } 
	        arraysize = 2;
	        MarkStarNum = n2h_16(buffer, offset + buffersize);
	        buffersize += arraysize;
	        leftsize -= 2;
	        return buffersize;
	    }        


	} 
	                          
	/**
	 * Reply to MarkGroup: Id (4) and MarkStarNum (2), always 6 bytes.
	 */
	public static class MarkGroupSC{
	    public int Id;                 
	    public short MarkStarNum;     
	    
	    private String_pair spair = new String_pair();
	    private int arraysize;

	    
	    public int Encode(byte[] buffer, int leftsize, int offset)
	    {
	        int buffersize = 0;
	        if (4 > leftsize)
	        {
	            throw new DDLProtocol_Invalid("DDLProtocol:MarkGroupSC Encode fail: buffer is too short");
	        } 
	        h2n_32(buffer, Id, offset + buffersize);
	        buffersize += 4;
	        leftsize -= 4;  
	        if (2 > leftsize)
	        {
	            throw new DDLProtocol_Invalid("DDLProtocol:MarkGroupSC Encode fail: buffer is too short");
	        } 
	        arraysize = 2;
	        h2n_16(buffer, MarkStarNum, offset + buffersize);
	        buffersize += arraysize;
	        leftsize -= 2;  
	        return buffersize;
	    }
	    public int Decode(byte[] buffer, int leftsize, int offset)
	    {
	        int buffersize = 0;
	        if (4 > leftsize)
	        {
	            throw new DDLProtocol_Invalid("DDLProtocol:MarkGroupSC Decode fail: buffer is too short");
	        } 
	        Id = n2h_32(buffer, offset + buffersize);
	        buffersize += 4;
	        leftsize -= 4;
	        if (2 > leftsize)
	        {
	            throw new DDLProtocol_Invalid("DDLProtocol:MarkGroupSC Decode fail: buffer is too short");
	        } 
	        arraysize = 2;
	        MarkStarNum = n2h_16(buffer, offset + buffersize);
	        buffersize += arraysize;
	        leftsize -= 2;
	        return buffersize;
	    }          




	} 
	                          
	/**
	 * Feedback body: Id (4), QQ with a 1-byte prefix and Opinion with a 4-byte prefix; at least 9
	 * bytes, and a 9-byte QQ with a 30-byte Opinion gives 4 + 10 + 34 = 48.
	 */
	public static class FeedbackCS{
	    public int Id;                  
	    public String QQ;                     
	    public String Opinion;               
	    
	    private String_pair spair = new String_pair();
	    private int arraysize;

	    
	    public int Encode(byte[] buffer, int leftsize, int offset)
	    {
	        int buffersize = 0;
	        if (4 > leftsize)
	        {
	            throw new DDLProtocol_Invalid("DDLProtocol:FeedbackCS Encode fail: buffer is too short");
	        } 
	        h2n_32(buffer, Id, offset + buffersize);
	        buffersize += 4;
	        leftsize -= 4;
	        spair.len = encode_str1(buffer, QQ, leftsize, offset + buffersize);
	        buffersize += spair.len;
	        leftsize -= spair.len;  
	        spair.len = encode_str4(buffer, Opinion, leftsize, offset + buffersize);
	        buffersize += spair.len;
	        leftsize -= spair.len; 
	        return buffersize;
	    }
	    /**
	     * Reads Id, QQ and Opinion in that order; each string's prefix fixes where the next field
	     * begins.
	     */
	    public int Decode(byte[] buffer, int leftsize, int offset)
	    {
	        int buffersize = 0;
	        if (4 > leftsize)
	        {
	            throw new DDLProtocol_Invalid("DDLProtocol:FeedbackCS Decode fail: buffer is too short");
	        } 
	        Id = n2h_32(buffer, offset + buffersize);
	        buffersize += 4;
	        leftsize -= 4;
	        spair = decode_str1(buffer, leftsize, offset + buffersize);
	        QQ = spair.s;
	        buffersize += spair.len;
	        leftsize -= spair.len;
	        spair = decode_str4(buffer, leftsize, offset + buffersize);
	        Opinion = spair.s;
	        buffersize += spair.len;
	        leftsize -= spair.len;
	        return buffersize;
	    }        
	}  
	                          
	/**
	 * Feedback reply: a single 4-byte Result.
	 */
	public static class FeedbackSC{
	    public int Result;                   
	    
	    private String_pair spair = new String_pair();
	    private int arraysize;

	    
	    public int Encode(byte[] buffer, int leftsize, int offset)
	    {
	        int buffersize = 0;
	        if (4 > leftsize)
	        {
	            throw new DDLProtocol_Invalid("DDLProtocol:FeedbackSC Encode fail: buffer is too short");
	        } 
	        h2n_32(buffer, Result, offset + buffersize);
	        buffersize += 4;
	        leftsize -= 4;
	        return buffersize;
	    }
	    public int Decode(byte[] buffer, int leftsize, int offset)
	    {
	        int buffersize = 0;
	        if (4 > leftsize)
	        {
	            throw new DDLProtocol_Invalid("DDLProtocol:FeedbackSC Decode fail: buffer is too short");
	        } 
	        Result = n2h_32(buffer, offset + buffersize);
	        buffersize += 4;
	        leftsize -= 4;
	        return buffersize;
	    }        
	} 
	                          
	/**
	 * Logout request: a single 4-byte Id.
	 */
	public static class LogoutCS{
	    public int Id;                                           
	    
	    private String_pair spair = new String_pair();
	    private int arraysize;

	    
	    public int Encode(byte[] buffer, int leftsize, int offset)
	    {
	        int buffersize = 0;
	        if (4 > leftsize)
	        {
	            throw new DDLProtocol_Invalid("DDLProtocol:LogoutCS Encode fail: buffer is too short");
	        } 
	        h2n_32(buffer, Id, offset + buffersize);
	        buffersize += 4;
	        leftsize -= 4;
	        return buffersize;
	    }
	    public int Decode(byte[] buffer, int leftsize, int offset)
	    {
	        int buffersize = 0;
	        if (4 > leftsize)
	        {
	            throw new DDLProtocol_Invalid("DDLProtocol:LogoutCS Decode fail: buffer is too short");
	        } 
	        Id = n2h_32(buffer, offset + buffersize);
	        buffersize += 4;
	        leftsize -= 4;
	        return buffersize;
	    }        
	} 
	                          
	/**
	 * Logout reply has no body: both methods write and read nothing and return 0, so a Logout
	 * packs is just its 10-byte header.
	 */
	public static class LogoutSC{
	    public int Encode(byte[] buffer, int leftsize, int offset)
	    {
	        int buffersize = 0;
	        return buffersize;
	    }
	    public int Decode(byte[] buffer, int leftsize, int offset)
	    {
	        int buffersize = 0;
	        return buffersize;
	    }
	    
	    private String_pair spair = new String_pair();
	    private int arraysize;
	} 
	                          
	/**
	 * Download request: Id and Time, 4 bytes each, 8 bytes in total.
	 */
	public static class DownloadCS{
	    public int Id;                   
	    public int Time;   
	    
	    private String_pair spair = new String_pair();
	    private int arraysize;

	    
	    public int Encode(byte[] buffer, int leftsize, int offset)
	    {
	        int buffersize = 0;
	        if (4 > leftsize)
	        {
	            throw new DDLProtocol_Invalid("DDLProtocol:DownloadCS Encode fail: buffer is too short");
	        } 
	        h2n_32(buffer, Id, offset + buffersize);
	        buffersize += 4;
	        leftsize -= 4;  
	        if (4 > leftsize)
	        {
	            throw new DDLProtocol_Invalid("DDLProtocol:DownloadCS Encode fail: buffer is too short");
	        } 
	        h2n_32(buffer, Time, offset + buffersize);
	        buffersize += 4;
	        leftsize -= 4;  
	        return buffersize;
	    }
	    public int Decode(byte[] buffer, int leftsize, int offset)
	    {
	        int buffersize = 0;
	        if (4 > leftsize)
	        {
	            throw new DDLProtocol_Invalid("DDLProtocol:DownloadCS Decode fail: buffer is too short");
	        } 
	        Id = n2h_32(buffer, offset + buffersize);
	        buffersize += 4;
	        leftsize -= 4;
	        if (4 > leftsize)
	        {
	            throw new DDLProtocol_Invalid("DDLProtocol:DownloadCS Decode fail: buffer is too short");
	        } 
	        Time = n2h_32(buffer, offset + buffersize);
	        buffersize += 4;
	        leftsize -= 4;
	        return buffersize;
	    }        
	} 
	                          
	/**
	 * Download reply body is exactly one Group, with no bytes of its own before or after it, so
	 * its size equals the Group's size.
	 */
	public static class DownloadSC{
	    public Group Content = new Group();
	    
	    private String_pair spair = new String_pair();
	    private int arraysize;

	    
	    /**
	     * Passes leftsize and offset straight through and returns the Group's byte count
	     * unchanged.
	     */
	    public int Encode(byte[] buffer, int leftsize, int offset)
	    {
	        int buffersize = 0;
	        arraysize = Content.Encode(buffer, leftsize, offset + buffersize);
	        buffersize += arraysize;
	        leftsize -= arraysize;  
	        return buffersize;
	    }
	    /**
	     * Content.Decode clears and refills the same Group object, so the items of an earlier
	     * reply are replaced, not kept.
	     */
	    public int Decode(byte[] buffer, int leftsize, int offset)
	    {
	        int buffersize = 0;
	        spair.len = Content.Decode(buffer, leftsize, offset + buffersize);
	        buffersize += spair.len;
	        leftsize -= spair.len;
	        return buffersize;
	    }      
	    
	    
	} 
	                          
	/**
	 * Online-count request: a single 4-byte Id.
	 */
	public static class GetOnlineNumCS{
	    public int Id;                                                                	                                           
	    
	    private String_pair spair = new String_pair();
	    private int arraysize;

	    
	    public int Encode(byte[] buffer, int leftsize, int offset)
	    {
	        int buffersize = 0;
	        if (4 > leftsize)
	        {
	            throw new DDLProtocol_Invalid("DDLProtocol:GetOnlineNumCS Encode fail: buffer is too short");
	        } 
	        h2n_32(buffer, Id, offset + buffersize);
	        buffersize += 4;
	        leftsize -= 4;
	        return buffersize;
	    }
	    public int Decode(byte[] buffer, int leftsize, int offset)
	    {
	        int buffersize = 0;
	        if (4 > leftsize)
	        {
	            throw new DDLProtocol_Invalid("DDLProtocol:GetOnlineNumCS Decode fail: buffer is too short");
	        } 
	        Id = n2h_32(buffer, offset + buffersize);
	        buffersize += 4;
	        leftsize -= 4;
	        return buffersize;
	    }        
	} 
	                          
	/**
	 * Online-count reply: a single 4-byte OnlineNum.
	 */
	public static class GetOnlineNumSC{
	    public int OnlineNum;                   
	    
	    private String_pair spair = new String_pair();
	    private int arraysize;
	    
	    public int Encode(byte[] buffer, int leftsize, int offset)
	    {
	        int buffersize = 0;
	        if (4 > leftsize)
	        {
	            throw new DDLProtocol_Invalid("DDLProtocol:GetOnlineNumSC Encode fail: buffer is too short");
	        } 
	        h2n_32(buffer, OnlineNum, offset + buffersize);
	        buffersize += 4;
	        leftsize -= 4;
	        return buffersize;
	    }
	    public int Decode(byte[] buffer, int leftsize, int offset)
	    {
	        int buffersize = 0;
            if (4 > leftsize)
            {
                throw new DDLProtocol_Invalid("DDLProtocol:GetOnlineNumSC Decode fail: buffer is too short");
            } 
            OnlineNum = n2h_32(buffer, offset + buffersize);
            buffersize += 4;
            leftsize -= 4;  
	        return buffersize;
	    }        
	} 
	                          
	/**
	 * Client packet: a 10-byte header of Len (4), LenCheck (4) and Cmd (2), then the one body
	 * object that Cmd selects. Only that body is written or read; the other cs* objects keep
	 * whatever they held.
	 */
	public static class packc{
	    public int Len;                      
	    public int LenCheck;               
	    /**
	     * Handled as a signed short; the switches compare it with the int constants in command
	     * after widening.
	     */
	    public short Cmd;                    
	 
	    public LoginCS csLogin = new LoginCS();  
	    public DownloadCS csDownload = new DownloadCS();    
	    public FeedbackCS csFeedback = new FeedbackCS();    
	    public MarkItemCS csMarkItem = new MarkItemCS(); 
	    public MarkGroupCS csMarkGroup = new MarkGroupCS();
	    public LogoutCS csLogout = new LogoutCS();
	    public GetOnlineNumCS csGetOnlineNum = new GetOnlineNumCS(); 
	    
	    private String_pair spair = new String_pair();
	    private int arraysize;

	    
	    /**
	     * Writes the header and then the body, returning their combined size. Before calling, set
	     * Cmd and fill the matching cs* object; LenCheck goes out as whatever the field holds.
	     */
	    public int Encode(byte[] buffer, int leftsize, int offset)
	    {
	        int buffersize = 0;
	        if (4 > leftsize)
	        {
	            throw new DDLProtocol_Invalid("DDLProtocol:packc Encode fail: buffer is too short");
	        } 
	        // Written from the field here; the size computed at the end is stored afterwards into
	        // the first four bytes of the buffer.
	        h2n_32(buffer, Len, offset + buffersize);
	        buffersize += 4;
	        leftsize -= 4;  
	        if (4 > leftsize)
	        {
	            throw new DDLProtocol_Invalid("DDLProtocol:packc Encode fail: buffer is too short");
	        } 
	        h2n_32(buffer, LenCheck, offset + buffersize);
	        buffersize += 4;
	        leftsize -= 4;  
	        if (2 > leftsize)
	        {
	            throw new DDLProtocol_Invalid("DDLProtocol:packc Encode fail: buffer is too short");
	        } 
	        arraysize = 2;
	        h2n_16(buffer, Cmd, offset + buffersize);
	        buffersize += arraysize;
	        leftsize -= 2;
	        // An unknown Cmd falls to default with no body, so the packet is only the 10-byte
	        // header.
	        switch(Cmd)
	        {
	            case command.Login:
	                {
	                    spair.len = csLogin.Encode(buffer, leftsize, offset + buffersize);
	                    buffersize += spair.len;
	                    leftsize -= spair.len;
	                    break;
	                }
	            case  command.Download:
	                {

	                    spair.len = csDownload.Encode(buffer, leftsize, offset + buffersize);
	                    buffersize += spair.len;
	                    leftsize -= spair.len;
	                    break;
	                }
	            case  command.GetOnlineNum:
	                {

	                    spair.len = csGetOnlineNum.Encode(buffer, leftsize, offset + buffersize);
	                    buffersize += spair.len;
	                    leftsize -= spair.len;
	                    break;
	                }
	            case  command.MarkItem:
	                {

	                    spair.len = csMarkItem.Encode(buffer, leftsize, offset + buffersize);
	                    buffersize += spair.len;
	                    leftsize -= spair.len;
	                    break;
	                }
	            case  command.MarkGroup:
	                {

	                    spair.len = csMarkGroup.Encode(buffer, leftsize, offset + buffersize);
	                    buffersize += spair.len;
	                    leftsize -= spair.len;
	                    break;
	                }
	            case  command.Logout:
	                {

	                    spair.len = csLogout.Encode(buffer, leftsize, offset + buffersize);
	                    buffersize += spair.len;
	                    leftsize -= spair.len;
	                    break;
	                }
	            case  command.Feedback:
	                {

	                    spair.len = csFeedback.Encode(buffer, leftsize, offset + buffersize);
	                    buffersize += spair.len;
	                    leftsize -= spair.len;
	                    break;
	                }
	            default:
	                {
	                    break;
	                }
	        }
	        // Stores the total size big-endian in buffer bytes 0 to 3, which is the Len field for
	        // a packet built at offset 0: a Logout packet is 10 + 4 = 14, so its first bytes
	        // become 00 00 00 0E.
	        h2n_32(buffer,  buffersize, 0);
	        return buffersize;
	    }
	    /**
	     * Reads the header, then decodes the body named by Cmd into the matching cs* object and
	     * returns the bytes consumed. Len and LenCheck are stored as read and are not compared
	     * with each other or with leftsize, so the caller decides whether a whole packet has
	     * arrived.
	     */
	    public int Decode(byte[] buffer, int leftsize, int offset)
	    {
	        int buffersize = 0;
	        if (4 > leftsize)
	        {
	            throw new DDLProtocol_Invalid("DDLProtocol:packc Decode fail: buffer is too short");
	        } 
	        Len = n2h_32(buffer, offset + buffersize);
	        buffersize += 4;
	        leftsize -= 4;  
	        if (4 > leftsize)
	        {
	            throw new DDLProtocol_Invalid("DDLProtocol:packc Decode fail: buffer is too short");
	        } 
	        LenCheck = n2h_32(buffer, offset + buffersize);
	        buffersize += 4;
	        leftsize -= 4;  
	        if (2 > leftsize)
	        {
	            throw new DDLProtocol_Invalid("DDLProtocol:packc Decode fail: buffer is too short");
	        } 
	        Cmd = n2h_16(buffer, offset + buffersize);
	        buffersize += 2;
	        leftsize -= 2;  
	        // Unknown commands decode no body, and the method then returns 10.
	        switch(Cmd)
	        {
	            case command.Login:
	                {
	                    arraysize = csLogin.Decode(buffer, leftsize, offset + buffersize);
	                    buffersize += arraysize ;
	                    leftsize -= arraysize;
	                    break;
	                }
	            case  command.Download:
	                {
	                    arraysize = csDownload.Decode(buffer, leftsize, offset + buffersize);
	                    buffersize += arraysize ;
	                    leftsize -= arraysize;
	                    break;
	                }
	            case  command.GetOnlineNum:
	                {
	                    arraysize = csGetOnlineNum.Decode(buffer, leftsize, offset + buffersize);
	                    buffersize += arraysize ;
	                    leftsize -= arraysize;
	                    break;
	                }
	            case  command.MarkItem:
	                {
	                    arraysize = csMarkItem.Decode(buffer, leftsize, offset + buffersize);
	                    buffersize += arraysize ;
	                    leftsize -= arraysize;
	                    break;
	                }
	            case  command.MarkGroup:
	                {
	                    arraysize = csMarkGroup.Decode(buffer, leftsize, offset + buffersize);
	                    buffersize += arraysize ;
	                    leftsize -= arraysize;
	                    break;
	                }
	            case  command.Logout:
	                {
	                    arraysize = csLogout.Decode(buffer, leftsize, offset + buffersize);
	                    buffersize += arraysize ;
	                    leftsize -= arraysize;
	                    break;
	                }
	            case  command.Feedback:
	                {
	                    arraysize = csFeedback.Decode(buffer, leftsize, offset + buffersize);
	                    buffersize += arraysize ;
	                    leftsize -= arraysize;
	                    break;
	                }
	            default:
	                {
	                    break;
	                }
	        }
	        return buffersize;
	    }        
	} 
	                          
	/**
	 * Server packet: a 10-byte header of Len (4), Cmd (2) and ret (4), in a different order from
	 * packc and with no LenCheck, then the sc* body that Cmd selects.
	 */
	public static class packs
	{
	    public int Len;                     
	    public short Cmd;                 
	    public int ret;                 
	    
	    public LoginSC scLogin = new LoginSC(); 
	    public DownloadSC scDownload = new DownloadSC();  
	    public FeedbackSC scFeedback = new FeedbackSC();  
	    public MarkItemSC scMarkItem = new MarkItemSC();    
	    public MarkGroupSC scMarkGroup = new MarkGroupSC();    
	    public LogoutSC scLogout = new LogoutSC();    
	    public GetOnlineNumSC scGetOnlineNum = new GetOnlineNumSC();                                                    
	    
	    private String_pair spair = new String_pair();
	    private int arraysize;

	    
	    /**
	     * Same flow as packc.Encode: header, body chosen by Cmd, then the total stored at the
	     * start of the buffer. A GetOnlineNum reply totals 10 + 4 = 14, and a Download reply with
	     * an empty group totals 10 + 12 = 22.
	     */
	    public int Encode(byte[] buffer, int leftsize, int offset)
	    {
	        int buffersize = 0;
	        if (4 > leftsize)
	        {
	            throw new DDLProtocol_Invalid("DDLProtocol:packs Encode fail: buffer is too short");
	        } 
	        h2n_32(buffer, Len, offset + buffersize);
	        buffersize += 4;
	        leftsize -= 4;  
	        if (2 > leftsize)
	        {
	            throw new DDLProtocol_Invalid("DDLProtocol:packs Encode fail: buffer is too short");
	        } 
	        arraysize = 2;
	        h2n_16(buffer, Cmd, offset + buffersize);
	        buffersize += arraysize;
	        leftsize -= 2;  
	        if (4 > leftsize)
	        {
	            throw new DDLProtocol_Invalid("DDLProtocol:packs Encode fail: buffer is too short");
	        } 
	        // ret is written after Cmd, so a reader must take the header as 4, 2, then 4 bytes,
	        // unlike the client header.
	        h2n_32(buffer, ret, offset + buffersize);
	        buffersize += 4;
	        leftsize -= 4;  
	        switch(Cmd)
	        {
	            case command.Login:
	                {   
	                    spair.len = scLogin.Encode(buffer, leftsize, offset + buffersize);
	                    buffersize += spair.len;
	                    leftsize -= spair.len;
	                    break;
	                }
	            case  command.Download:
	                {
	                    spair.len = scDownload.Encode(buffer, leftsize, offset + buffersize);
	                    buffersize += spair.len;
	                    leftsize -= spair.len;
	                    break;
	                }
	            case  command.GetOnlineNum:
	                {
	                    spair.len = scGetOnlineNum.Encode(buffer, leftsize, offset + buffersize);
	                    buffersize += spair.len;
	                    leftsize -= spair.len;
	                    break;
	                }
	            case  command.MarkItem:
	                {
	                    spair.len = scMarkItem.Encode(buffer, leftsize, offset + buffersize);
	                    buffersize += spair.len;
	                    leftsize -= spair.len;
	                    break;
	                }
	            case  command.MarkGroup:
	                {
	                    spair.len = scMarkGroup.Encode(buffer, leftsize, offset + buffersize);
	                    buffersize += spair.len;
	                    leftsize -= spair.len;
	                    break;
	                }
	            case  command.Logout:
	                {
	                    spair.len = scLogout.Encode(buffer, leftsize, offset + buffersize);
	                    buffersize += spair.len;
	                    leftsize -= spair.len;
	                    break;
	                }
	            case  command.Feedback:
	                {
	                    spair.len = scFeedback.Encode(buffer, leftsize, offset + buffersize);
	                    buffersize += spair.len;
	                    leftsize -= spair.len;
	                    break;
	                }
	            default:
	                {
	                    break;
	                }
	        }
	        // Same as packc: the final size goes into buffer bytes 0 to 3, after the body has been
	        // written.
	        h2n_32(buffer, buffersize, 0);
	        return buffersize;
	    }
	    /**
	     * Parses the header in Len, Cmd, ret order and then the matching body; a Logout reply
	     * consumes only the header because LogoutSC reads nothing.
	     */
	    public int Decode(byte[] buffer, int leftsize, int offset)
	    {
	        int buffersize = 0;
	        if (4 > leftsize)
	        {
	            throw new DDLProtocol_Invalid("DDLProtocol:packs Decode fail: buffer is too short");
	        } 
	        Len = n2h_32(buffer, offset + buffersize);
	        buffersize += 4;
	        leftsize -= 4 ;  
	        if (2 > leftsize)
	        {
	            throw new DDLProtocol_Invalid("DDLProtocol:packs Decode fail: buffer is too short");
	        } 
	        Cmd = n2h_16(buffer, offset + buffersize);
	        buffersize += 2;
	        leftsize -= 2;  
	        if (4 > leftsize)
	        {
	            throw new DDLProtocol_Invalid("DDLProtocol:packs Decode fail: buffer is too short");
	        } 
	        ret = n2h_32(buffer, offset + buffersize);
	        buffersize += 4;
	        leftsize -= 4;  
	        // A Cmd outside the command constants reaches default, leaving every sc* object
	        // untouched and returning only the header size.
	        switch(Cmd)
	        {
	            case command.Login:
	                {
	                    arraysize = scLogin.Decode(buffer, leftsize, offset + buffersize);
	                    buffersize += arraysize;
	                    leftsize -= arraysize;
	                    break;
	                }
	            case  command.Download:
	                {
	                    arraysize = scDownload.Decode(buffer, leftsize, offset + buffersize);
	                    buffersize += arraysize ;
	                    leftsize -= arraysize;
	                    break;
	                }
	            case  command.GetOnlineNum:
	                {
	                    arraysize = scGetOnlineNum.Decode(buffer, leftsize, offset + buffersize);
	                    buffersize += arraysize ;
	                    leftsize -= arraysize;
	                    break;
	                }
	            case  command.MarkItem:
	                {
	                    arraysize = scMarkItem.Decode(buffer, leftsize, offset + buffersize);
	                    buffersize += arraysize ;
	                    leftsize -= arraysize;
	                    break;
	                }
	            case  command.MarkGroup:
	                {
	                    arraysize = scMarkGroup.Decode(buffer, leftsize, offset + buffersize);
	                    buffersize += arraysize ;
	                    leftsize -= arraysize;
	                    break;
	                }
	            case  command.Logout:
	                {
	                    arraysize = scLogout.Decode(buffer, leftsize, offset + buffersize);
	                    buffersize += arraysize ;
	                    leftsize -= arraysize;
	                    break;
	                }
	            case  command.Feedback:
	                {
	                    arraysize = scFeedback.Decode(buffer, leftsize, offset + buffersize);
	                    buffersize += arraysize ;
	                    leftsize -= arraysize;
	                    break;
	                }
	            default:
	                {
	                    break;
	                }
	        }
	        return buffersize;
	    }          




	} 
	                          
}
