/*
 * Static helpers for UTF-8 text conversion, big-endian number encoding, and byte-array slicing,
 * searching and splitting. Also covers lenient parsing of numbers and host names.
 */
package com.brilerix.ticommon.tiutil;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class TiUtil {

    /**
     * Charset used by the conversions that take no explicit charset. Every Java platform must
     * support UTF-8, so their fallbacks to the platform default are not reached in practice.
     */
    public static final String CHARSETSTRING="UTF-8";
    
    public static String toString(byte[] bytes)
    {
        try {
            return new String(bytes,CHARSETSTRING);
        } catch (UnsupportedEncodingException ex) {
            return new String(bytes);
        }
    }

    public static String toString(byte[] bytes, String charset)
    {
        // A null charset decodes with the platform default, and an unknown charset name falls back
        // to it as well.
        if (charset == null)
        {
            return new String(bytes);
        }
        else
        {
            try
            {
                return new String(bytes, charset);
            }
            catch (UnsupportedEncodingException ex)
            {
               return new String(bytes);
            }
            
        }
    }
    
    public static String toString(byte[] bytes,int offset,int len )
    {
        try {
            return new String(bytes,offset,len,CHARSETSTRING);
        } catch (UnsupportedEncodingException ex) {
            return new String(bytes);
        }
    }

    public static String toString(ByteBuffer bb) {
        if (bb.hasRemaining())
        {
            try
            {
                // Decodes from the backing array between position and limit without moving the
                // position; array() requires a heap buffer.
                return new String(bb.array(),bb.position(), bb.limit()-bb.position(),CHARSETSTRING);
            }
            catch (UnsupportedEncodingException ex)
            {
                return new String(bb.array(),bb.position(), bb.limit()-bb.position());
            }
        }
        else
        {
            return "";
        }
        
    }
    
    
    public static byte[] getBytes(String s){
        try {
            return s.getBytes(CHARSETSTRING);
        } catch (UnsupportedEncodingException ex) {
            return s.getBytes();
        }
    }
    
    public static byte[] getBytes(String s,String charset){
        if(charset==null)return s.getBytes();
        try {
            return s.getBytes(charset);
        } catch (UnsupportedEncodingException ex) {
            return s.getBytes();
        }
    }
    
    public static byte[] getBytes(long l){
        ByteBuffer bf=ByteBuffer.allocate(Long.BYTES);
        bf.putLong(l);
        return bf.array();
    }
    
    public static long getLong(byte[] data){
        // Big-endian decoding. Any length other than exactly 8 bytes returns -1 rather than
        // throwing.
        if(data.length!=Long.BYTES)return -1;
        return ByteBuffer.wrap(data).getLong();
    }    

    public static int getInt(byte[] data){
        // Same as getLong, but requires exactly 4 bytes.
        if(data.length!=Integer.BYTES)return -1;
        return ByteBuffer.wrap(data).getInt();
    }
    
    
       public static String substring(String source,String start,String last){
        int s=0,l=0;
        // Adding one starts just past the first character of start, so a missing start gives 0 and
        // the text is taken from the beginning. Example: source "[abc]", start "[" and last "]"
        // give s 1 and l 4, returning "abc". If last comes before that point, the source is
        // returned whole.
        if(start!=null)s=source.indexOf(start)+1;
        if(s<0)return source;
        if(last!=null)
            l=source.lastIndexOf(last);
        else 
            l=source.length();
        if(l<s)return source;
        return source.substring(s,l);
    }
    
    public static byte[] getBytes(byte[] data,int offset){
        return getBytes(data,offset,data.length-offset);
    }
    
    public static byte[] getBytes(byte[] data,int offset,int len){
        byte[] returnValue=new byte[len];
        // arraycopy throws if offset plus len runs past the end of data.
        System.arraycopy(data, offset, returnValue, 0, returnValue.length);
        return returnValue;
    }
    
    
    public static int byteArrayIndexOf(byte[] s1,byte[] s2){
        return byteArrayIndexOf(s1,s2,0);
    }
    
    /**
     * Naive scan from start; a null or empty pattern returns -1. Example: s1 {1,2,3,2,3}, s2 {2,3}
     * and start 2 first match the leading byte at i 3, the next byte also matches, so the result
     * is 3.
     */
    public static int byteArrayIndexOf(byte[] s1,byte[] s2,int start){
        if(s2==null||s2.length==0)return -1;
        if(s1.length<s2.length)return -1;
        int max=s1.length-s2.length+1;
        for(int i=start;i<max;i++){
            if(s1[i]!=s2[0])continue;
            int m;
            for(m=1;m<s2.length;m++){
                if(s1[i+m]!=s2[m])break;
            }
            if(m==s2.length)return i;    
        }
        return -1;
    }
    
     public static List<byte[]> byteArraySplit(byte[] bitsFromElement, byte[]separator) {
         return  byteArraySplit(bitsFromElement,separator,Integer.MAX_VALUE);
        }
    
    /**
     * Splits around each separator, stopping after maxReturn-1 pieces and appending the rest as
     * the last piece, so at most maxReturn pieces come back. Example: "a,b,c" with "," and
     * maxReturn 2 gives "a" then "b,c". A trailing separator adds no empty piece, a leading one
     * gives an empty first piece, and an empty input gives an empty list.
     */
    public static List<byte[]> byteArraySplit(byte[] bitsFromElement, byte[]separator,int maxReturn) {
        List<byte[]> result = new ArrayList<>();
        if(separator==null||separator.length==0){
            result.add(bitsFromElement);
            return result;
        }
        int cursor = 0;
        int i=0;
        while(i<maxReturn && result.size()!=maxReturn-1) {
            int localcursor = byteArrayIndexOf(bitsFromElement, separator,cursor);
            if(localcursor<0) break;
            result.add(getBytes( bitsFromElement, cursor,localcursor-cursor));
            cursor = localcursor + separator.length;
            i++;
        }
        if(bitsFromElement.length > cursor)
            result.add(getBytes( bitsFromElement, cursor, bitsFromElement.length-cursor));
        return result;
    }
 
     public static boolean byteArrayStartWith(byte[] source, byte[] ware) {
        int i;
        // Advances while the bytes match. The result is true only when every byte of ware matched,
        // so an empty ware gives true and a source shorter than ware gives false.
        for(i = 0; i < ware.length && i < source.length && (source[i] == ware[i]) ; i++);
        return (i == ware.length);
    }
    
    public static InetAddress getInetAddress(String ip){
        InetAddress result=null;
        try {
            // getByName may resolve the name through DNS; an unknown host returns null.
            result = InetAddress.getByName(ip);

        } catch (UnknownHostException e) {
           result=null;
        }  
        return result;
    }
    
    public static int parseInt(String value,int defaultValue)
    {
        int returnValue=defaultValue;
        // A null value, or text that does not parse as an int, returns defaultValue.
        if(value!=null)
        {
            try
            {
                returnValue=Integer.parseInt(value);
            }
            catch(NumberFormatException ex)
            {
            
            }
        }
        return returnValue;
    }
    
    public static long parseLong(String value,long defaultValue)
    {
        long returnValue=defaultValue;
        // A null value, or text that does not parse as a long, returns defaultValue.
        if(value!=null)
        {
            try
            {
                returnValue=Long.parseLong(value);
            }
            catch(NumberFormatException ex)
            {
            
            }
        }
        return returnValue;
    }
}
