/*
 * Converts between objects with annotated fields and TiMessage byte messages by reflection. Each
 * public field carrying TiFieldAnnotation maps to a header whose type byte is the annotation id.
 * getMessage and getBytes walk those fields to build a request, and getObject parses bytes and
 * writes each header back into a new instance. Both directions share one lookup table per class,
 * cached in _typeBuffer and built by whichever of getObject, getMessage or getFields sees the
 * class first. List fields become one header per element, and nested objects are carried as the
 * bytes of their own message.
 */
package com.brilerix.ticommon.tiutil;

import com.brilerix.ticommon.timessage.TiHeader;
import com.brilerix.ticommon.timessage.TiMessage;
import com.brilerix.ticommon.timessage.TiMessageParser;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.titrace.TiTracer;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class TiObjectConverter {
   
    private static final TiTracer tracer=TiTracer.create(TiObjectConverter.class);
    
    //target 可接收的類別
    public static final String BOOLEAN = "boolean";    
    /**
     * These are compared with Field.getType().getName(). "[B" is the JVM name for byte[], and the
     * lower-case entries are primitive type names, so int and Integer fields take different
     * branches.
     */
    public static final String BYTEARRAY = "[B";
    public static final String INTEGER = "java.lang.Integer";
    public static final String Int = "int";
    public static final String LONG = "java.lang.Long";
    public static final String Long = "long";
    public static final String STRING = "java.lang.String";
    public static final String ARRAYLIST = "java.util.ArrayList";
    
    /**
     * Message type used by getMessage(Object), and by getMessage for a class without
     * TiClassAnnotation.
     */
    private static final byte DEFAULT_TYPE=1;
        
    /**
     * Field lookup tables keyed by class name: slot n holds the public field whose annotation id
     * has low byte n, and unused slots are null. Concurrent callers that find no entry each build
     * an equivalent table, and the later put replaces the earlier one.
     */
    private static final ConcurrentHashMap<String,Field[]> _typeBuffer=new ConcurrentHashMap<>();
 
    
    /**
     * Returns null for null input, for bytes that parse to null or to a message with no headers,
     * and for any exception during parsing or reflection, which is traced first. target needs an
     * accessible no-argument constructor, because newInstance runs before any field is set. Fields
     * with no matching header keep their constructor values.
     */
    public static <E> E getObject(Class<E> target,byte[] message){
        if(message==null)return null;
           
        try {
            TiMessage msg=TiMessageParser.parse(message);
            if(msg==null)return null;
            if(msg.getHeaders().size()==0)return null;
            //轉換資料
            E result =target.newInstance();
            
            
             String name=target.getName();
            Field[] headers=_typeBuffer.get(name);
            // On a cache miss the table is built from getFields, so only public fields are mapped,
            // inherited ones included.
            if(headers==null){
                //設定此種資料的Field
                Field[] fields=target.getFields();
                // Slots are indexed by the id's low byte. When two fields share an id, the one
                // later in getFields order takes the slot.
                headers=new Field[255]; 
                for(int i=1;i<=fields.length;i++){
                    TiFieldAnnotation fld=fields[i-1].getAnnotation(TiFieldAnnotation.class) ;
                    if(fld!=null){    

                       headers[fld.id() & 0xff]= fields[i-1];

                    }
                }
                _typeBuffer.put(name, headers); 
            } 
            // Headers are applied in message order. A repeated type leaves the last value in a
            // scalar field, while each occurrence adds an element to a list field.
            for(TiHeader header :msg.getHeaders()){
                    // Headers without a value are skipped before any field is touched.
                    if(header.getValue()==null)continue;
                 int hdID = header.getType()  ;
                 // Masking maps a negative type byte to its unsigned slot, e.g. type -3 becomes
                 // 253. A result of 255 fails the length check below and is ignored.
                 hdID=hdID&0xff;
                 if( hdID<headers.length){
                      Field field=headers[hdID] ;
                      if(field==null)continue;

                      TiFieldAnnotation fld=field.getAnnotation(TiFieldAnnotation.class) ;
                      if(fld==null)continue;
                  // The branch is chosen by the field's declared type, not by anything in the
                  // header; getInt, getLong and getString decode the raw value for that type.
                  String targetName =field.getType().getName() ;
                  switch(targetName){
                        case BYTEARRAY: field.set( result, header.getValue());  break;
                        case INTEGER:  field.set( result, header.getInt());  break;
                        case Int:       field.setInt(result, header.getInt()); break;
                        case LONG:  field.set(result, header.getLong());break;
                        case  Long: field.setLong(result, header.getLong());break;
                        case STRING: field.set(result, header.getString()); break;
                        // A boolean field becomes true whenever its header is present. getMessage
                        // writes that header only for true, so false is carried by its absence.
                        case BOOLEAN : field.setBoolean(result, header!=null);break;
                        // For list fields the annotation's fieldtype picks the element decoder.
                        // The list is created on the first matching header and reused for later
                        // ones.
                        case ARRAYLIST:  {
                            switch(fld.fieldtype()){
                                case  IntArray:{
                                    ArrayList b=(ArrayList)field.get(result);
                                    // A header whose value is empty still creates the list but
                                    // adds no element to it.
                                    if(b==null){
                                        b=new ArrayList();
                                        field.set(result, b);
                                    }
                                    //防止空引數加入
                                    if(header.getValue()!=null && header.getValue().length>0)
                                        b.add(header.getInt());break;}
                                case LongArray:{
                                    ArrayList b=(ArrayList)field.get(result);
                                    if(b==null){
                                        b=new ArrayList();
                                        field.set(result, b);
                                    }
                                    //防止空引數加入
                                    if(header.getValue()!=null && header.getValue().length>0)
                                        b.add(header.getLong());break;}
                                case BytesArray:{
                                    ArrayList b=(ArrayList)field.get(result);
                                    if(b==null){
                                        b=new ArrayList();
                                        field.set(result, b);
                                    }
                                    //防止空引數加入
                                    if(header.getValue()!=null &&   header.getValue().length>0)
                                        b.add(header.getValue());break;}
                                case ObjectArray : { 
                                try{
                                    ArrayList b=(ArrayList)field.get(result);
                                    if(b==null){
                                        b=new ArrayList();
                                        field.set(result, b);
                                    }
                                    
                                    //防止空引數加入
                                    if(header.getValue()!=null &&   header.getValue().length>0){
                                       // The element class comes from the field's generic
                                       // declaration, e.g. ArrayList<Foo> gives Foo. A raw
                                       // ArrayList fails this cast, and the outer catch then makes
                                       // the whole conversion return null. Each element is decoded
                                       // by a recursive getObject call, and elements that decode
                                       // to null are dropped.
                                       ParameterizedType pt = (ParameterizedType) field.getGenericType();
                                       Object nt=getObject((Class)pt.getActualTypeArguments()[0],header.getValue());
                                       if(nt!=null)     b.add( nt );
                                    }
                            
                                    // A SecurityException is printed and only this element is
                                    // skipped; the remaining headers are still applied.
                                    ; break;}catch (SecurityException e) {
			                       e.printStackTrace();
                                    }
                                    break;
                                 }
                               case StringArray:{
                                    ArrayList b=(ArrayList)field.get(result);
                                    if(b==null){
                                        b=new ArrayList();
                                        field.set(result, b);
                                    }
                                     //防止空引數加入
                                    if(header.getValue()!=null &&   header.getValue().length>0 )
                                        b.add(header.getString()); break;}
                            }
                            break;                              
                        }
                        // Any other field type is set only when annotated as Object: its header
                        // value is decoded recursively with the field's declared class. Fields of
                        // other types are left untouched.
                        default:
                            if(fld.fieldtype()==TiFieldAnnotation.TiFieldType.Object)
                               field.set(result,getObject(  (Class)field.getGenericType()   ,header.getValue())) ;           
                    }
                }
            }
            return result;
        } catch (Exception ex) {
            tracer.Error(ex);
        }
        return null;
    }
    
    /**
     * Serializes with DEFAULT_TYPE through getMessage(Object).
     */
    public static byte[] getBytes(Object o){
        return getMessage(o).toBytes();
    }
    
    
    public static byte[] getBytes(Object o,byte MessageType){
        
        return getMessage(o,MessageType).toBytes();
    }
    
    public  static TiMessage getMessage(Object o){
        return getMessage(o,DEFAULT_TYPE);
    }
    
    /**
     * Builds the message for o; null field values are left out. MessageType only shapes the empty
     * message returned for a null o or after an exception. Otherwise the result is a TiRequest
     * created with the class's TiClassAnnotation id, or with DEFAULT_TYPE when the class has none.
     */
    public static TiMessage getMessage(Object o,byte MessageType){   
        if(o==null)return new TiMessage(MessageType);
        Class tclass=o.getClass();
        
        String name=tclass.getName();
        Field[] headers=_typeBuffer.get(name);
        
      
        
        // This is the same table getObject uses, so a class serialized first is already cached for
        // decoding.
        if(headers==null){
            //設定此種資料的Field
            Field[] fields=tclass.getFields();
            headers=new Field[255]; 
            for(int i=1;i<=fields.length;i++){
                TiFieldAnnotation fld=fields[i-1].getAnnotation(TiFieldAnnotation.class) ;
                if(fld!=null){
                    headers[fld.id()& 0xff]=fields[i-1];

                }
            }
            _typeBuffer.put(name, headers);
        } 
        try {
            TiRequest q=null;
            TiClassAnnotation clc= (TiClassAnnotation) tclass.getAnnotation(TiClassAnnotation.class);
            if(clc!=null){
                q=new TiRequest(clc.id()); 
            }else{
                q=new TiRequest(DEFAULT_TYPE); 
            }
           

            // Walking slots upward from 0 emits headers in ascending order of the id's low byte,
            // not in declaration order.
            for(int i=0;i<headers.length;i++){
                
                    Field hd=headers[i] ;
                    if(hd==null)continue;
                    hd.setAccessible( true);
                    Object value =headers[i].get(o);
                    
                    if(value==null)continue;
                    TiFieldAnnotation field =hd.getAnnotation(TiFieldAnnotation.class) ;
                    if(field==null)continue;
                   
                    String targetName =hd.getType().getName() ;
                 
                    switch(targetName){
                        case BYTEARRAY:{
                            q.addHeader(new TiHeader(field.id() ,(byte[])value));
                                            break;
                        }
                        case INTEGER:{
                            // Boxed Integer and Long values are unboxed here; the primitive
                            // branches read through getInt and getLong instead.
                            q.addHeader(new TiHeader(field.id() ,(int)value));
                                            break;
                        }
                        case Int:{
                            q.addHeader(new TiHeader(field.id() ,hd.getInt(o)));
                                            break;
                        }
                        case LONG:{
                            q.addHeader(new TiHeader(field.id() ,(long)value));
                                            break;
                        }
                        case Long:{
                            q.addHeader(new TiHeader(field.id() ,hd.getLong(o)));
                                            break;
                        }
                        case STRING:{
                             q.addHeader(new TiHeader(field.id() ,(String)value));
                                            break;
                        }
                        // Only a true value writes a header, with value 1.
                        case BOOLEAN : {
                            if(hd.getBoolean(o))
                                q.addHeader(new TiHeader(field.id() , 1));
                            break;
                        }
                        case ARRAYLIST:{
                            switch(field.fieldtype()){
                                case IntArray:{
                                    ArrayList<Integer> list=(ArrayList<Integer>)value;
                                    // An empty list still produces one header carrying just the
                                    // id, while a null list produces none.
                                    if(list.size()==0)
                                           q.addHeader(new TiHeader(field.id( ) ));
                                    else{
                                       for( Integer s:list)    
                                                q.addHeader(new TiHeader(field.id( ) ,s));
                                     }
                                     ;break;
                                }
                                case LongArray :{
                                     ArrayList<Long> list=(ArrayList<Long>)value;
                                     if(list.size()==0)
                                           q.addHeader(new TiHeader(field.id( ) ));
                                    else{
                                       for( Long s:list)    
                                                q.addHeader(new TiHeader(field.id( ) ,s));
                                    }
                                     ;break;
                                }
                                case StringArray:{
                                    ArrayList<String> list=(ArrayList)value;
                                    if(list.size()==0)
                                           q.addHeader(new TiHeader(field.id( ) ));
                                     else{
                                      for(  String s:list)    
                                               q.addHeader(new TiHeader(field.id( ) ,s));
                                     }
                                     ;break;
                                    
                                }  
                                case BytesArray :{
                                     ArrayList<byte[]> list=(ArrayList<byte[]>)value;
                                     if(list.size()==0)
                                           q.addHeader(new TiHeader(field.id( ) ));
                                     else{
                                      for(  byte[] s:list)    
                                               q.addHeader(new TiHeader(field.id( ) ,s));
                                     }
                                     ;break;
                                    
                                }  
                                // Each element is serialized with getBytes, and so with
                                // DEFAULT_TYPE, and stored as one header per element under the
                                // same id.
                                case  ObjectArray :{
                                       ArrayList list=(ArrayList)value;
                                       if(list.size()==0)
                                           q.addHeader(new TiHeader(field.id( ) ));
                                       else
                                          for(Object s:list )
                                              q.addHeader(new TiHeader(field.id( ) ,getBytes(s) ));
                                     ; break;
                                       
                                }   
                              }
                            break;
                        }                      
                        // Object-annotated fields of other types are nested the same way as a
                        // single header. Anything else is not sent.
                        default:
                            if(field.fieldtype()==TiFieldAnnotation.TiFieldType.Object)
                                   q.addHeader(new TiHeader(field.id(),getBytes( value   )))  ;            
                    } 
            }
            return q;
        } catch ( Exception ex) {
            tracer.Error(ex);
        }
        // After an exception an empty message of MessageType is returned, so getBytes never
        // receives null from here.
        return new TiMessage(MessageType);        
    }
    
    /**
     * Returns the cached table for target, building and caching it on the first call. Callers
     * receive the shared array itself, so writing to it changes the mapping for every later
     * conversion of that class.
     */
    public static Field[] getFields(Class<?> target){
        Field[] headers=_typeBuffer.get(target.getName());
        if(headers==null)
        {
             //設定此種資料的Field
            Field[] fields=target.getFields();
            headers=new Field[255]; 
            for(int i=1;i<=fields.length;i++){
                TiFieldAnnotation fld=fields[i-1].getAnnotation(TiFieldAnnotation.class) ;
                if(fld!=null){
                    headers[fld.id() & 0xff]=fields[i-1];

                }
            }
            _typeBuffer.put(target.getName(), headers); 
            
            return headers;
        }            
        else return headers;
    }
     

    /**
     * True only once a table for the class has been cached by getObject, getMessage or getFields,
     * and false for a null class. getObject caches only after the message has parsed with headers
     * and the instance has been created.
     */
    public static boolean contain(Class<? extends Object> clazz) {
        Object field=clazz==null?null:_typeBuffer.get(clazz.getName());
        return field!=null;       
    }
    
    
}
